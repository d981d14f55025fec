// Stand-in for the ad SDK's ad request (see AdView.java); it carries nothing.
package com.google.ads;

public class d {
}

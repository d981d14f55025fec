// Stand-in for the ad SDK's listener interface (see AdView.java): d() the ad was clicked, e() no ad
// was received, f() an ad is shown.
package com.google.ads;

public interface e {
	void d();

	void e();

	void f();
}

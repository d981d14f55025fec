// Stand-in for the ad SDK's banner view (com.google.ads.AdView): no ad network is reached. It shows
// a plain "Ad" banner; a request is answered with "ad shown" (f()), or with "no ad" (e()) when the
// system property ads.nofill is true; a tap on the banner reports the click (d()).
package com.google.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	private e listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setOnClickListener(view -> {
			if (listener != null) {
				listener.d();
			}
		});
	}

	public void a(e adListener) {
		listener = adListener;
	}

	public void a(d request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener == null) {
				return;
			}
			if (Boolean.getBoolean("ads.nofill")) {
				listener.e();
			} else {
				listener.f();
			}
		});
	}
}

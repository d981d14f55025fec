/*
 * When the video player's ad is clicked, opens the market page, hides the ad image while keeping
 * its layout space, and removes the ad view from the layout when one exists.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.View;
import android.view.View.OnClickListener;

import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;

/**
 * 点击广告视图触发
 * */
final class VideoAdClickListener implements OnClickListener {
	private PlayerVideoActivity activity;
	
	VideoAdClickListener(PlayerVideoActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		AdFreeCounter.openMarketPage(activity);
		activity.adImage.setVisibility(View.INVISIBLE);
		if (activity.adView != null) {
			activity.adView.setVisibility(View.GONE);
		}
	}
}

/*
 * Opens the market page through AdFreeCounter when the audio player's ad view is clicked, passing
 * the activity it was built with as the context.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.View;
import android.view.View.OnClickListener;

import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;

/**
 * 点击广告视图触发
 * */
final class AudioAdClickListener implements OnClickListener {
	private PlayerAudioActivity activity;
	
	AudioAdClickListener(PlayerAudioActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		AdFreeCounter.openMarketPage(activity);
	}
	
}

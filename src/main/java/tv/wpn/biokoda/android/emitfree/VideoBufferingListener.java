/*
 * On each buffering update, unless the activity is finishing or released, resets seekTime to -1
 * and dismisses the buffering dialog; the percent is ignored. VideoPreparedListener attaches it
 * only under useHttpHack.
 */
package tv.wpn.biokoda.android.emitfree;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;

final class VideoBufferingListener implements OnBufferingUpdateListener {
	private PlayerVideoActivity activity;
	
	VideoBufferingListener(PlayerVideoActivity activity) {
		this.activity = activity;
	}

	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (activity.isFinishing() || activity.released) {
			return;
		}
		
		activity.seekTime = -1;
		activity.dismissBufferingDialog();
	}
}

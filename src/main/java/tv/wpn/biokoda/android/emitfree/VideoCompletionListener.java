/*
 * When playback reaches its end, the video activity shuts the player down through closePlayer, the
 * same call used on cancel and on error.
 */
package tv.wpn.biokoda.android.emitfree;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

final class VideoCompletionListener implements OnCompletionListener {
	private PlayerVideoActivity activity;
	
	VideoCompletionListener(PlayerVideoActivity activity) {
		this.activity = activity;
	}

	public final void onCompletion(MediaPlayer mp) {
		activity.closePlayer();
	}
}

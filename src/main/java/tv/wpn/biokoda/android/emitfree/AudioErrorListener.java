/*
 * Closes and finishes the audio activity on any playback error; returning false lets MediaPlayer
 * go on to call the completion listener.
 */
package tv.wpn.biokoda.android.emitfree;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;

final class AudioErrorListener implements OnErrorListener {
	private PlayerAudioActivity activity;
	
	AudioErrorListener(PlayerAudioActivity activity) {
		this.activity = activity;
	}

	public final boolean onError(MediaPlayer mp, int what, int extra) {
		activity.closeAndFinish();
		return false;
	}
}

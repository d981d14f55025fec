/*
 * Once the media player is prepared and playback can start, the audio activity's buffering dialog
 * is dismissed if it exists and is showing; otherwise nothing happens.
 */
package tv.wpn.biokoda.android.emitfree;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

/**
 * called before actual streaming starts
 * */
final class AudioPreparedListener implements OnPreparedListener {
	private PlayerAudioActivity activity;
	
	AudioPreparedListener(PlayerAudioActivity activity) {
		this.activity = activity;
	}

	public final void onPrepared(MediaPlayer mp) {
		if ((activity.bufferDialog != null) && activity.bufferDialog.isShowing()) {
			activity.bufferDialog.dismiss();
		}
	}
}

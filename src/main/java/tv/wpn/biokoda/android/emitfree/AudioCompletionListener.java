/*
 * When the audio stream ends, dismisses the buffering dialog if it is still showing and clears the
 * file path, then stops the video view's playback and finishes the activity; the path is cleared
 * only in that dialog branch.
 */
package tv.wpn.biokoda.android.emitfree;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

/**
 * 当流媒体成功关闭,走这一步<br>when play is done, stop and finish activity
 * */
final class AudioCompletionListener implements OnCompletionListener {
	private PlayerAudioActivity activity;
	
	AudioCompletionListener(PlayerAudioActivity activity) {
		this.activity = activity;
	}

	public final void onCompletion(MediaPlayer mp) {
		if ((activity.bufferDialog != null) && activity.bufferDialog.isShowing()) {
			activity.bufferDialog.dismiss();
			activity.setFilePath(null);
		}
		activity.videoView.stopPlayback();
		activity.finish();
	}
}

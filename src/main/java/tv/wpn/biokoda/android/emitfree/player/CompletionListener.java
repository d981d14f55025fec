/*
 * Handles the end of playback. Setting both current and target state to completed keeps any
 * deferred start from firing, the controller is hidden, and the event goes to the client listener
 * set through setCompletionListener.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.media.MediaPlayer;

final class CompletionListener
implements MediaPlayer.OnCompletionListener
{
	private BKDVideoView videoView;

	CompletionListener(BKDVideoView v)
	{
		this.videoView = v;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer)
	{
		this.videoView.currentState = BKDVideoView.STATE_PLAYBACK_COMPLETED;
		this.videoView.targetState = BKDVideoView.STATE_PLAYBACK_COMPLETED;
		if (this.videoView.mediaController != null) {
			this.videoView.mediaController.hide();
		}
		if (this.videoView.completionListener != null)
			this.videoView.completionListener.onCompletion(this.videoView.mediaPlayer);  
	}
}

/*
 * Handles MediaPlayer errors and the failures openVideo reports itself. It logs the codes and
 * moves both states to ERROR, so start and pause stop calling into the player. It then hides the
 * controller and passes the error on to the client listener.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.media.MediaPlayer;
import android.util.Log;

final class VideoErrorListener
implements MediaPlayer.OnErrorListener
{

	private BKDVideoView videoView;

	VideoErrorListener(BKDVideoView v)
	{
		this.videoView = v;
	}

	@Override
	public final boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		Log.d(this.videoView.tag, "Error: " + what + "," + extra);
		this.videoView.currentState = BKDVideoView.STATE_ERROR;
		this.videoView.targetState = BKDVideoView.STATE_ERROR;

		if (this.videoView.mediaController != null) {
			this.videoView.mediaController.hide();
		}
		
		if ((this.videoView.errorListener != null) && (this.videoView.errorListener.onError(this.videoView.mediaPlayer, what, extra)))
			return true;
		      
		// Returns true whether or not the client listener handled the error, so MediaPlayer does
		// not go on to call the completion listener.
		return true;
	}
}

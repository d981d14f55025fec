/*
 * Finishes the setup openVideo starts with prepareAsync. It marks the view ready, notifies the
 * client listener and enables the controller, then records the video size. Playback is started
 * here only if it was requested and either there is no picture or the surface already matches the
 * video size. Otherwise, SurfaceCallback.surfaceChanged starts it after setFixedSize resizes the
 * surface.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.media.MediaPlayer;

final class PreparedListener
implements MediaPlayer.OnPreparedListener
{
	private BKDVideoView videoView;

	PreparedListener(BKDVideoView v)
	{
		this.videoView = v;
	}

	@Override
	public final void onPrepared(MediaPlayer mp)
	{
		this.videoView.currentState = BKDVideoView.STATE_PREPARED;

		this.videoView.prepared = true;
		if (this.videoView.preparedListener != null) {
			this.videoView.preparedListener.onPrepared(this.videoView.mediaPlayer);
		}
		if (this.videoView.mediaController != null) {
			this.videoView.mediaController.setEnabled(true);
		}

		this.videoView.videoWidth = mp.getVideoWidth();
		this.videoView.videoHeight = mp.getVideoHeight();

		// Replays a seek stored while preparing. The seekDisabled test is needed because seekTo
		// throws when seeking is off.
		boolean seekRequested = (!this.videoView.seekDisabled) && (this.videoView.seekWhenPrepared != 0);

		if (seekRequested) {
			this.videoView.seekTo(this.videoView.seekWhenPrepared);
		}

		// A zero size means there is no picture to wait for, so a requested start happens at once.
		if ((this.videoView.videoWidth == 0) || (this.videoView.videoHeight == 0))
		{
			if (this.videoView.targetState == BKDVideoView.STATE_PLAYING)
			{
				this.videoView.start();
			}
		}
		else
		{
			this.videoView.getHolder().setFixedSize(this.videoView.videoWidth, this.videoView.videoHeight);

			// If the surface still has another size, setFixedSize causes a surfaceChanged call,
			// and SurfaceCallback starts playback there.
			if ((this.videoView.surfaceWidth == this.videoView.videoWidth) && (this.videoView.surfaceHeight == this.videoView.videoHeight))
			{
				if (this.videoView.targetState == BKDVideoView.STATE_PLAYING)
				{
					this.videoView.start();

					if (this.videoView.mediaController != null) {
						this.videoView.mediaController.show();
					}
					return;
				}

				// The controller is shown through showFor(0) only when the video is not playing
				// and has a position past 0.
				if ((this.videoView.isPlaying()) || (this.videoView.getCurrentPosition() <= 0) || (this.videoView.mediaController == null))
				{
					return;
				}

				this.videoView.mediaController.showFor(0);
			}
		}
	}
}

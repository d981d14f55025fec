/*
 * Ties the MediaPlayer's lifetime to the view's surface. Creation supplies the holder and lets
 * openVideo proceed. Destruction hides the controller and releases the player. A size change can
 * start playback that PreparedListener deferred.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.view.SurfaceHolder;

final class SurfaceCallback
implements SurfaceHolder.Callback
{

	private BKDVideoView videoView;

	SurfaceCallback(BKDVideoView view)
	{
		this.videoView = view;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		this.videoView.surfaceWidth = width;
		this.videoView.surfaceHeight = height;
		boolean startRequested = this.videoView.targetState == BKDVideoView.STATE_PLAYING;
		boolean isMatchingVideoSize = (this.videoView.videoWidth == width) && (this.videoView.videoHeight == height);
		// Starts only when a start is pending and the surface has reached the video's size, the
		// case PreparedListener leaves for this callback after setFixedSize.
		if ((this.videoView.mediaPlayer != null) && (startRequested) && (isMatchingVideoSize))
		{
			if (!this.videoView.seekDisabled && this.videoView.seekWhenPrepared != 0)
			{
				this.videoView.seekTo(this.videoView.seekWhenPrepared);
			}
			this.videoView.start();
			if (this.videoView.mediaController != null) 
			{
				this.videoView.mediaController.show();
			}
		}
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder)
	{
		this.videoView.surfaceHolder = holder;
		this.videoView.openVideo();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder)
	{
		this.videoView.surfaceHolder = null;
		if (this.videoView.mediaController != null) {
			this.videoView.mediaController.hide();
		}
		// Clearing targetState means a recreated surface reopens the video without playing it
		// automatically.
		this.videoView.releaseMediaPlayer(true);	  
	}
}

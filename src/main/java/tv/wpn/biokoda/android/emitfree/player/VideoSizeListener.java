/*
 * Keeps the view's video size in step with the player, the values that onMeasure and
 * SurfaceCallback.surfaceChanged read.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.media.MediaPlayer;

final class VideoSizeListener
implements MediaPlayer.OnVideoSizeChangedListener
{
	private BKDVideoView videoView;
	VideoSizeListener(BKDVideoView view)
	{
		this.videoView = view;
	}

	@Override
	public final void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		this.videoView.videoWidth = mp.getVideoWidth();
		this.videoView.videoHeight = mp.getVideoHeight();
		// A zero dimension means the size is not known or there is no picture, and the surface
		// buffer then keeps its current size.
		if ((this.videoView.videoWidth != 0) && (this.videoView.videoHeight != 0)) {
			this.videoView.getHolder().setFixedSize(this.videoView.videoWidth, this.videoView.videoHeight);
		}
	}
}

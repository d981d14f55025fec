package tv.wpn.biokoda.android.emitfree;

import android.view.View;

/**
 * Implements an OnClickListener interface to cycle to the next audio track
 * index and resume the stream at the current position.
 */
final class PlaylistAdvanceListener implements View.OnClickListener {

	/**
	 * Activity this OnClickListener is bound to.
	 */
	private PlayerVideoActivity activity;

	/**
	 * Creator for PlaylistAdvanceListener.
	 * @param act PlayerVideoActivity to bind to.
	 */
	PlaylistAdvanceListener(final PlayerVideoActivity act) {
		activity = act;
	}

	@Override
	public final void onClick(final View v) {
		activity.audioTrackIndex++;
		if (activity.audioTrackIndex >= activity.audioTrackCount) {
			activity.audioTrackIndex = 0;
		}
		if (activity.videoView != null && activity.videoView.isPlaying()) {
			activity.seekTime = activity.videoView.getCurrentPosition();
			activity.updateStreamParams(true);
			activity.seekToPosition(activity.seekTime, true);
		}
	}
}

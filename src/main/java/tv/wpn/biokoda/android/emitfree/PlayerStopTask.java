/*
 * Stops playback on a worker thread: pings the hlsStop address if set, stops the video view under
 * its lock, then hands finishTask to the UI thread.
 */
package tv.wpn.biokoda.android.emitfree;

import android.util.Log;

import tv.wpn.biokoda.android.emitfree.util.HttpUtil;

/**
 * Implements the runnable interface to stop the mediaPlayer
 */
final class PlayerStopTask implements Runnable {

	private PlayerVideoActivity activity;

	/**
	 * Create a PlayerStopTask
	 *
	 * @param activity activity to use.
	 */
	PlayerStopTask(final PlayerVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.hlsStop != null) {
			HttpUtil.getHttp(activity.hlsStop);
		}
		if (activity.videoView != null) {
			synchronized (activity.videoView) {
				// Checked again once the lock is held, and skipped when the activity's released
				// flag is already set.
				if (activity.videoView != null && !activity.released) {
					try {
						activity.videoView.stopPlayback();
						activity.mediaPlayer = null;
					} catch (final NullPointerException e) {
						Log.d("PlayerComponentActivity", "Nullpointer in thread!");
					}
				}
			}
		}
		// Reached on every path, whether or not playback was stopped.
		activity.runOnUiThread(activity.finishTask);
	}
}

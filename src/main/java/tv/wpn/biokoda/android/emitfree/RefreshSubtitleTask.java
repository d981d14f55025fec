/*
 * Only reposts itself on the activity's handler every 2000 ms while the handler exists, and does
 * nothing else on each run.
 */
package tv.wpn.biokoda.android.emitfree;

final class RefreshSubtitleTask implements Runnable {
	private PlayerVideoActivity activity;
	
	RefreshSubtitleTask(PlayerVideoActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		if (activity.handler != null) {
			activity.handler.postDelayed(this, 2000);
		}
	}
}

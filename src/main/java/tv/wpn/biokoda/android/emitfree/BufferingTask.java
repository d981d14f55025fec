/*
 * A Runnable that dismisses the video activity's close dialog if it is showing and then finishes
 * the activity.
 */
package tv.wpn.biokoda.android.emitfree;

final class BufferingTask implements Runnable {
	private PlayerVideoActivity activity;
	
	BufferingTask(PlayerVideoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		if ((activity.closeDialog != null) && activity.closeDialog.isShowing()) {
			activity.closeDialog.dismiss();
		}
		
		activity.finish();
	}

}

/*
 * Cancelling the subtitle progress dialog cancels its SubtitleLoadTask with interruption, which
 * leads to the task's onCancelled path instead of onPostExecute.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

final class SubtitleCancelListener implements OnCancelListener {
	private SubtitleLoadTask task;
	
	SubtitleCancelListener(SubtitleLoadTask subtitleLoadTask) {
		this.task = subtitleLoadTask;
	}

	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}

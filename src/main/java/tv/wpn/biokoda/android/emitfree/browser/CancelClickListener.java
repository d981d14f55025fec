/*
 * Dialog button handler that cancels the dialog it belongs to; which button was pressed, and its
 * index, make no difference.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	private SubtitleMenuClickListener owner;

	CancelClickListener(SubtitleMenuClickListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface aDialog, int aIndex) {
		aDialog.cancel();
	}
}

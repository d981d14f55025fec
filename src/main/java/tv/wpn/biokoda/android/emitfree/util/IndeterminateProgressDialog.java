package tv.wpn.biokoda.android.emitfree.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * An indeterminate spinning dialog to give feedback to pending tasks.
 */
public final class IndeterminateProgressDialog extends ProgressDialog {

	/**
	 * Instantiates a new Indeterminate progress dialog.
	 *
	 * @param context Activity that the dialog is to be bound to.
	 */
	public IndeterminateProgressDialog(final Context context) {
		super(context);
		setIndeterminate(true);
	}
}

package tv.wpn.biokoda.android.emitfree;

import android.view.View;

/**
 * Implements the OnClickListener interface to provide the method called when a
 * dialog's cancel button is clicked.
 */
final class PasswordCancelListener implements View.OnClickListener {

	/**
	 * Reference to the dialog.
	 */
	private PasswordDialog dialog;

	/**
	 * Build an OnClickListener bound to the passed in PasswordDialog.
	 * @param pdialog PasswordDialog this will be bound to.
	 */
	PasswordCancelListener(final PasswordDialog pdialog) {
		dialog = pdialog;
	}

	/**
	 * Handles the button clicked event from within a dialog.
	 * @param v calling View
	 */
	@Override
	public final void onClick(final View v) {
		dialog.setResult(1);
		dialog.finish();
	}
}

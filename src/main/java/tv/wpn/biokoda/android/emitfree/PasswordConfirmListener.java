package tv.wpn.biokoda.android.emitfree;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

/**
 * Implements the OnClickListener interface to provide the method called when a
 * dialog's confirm button is clicked.
 */
final class PasswordConfirmListener implements View.OnClickListener {

	/**
	 * Dialog this OnClickListener is bound to.
	 */
	private PasswordDialog dialog;

	/**
	 * Create a PasswordConfirmListener
	 * @param pdialog Dialog to bind to.
	 */
	PasswordConfirmListener(final PasswordDialog pdialog) {
		dialog = pdialog;
	}

	/**
	 * Handles the button clicked event from within a dialog.
	 * @param v calling View
	 */
	@Override
	public void onClick(final View v) {
		final String password = dialog.passwordField.getText().toString();

		if (password == null || password.length() == 0) {
			Toast.makeText(dialog, "Enter password!", Toast.LENGTH_SHORT)
					.show();
		} else {
			final Intent returnIntent = new Intent();
			returnIntent.putExtra("dialogPassword", password);
			dialog.setResult(0, returnIntent);
			dialog.finish();
		} 
	}
}

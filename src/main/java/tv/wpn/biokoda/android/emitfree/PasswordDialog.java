/*
 * Shows the password layout over a blurred window, with OK and Cancel wired to
 * PasswordConfirmListener and PasswordCancelListener, both built around this activity when its
 * fields are initialised.
 */
package tv.wpn.biokoda.android.emitfree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class PasswordDialog extends Activity {
	private Button okButton;
	private Button cancelButton;
	private View.OnClickListener okListener = new PasswordConfirmListener(this);
	private View.OnClickListener cancelListener = new PasswordCancelListener(this);
	EditText passwordField;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		okButton = (Button) findViewById(R.id.btnOK);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		passwordField = (EditText) findViewById(R.id.etPassword);
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);
		// Code 2 is the result unless a listener sets another; PasswordActivity treats it as no
		// entry and prompts again.
		setResult(2);
	}
}

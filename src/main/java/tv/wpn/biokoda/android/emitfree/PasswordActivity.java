/*
 * Obtains a password for a server or a PIN, either from storage or through up to two
 * PasswordDialog prompts, and reports the outcome to its caller through setResult. The
 * "passwordType" extra picks the flow. Type 0 uses the Parcelable server, request code 0 and a
 * SecureRequest POST through RequestTask; types 1 and 2 use the PIN, request code 1 and
 * PasswordCheckTask. Each flow ends in onPasswordEntered or onPinPasswordEntered, which save the
 * password through ServerPasswords and finish with code 1, or finish with code 0 when given null
 * or an empty result.
 */
package tv.wpn.biokoda.android.emitfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import tv.wpn.biokoda.android.emitfree.browser.Request;
import tv.wpn.biokoda.android.emitfree.browser.RequestTask;
import tv.wpn.biokoda.android.emitfree.browser.SecureRequest;
import tv.wpn.biokoda.android.emitfree.servers.PasswordCheckTask;
import tv.wpn.biokoda.android.emitfree.servers.Server;
import tv.wpn.biokoda.android.emitfree.servers.ServerPasswords;
import tv.wpn.biokoda.android.emitfree.util.IndeterminateProgressDialog;
import tv.wpn.biokoda.android.emitfree.util.MediaFormats;

public class PasswordActivity extends Activity {
	
	private int passwordType = 0;
	private String pin = null;
	private Server server = null;
	private String password = null;
	private IndeterminateProgressDialog progressDialog = null;
	/**
	 * Prompt count for the current flow; a dialog is shown only while it is below 2.
	 */
	private int attempts = 0;	
	
	private void verifyPassword() {
        String url = "http://" + server.ip + ":" + server.port + String.format("/c/%s/", 0) + "/login";
        // the password is escaped so it cannot break the JSON body
        String json = "{\"p\" : " + JSONObject.quote(password) + "}";


        RequestTask loginTask = new RequestTask(this);
        loginTask.execute(new Request[] {new SecureRequest("securePost", url, json, "", "", "", "", json, MediaFormats.signatureTable)});
	}
	
	/**
	 * Attempts 0 and 1 each open PasswordDialog; the third call ends the flow with result 0.
	 */
	public void promptPassword() {
		if(attempts >= 2) {
			onPasswordEntered(null);
		} else {
			attempts++;
			startActivityForResult(new Intent(this, PasswordDialog.class), 1);
		}
	}
	
	/**
	 * A non-empty result must be JSON with "srvid". If it is not, the password is not saved, but
	 * the raw result is still returned with code 1.
	 */
	public void onPasswordEntered(String result) {
		if(result == null || result.length() == 0) {
			setResult(0);
			finish();
		} else {
			try {
	        	JSONObject jsonObj = new JSONObject(result);
	        	ServerPasswords.savePassword(this, jsonObj.getString("srvid"), password, pin);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent i = new Intent();
			i.putExtra("passwordResult", result);
			setResult(1, i);
			finish();
		}
	}
	
	public void promptPasswordForPin() {
		if(attempts >= 2) {
			onPinPasswordEntered(null);
		} else {
			attempts++;
			startActivityForResult(new Intent(this, PasswordDialog.class), 0);
		}
	}
	
	/**
	 * Any non-empty result counts as success. The password is saved under server.id, so server
	 * must be set.
	 */
	public void onPinPasswordEntered(String result) {
		if(result == null || result.length() == 0) {
			setResult(0);
			finish();
		} else {
        	ServerPasswords.savePassword(this, server.id, password, pin);
			setResult(1);
			finish();
		}
	}

	public void hideProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	public void showProgress(String text) {
		if(progressDialog == null) {
			progressDialog = new IndeterminateProgressDialog(this);
		}
		progressDialog.setMessage(text);
		if (progressDialog.isShowing()) {
		} else {
			progressDialog.show();			
		}
	}	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String entered = null;
		
		switch (requestCode) {
		case 0:
			// Only result code 0 with a "dialogPassword" extra counts as an entry. Anything else,
			// such as the dialog's default code 2, prompts again. An empty string is not null, so
			// it goes on to verification.
			if(resultCode == 0 && data.hasExtra("dialogPassword")) {
				entered = data.getStringExtra("dialogPassword");
				password = entered;
			}
			if(entered == null) {
				promptPasswordForPin();
			} else {
				verifyPassword();
			}
			break;
		case 1:
			if(resultCode == 0 && data.hasExtra("dialogPassword")) {
				entered = data.getStringExtra("dialogPassword");
				password = entered;
			}
			if(entered == null) {
				promptPassword();
			} else {
				// The PIN and the typed password go to PasswordCheckTask together.
				new PasswordCheckTask(this).execute(new String[] { pin, entered });
			}
			break;
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = this.getIntent().getExtras();
		// A missing "passwordType" leaves 0, the server flow, which then needs the
		// "passwordServerID" extra.
		if(b.containsKey("passwordType")) {
			passwordType = b.getInt("passwordType"); 
		}	
		if(b.containsKey("passwordServerID")) {
			server = (Server) b.getParcelable("passwordServerID");
		}	
		if(b.containsKey("passwordPin")) {
			pin = b.getString("passwordPin");
		}
		// A stored password skips the dialog; an empty or missing one starts prompting with
		// attempts reset. Types 1 and 2 run the same code.
		switch(passwordType) {
		case 0:
			password = ServerPasswords.getPasswordForServer(this, server);
			if(password == null || password.length() == 0) {
				attempts = 0;
				promptPasswordForPin();
			} else {
				verifyPassword();
			}
			break;
		case 1:
		case 2:
			password = ServerPasswords.getPasswordForPin(this, pin);
			attempts = 0;
			if(password == null || password.length() == 0) {
				promptPassword();
			} else {
				new PasswordCheckTask(this).execute(new String[] { pin, password });
			}
			break;
		}
	}
}

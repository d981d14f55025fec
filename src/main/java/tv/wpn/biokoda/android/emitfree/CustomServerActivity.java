/*
 * Form screen that adds or edits a server entry in one of two ways: by typed name, IP and port, or
 * by a nine-character PIN. Extras read in onCreate choose add or edit mode and prefill hints, and
 * saveServer validates the address and writes a "USER" Server straight into
 * ConnectionActivity.instance. For the PIN path, fetchServerByPin hands the PIN to PinCheckTask.
 * openPasswordDialog starts PasswordActivity with request code 1, and its JSON reply comes back
 * through onActivityResult into loadServerFromJson and savePinServer, which store the key and
 * write a "PIN" Server before finishing.
 */
package tv.wpn.biokoda.android.emitfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import tv.wpn.biokoda.android.emitfree.servers.KeyStore;
import tv.wpn.biokoda.android.emitfree.servers.PinCheckTask;
import tv.wpn.biokoda.android.emitfree.servers.Server;
import tv.wpn.biokoda.android.emitfree.util.AddressValidator;
import tv.wpn.biokoda.android.emitfree.util.IndeterminateProgressDialog;

public class CustomServerActivity extends Activity {
	
	private IndeterminateProgressDialog progressDialog = null;
	/**
	 * Null means add mode. It is set in onCreate from the "type" extra and used only there, to
	 * lock fields and relabel buttons.
	 */
	private EditMode editMode = null;
	/**
	 * Raw "type" extra; saveServer and savePinServer compare it again ("editServer", "editPIN") to
	 * choose replacing over adding.
	 */
	private String actionType;
	/**
	 * Position passed to replaceServer; it matters only in edit mode and stays 0 when the "index"
	 * extra is missing.
	 */
	private int serverIndex;
	private String serverName;
	private String serverIp;
	private String serverPort;
	/**
	 * Set from the "pin" extra and overwritten by fetchServerByPin; savePinServer stores it with
	 * the key and inside the new Server.
	 */
	private String serverPin;

	private EditText nameEditText;
	private EditText ipEditText;
	private EditText portEditText;
	private EditText pinEditText;

	/**
	 * Reads the typed text of the three fields, not the hints set in onCreate, so an edited entry
	 * is saved only from what the user actually typed.
	 */
	public void saveServer() {
		serverName = nameEditText.getText().toString();
		serverIp = ipEditText.getText().toString();
		serverPort = portEditText.getText().toString();
		// The address class is checked first: an invalid or remote address stops here with a
		// toast, so only the remaining kind reaches the save.
		int type = AddressValidator.getType(serverIp);
		if (type == AddressValidator.ADDRESS_INVALID) {
			Toast.makeText(this, "Invalid IP", 1000).show();
		} else if (type == AddressValidator.ADDRESS_REMOTE) {
			Toast.makeText(this, "For remote access use PIN", 1000).show();
		} else {
			// A blank or whitespace-only port falls back to 1554, e.g. "  " is saved as "1554".
			if (serverPort.trim().equals("")) {
				serverPort = "1554";
			}
			// Name and IP must be non-empty. On success the activity finishes; otherwise it stays
			// open with a toast.
			if (!serverName.equals("") && !serverIp.equals("") && !serverPort.equals("")) {
				// "editServer" replaces the entry at serverIndex; any other or missing type
				// appends a new one.
				if (actionType != null && actionType.contentEquals("editServer")) {
					ConnectionActivity.instance.replaceServer(serverIndex, new Server(serverName, serverIp, serverPort, "USER", 4));
				} else {
					ConnectionActivity.instance.addServer(new Server(serverName, serverIp, serverPort, "USER", 4));
				}
				finish();
			} else {
				Toast.makeText(this, "Enter Name and IP", 1000).show();
			}
		}
	}

	
	/**
	 * Expects an object with "ip", "port", "name" and "srvid" strings. ip and port go into the
	 * fields that savePinServer reads next, so they must be set before that call. A missing key
	 * throws JSONException, which only shows a toast and leaves the activity open.
	 */
	public void loadServerFromJson(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			serverIp = jsonObj.getString("ip");
			serverPort = jsonObj.getString("port");
			savePinServer(jsonObj.getString("name"), jsonObj.getString("srvid"), "");
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "Wrong PIN!", Toast.LENGTH_LONG).show();
		}
	}

	public void savePinServer(String name, String id, String key) {
		// Uses serverPin from fetchServerByPin or the "pin" extra, so the PIN must be set before
		// this runs.
		KeyStore.saveKey(this, id, key, serverPin);
		Server server = new Server(name, serverIp, serverPort, "PIN", 2, id, serverPin);
		// Only "editPIN" replaces at serverIndex; every other type, including "editServer", adds a
		// new entry.
		if (actionType != null && actionType.contentEquals("editPIN")) {
			ConnectionActivity.instance.replaceServer(serverIndex, server);
		} else {
			ConnectionActivity.instance.addServer(server);
		}
		finish();
	}

	/**
	 * Checks only the length. Exactly nine characters sends the PIN to PinCheckTask, any other
	 * non-empty length shows a toast, and an empty field does nothing.
	 */
	public void fetchServerByPin() {
		serverPin = pinEditText.getText().toString();
		if (serverPin.equals("")) {

		} else {
			if (serverPin.length() != 9) {
				Toast.makeText(this, "Pin must have 9 digits", 1000).show();
			} else {
				new PinCheckTask(this).execute(new String[] { serverPin });
			}
		}
	}
	
	/**
	 * Creates the dialog on first use and reuses it afterwards; a call while it is already showing
	 * only changes the message.
	 */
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
	
	/**
	 * Request code 1 is the code onActivityResult matches, and passwordType 1 selects the PIN
	 * branch in PasswordActivity.
	 */
	public void openPasswordDialog() {
		Intent i = new Intent(this, PasswordActivity.class);
		i.putExtra("passwordType", 1);
		i.putExtra("passwordPin", serverPin);
		startActivityForResult(i, 1);
	}	
	
	public void hideProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			// Result code 1 carries the server JSON under "passwordResult". Any other code,
			// including a cancelled activity's 0, gets the generic failure toast.
			if (resultCode == 1) {
				if (data.hasExtra("passwordResult")) {
					loadServerFromJson(data.getStringExtra("passwordResult"));
				}
			} else {
				Toast.makeText(this, "Wrong PIN, password or no internet connection", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_server);

		nameEditText = (EditText) findViewById(R.id.etName);
		ipEditText = (EditText) findViewById(R.id.etIP);
		portEditText = (EditText) findViewById(R.id.etPort);
		pinEditText = (EditText) findViewById(R.id.etPin);
		// Every extra is optional; missing ones leave the fields null, or 0 for the index.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("type")) {
				actionType = b.getString("type");
			}
			if (b.containsKey("index")) {
				serverIndex = b.getInt("index");
			}
			if (b.containsKey("name")) {
				serverName = b.getString("name");
			}
			if (b.containsKey("ip")) {
				serverIp = b.getString("ip");
			}
			if (b.containsKey("port")) {
				serverPort = b.getString("port");
			}
			if (b.containsKey("pin")) {
				serverPin = b.getString("pin");
			}
		}

		if (actionType != null && actionType.contentEquals("editServer")) {
			setTitle(R.string.custom_server_edit);
			editMode = EditMode.EDIT_SERVER;
		} else if (actionType != null && actionType.contentEquals("editPIN")) {
			setTitle(R.string.custom_server_edit);
			editMode = EditMode.EDIT_PIN;
		} else {
			setTitle(R.string.custom_server_add);
			editMode = null;
		}

		// Existing values become hints rather than text, so the fields start empty. Only the port
		// gets real text, 1554, and only when no port extra was given.
		if (serverName != null) {
			nameEditText.setHint(serverName);
		}
		if (serverIp != null) {
			ipEditText.setHint(serverIp);
		}
		if (serverPort != null) {
			portEditText.setHint(serverPort);
		} else {
			portEditText.setText("1554");
		}
		if (serverPin != null) {
			pinEditText.setHint(serverPin);
		}

		// CustomServerCancelListener goes on the local button and CustomServerSaveListener on the
		// PIN button.
		Button addLocalButton = (Button) findViewById(R.id.btnAddLocal);
		if (addLocalButton != null) {
			addLocalButton.setOnClickListener(new CustomServerCancelListener(this));
		}
		Button addPinButton = (Button) findViewById(R.id.btnAddPIN);
		if (addPinButton != null) {
			addPinButton.setOnClickListener(new CustomServerSaveListener(this));
		}
		// In edit mode both buttons read "Edit server". EDIT_SERVER leaves name, IP and port
		// editable with the PIN disabled, and EDIT_PIN is the reverse, so only one kind of entry
		// can change.
		if (editMode != null) {
			addLocalButton.setText("Edit server");
			addPinButton.setText("Edit server");
			switch (editMode) {
			case EDIT_SERVER:
				addLocalButton.setClickable(true);
				addPinButton.setClickable(false);
				pinEditText.setEnabled(false);
				nameEditText.setEnabled(true);
				ipEditText.setEnabled(true);
				portEditText.setEnabled(true);
				break;
			case EDIT_PIN:
				addLocalButton.setClickable(false);
				addPinButton.setClickable(true);
				nameEditText.setEnabled(false);
				ipEditText.setEnabled(false);
				portEditText.setEnabled(false);
				pinEditText.setEnabled(true);
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.addserver_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Only makes the port row visible; every item, known or not, returns true as handled.
		case R.id.addServerAdvanced:
			findViewById(R.id.serverPortLayout).setVisibility(View.VISIBLE);
			break;
		}

		return true;
	}
}

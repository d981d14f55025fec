/*
 * Sends a Wake-on-LAN request to a server. onCreate fills the screen from the launching intent's
 * name, ip, port and mac extras and sets a WolServerClickListener on the send button. sendWol
 * reads the fields and defaults the port to 9. It checks the IP and, if no MAC is typed, looks one
 * up from the local network interface bound to that IP or from /proc/net/arp. It turns the MAC
 * into bytes, shows a progress dialog and starts WakeOnLanTask with this activity.
 * dismissAndFinish closes the dialog and the screen, and the options menu reveals the port, MAC
 * and broadcast controls.
 */
package tv.wpn.biokoda.android.emitfree;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import tv.wpn.biokoda.android.emitfree.servers.WakeOnLanTask;
import tv.wpn.biokoda.android.emitfree.util.AddressValidator;
import tv.wpn.biokoda.android.emitfree.util.IndeterminateProgressDialog;

public  class  WolServerActivity  extends  Activity {
	
	private EditText ipEdit;
	private EditText portEdit;
	private EditText macEdit;
	private TextView nameView;
	private CheckBox broadcastCheck;
	private IndeterminateProgressDialog progressDialog = null;
	/**
	 * ip, port, mac and name hold the intent extras after onCreate; sendWol overwrites the first
	 * three from the edit fields.
	 */
	private String ip;
	private String port;
	private String mac;
	private String name;

	/**
	 * Returns the hardware address of the local interface that owns ipAddr. It returns null below
	 * API 9, when the name cannot be resolved, when no local interface has that address, or when
	 * the interface gives no hardware address.
	 */
	private static byte[] lookupHardwareAddress(String ipAddr) {
		// NetworkInterface.getHardwareAddress() is available from API level 9 (Gingerbread)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				InetAddress inetAddress = InetAddress.getByName(ipAddr);
				NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddress);
				if (ni != null) {
					byte[] mac = ni.getHardwareAddress();
					if (mac != null) {
						return mac;
					} else {
						Log.d("WolServer", "Address doesn't exist or is not accessible.");
					}
				} else {
					Log.d("WolServer", "Network Interface for the specified address is not found.");
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
	
	// Try to read the /proc/net/arp table for resolving an IP address into a hardware address.
	private static String lookupMacInArp(String ipAddr) {
		BufferedReader br = null;
		String macAddr = null;
		if (ipAddr == null) {
			return null;
		}
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String rowArp = null;
			while (((rowArp = br.readLine()) != null)) {
				// Columns are split on runs of spaces; the IP is the first item and the hardware
				// address the fourth, so rows with fewer than four items are skipped.
				String[] arpItems = rowArp.split(" +");
				if ((arpItems != null) && (arpItems.length >= 4) && (ipAddr.equals(arpItems[0]))) {
					  macAddr = arpItems[3];
					  // The first row for the IP decides the result: if its address is not six
					  // colon-separated two-character groups, null is returned without looking at
					  // later rows.
					  if (macAddr.matches("..:..:..:..:..:..")) {
						  return macAddr;
					  } else {
						  return null;
					  }
				}
			}
		} catch (Exception e) {
			// Any read failure is logged and treated as not found; the finally block closes the
			// reader on every path, including the early returns above.
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public final void sendWol() {
		ip = ipEdit.getText().toString();
		port = portEdit.getText().toString();
		mac = macEdit.getText().toString();
		
		// A blank or whitespace-only port is replaced, so port is never empty after this.
		if (port.trim().equals("")) {
			port = "9"; // 默认端口
		}
		
		// An invalid IP stops here with a toast, before any MAC lookup is tried.
		if (ip.equals("") || !AddressValidator.isValid(ip)) {
			Toast.makeText(WolServerActivity.this, "Enter valid IP", 1000).show();
			return;
		}

		byte[] hwAddr = null;
		if (mac.trim().equals("")) {
			// lookup via the network interface
			hwAddr = lookupHardwareAddress(ip);
			if (hwAddr == null) {
				// lookup in /proc/net/arp table
				mac = lookupMacInArp(ip);
				if ((mac == null) || (mac.length() == 0)) {
					Toast.makeText(WolServerActivity.this, "Can't find MAC Address!", 1000).show();
					return;
				}
			} else {
				// Example: the bytes 0x00 0x1A 0xAB 0x3C 0x4D 0x5E give "00:1A:AB:3C:4D:5E". Each
				// byte prints as two upper-case hex digits with a colon after all but the last.
				// The text is shown in the MAC field, while hwAddr already holds the bytes and
				// skips the parse below.
				String macStr = "";
				if ((hwAddr != null) && (hwAddr.length != 0)) {
					StringBuilder macBuilder = new StringBuilder();
					for (int i=0; i<hwAddr.length; i++) {
						macBuilder.append(String.format("%02X%s", hwAddr[i], (i < hwAddr.length - 1) ? ":" : ""));
					}
					macStr = macBuilder.toString();
				}
				mac = macStr;
				macEdit.setText(mac);
			}
		}
		if (hwAddr == null) {
			// The typed or ARP MAC is split on '-' or ':' into the 6-byte array. For example
			// "AA:BB:CC:DD:EE:FF" gives 0xAA to 0xFF. A non-hex group throws
			// NumberFormatException out of this method.
			String macStr = mac;
			if ((macStr != null) && (macStr.length() != 0)) {
				String[] hex = null;
				// A dash is checked before a colon. A string with neither leaves hex and hwAddr
				// null, which the check below reports as missing data.
				if (macStr.contains("-")) {
					hex = macStr.split("\\-");
				} else if (macStr.contains(":")) {
					hex = macStr.split("\\:");
				}
				if (hex != null) {
					// The array is always six bytes: fewer groups leave the remaining bytes zero,
					// and more than six throw ArrayIndexOutOfBoundsException.
					hwAddr = new byte[6];
					for (int i=0; i<hex.length; i++) {
						// Each group is read as base 16 and then cast, so "FF" gives 255 and the
						// byte -1; a group above FF keeps only its low eight bits.
						int x = Integer.parseInt(hex[i], 16);
						hwAddr[i] = (byte)x;
					}
				}
			}
			
		}
		// The IP and port were already ensured non-empty, so this mainly catches a MAC that gave
		// no bytes, or an empty hardware address from the interface.
		if (ip.equals("")|| port.equals("") || hwAddr == null || hwAddr.length <= 0) {
			Toast.makeText(WolServerActivity.this, "Enter all data", 1000).show();
			return;
		}

		// The dialog is created on the first send and reused afterwards, and it is shown only if
		// it is not already showing.
		if (progressDialog == null) {
			progressDialog = new IndeterminateProgressDialog(WolServerActivity.this);
		}
		progressDialog.setMessage("Sending packets. Please wait ...");
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		
		// The port is passed as the string from the field, and the broadcast choice is read from
		// the checkbox at send time.
		WakeOnLanTask wolTask = new WakeOnLanTask(WolServerActivity.this, ip, hwAddr, port, broadcastCheck.isChecked());
		wolTask.execute();
	}
	
	public final void dismissAndFinish() {
		// The dialog is null until the first send, so it is checked before dismissing.
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wol_server);

		nameView = (TextView) findViewById(R.id.etWolName);
		ipEdit = (EditText) findViewById(R.id.etWolIP);
		portEdit = (EditText) findViewById(R.id.etWolPort);
		macEdit = (EditText) findViewById(R.id.etWolMac);
		broadcastCheck = (CheckBox) findViewById(R.id.wolBroadcast);

		// Extras only prefill the fields; when no port is given the field shows 9, the same
		// default sendWol applies.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("name")) {
				name = extras.getString("name");
			}
			if (extras.containsKey("ip")) {
				ip = extras.getString("ip");
			}
			if (extras.containsKey("port")) {
				port = extras.getString("port");
			}
			if (extras.containsKey("mac")) {
				mac = extras.getString("mac");
			}
		}
		if (name != null) {
			nameView.setText(name);
		}
		if (ip != null) {
			ipEdit.setText(ip);
		}
		if (port != null) {
			portEdit.setText(port);
		} else {
			portEdit.setText("9");
		}
		if (mac != null) {
			macEdit.setText(mac);
		}

		Button wolButton = (Button) findViewById(R.id.btnSendWol);
		// The click listener is attached only when the layout contains the send button.
		if (wolButton != null) {
			wolButton.setOnClickListener(new WolServerClickListener(this));
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wol_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The advanced item only makes the port, MAC and broadcast controls visible; every item
		// returns true.
		case R.id.wolAdvanced:
			findViewById(R.id.wolPortLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.wolMacLayout).setVisibility(View.VISIBLE);
			broadcastCheck.setVisibility(View.VISIBLE);
			break;
		}
		return true;
	}
}

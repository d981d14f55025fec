/*
 * Exercises WolServerActivity, which sends wake-on-LAN packets, and checks them in the PC's wol
 * log, where each line records a packet's MAC and its sender. The first test opens the screen from
 * the server list's context menu and sends to a typed MAC with broadcast on. The second types
 * addresses directly and checks that a malformed IP is refused, that an address with no known MAC
 * keeps the screen open, and the two sources of a blank MAC: the ARP table for the PC and the
 * interface's hardware address for the device's own IP.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import tv.wpn.biokoda.android.emitfree.servers.Server;

@RunWith(RobolectricTestRunner.class)
public class WakeOnLanTest {
	@Test
	public void wakesThePcWithATypedMac() {
		ActivityController<ConnectionActivity> connection = Pc.startApp("10.77.0.1");
		ConnectionActivity app = connection.get();
		app.addServer(new Server("StubPC", Pc.IP, Pc.PORT, "USER", 4));
		ListView list = app.findViewById(R.id.serverList);
		// The context item points at the last list entry, the server just added.
		app.onContextItemSelected(Pc.contextItem(R.id.wolServer, list.getAdapter().getCount() - 1));
		Intent intent = shadowOf(app).getNextStartedActivity();
		connection.pause().stop().destroy();

		WolServerActivity wol = Robolectric.buildActivity(WolServerActivity.class, intent).setup().get();
		assertEquals("StubPC", ((TextView) wol.findViewById(R.id.etWolName)).getText().toString());
		assertEquals(Pc.IP, ((EditText) wol.findViewById(R.id.etWolIP)).getText().toString());
		// The screen offers port 9, not the server's 1554.
		assertEquals("9", ((EditText) wol.findViewById(R.id.etWolPort)).getText().toString());
		// Port, MAC and broadcast controls stay hidden until the advanced menu item is chosen.
		assertEquals(View.GONE, wol.findViewById(R.id.wolMacLayout).getVisibility());
		wol.onOptionsItemSelected(new RoboMenuItem(R.id.wolAdvanced));
		for (int id : new int[] {R.id.wolPortLayout, R.id.wolMacLayout, R.id.wolBroadcast}) {
			assertEquals(View.VISIBLE, wol.findViewById(id).getVisibility());
		}
		((EditText) wol.findViewById(R.id.etWolMac)).setText("AA:BB:CC:DD:EE:FF");
		((CheckBox) wol.findViewById(R.id.wolBroadcast)).setChecked(true);
		int before = Pc.log("wol").size();
		wol.findViewById(R.id.btnSendWol).performClick();
		Pc.waitFor("the activity to close", wol::isFinishing);
		// One send gives three packets, each logged with the typed MAC and the sender 10.77.0.1.
		Pc.waitFor("three packets", () -> Pc.log("wol").size() == before + 3);
		for (String line : Pc.log("wol").subList(before, before + 3)) {
			assertEquals("WOL AA:BB:CC:DD:EE:FF from 10.77.0.1", line);
		}
	}

	@Test
	public void refusesABadIpAndFindsTheMacOtherwise() throws Exception {
		WolServerActivity wol = open();
		EditText ip = wol.findViewById(R.id.etWolIP);
		// Three octets are refused with a toast before any MAC lookup.
		ip.setText("10.77.0");
		wol.findViewById(R.id.btnSendWol).performClick();
		assertEquals("Enter valid IP", ShadowToast.getTextOfLatestToast());
		ip.setText("10.77.0.3"); // no interface, no ARP entry
		wol.findViewById(R.id.btnSendWol).performClick();
		assertEquals("Can't find MAC Address!", ShadowToast.getTextOfLatestToast());
		// A failed lookup leaves the screen open for another try.
		assertFalse(wol.isFinishing());

		// A blank MAC for the PC comes from the ARP table (the connection makes sure it is there).
		new Socket(Pc.IP, Integer.parseInt(Pc.PORT)).close();
		String arpMac = null;
		for (String row : Files.readAllLines(Paths.get("/proc/net/arp"))) {
			if (row.startsWith(Pc.IP + " ")) {
				// ARP rows are split on runs of spaces; the fourth field is the hardware address,
				// upper-cased to match the logged form.
				arpMac = row.split(" +")[3].toUpperCase();
			}
		}
		ip.setText(Pc.IP);
		int before = Pc.log("wol").size();
		wol.findViewById(R.id.btnSendWol).performClick();
		Pc.waitFor("the activity to close", wol::isFinishing);
		Pc.waitFor("three packets", () -> Pc.log("wol").size() == before + 3);
		// All three packets carry the same MAC, so the first line is enough.
		assertEquals("WOL " + arpMac + " from 10.77.0.1", Pc.log("wol").get(before));

		// A blank MAC for this device's own address comes from its interface and is shown.
		WolServerActivity self = open();
		((EditText) self.findViewById(R.id.etWolIP)).setText("10.77.0.1");
		self.findViewById(R.id.btnSendWol).performClick();
		byte[] hw = NetworkInterface.getByInetAddress(InetAddress.getByName("10.77.0.1")).getHardwareAddress();
		// The MAC found for the device's own address is written back into the field as
		// colon-separated upper-case hex.
		assertEquals(HexFormat.ofDelimiter(":").withUpperCase().formatHex(hw),
				((EditText) self.findViewById(R.id.etWolMac)).getText().toString());
		Pc.waitFor("the activity to close", self::isFinishing);
	}

	/** The screen as the server list's context menu opens it for a server. */
	private static WolServerActivity open() {
		// The intent carries an empty mac, so each send has to look the MAC up unless one is
		// typed.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("tv.wpn.biokoda.android.emitfree",
				WolServerActivity.class.getName());
		intent.putExtra("name", "StubPC").putExtra("ip", Pc.IP).putExtra("port", "9").putExtra("mac", "");
		return Robolectric.buildActivity(WolServerActivity.class, intent).setup().get();
	}
}

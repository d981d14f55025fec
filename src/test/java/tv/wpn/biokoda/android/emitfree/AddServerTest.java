/*
 * Robolectric tests that drive ConnectionActivity's server list through the add menu, the
 * CustomServerActivity form and the row context menu, then start the app again to show that the
 * list was stored. While a form is in front, each test pauses the list screen, and it reads the
 * list only after resuming it. Every list check compares one string of "label@ip:port" entries, so
 * order, names, addresses and ports are all checked at once.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.wpn.biokoda.android.emitfree.servers.KeyStore;
import tv.wpn.biokoda.android.emitfree.servers.Server;

/** Jobs 3 and 4: add a server through the menu, edit and delete it from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class AddServerTest {
	/**
	 * Takes each row's label from the view the adapter renders rather than from the Server, so it
	 * checks what the user sees; entries are joined by spaces and trimmed, so an empty list gives
	 * "".
	 */
	private static String names(ConnectionActivity activity) {
		ListView list = activity.findViewById(R.id.serverList);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Server server = (Server) list.getAdapter().getItem(i);
			names.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append('@').append(server.ip).append(':').append(server.port).append(' ');
		}
		return names.toString().trim();
	}

	/** Opens the screen the app started, types into its fields and taps the button given. */
	private static CustomServerActivity fill(Intent intent, String name, String ip, int button) {
		// Each call builds a new form activity from the same intent, and setText replaces whatever
		// the two fields held before the button is clicked.
		CustomServerActivity form = Robolectric.buildActivity(CustomServerActivity.class, intent).setup().get();
		((EditText) form.findViewById(R.id.etName)).setText(name);
		((EditText) form.findViewById(R.id.etIP)).setText(ip);
		form.findViewById(button).performClick();
		return form;
	}

	@Test
	public void addedServerIsCheckedListedAndComesBackOnTheNextStart() {
		ActivityController<ConnectionActivity> controller = Pc.startApp("10.77.0.1");
		ConnectionActivity activity = controller.get();
		// The add item must start CustomServerActivity; that one intent is reused for every form
		// below.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_server));
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(CustomServerActivity.class.getName(), add.getComponent().getClassName());
		// The list screen stays paused while forms are open and is resumed only after one
		// finishes.
		controller.pause();

		String[][] rejected = {{"PC", "10.77.0", "Invalid IP"}, {"PC", "8.8.8.8", "For remote access use PIN"},
				{"", Pc.IP, "Enter Name and IP"}};
		for (String[] c : rejected) {
			assertFalse(fill(add, c[0], c[1], R.id.btnAddLocal).isFinishing());
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// The PIN button with a local IP leaves the form open, so the same form is then completed
		// with the local button after the port is set.
		CustomServerActivity form = fill(add, "Office", Pc.IP, R.id.btnAddPIN);
		assertFalse(form.isFinishing());
		// The advanced menu item must make the port layout visible before the port field is
		// filled.
		form.onOptionsItemSelected(new RoboMenuItem(R.id.addServerAdvanced));
		assertEquals(View.VISIBLE, form.findViewById(R.id.serverPortLayout).getVisibility());
		((EditText) form.findViewById(R.id.etPort)).setText(Pc.LOCKED_PORT);
		form.findViewById(R.id.btnAddLocal).performClick();
		assertTrue(form.isFinishing());
		controller.resume();
		// The entry appears once the list is resumed, and it carries the typed port rather than a
		// default.
		assertEquals("Office@10.77.0.2:1555", names(activity));
		controller.pause().stop().destroy();

		// A fresh start after destroy shows the same entry, so the addition outlived the activity.
		controller = Pc.startApp("10.77.0.1");
		assertEquals("Office@10.77.0.2:1555", names(controller.get()));
		controller.pause().stop().destroy();
	}

	@Test
	public void editReplacesTheEntryAndDeleteAsksAndDropsItWithItsKey() {
		ActivityController<ConnectionActivity> controller = Pc.startApp("10.77.0.1");
		ConnectionActivity activity = controller.get();
		// Both servers are added straight through addServer, and a key is stored under the PIN
		// server's id so the delete step can show that the key goes too.
		activity.addServer(new Server("Office", "10.77.0.2", "1554", "USER", 4));
		activity.addServer(new Server("Remote", "10.77.0.1", "1554", "PIN", 2, "srv-pin", "123456789"));
		KeyStore.saveKey(activity, "srv-pin", "00ff", "123456789");

		// Edit on row 0 starts the form with type "editServer"; the new name and IP replace row 0
		// in place, and its port 1554 is kept.
		activity.onContextItemSelected(Pc.contextItem(R.id.editServer, 0));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals("editServer", edit.getStringExtra("type"));
		controller.pause();
		assertTrue(fill(edit, "Den", "192.168.1.9", R.id.btnAddLocal).isFinishing());
		controller.resume();
		assertEquals("Den@192.168.1.9:1554 Remote@10.77.0.1:1554", names(activity));

		// Delete asks first: the negative button leaves both rows, and the main looper is idled so
		// posted work runs before the check.
		activity.onContextItemSelected(Pc.contextItem(R.id.deleteServer, 1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Den@192.168.1.9:1554 Remote@10.77.0.1:1554", names(activity));
		activity.onContextItemSelected(Pc.contextItem(R.id.deleteServer, 1));
		// The positive button drops row 1, and getKey no longer returns the stored key for
		// srv-pin.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Den@192.168.1.9:1554", names(activity));
		assertEquals("", KeyStore.getKey(activity, "srv-pin"));
		controller.pause().stop().destroy();

		// Restarting the app shows that both the edit and the delete were saved.
		controller = Pc.startApp("10.77.0.1");
		assertEquals("Den@192.168.1.9:1554", names(controller.get()));
		controller.pause().stop().destroy();
	}
}

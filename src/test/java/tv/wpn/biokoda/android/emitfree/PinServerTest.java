/*
 * Tests servers added by a nine-digit PIN: adding them, then connecting. On connect the app looks
 * the PIN up, pairs through /csetup and sends later requests over a secure channel; the failure
 * cases are tested as well. Every test creates connection through addByPin or Pc.startApp, and the
 * @After hook destroys it. Requests are checked in the PC's request log. SECURE matches a line for
 * the /c/null/ channel followed by " => " and the inner path, and awaitSecure waits for such
 * lines. answer builds each activity that a caller started for a result, lets a lambda drive it,
 * and routes the result back to the caller.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.wpn.biokoda.android.emitfree.browser.EmitDir;
import tv.wpn.biokoda.android.emitfree.browser.EmitFile;
import tv.wpn.biokoda.android.emitfree.servers.KeyStore;
import tv.wpn.biokoda.android.emitfree.servers.Server;

/** Job 6: servers added by PIN, pairing and the secure channel, against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PinServerTest {
	/**
	 * [0-9A-F]* also matches an empty segment, as in the dircontent line checked below.
	 */
	private static final String SECURE = "1554 (GET|POST) /c/null/[0-9A-F]*/? => ";
	private ActivityController<ConnectionActivity> connection;

	@After
	public void closeTheApp() {
		// Assumes every test has set connection; one that did not would fail here with a
		// NullPointerException.
		connection.pause().stop().destroy();
	}

	/**
	 * Opens the add-server screen from the options menu, types the PIN and presses add. The
	 * outcome comes later, so callers check it themselves.
	 */
	private CustomServerActivity addByPin(String pin) {
		connection = Pc.startApp("10.77.0.1");
		connection.get().onOptionsItemSelected(new RoboMenuItem(R.id.add_server));
		CustomServerActivity custom = Robolectric.buildActivity(CustomServerActivity.class,
				shadowOf(connection.get()).getNextStartedActivity()).setup().get();
		((EditText) custom.findViewById(R.id.etPin)).setText(pin);
		custom.findViewById(R.id.btnAddPIN).performClick();
		return custom;
	}

	/**
	 * Starts the activity the caller asked a result of, lets the test drive it and hands its result
	 * back. Robolectric's queue of started activities is shared, so other entries are passed over.
	 */
	private static <T extends Activity> T answer(Activity caller, Class<T> type, Consumer<T> drive) {
		IntentForResult[] asked = new IntentForResult[1];
		Pc.waitFor(type.getSimpleName(), () -> {
			// Intents of other types are taken off the queue and dropped, not put back.
			while ((asked[0] = shadowOf(caller).getNextStartedActivityForResult()) != null) {
				if (asked[0].intent.getComponent().getClassName().equals(type.getName())) {
					return true;
				}
			}
			return false;
		});
		T callee = Robolectric.buildActivity(type, asked[0].intent).setup().get();
		drive.accept(callee);
		// Waits for the activity to finish before reading its result code and intent.
		Pc.waitFor(type.getSimpleName() + " to finish", callee::isFinishing);
		shadowOf(caller).receiveResult(asked[0].intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		return callee;
	}

	private static void enterPassword(PasswordActivity password, String text) {
		answer(password, PasswordDialog.class, dialog -> {
			dialog.passwordField.setText(text);
			dialog.findViewById(R.id.btnOK).performClick();
		});
	}

	private ListView servers() {
		return connection.get().findViewById(R.id.serverList);
	}

	private Server lastServer() {
		return (Server) servers().getAdapter().getItem(servers().getAdapter().getCount() - 1);
	}

	private void tapLastServer() {
		servers().performItemClick(null, servers().getAdapter().getCount() - 1, 0);
	}

	/** The browser the server list opens, once its root listing shows. */
	private ActivityController<BrowseActivity> browser() {
		Intent[] started = new Intent[1];
		Pc.waitFor("the browser to open", () -> (started[0] = shadowOf(connection.get()).getNextStartedActivity()) != null);
		ActivityController<BrowseActivity> browser = Robolectric.buildActivity(BrowseActivity.class, started[0]).setup();
		Pc.waitFor("the root listing", () -> browser.get().listView.getAdapter().getCount() > 0);
		return browser;
	}

	private ActivityController<BrowseActivity> connect() {
		tapLastServer();
		return browser();
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Reads names from both folders and files, and throws instead of returning -1 when a
			// name is missing.
			if (name.equals(item instanceof EmitDir ? ((EmitDir) item).getName() : ((EmitFile) item).getName())) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Waits until the PC logged each inner path as a request over the secure channel. */
	private static void awaitSecure(int from, String... inner) {
		for (String path : inner) {
			Pc.waitFor(path, () -> Pc.requestsSince(from).stream().anyMatch(l -> l.matches(SECURE + path)));
		}
	}

	@Test
	public void addsByPinThenPairsAndUsesTheSecureChannelThroughout() throws Exception {
		Pc.put("pinbrowse/clip.mp4", "x");
		Pc.put("pinbrowse/clip.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
		Pc.put("pinbrowse/clip.mp4.audiotracks", "1 English\n2 German\n");
		Pc.put("pinbrowse/film one.mkv", "x");
		Pc.put("pinbrowse/film one.mkv.mkvsubs", "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
		Pc.put("pinbrowse/say \"hi\"/inner.mp4", "x");
		CustomServerActivity custom = addByPin("123456789");
		// The add screen finishes once the PIN server has been looked up and saved.
		Pc.waitFor("the PIN server saved", custom::isFinishing);
		Server added = lastServer();
		// The lookup gives the entry type PIN, id srv-StubPC and the PC's address and port.
		assertEquals("StubPC PIN srv-StubPC 123456789 " + Pc.IP + ":" + Pc.PORT,
				added.name + " " + added.type + " " + added.id + " " + added.pin + " " + added.ip + ":" + added.port);

		int from = Pc.requestCount();
		ActivityController<BrowseActivity> browser = connect();
		List<String> requests = Pc.requestsSince(from);
		// The first connect logs exactly three requests: the PIN lookup on 443, the pairing POST,
		// then /cfg over the secure channel.
		assertEquals("443 GET /script/getsrvnew/123456789", requests.get(0));
		assertEquals("1554 POST /csetup", requests.get(1));
		assertTrue(requests.get(2), requests.get(2).matches(SECURE + "/cfg"));
		assertEquals(3, requests.size());
		// The pairing key is stored under the server id and holds 32 characters.
		assertEquals(32, KeyStore.getKey(connection.get(), "srv-StubPC").length());

		ListView list = browser.get().listView;
		from = Pc.requestCount();
		list.performItemClick(null, position(list, "pinbrowse"), 0);
		Pc.waitFor("the folder listing", () -> list.getAdapter().getCount() == 4);
		// Even the folder listing goes out as a secure POST.
		assertEquals("1554 POST /c/null//dircontent => /dircontent", Pc.requestsSince(from).get(0));

		browser.get().touchX = 100;
		from = Pc.requestCount();
		list.performItemClick(null, position(list, "clip.mp4"), 0);
		Intent play = shadowOf(browser.get()).getNextStartedActivity();
		ActivityController<PlayerVideoActivity> player = Robolectric.buildActivity(PlayerVideoActivity.class, play).setup();
		// The player fetches the subtitle and the file info over the secure channel, with the
		// slash encoded as %2F.
		awaitSecure(from, "/file/pinbrowse%2Fclip.srt", "/fileinfo/pinbrowse%2Fclip.mp4");
		player.pause().stop().destroy();

		from = Pc.requestCount();
		browser.get().onContextItemSelected(Pc.contextItem(R.id.playWithSubtitle, position(list, "film one.mkv")));
		// The mkv subtitle paths travel with a raw slash and space, unlike the %2F above.
		awaitSecure(from, "/mkvsubhas/pinbrowse/film one.mkv", "/mkvsub/pinbrowse/film one.mkv");

		from = Pc.requestCount();
		browser.get().onContextItemSelected(Pc.contextItem(R.id.downloadEncodedVideo, position(list, "film one.mkv")));
		awaitSecure(from, "/file/pinbrowse/film one.mkv");
		DownloadTest.waitForFile("Emit/Video/film one.emit", "x".getBytes());
		// The download goes only over the secure channel; no plain GET /file/ is logged.
		assertTrue(Pc.requestsSince(from).stream().noneMatch(l -> l.startsWith("1554 GET /file/")));

		// a folder name with quotes travels intact in the listing request
		list.performItemClick(null, position(list, "say \"hi\""), 0);
		Pc.waitFor("the quoted folder", () -> list.getAdapter().getCount() == 1 && position(list, "inner.mp4") == 0);
		browser.pause().stop().destroy();
	}

	@Test
	public void reconnectsWithTheStoredKeyAndLooksUpOnlyWhenItFails() {
		connection = Pc.startApp("10.77.0.1");
		// A PIN entry that has no stored key yet, so the first tap pairs.
		connection.get().addServer(new Server("Home", Pc.IP, Pc.PORT, "PIN", 2, "srv-StubPC", "123456789"));
		// pairing goes on after its progress dialog is cancelled, but opens no browser
		tapLastServer();
		// Cancels the progress dialog while pairing goes on in the background.
		ShadowDialog.getLatestDialog().cancel();
		Pc.waitFor("the pairing", () -> KeyStore.getKey(connection.get(), "srv-StubPC").length() > 0);
		assertNull(shadowOf(connection.get()).getNextStartedActivity());

		// the check, then the browser's root listing
		int from = Pc.requestCount();
		connect().pause().stop().destroy();
		List<String> requests = Pc.requestsSince(from);
		// With a stored key there are only two requests, the secure /cfg check and the listing,
		// and no lookup or pairing.
		assertEquals(2, requests.size());
		assertTrue(requests.get(0), requests.get(0).matches(SECURE + "/cfg"));

		// the PC moved: the check at the stored address fails, the lookup finds it and the key still works
		connection.get().replaceServer(0, new Server("Home", "10.77.0.1", Pc.PORT, "PIN", 2, "srv-StubPC", "123456789"));
		from = Pc.requestCount();
		connect().pause().stop().destroy();
		requests = Pc.requestsSince(from);
		assertEquals("443 GET /script/getsrvnew/123456789", requests.get(0));
		assertTrue(requests.get(1), requests.get(1).matches(SECURE + "/cfg"));
		// Three requests: the lookup, the secure /cfg and one more. No new /csetup is among them,
		// so the stored key is reused.
		assertEquals(3, requests.size());
		// The address found by the lookup is written back into the entry.
		assertEquals(Pc.IP, lastServer().ip);

		// a plain server afterwards stays plain
		connection.get().addServer(new Server("Plain", Pc.IP, Pc.PORT, "USER", 4));
		from = Pc.requestCount();
		connect().pause().stop().destroy();
		// Both requests are plain GETs, none of them on the /c/null/ channel.
		assertEquals(List.of("1554 GET /cfg", "1554 GET /cfg"), Pc.requestsSince(from));
	}

	@Test
	public void addsAndConnectsWithAPinPassword() {
		CustomServerActivity custom = addByPin("987654321");
		// PIN 987654321 asks for a password while the server is being added.
		answer(custom, PasswordActivity.class, password -> enterPassword(password, "pinpass"));
		assertEquals("srv-StubPC 987654321", lastServer().id + " " + lastServer().pin);

		// on connect the lookup asks for the PIN password again: type 2 answers it from storage
		int from = Pc.requestCount();
		tapLastServer();
		PasswordActivity password = answer(connection.get(), PasswordActivity.class, p -> { });
		// The empty lambda types nothing: type 2 answers from the stored password.
		assertEquals(2, password.getIntent().getIntExtra("passwordType", -1));
		browser().pause().stop().destroy();
		// The second lookup carries the password as an extra path segment.
		assertEquals(List.of("443 GET /script/getsrvnew/987654321", "443 GET /script/getsrvnew/987654321/pinpass",
				"1554 POST /csetup"), Pc.requestsSince(from).subList(0, 3));
	}

	@Test
	public void pinRulesAndAnUnknownPin() {
		// An empty PIN shows no toast and keeps the screen open.
		CustomServerActivity custom = addByPin("");
		assertFalse(custom.isFinishing());
		assertNull(ShadowToast.getLatestToast());
		((EditText) custom.findViewById(R.id.etPin)).setText("12345678");
		custom.findViewById(R.id.btnAddPIN).performClick();
		assertEquals("Pin must have 9 digits", ShadowToast.getTextOfLatestToast());
		((EditText) custom.findViewById(R.id.etPin)).setText("111111111");
		custom.findViewById(R.id.btnAddPIN).performClick();
		// Nine digits but unknown to the lookup, so the screen stays open with an error toast.
		Pc.waitFor("the wrong PIN toast", () -> "Wrong PIN or no internet connection".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(custom.isFinishing());

		// an entry whose PIN the service no longer knows
		connection.get().addServer(new Server("Gone", Pc.IP, Pc.PORT, "PIN", 2, "srv-gone", "111111111"));
		tapLastServer();
		Pc.waitFor("server not available", () -> "Server not available".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(connection.get()).getNextStartedActivity());
	}

	@Test
	public void aWrongPinPasswordIsAskedOnceMoreThenFails() {
		CustomServerActivity custom = addByPin("987654321");
		int count = servers().getAdapter().getCount();
		// A wrong password is asked for once more, and a second wrong one ends the attempt.
		answer(custom, PasswordActivity.class, password -> {
			enterPassword(password, "nope");
			enterPassword(password, "still-nope");
		});
		assertEquals("Wrong PIN, password or no internet connection", ShadowToast.getTextOfLatestToast());
		// A failed attempt adds no server to the list.
		assertEquals(count, servers().getAdapter().getCount());
		assertFalse(custom.isFinishing());
	}
}

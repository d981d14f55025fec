package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import tv.wpn.biokoda.android.emitfree.servers.Server;
import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;
import tv.wpn.biokoda.android.emitfree.util.HexCodec;
import tv.wpn.biokoda.android.emitfree.util.HlsSupport;
import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;
import tv.wpn.biokoda.android.emitfree.util.SplashDialogManager;

/**
 * The PC stand-in (stubs/pc.sh) as the tests see it: its address, the folder it serves and the
 * logs it writes, plus waiting on the main looper while the app talks to it.
 */
final class Pc {
	static final String IP = "10.77.0.2";
	static final String PORT = "1554";
	static final String LOCKED_PORT = "1555";
	static final File DIR = new File(System.getProperty("pc.dir"));
	static final File ROOT = new File(DIR, "root");

	private Pc() {
	}

	/**
	 * Starts the app on its server list with discovery sent to the given address (the PC, or the
	 * phone's own 10.77.0.1 where no PC answers). Tests destroy it again, which stops discovery
	 * and frees its ports.
	 */
	static ActivityController<ConnectionActivity> startApp(String discoveryAddress) {
		resetStatics();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("discovery_address", discoveryAddress).commit();
		return Robolectric.buildActivity(ConnectionActivity.class).setup();
	}

	/**
	 * Connects to the PC on the given port as a tap on its server list entry does and returns the
	 * browser it opens, once its first listing is shown.
	 */
	static ActivityController<BrowseActivity> openBrowser(String port) {
		ActivityController<ConnectionActivity> connection = startApp("10.77.0.1");
		ConnectionActivity activity = connection.get();
		activity.addServer(new Server("StubPC", IP, port, "USER", 4));
		ListView list = activity.findViewById(R.id.serverList);
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		Intent[] started = new Intent[1];
		waitFor("the browser to open", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		connection.pause().stop().destroy();
		ActivityController<BrowseActivity> browser = Robolectric.buildActivity(BrowseActivity.class, started[0]).setup();
		waitFor("the root listing", () -> browser.get().listView.getAdapter().getCount() > 0);
		return browser;
	}

	/** What the PC sends for a URL. */
	static String served(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Pairs this device (id "null", Robolectric's ANDROID_ID) with the PC as the PIN lookup and
	 * /csetup do for a PIN server, and returns the key of its secure channel.
	 */
	static byte[] pair() throws Exception {
		String lookup = served("https://www.streaming-service.example/script/getsrvnew/123456789");
		String setup = "{\"name\":\"test\", \"id\":\"null\"}";
		String pairing = SecureHttpUtil.securePost("http://" + IP + ":" + PORT + "/csetup", setup, "", setup,
				HexCodec.fromHex(new JSONObject(lookup).getString("k")), 2, true);
		return HexCodec.fromHex(new JSONObject(pairing).getString("k"));
	}

	/** A context menu item as the list's long press hands it to onContextItemSelected. */
	static MenuItem contextItem(int id, int position) {
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/**
	 * The app caches SharedPreferences in static fields, which outlive Robolectric's per-test
	 * application; each test starts from the current one. The splash singleton is renewed too: a
	 * previous test's 3 s dismiss timer (a real Timer) must not dismiss this test's splash while it
	 * is built.
	 */
	static void resetStatics() {
		try {
			for (Class<?> type : new Class<?>[] {AdFreeCounter.class, HlsSupport.class}) {
				Field prefs = type.getDeclaredField("prefs");
				prefs.setAccessible(true);
				prefs.set(null, null);
			}
			Field splash = SplashDialogManager.class.getDeclaredField("instance");
			splash.setAccessible(true);
			splash.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Writes a file under the served folder, creating its folders. */
	static File put(String path, byte[] content) throws IOException {
		File file = new File(ROOT, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	static File put(String path, String content) throws IOException {
		return put(path, content.getBytes(StandardCharsets.UTF_8));
	}

	/** Lines of one of the PC's logs (requests, crash-reports, wol, discovery). */
	static List<String> log(String name) {
		try {
			File file = new File(DIR, name + ".log");
			return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Request lines logged after the first {@code from} lines. */
	static List<String> requestsSince(int from) {
		List<String> lines = log("requests");
		return lines.subList(Math.min(from, lines.size()), lines.size());
	}

	static int requestCount() {
		return log("requests").size();
	}

	/** Idles the main looper until the condition holds, failing after ten seconds. */
	static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

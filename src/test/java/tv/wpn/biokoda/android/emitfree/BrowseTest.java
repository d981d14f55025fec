/*
 * Robolectric tests of BrowseActivity against a file server. They cover listings with their order
 * and icons, the breadcrumb bar, back navigation, the listing cache and refresh, audio and iTunes
 * tracks opening the audio player, the downloaded-videos entry, and an older server that a local
 * HttpServer plays. The static helpers find a row by its displayed name in the list adapter, tap
 * it, build its context menu, and turn the list or the crumbs into strings. Those strings let one
 * assertion check order and type together.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import tv.wpn.biokoda.android.emitfree.browser.EmitDir;
import tv.wpn.biokoda.android.emitfree.browser.EmitFile;
import tv.wpn.biokoda.android.emitfree.servers.Server;

/** Browsing, audio and the downloaded list from BrowseActivity; helpers shared by the browser tests. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * A one-cue subtitle, enough to give a video a .srt file of the same name beside it.
	 */
	static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nHi\n";

	/**
	 * A linear search by displayed name that returns the position or -1; if names repeat, the
	 * first match wins.
	 */
	static int pos(BrowseActivity a, String name) {
		for (int i = 0; i < a.listView.getAdapter().getCount(); i++) {
			if (name.equals(name(a.listView.getAdapter().getItem(i)))) return i;
		}
		return -1;
	}

	/**
	 * Adapter items are taken to be EmitDir or EmitFile, and anything that is not an EmitDir goes
	 * through the EmitFile cast.
	 */
	static String name(Object o) {
		return o instanceof EmitDir ? ((EmitDir) o).getName() : ((EmitFile) o).getName();
	}

	/** A tap on the named row, after a finger went down at x on the list. */
	static void tap(BrowseActivity a, String name, float x) {
		// The touch-down at x is dispatched before the click; performItemClick gets the position
		// as both position and id, and a missing name passes -1 to both.
		a.listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		a.listView.performItemClick(null, pos(a, name), pos(a, name));
	}

	/**
	 * A folder counts as open once a row named shows appears in the adapter, which is the
	 * condition the test waits on after the tap.
	 */
	static void open(BrowseActivity a, String folder, String shows) {
		tap(a, folder, 200);
		Pc.waitFor(folder, () -> pos(a, shows) >= 0);
	}

	/**
	 * getView with no recycled view binds a fresh row, so the checks see what that position
	 * currently renders.
	 */
	static View row(BrowseActivity a, String name) {
		return a.listView.getAdapter().getView(pos(a, name), null, a.listView);
	}

	/**
	 * The icon is the left compound drawable of the filename text, and the shadow reports the
	 * resource id it was created from.
	 */
	static int icon(BrowseActivity a, String name) {
		TextView text = row(a, name).findViewById(R.id.filenameText);
		return shadowOf(text.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** The context menu a long press on the named row builds. */
	static Menu menu(BrowseActivity a, String name) {
		// Builds a real menu and passes onCreateContextMenu the row's position in the menu info,
		// as a long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, a.listView, new AdapterView.AdapterContextMenuInfo(null, pos(a, name), 0));
		return menu;
	}

	/**
	 * Directories get "/ " and files " ", so the string tells folders from files and always ends
	 * in a space when the list is not empty.
	 */
	static String names(BrowseActivity a) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.listView.getAdapter().getCount(); i++) {
			Object o = a.listView.getAdapter().getItem(i);
			s.append(name(o)).append(o instanceof EmitDir ? "/ " : " ");
		}
		return s.toString();
	}

	/**
	 * Child 0 of the crumb bar is skipped, and each later crumb adds its text and a slash; the
	 * root alone gives "/", and two levels give "/BrTop/Zeta "Z"/".
	 */
	static String crumbs(BrowseActivity a) {
		LinearLayout menu = a.findViewById(R.id.horizontalMenu);
		StringBuilder s = new StringBuilder("/");
		for (int i = 1; i < menu.getChildCount(); i++) s.append(((TextView) menu.getChildAt(i).findViewById(R.id.itemText)).getText()).append('/');
		return s.toString();
	}

	@Test
	public void foldersCrumbsBackRefreshAndDisconnect() throws Exception {
		// One folder name holds a space and quotes and must still open and appear as a crumb;
		// New.mp4 is deleted first so the cache check starts without it.
		Pc.put("BrTop/Zeta \"Z\"/in.mp4", "v");
		Pc.put("BrTop/alpha/x.mp3", "a");
		Pc.put("BrTop/Movie.mp4", "v");
		Pc.put("BrTop/Movie.srt", SRT);
		Pc.put("BrTop/song.mp3", "a");
		new File(Pc.ROOT, "BrTop/New.mp4").delete();
		ActivityController<BrowseActivity> c = Pc.openBrowser(Pc.PORT);
		BrowseActivity a = c.get();
		// The root lists folders without spaces, then Downloaded videos and Encoded, then files;
		// the regex allows whatever else the root holds around them.
		assertTrue(names(a), names(a).matches("([^ ]+/ )*Downloaded videos/ Encoded/ ([^ /]+ )*"));
		assertEquals(R.drawable.icon_directory, icon(a, "BrTop"));
		assertEquals(R.drawable.icon_encoded_directory, icon(a, "Encoded"));
		assertEquals("/", crumbs(a));
		open(a, "BrTop", "Zeta \"Z\"");
		// Folders come before files, and names sort without regard to case: alpha before Zeta,
		// Movie before song.
		assertEquals("alpha/ Zeta \"Z\"/ Movie.mp4 Movie.srt song.mp3 ", names(a));
		// A video, a subtitle and an audio file each get their own icon.
		assertEquals(R.drawable.icon_video_expandable, icon(a, "Movie.mp4"));
		assertEquals(R.drawable.icon_subtitle_file, icon(a, "Movie.srt"));
		assertEquals(R.drawable.icon_audio_file, icon(a, "song.mp3"));
		open(a, "Zeta \"Z\"", "in.mp4");
		assertEquals("/BrTop/Zeta \"Z\"/", crumbs(a));
		((LinearLayout) a.findViewById(R.id.horizontalMenu)).getChildAt(1).performClick();
		// Tapping crumb 1 returns to BrTop, and the deeper crumb is dropped.
		Pc.waitFor("the crumb's folder", () -> pos(a, "Zeta \"Z\"") >= 0);
		assertEquals("/BrTop/", crumbs(a));
		open(a, "alpha", "x.mp3");
		// Each back press goes up one folder and trims the crumbs to match.
		a.onBackPressed();
		Pc.waitFor("Back to BrTop", () -> pos(a, "Zeta \"Z\"") >= 0);
		assertEquals("/BrTop/", crumbs(a));
		a.onBackPressed();
		Pc.waitFor("Back to the root", () -> pos(a, "BrTop") >= 0);
		assertEquals("/", crumbs(a));

		// The first root listing switched the cache on: visited folders come from it until
		// refresh asks the PC again.
		Pc.put("BrTop/New.mp4", "v");
		int n = Pc.requestCount();
		// Opening a visited folder makes no request and still lacks New.mp4.
		open(a, "BrTop", "Zeta \"Z\"");
		assertEquals(-1, pos(a, "New.mp4"));
		assertEquals(0, Pc.requestsSince(n).size());
		// Refresh makes exactly one request, a POST to /dircontent on port 1554, and New.mp4 then
		// appears.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.browserRefresh));
		Pc.waitFor("the refreshed listing", () -> pos(a, "New.mp4") >= 0);
		assertEquals("[1554 POST /dircontent]", Pc.requestsSince(n).toString());
		a.onBackPressed();
		Pc.waitFor("Back to the root", () -> pos(a, "BrTop") >= 0);
		// Back pressed at the root finishes the browser instead of navigating.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		c = Pc.openBrowser(Pc.PORT);
		// Disconnect in the options menu also finishes the browser.
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.disconnect));
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void audioFilesAndItunesTracksOpenTheAudioPlayer() throws Exception {
		Pc.put("BrAudio/Bird Song.mp3", "bird");
		Pc.put("iTunes/Br Artist/BrAlbum/BrTune.mp3", "tune");
		ActivityController<BrowseActivity> c = Pc.openBrowser(Pc.PORT);
		BrowseActivity a = c.get();
		open(a, "BrAudio", "Bird Song.mp3");
		// A plain audio file starts the player with Unknown as artist, and its filename extra
		// leads to the file's content.
		tap(a, "Bird Song.mp3", 200);
		Intent audio = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayerAudioActivity.class.getName(), audio.getComponent().getClassName());
		assertEquals("bird", Pc.served(audio.getStringExtra("filename")));
		assertEquals("Unknown", audio.getStringExtra("artist"));
		a.onBackPressed();
		Pc.waitFor("the root", () -> pos(a, "iTunes") >= 0);
		// Under iTunes the track is listed without .mp3, and the extras carry the artist, track
		// and album that match the folders and file it was stored under.
		open(a, "iTunes", "BrTune");
		tap(a, "BrTune", 200);
		audio = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayerAudioActivity.class.getName(), audio.getComponent().getClassName());
		assertEquals("tune", Pc.served(audio.getStringExtra("filename")));
		assertEquals("Br Artist BrTune BrAlbum", audio.getStringExtra("artist") + " " + audio.getStringExtra("song") + " " + audio.getStringExtra("album"));
		c.pause().stop().destroy();
	}

	@Test
	public void downloadedVideosOpensTheDownloadedList() {
		ActivityController<BrowseActivity> c = Pc.openBrowser(Pc.PORT);
		// Tapping Downloaded videos starts DownloadedActivity rather than listing a folder.
		tap(c.get(), "Downloaded videos", 200);
		assertEquals(DownloadedActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop().destroy();
	}

	/**
	 * A version 3 server (played here on the phone's own address): encode on, download off, the
	 * update toast once; a listing refused with 403 asks for the password, and a failed login
	 * closes the browser.
	 */
	@Test
	public void anOlderServerWarnsOnceAndARefusedListingAsksForThePassword() throws Exception {
		// Port 0 takes a free port; /cfg answers version 3 with one folder, Locked, and every
		// other path answers 403.
		HttpServer old = HttpServer.create(new InetSocketAddress("10.77.0.1", 0), 0);
		old.createContext("/", ex -> {
			boolean cfg = ex.getRequestURI().getPath().equals("/cfg");
			byte[] body = (cfg ? "{\"version\": 3, \"dirs\": [\"Locked\"], \"files\": []}" : "Forbidden").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(cfg ? 200 : 403, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		old.start();
		try {
			Pc.resetStatics();
			Emit app = (Emit) RuntimeEnvironment.getApplication();
			// currentServer is set directly on the application, so the browser starts against this
			// server without the connection screen.
			app.currentServer = new Server("Old", "10.77.0.1", "" + old.getAddress().getPort(), "USER", 4);
			ActivityController<BrowseActivity> c = Robolectric.buildActivity(BrowseActivity.class, new Intent(app, BrowseActivity.class)).setup();
			BrowseActivity a = c.get();
			Pc.waitFor("the root listing", () -> pos(a, "Locked") >= 0);
			assertEquals("Please update your Emit desktop application!", ShadowToast.getTextOfLatestToast());
			// Version 3 enables encode, subtitles and JSON and leaves download, secure and shadow
			// copy off.
			assertTrue(app.encodeSupported && app.subtitleSupported && app.jsonSupported);
			assertFalse(app.downloadSupported || app.secureSupported || app.allowShadowCopy);
			a.onOptionsItemSelected(new RoboMenuItem(R.id.browserRefresh));
			// The second wait also requires that the refresh has not closed the browser.
			Pc.waitFor("the second root listing", () -> pos(a, "Locked") >= 0 && !a.isFinishing());
			assertEquals(1, ShadowToast.shownToastCount());
			// With download unsupported, Downloaded videos starts nothing and shows a second toast
			// instead.
			tap(a, "Downloaded videos", 200);
			assertNull(shadowOf(a).getNextStartedActivity());
			assertEquals(2, ShadowToast.shownToastCount());
			// The 403 on Locked starts PasswordActivity with passwordType 0; the one-element array
			// carries the intent out of the lambda.
			tap(a, "Locked", 200);
			Intent[] login = new Intent[1];
			Pc.waitFor("the password screen", () -> (login[0] = shadowOf(a).getNextStartedActivity()) != null);
			assertEquals(PasswordActivity.class.getName(), login[0].getComponent().getClassName());
			assertEquals(0, login[0].getIntExtra("passwordType", -1));
			// Result code 0 with no data counts as a failed login, which shows a toast and
			// finishes the browser.
			shadowOf(a).receiveResult(login[0], 0, null);
			assertEquals("Login failed!", ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
			c.pause().stop().destroy();
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			old.stop(0);
		}
	}
}

/*
 * Robolectric tests of the download queue that BrowseActivity's context menus start. Videos are
 * saved under Emit/Video with a .emit name and music under Emit/Music, and a video's subtitle is
 * queued after it. Progress shows in notifications 101 and 105. The tests compare files byte for
 * byte, check the exact requests sent, and cover a resumed partial file, a failed file that does
 * not stop the queue, the iTunes selection modes and the encrypted URL form on the secure channel.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.wpn.biokoda.android.emitfree.browser.EmitDir;
import tv.wpn.biokoda.android.emitfree.browser.EmitFile;

/** Job 15: downloads from the browser's context menus into Emit/ on external storage. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/** The media store as MediaScannerConnection reaches it: records the scanned paths. */
	public static class MediaStoreStub extends ContentProvider {
		/**
		 * Static so that the provider instance Robolectric creates and the test share one list;
		 * the test that reads it clears it first.
		 */
		static final List<String> scanned = new ArrayList<>();
		/**
		 * Only call records anything; the other methods return null or 0.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) { scanned.add(arg); return null; }
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void videoWithSubtitleThenAudioFileQueuedOneAfterAnother() throws Exception {
		// Different seeds give each file different bytes, so a mixed-up file fails its comparison.
		byte[] movie = bytes(70000, 3), srt = "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(), song = bytes(20000, 5);
		Pc.put("dlv/Lagoon Trip.mp4", movie);
		Pc.put("dlv/Lagoon Trip.srt", srt);
		Pc.put("dlv/Song.mp3", song);
		MediaStoreStub.scanned.clear();
		// The provider is registered under the authority media before the browser opens.
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		ActivityController<BrowseActivity> browser = Pc.openBrowser(Pc.PORT);
		BrowseActivity b = open(browser.get(), "dlv", "Song.mp3");
		// downloadEncodedVideo saves the mp4 as Lagoon Trip.emit and queues the .srt of the same
		// name after it.
		b.onContextItemSelected(Pc.contextItem(R.id.downloadEncodedVideo, find(b, "Lagoon Trip.mp4")));
		Pc.waitFor("the video", () -> "Download finished".equals(status(101)));
		assertArrayEquals(movie, Files.readAllBytes(external("Emit/Video/Lagoon Trip.emit").toPath()));
		// When the video is done, notification 105 reads Downloading 1/2, and the subtitle is not
		// on disk yet.
		assertEquals("Downloading 1/2", status(105));
		assertFalse(external("Emit/Video/Lagoon Trip.srt").exists());
		// queued while the subtitle waits its turn: it comes after the subtitle, once
		int from = Pc.requestCount();
		b.onContextItemSelected(Pc.contextItem(R.id.downloadAudioFile, find(b, "Song.mp3")));
		waitForFile("Emit/Video/Lagoon Trip.srt", srt);
		File music = waitForFile("Emit/Music/Song.mp3", song);
		// Only requests made after from are listed: the subtitle, with its space sent as %20, then
		// the song, each fetched once.
		assertEquals(List.of("1554 GET /file/dlv/Lagoon%20Trip.srt", "1554 GET /file/dlv/Song.mp3"), Pc.requestsSince(from));
		assertEquals("Download finished", status(105));
		// At the end notification 101 is gone, 105 reads finished, and 105's content intent opens
		// DownloadedActivity.
		assertNull(status(101));
		Notification finished = shadowOf(nm()).getNotification(105);
		assertEquals(DownloadedActivity.class.getName(), shadowOf(finished.contentIntent).getSavedIntent().getComponent().getClassName());

		Pc.waitFor("the media scan", () -> MediaStoreStub.scanned.size() > 0);
		// videos and subtitles are not handed to the media scanner
		assertEquals(Arrays.asList(music.getCanonicalPath()), MediaStoreStub.scanned);
		browser.pause().stop().destroy();
	}

	@Test
	public void itunesTrackSelectedTracksAndAllTracks() throws Exception {
		byte[] a = bytes(9000, 7), bb = bytes(9100, 11), c = bytes(9200, 13);
		Pc.put("iTunes/Dl Artist/DlAlbum/TrackA.mp3", a);
		Pc.put("iTunes/Dl Artist/DlAlbum/TrackB.mp3", bb);
		Pc.put("iTunes/Dl Artist/DlAlbum/TrackC.mp3", c);
		ActivityController<BrowseActivity> browser = Pc.openBrowser(Pc.PORT);
		BrowseActivity b = open(browser.get(), "iTunes", "TrackC");
		String album = "Emit/Music/Dl Artist/DlAlbum/";
		// a row checked and unchecked again leaves nothing to queue, and the browser closes cleanly,
		// also right after a download is chosen, before the downloader is bound
		b.onContextItemSelected(Pc.contextItem(R.id.selectItunesFiles, find(b, "TrackA")));
		// selectItunesFiles on TrackA only turns selection on; two clicks on TrackC check and
		// uncheck it, so downloading the selection queues nothing.
		b.listView.performItemClick(null, find(b, "TrackC"), 0);
		b.listView.performItemClick(null, find(b, "TrackC"), 0);
		b.onContextItemSelected(Pc.contextItem(R.id.downloadSelectedFiles, find(b, "TrackC")));
		// Choice mode returns to none even when nothing was checked.
		assertEquals(ListView.CHOICE_MODE_NONE, b.listView.getChoiceMode());
		// A single-track download is chosen and the browser destroyed at once; idling afterwards
		// runs whatever was posted once the browser has closed.
		b.onContextItemSelected(Pc.contextItem(R.id.downloadItunesFile, find(b, "TrackC")));
		browser.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		browser = Pc.openBrowser(Pc.PORT);
		b = open(browser.get(), "iTunes", "TrackC");

		// TrackA is clicked twice and TrackB once, so only TrackB stays checked; three more
		// seconds after it arrives show that TrackA was never queued.
		b.onContextItemSelected(Pc.contextItem(R.id.selectItunesFiles, find(b, "TrackA")));
		b.listView.performItemClick(null, find(b, "TrackA"), 0);
		b.listView.performItemClick(null, find(b, "TrackB"), 0);
		b.listView.performItemClick(null, find(b, "TrackA"), 0);
		b.onContextItemSelected(Pc.contextItem(R.id.downloadSelectedFiles, find(b, "TrackB")));
		waitForFile(album + "TrackB.mp3", bb);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(external(album + "TrackA.mp3").exists());

		// A single-track download fetches TrackA only, so TrackC is still absent.
		b.onContextItemSelected(Pc.contextItem(R.id.downloadItunesFile, find(b, "TrackA")));
		waitForFile(album + "TrackA.mp3", a);
		assertFalse(external(album + "TrackC.mp3").exists());

		// Download all brings TrackC as well, the one track not yet on disk.
		b.onContextItemSelected(Pc.contextItem(R.id.downloadAllItunesFiles, find(b, "TrackC")));
		waitForFile(album + "TrackC.mp3", c);
		browser.pause().stop().destroy();
	}

	@Test
	public void partialFileResumesWithARangeRequestAndAFailedFileDoesNotStopTheQueue() throws Exception {
		byte[] movie = bytes(50000, 17), srt = "1\n00:00:01,000 --> 00:00:02,000\nResumed\n".getBytes();
		Pc.put("dlr/Partial.mp4", movie);
		Pc.put("dlr/Partial.srt", srt);
		Pc.put("dlr/Gone.mp4", movie);
		Pc.put("dlr/Gone.srt", srt);
		// bytes the PC never sent: a resume keeps them, a fresh download would not
		byte[] head = new byte[20000];
		Arrays.fill(head, (byte) 'x');
		File tmp = external("Emit/Video/Partial.tmp");
		tmp.getParentFile().mkdirs();
		// The partial download sits as Partial.tmp beside the target; once resumed it becomes
		// Partial.emit and the .tmp is gone.
		Files.write(tmp.toPath(), head);
		// a larger file of the same name is no finished download
		Files.write(external("Emit/Video/Partial.srt").toPath(), bytes(srt.length + 500, 3));
		ActivityController<BrowseActivity> browser = Pc.openBrowser(Pc.PORT);
		BrowseActivity b = open(browser.get(), "dlr", "Partial.mp4");
		b.onContextItemSelected(Pc.contextItem(R.id.downloadEncodedVideo, find(b, "Partial.mp4")));
		// The expected file is the 20000 bytes already on disk followed by bytes 20000 to 49999 of
		// the served 50000-byte movie, which only a range request starting at 20000 produces.
		byte[] resumed = movie.clone();
		System.arraycopy(head, 0, resumed, 0, head.length);
		Pc.waitFor("the resumed video", () -> "Download finished".equals(status(101)));
		assertArrayEquals(resumed, Files.readAllBytes(external("Emit/Video/Partial.emit").toPath()));
		assertFalse(tmp.exists());
		// The oversized Partial.srt is replaced by the served 41-byte subtitle.
		waitForFile("Emit/Video/Partial.srt", srt);

		// Gone.mp4 is deleted on the server after the listing, so its download fails and leaves no
		// .emit, yet the queued Gone.srt still arrives.
		new File(Pc.ROOT, "dlr/Gone.mp4").delete();
		b.onContextItemSelected(Pc.contextItem(R.id.downloadEncodedVideo, find(b, "Gone.mp4")));
		Pc.waitFor("the failed video", () -> "Download failed".equals(status(101)));
		assertFalse(external("Emit/Video/Gone.emit").exists());
		waitForFile("Emit/Video/Gone.srt", srt);
		browser.pause().stop().destroy();
	}

	@Test
	public void overTheSecureChannelTheFileUrlIsTheEncryptedForm() throws Exception {
		byte[] song = bytes(12000, 19);
		Pc.put("dls/Secret.mp3", song);
		ActivityController<BrowseActivity> browser = Pc.openBrowser(Pc.PORT);
		BrowseActivity b = open(browser.get(), "dls", "Secret.mp3");
		// Secure mode is switched on through the application fields, with the pairing key and the
		// deviceId string "null", which becomes the /c/null/ segment.
		Emit app = b.getEmitApp();
		app.key = Pc.pair();
		app.deviceId = "null";
		app.secureConnection = true;
		app.secureSupported = true;
		int from = Pc.requestCount();
		b.onContextItemSelected(Pc.contextItem(R.id.downloadAudioFile, find(b, "Secret.mp3")));
		waitForFile("Emit/Music/Secret.mp3", song);
		// A matching request line pairs a hex path under /c/null/ with the plain /file path it
		// stands for.
		assertTrue(Pc.requestsSince(from).stream().anyMatch(l -> l.matches("1554 GET /c/null/[0-9A-Fa-f]+ => /file/dls/Secret.mp3")));
		browser.pause().stop().destroy();
	}

	static NotificationManager nm() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The status line of a download notification, or null when it is not shown. */
	static String status(int id) {
		// The notification's RemoteViews are applied to the application context so that
		// status_text can be read as a real TextView.
		Notification n = shadowOf(nm()).getNotification(id);
		return n == null ? null : ((TextView) n.contentView.apply(RuntimeEnvironment.getApplication(), null)
				.findViewById(R.id.status_text)).getText().toString();
	}

	/**
	 * The byte at index i is i*seed plus i/251, cut to a byte; the i/251 term shifts the pattern
	 * every 251 bytes, so it does not simply repeat every 256. With seed 3, index 300 gives 900 +
	 * 1 = 901, whose low byte is 133, read back as -123.
	 */
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * seed + i / 251);
		return b;
	}

	/**
	 * Paths are relative to the external storage root, where the Emit folder lives.
	 */
	static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Waits for a downloaded file, advancing the clock too, as the queue starts each next file 2 s later. */
	static File waitForFile(String path, byte[] content) throws Exception {
		File f = external(path);
		Pc.waitFor(path, () -> {
			// Each poll advances the clock half a second before checking the length; the full byte
			// comparison follows, because a right length can still hold wrong bytes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return f.length() == content.length;
		});
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));
		return f;
	}

	/**
	 * Clicks the folder row with no touch-down event and returns b so that a call can be chained.
	 */
	static BrowseActivity open(BrowseActivity b, String dir, String shown) {
		b.listView.performItemClick(null, find(b, dir), 0);
		Pc.waitFor(dir, () -> find(b, shown) >= 0);
		return b;
	}

	/**
	 * A linear search by displayed name; -1 when absent, which callers pass on unchanged.
	 */
	static int find(BrowseActivity b, String name) {
		for (int i = 0; i < b.listView.getAdapter().getCount(); i++) {
			Object o = b.listView.getAdapter().getItem(i);
			if (name.equals(o instanceof EmitDir ? ((EmitDir) o).getName() : ((EmitFile) o).getName())) {
				return i;
			}
		}
		return -1;
	}
}

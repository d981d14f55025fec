/*
 * Drives encoding on the PC through a browser connected on port 1554. Two videos are queued from
 * the context menu, and the Encoded folder then shows their jobs. One job is killed, and the
 * finished one is played over HTTP, played externally and downloaded. Progress can only be seen
 * through the PC's request log and the files under Pc.ROOT, so most steps wait with Pc.waitFor
 * instead of asserting at once.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.icon;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.menu;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.open;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.pos;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.tap;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Encoding on the PC from the video context menu, the Encoded folder, kill and playback. */
@RunWith(RobolectricTestRunner.class)
public class EncodeTest {
	@Test
	public void encodeListKillAndPlayTheFinishedJob() throws Exception {
		Pc.put("EncSrc/Enc Film.mp4", "film");
		// A subtitle with the video's base name is sent along as an extra path in the encode
		// request, as the expected log shows.
		Pc.put("EncSrc/Enc Film.srt", BrowseTest.SRT);
		Pc.put("EncSrc/EncDrop.mp4", "drop");
		File out = new File(Pc.ROOT, ".encoded/Enc Film.emit.mp4");
		// Stale outputs are removed so that the later out.exists wait passes only once this run's
		// encode has finished.
		out.delete();
		new File(Pc.ROOT, ".encoded/EncDrop.emit.mp4").delete();
		ActivityController<BrowseActivity> c = Pc.openBrowser(Pc.PORT);
		BrowseActivity a = c.get();
		// These preferences must be set before the encode requests, because the expected query
		// carries width 480, bitrate 800 and abr 96. fps 25 is not set here.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("preencode_bitrate", 800)
				.putInt("video_resolution", 480).putString("audio_bitrate", "96").commit();
		open(a, "EncSrc", "Enc Film.mp4");
		assertNotNull(menu(a, "Enc Film.mp4").findItem(R.id.encodeVideoFile));
		// Request lines logged before the encodes, so requestsSince(n) holds only this test's
		// requests.
		int n = Pc.requestCount();
		a.onContextItemSelected(Pc.contextItem(R.id.encodeVideoFile, pos(a, "Enc Film.mp4")));
		a.onContextItemSelected(Pc.contextItem(R.id.encodeVideoFile, pos(a, "EncDrop.mp4")));
		// Waits for both encode requests and the confirmation toast, since the requests go out in
		// the background.
		Pc.waitFor("the toast", () -> Pc.requestsSince(n).size() == 2 && "Video is now encoding".equals(ShadowToast.getTextOfLatestToast()));
		String query = "%3Fwidth%3D480%26bitrate%3D800%26fps%3D25%26abr%3D96";
		// Only Enc Film has a matching .srt, so only its request ends with the subtitle path.
		assertEquals("[1554 GET /encode/EncSrc%2FEnc%20Film.mp4" + query + "/EncSrc%2FEnc%20Film.srt, 1554 GET /encode/EncSrc%2FEncDrop.mp4" + query + "]",
				Pc.requestsSince(n).toString());

		// Going back returns to the root listing, where the Encoded folder appears.
		a.onBackPressed();
		Pc.waitFor("the root", () -> pos(a, "Encoded") >= 0);
		open(a, "Encoded", "EncDrop.emit.mp4");
		// EncDrop is still waiting, while the film may already be encoding, so either icon is
		// accepted for the film.
		assertEquals(R.drawable.icon_video_file_wait, icon(a, "EncDrop.emit.mp4"));
		int film = icon(a, "Enc Film.emit.mp4");
		assertTrue(film == R.drawable.video_file_encoding || film == R.drawable.icon_video_file_wait);
		assertNotNull(menu(a, "EncDrop.emit.mp4").findItem(R.id.killEncodedVideo));
		a.onContextItemSelected(Pc.contextItem(R.id.killEncodedVideo, pos(a, "EncDrop.emit.mp4")));
		// After the kill the folder reloads without the job.
		Pc.waitFor("the reloaded folder", () -> pos(a, "EncDrop.emit.mp4") < 0);
		assertEquals("Encoding cancelled", ShadowToast.getTextOfLatestToast());
		// The kill request names the job by its path under .encoded.
		assertTrue(Pc.log("requests").contains("1554 GET /killenc/.encoded%2FEncDrop.emit.mp4"));

		Pc.waitFor("the encoded copy", out::exists);
		// The refresh is needed so the listing picks up the finished job's plain video icon.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.browserRefresh));
		Pc.waitFor("the finished job", () -> pos(a, "Enc Film.emit.mp4") >= 0 && icon(a, "Enc Film.emit.mp4") == R.drawable.icon_video_file);
		tap(a, "Enc Film.emit.mp4", 200);
		Intent http = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayerVideoActivity.class.getName(), http.getComponent().getClassName());
		// The playback URL encodes the slash as %2F and the space as +.
		assertEquals("http://10.77.0.2:1554/file/.encoded%2FEnc+Film.emit.mp4", http.getStringExtra("filename"));
		assertTrue(http.getBooleanExtra("useHTTPHack", false));
		assertNotNull(menu(a, "Enc Film.emit.mp4").findItem(R.id.playWithExternal));
		a.onContextItemSelected(Pc.contextItem(R.id.playWithExternal, pos(a, "Enc Film.emit.mp4")));
		Intent external = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://10.77.0.2:1554/file/.encoded%2FEnc+Film.emit.mp4", external.getDataString());
		assertEquals("video/*", external.getType());
		// the whole ".emit.mp4" of the job gives way to ".emit"
		a.onContextItemSelected(Pc.contextItem(R.id.downloadEncodedVideo, pos(a, "Enc Film.emit.mp4")));
		// The downloaded file must hold the same bytes as the PC's finished output.
		DownloadTest.waitForFile("Emit/Video/Enc Film.emit", Files.readAllBytes(out.toPath()));
		c.pause().stop().destroy();
	}
}

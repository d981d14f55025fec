/*
 * Drives BrowseActivity against the stub PC and checks the Intent it sends to PlayerVideoActivity
 * when a video, a subtitle or an MKV context item is chosen. Each test puts files on the stub,
 * opens the browser and enters the folder with the BrowseTest helpers. It then reads each launch
 * through played, which also asserts the target class. Paths in the extras are URL-encoded, so a
 * slash becomes %2F and a space becomes +. The hls_playback and mkv_subtitle preferences are
 * flipped partway through a test, so the order of the taps matters.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.menu;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.open;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.pos;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.row;
import static tv.wpn.biokoda.android.emitfree.BrowseTest.tap;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Videos, subtitles and MKV subtitles played from BrowseActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlayFromBrowserTest {
	/**
	 * Server root that every expected URL starts with; its port is the one shown in the stub's
	 * request log.
	 */
	static final String BASE = "http://10.77.0.2:1554/";

	/**
	 * Pops the next started Intent, so each call consumes one launch; with no launch the intent is
	 * null and getComponent throws a NullPointerException instead of failing an assertion.
	 */
	private static Intent played(BrowseActivity a) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayerVideoActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void aVideoTapStreamsOverHlsOrRtspWithTheSubtitleOfItsName() throws Exception {
		Pc.put("PbPlay/Film.mp4", "v");
		Pc.put("PbPlay/film.srt", BrowseTest.SRT);
		Pc.put("PbPlay/Other.srt", BrowseTest.SRT);
		ActivityController<BrowseActivity> c = Pc.openBrowser(Pc.PORT);
		BrowseActivity a = c.get();
		open(a, "PbPlay", "Film.mp4");
		// A 200 tap starts the player, and film.srt is expected over Other.srt because its name
		// matches the video apart from case.
		tap(a, "Film.mp4", 200);
		Intent hls = played(a);
		assertEquals(BASE + "hls/PbPlay%2FFilm.mp4.m3u8", hls.getStringExtra("filename"));
		assertTrue(hls.getBooleanExtra("useHLSHack", false));
		assertEquals(BASE + "hls/refresh/PbPlay%2FFilm.mp4", hls.getStringExtra("hlsRefresh"));
		assertEquals(BASE + "hls/stop/PbPlay%2FFilm.mp4", hls.getStringExtra("hlsStop"));
		assertEquals(BASE + "file/PbPlay%2Ffilm.srt", hls.getStringExtra("subtitle"));
		assertEquals(BASE + "fileinfo/PbPlay%2FFilm.mp4", hls.getStringExtra("fileInfoPath"));
		// With HLS off, the same tap must switch to an rtsp URL on the same host and port, with no
		// HLS extras but the same subtitle.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("hls_playback", false).commit();
		tap(a, "Film.mp4", 200);
		Intent rtsp = played(a);
		assertEquals("rtsp://10.77.0.2:1554/local/PbPlay%2FFilm.mp4", rtsp.getStringExtra("filename"));
		assertTrue(rtsp.getBooleanExtra("useRTSPHack", false));
		assertFalse(rtsp.hasExtra("hlsStop"));
		assertEquals(BASE + "file/PbPlay%2Ffilm.srt", rtsp.getStringExtra("subtitle"));
		c.pause().stop().destroy();
	}

	@Test
	public void theExpandedRowPicksASubtitleAndASubtitleTapPlaysItsVideo() throws Exception {
		Pc.put("PbSubs/Film.mp4", "v");
		Pc.put("PbSubs/film.srt", BrowseTest.SRT);
		Pc.put("PbSubs/Other.srt", BrowseTest.SRT);
		Pc.put("PbSubs/Bare/Solo.mp4", "v");
		ActivityController<BrowseActivity> c = Pc.openBrowser(Pc.PORT);
		BrowseActivity a = c.get();
		open(a, "PbSubs", "Film.mp4");
		// A 10 tap only expands the row, which the null check below proves before the subtitle
		// picker is opened.
		tap(a, "Film.mp4", 10);
		assertNull(shadowOf(a).getNextStartedActivity());
		View expanded = row(a, "Film.mp4");
		assertEquals(View.VISIBLE, expanded.findViewById(R.id.subtitleLayout).getVisibility());
		expanded.findViewById(R.id.subtitleFilename).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select subtitle file", shadowOf(picker).getTitle().toString());
		assertArrayEquals(new CharSequence[] {"film.srt", "Other.srt"}, shadowOf(picker).getItems());
		// Picking item 1, Other.srt, plays at once, and the choice is kept for the next tap of the
		// video.
		shadowOf(picker).clickOnItem(1);
		assertEquals(BASE + "file/PbSubs%2FOther.srt", played(a).getStringExtra("subtitle"));
		tap(a, "Film.mp4", 200);
		assertEquals(BASE + "file/PbSubs%2FOther.srt", played(a).getStringExtra("subtitle"));
		// Tapping a subtitle that matches a video plays that video with it; Other.srt matches no
		// video, so its tap starts nothing.
		tap(a, "film.srt", 200);
		Intent bySubtitle = played(a);
		assertEquals(BASE + "hls/PbSubs%2FFilm.mp4.m3u8", bySubtitle.getStringExtra("filename"));
		assertEquals(BASE + "file/PbSubs%2Ffilm.srt", bySubtitle.getStringExtra("subtitle"));
		tap(a, "Other.srt", 200);
		assertNull(shadowOf(a).getNextStartedActivity());
		// In a folder that holds only a video, the picker shows a message instead of an empty
		// list.
		open(a, "Bare", "Solo.mp4");
		tap(a, "Solo.mp4", 10);
		row(a, "Solo.mp4").findViewById(R.id.subtitleFilename).performClick();
		assertEquals("No subtitles found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		c.pause().stop().destroy();
	}

	@Test
	public void mkvSubtitlesComeFromThePcWhenItHasThem() throws Exception {
		Pc.put("PbMkv/Garden Party.mkv", "v");
		Pc.put("PbMkv/Garden Party.mkv.mkvsubs", BrowseTest.SRT);
		Pc.put("PbMkv/Plain.mkv", "v");
		ActivityController<BrowseActivity> c = Pc.openBrowser(Pc.PORT);
		BrowseActivity a = c.get();
		open(a, "PbMkv", "Garden Party.mkv");
		assertNotNull(menu(a, "Garden Party.mkv").findItem(R.id.playWithSubtitle));
		// Request count taken before the action, so requestsSince lists only what this play
		// caused.
		int n = Pc.requestCount();
		a.onContextItemSelected(Pc.contextItem(R.id.playWithSubtitle, pos(a, "Garden Party.mkv")));
		// The subtitle is fetched in the background, so the launch is polled for instead of read
		// at once.
		Pc.waitFor("the player", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent withText = played(a);
		assertTrue(withText.getBooleanExtra("useSubtitleInString", false));
		assertEquals(BrowseTest.SRT, withText.getStringExtra("subtitle"));
		assertEquals(BASE + "hls/PbMkv%2FGarden+Party.mkv.m3u8", withText.getStringExtra("filename"));
		// The PC is first asked whether the file has subtitles and then for their text, which the
		// Intent carries itself under useSubtitleInString.
		assertEquals("[1554 GET /mkvsubhas/PbMkv%2FGarden+Party.mkv, 1554 GET /mkvsub/PbMkv%2FGarden+Party.mkv]", Pc.requestsSince(n).toString());
		// With mkv_subtitle off, a plain tap sends no subtitle.
		tap(a, "Plain.mkv", 200);
		assertFalse(played(a).hasExtra("subtitle"));
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("mkv_subtitle", true).commit();
		n = Pc.requestCount();
		tap(a, "Plain.mkv", 200);
		Pc.waitFor("the player", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent plain = played(a);
		assertFalse(plain.hasExtra("subtitle"));
		assertEquals(BASE + "hls/PbMkv%2FPlain.mkv.m3u8", plain.getStringExtra("filename"));
		// With mkv_subtitle on, Plain.mkv has no .mkvsubs on the stub, so only the check is
		// requested and the player starts without a subtitle.
		assertEquals("[1554 GET /mkvsubhas/PbMkv%2FPlain.mkv]", Pc.requestsSince(n).toString());
		c.pause().stop().destroy();
	}
}

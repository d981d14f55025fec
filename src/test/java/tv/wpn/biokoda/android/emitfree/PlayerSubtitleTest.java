/*
 * Checks how PlayerVideoActivity loads and shows SRT subtitles: the timing of cues on screen, the
 * toggle button, the colour and size settings, and three places a subtitle can come from;
 * SrtParser is also tested on its own. The player tests reuse the setup, start and idle helpers of
 * VideoPlayerTest. They wait until activity.subtitleParser is set, because the subtitle loads in
 * the background. load starts a player, reads the cue at 1500 ms and closes the player again.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tv.wpn.biokoda.android.emitfree.VideoPlayerTest.BASE;
import static tv.wpn.biokoda.android.emitfree.VideoPlayerTest.idle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.wpn.biokoda.android.emitfree.browser.EmitFile;
import tv.wpn.biokoda.android.emitfree.subtitle.SrtParser;
import tv.wpn.biokoda.android.emitfree.subtitle.SubtitleCue;
import tv.wpn.biokoda.android.emitfree.subtitle.SubtitleFormatException;

/** Job 18: subtitles in the video player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSubtitleTest {
	/**
	 * Two cues: the first runs from 1000 to 2500 ms; the second runs from 4000 to 8000 ms, with
	 * its bold tags expected stripped and its two lines joined by a newline.
	 */
	static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nFirst cue\n\n"
			+ "2\n00:00:04,000 --> 00:00:08,000\n<b>Second</b>\nin two lines\n";

	@Before
	public void setUp() {
		// Shares the VideoPlayerTest setup, so the stub and the player are prepared the same way.
		new VideoPlayerTest().setUp();
	}

	static String text(PlayerVideoActivity activity) {
		return ((TextView) activity.findViewById(R.id.subtitleText)).getText().toString();
	}

	@Test
	public void serverSubtitleShowsEachCueInTimeTogglesAndTakesTheSettings() throws Exception {
		Pc.put("Sp/film.mp4", "x");
		Pc.put("Sp/film.srt", SRT);
		// Colour entry 72 is expected to show as yellow, and size 26 as a text size of 26.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("subtitle_color", "72").putInt("subtitle_size", 26).commit();
		ActivityController<PlayerVideoActivity> controller = VideoPlayerTest.start(VideoPlayerTest.stream("Sp/film.mp4")
				.putExtra("subtitle", BASE + "/file/Sp%2Ffilm.srt"));
		PlayerVideoActivity activity = controller.get();
		TextView view = activity.findViewById(R.id.subtitleText);
		assertEquals(Color.YELLOW, view.getCurrentTextColor());
		assertEquals(26f, view.getTextSize(), 0.01f);
		Pc.waitFor("the subtitle", () -> activity.subtitleParser != null);
		VideoPlayerTest.prepare();
		assertEquals(View.VISIBLE, view.getVisibility());
		// The idle times add up: 900 ms is before the first cue, 1200 is inside it, 3200 is in the
		// gap after 2500, and 4200 is inside the second cue.
		idle(900);
		assertEquals("", text(activity));
		idle(300);
		assertEquals("First cue", text(activity));
		idle(2000);
		assertEquals("", text(activity));
		idle(1000);
		assertEquals("Second\nin two lines", text(activity));

		View button = activity.playerController.findViewById(R.id.subtitles);
		// Toggling off blanks the text and keeps it blank at 5200 ms; toggling back on shows the
		// second cue again by 5800, still before 8000.
		button.performClick();
		assertEquals("", text(activity));
		idle(1000);
		assertEquals("", text(activity));
		button.performClick();
		idle(600);
		assertEquals("Second\nin two lines", text(activity));
		controller.pause().stop().destroy();
	}

	@Test
	public void subtitleComesFromTheSecureChannelALocalFileOrTheString() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Pc.put("Sp/secure.mp4", "x");
		Pc.put("Sp/secure.srt", SRT);
		((Emit) app).key = Pc.pair();
		// Only the requests made from here on are checked for the secure fetches.
		int from = Pc.requestCount();
		// The plain subtitle and info URLs are placeholders; with the secure flags set, the paths
		// in secureSubtitle and secureFileInfoPath are fetched over the paired channel instead,
		// which the log shows as " => path".
		assertEquals("First cue", load(VideoPlayerTest.stream("Sp/secure.mp4").putExtra("subtitle", BASE + "/c/null/")
				.putExtra("useSecureSubtitle", true).putExtra("secureSubtitle", "/file/Sp%2Fsecure.srt")
				.putExtra("fileInfoPath", BASE + "/c/null/").putExtra("useSecureInfoPath", true)
				.putExtra("secureFileInfoPath", "/fileinfo/Sp%2Fsecure.mp4")).getLine1());
		assertTrue(String.join("\n", Pc.requestsSince(from)).contains(" => /file/Sp%2Fsecure.srt"));
		// The file info is requested after the subtitle, so it is polled for.
		Pc.waitFor("the file info", () -> String.join("\n", Pc.requestsSince(from)).contains(" => /fileinfo/Sp%2Fsecure.mp4"));

		// a downloaded video with its subtitle, read in the subtitle encoding of the settings
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("subtitle_encoding", "ISO-8859-1").commit();
		File folder = new File(Environment.getExternalStorageDirectory(), "Emit/Video");
		folder.mkdirs();
		Files.write(new File(folder, "local.mp4").toPath(), new byte[] {1});
		// Written in ISO-8859-1, so the é only reads back correctly if the player follows the
		// subtitle_encoding setting.
		Files.write(new File(folder, "local.srt").toPath(), SRT.replace("First", "Caf\u00e9").getBytes(StandardCharsets.ISO_8859_1));
		ActivityController<DownloadedActivity> downloads = Robolectric.buildActivity(DownloadedActivity.class).setup();
		DownloadedActivity downloaded = downloads.get();
		ListView list = downloaded.getListView();
		// Clicks the local.mp4 row of the downloaded list, so the app builds the player Intent
		// itself.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((EmitFile) list.getAdapter().getItem(i)).getName().equals("local.mp4")) {
				list.performItemClick(null, i, i);
			}
		}
		Intent local = shadowOf(downloaded).getNextStartedActivity();
		downloads.pause().stop().destroy();
		assertEquals("Caf\u00e9 cue", load(local).getLine1());

		// MKV subtitles arrive as the string itself
		assertEquals("First cue", load(VideoPlayerTest.stream("Sp/secure.mp4").putExtra("useSubtitleInString", true)
				.putExtra("subtitle", SRT.replace("\n", "\r\n"))).getLine1());
	}

	private SubtitleCue load(Intent intent) {
		ActivityController<PlayerVideoActivity> controller = VideoPlayerTest.start(intent);
		Pc.waitFor("the subtitle", () -> controller.get().subtitleParser != null);
		// 1500 ms lies inside the first cue, which runs from 1000 to 2500 ms.
		SubtitleCue cue = controller.get().subtitleParser.getCueAt(1500);
		controller.pause().stop().destroy();
		return cue;
	}

	@Test
	public void parserReadsCrLfDotsHoursAndThreeLinesSkipsShortBlocksAndRejectsBadTimes() throws Exception {
		SrtParser parser = new SrtParser("1\r\n01:00:00.500 --> 01:00:01.000\r\none\r\ntwo\r\nthree\r\n\r\n"
				+ "2\r\nno text\r\n\r\n3\r\n01:00:02,000 --> 01:00:03,000\r\nlast\r\n");
		// 01:00:00.500 is 3600500 ms, so 3600600 falls in the first cue with its three lines; a
		// dot before the milliseconds is accepted as well as a comma.
		assertEquals(3, parser.getCueAt(3600600).getLineCount());
		assertEquals("three", parser.getCueAt(3600600).getLine3());
		// The block without a time line is skipped, and 3602500 falls in the third cue, which runs
		// from 3602000 to 3603000 ms.
		assertEquals("last", parser.getCueAt(3602500).getLine1());
		// a seek back finds the earlier cue again
		assertEquals("one", parser.getCueAt(3600700).getLine1());
		// 3601500 lies between the end of the first cue and the start of the third, so there is no
		// cue.
		assertNull(parser.getCueAt(3601500));
		try {
			// A non-numeric field in a time makes the constructor throw.
			new SrtParser("1\n00:00:xx,000 --> 00:00:02,000\ntext\n");
			fail();
		} catch (SubtitleFormatException expected) {
		}
	}
}

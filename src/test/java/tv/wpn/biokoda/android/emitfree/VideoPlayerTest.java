/*
 * Drives PlayerVideoActivity under Robolectric against the PC's HTTP endpoints, with
 * ShadowMediaPlayer standing in for decoding. setUp records each shadow player as it is created,
 * so last() and source() read the newest one, and gives every source ten minutes of media that is
 * prepared only when prepare() fires the prepared listener. start() builds the activity and then
 * fires surfaceCreated by hand, because the player opens its media only once the surface exists.
 * The tests cover HLS streams with seeks, pings and resume, HTTP files seeking in place, local
 * files, audio-track cycling, and the ad and error paths, with the PC's request and crash-report
 * logs as evidence.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17, 19 and 20: the video player on streams from the PC; the media player shadow decodes. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	/**
	 * Every URL the player gets is built on this, so the PC logs those requests under port 1554.
	 */
	static final String BASE = "http://" + Pc.IP + ":" + Pc.PORT;
	/**
	 * Every ShadowMediaPlayer created in the current test, oldest first; setUp clears it, so a
	 * check such as players.size() == 1 counts only this test's players.
	 */
	static final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// Clears preference caches and the splash singleton left by an earlier test before any
		// player activity is built.
		Pc.resetStatics();
		players.clear();
		// Each new media player's shadow is appended here, which is how the tests see the
		// reopening of a stream on a seek or track change.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// ten minutes of media that is prepared only when the test says so
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, -1));
	}

	@After
	public void tearDown() {
		// The ad view reads this JVM property at request time, so leaving it set would starve
		// later tests of ads.
		System.clearProperty("ads.nofill");
	}

	/** The extras BrowseActivity.launchStream puts for an HLS stream of a file on the PC. */
	static Intent stream(String path) {
		// The one-argument encode also escapes the slash, so "Vp/film.mp4" becomes
		// "Vp%2Ffilm.mp4", the form asserted in the URLs and in the PC's request log.
		String enc = URLEncoder.encode(path);
		return new Intent(RuntimeEnvironment.getApplication(), PlayerVideoActivity.class)
				.putExtra("filename", BASE + "/hls/" + enc + ".m3u8").putExtra("useHLSHack", true)
				.putExtra("hlsRefresh", BASE + "/hls/refresh/" + enc).putExtra("hlsStop", BASE + "/hls/stop/" + enc)
				.putExtra("fileInfoPath", BASE + "/fileinfo/" + enc).putExtra("use3GSettings", false)
				.putExtra("encoding", "UTF-8");
	}

	/** Starts the player and creates its surface, which opens the media player. */
	static ActivityController<PlayerVideoActivity> start(Intent intent) {
		// setup() runs create, start and resume, but creating the surface is left to the loop
		// below.
		ActivityController<PlayerVideoActivity> controller = Robolectric.buildActivity(PlayerVideoActivity.class, intent).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.get().videoView).getFakeSurfaceHolder();
		// The fake holder only collects callbacks; calling surfaceCreated on each is what makes
		// the activity open its media player.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return controller;
	}

	static ShadowMediaPlayer last() {
		// Throws if no player has been created yet, so callers use it only after start().
		return players.get(players.size() - 1);
	}

	static String source() {
		return last().getSourceUri().toString();
	}

	static void prepare() {
		// The shadow reports prepared only when told; idle(0) then runs the main-looper tasks this
		// posts, such as hiding the buffering dialog.
		last().invokePreparedListener();
		idle(0);
	}

	static void idle(long millis) {
		// Advancing the looper's clock also advances the shadow player's playback, so idle(5000)
		// plays five seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static boolean buffering() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Buffering is detected as the latest dialog being a showing ProgressDialog whose message
		// begins with "Buffering".
		return dialog instanceof ProgressDialog && dialog.isShowing()
				&& shadowOf((ProgressDialog) dialog).getMessage().toString().startsWith("Buffering");
	}

	/** A drag of the controller's seek bar to the given per-mille position. */
	static void drag(PlayerVideoActivity activity, int progress) {
		SeekBar bar = activity.playerController.findViewById(R.id.mediacontroller_progress);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Start, change with fromUser true, then stop, as a finger drag does; the player acts on
		// the release. Progress is per mille, so 500 of 600000 ms is 300 s.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onProgressChanged(bar, progress, true);
		listener.onStopTrackingTouch(bar);
	}

	@Test
	public void streamBuffersPlaysSeeksPingsResumesAndCloses() throws Exception {
		// The PC serves only files that exist under its root, so each test writes its own.
		Pc.put("Vp/film.mp4", "x");
		String film = BASE + "/hls/Vp%2Ffilm.mp4.m3u8";
		// Requests logged before this count belong to earlier tests and are skipped by
		// requestsSince.
		int from = Pc.requestCount();
		ActivityController<PlayerVideoActivity> controller = start(stream("Vp/film.mp4"));
		PlayerVideoActivity activity = controller.get();
		assertTrue(buffering());
		// With no saved position the first URL has no t parameter.
		assertEquals(film + "?width=320&bitrate=500&fps=25&abr=128", source());
		prepare();
		assertFalse(buffering());
		assertTrue(activity.videoView.isPlaying());
		activity.playerController.findViewById(R.id.pause).performClick();
		assertFalse(activity.videoView.isPlaying());
		activity.playerController.findViewById(R.id.pause).performClick();
		assertTrue(activity.videoView.isPlaying());
		// a key press sends a down and an up event and toggles once
		activity.playerController.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		activity.playerController.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
		assertFalse(activity.videoView.isPlaying());
		// Playback is resumed so the seek below starts from a playing state.
		activity.playerController.findViewById(R.id.pause).performClick();

		drag(activity, 500);
		assertTrue(buffering());
		// An HLS seek reopens the stream at the new time: 500 per mille of 600 s gives t=300, and
		// buffering shows again until prepared.
		assertEquals(film + "?width=320&bitrate=500&fps=25&abr=128&t=300", source());
		prepare();
		idle(5000);
		// The position counts from the t offset, so 300 s plus five idle seconds gives 305.
		assertEquals(305, activity.videoView.getCurrentPosition() / 1000);
		// Two hits on the hlsRefresh URL show the ping repeats during playback rather than firing
		// once.
		Pc.waitFor("the refresh pings", () -> Pc.requestsSince(from).stream().filter(l -> l.equals("1554 GET /hls/refresh/Vp%2Ffilm.mp4")).count() >= 2);
		activity.onBackPressed();
		// Closing calls the hlsStop URL before the activity finishes.
		Pc.waitFor("the stop call", () -> Pc.requestsSince(from).contains("1554 GET /hls/stop/Vp%2Ffilm.mp4"));
		Pc.waitFor("the player to close", () -> activity.isFinishing() && !activity.videoView.isPlaying());
		controller.pause().stop().destroy();

		// the next play of the same URL resumes there; playing to the end closes and forgets it
		ActivityController<PlayerVideoActivity> again = start(stream("Vp/film.mp4"));
		// The same URL started again carries the position it was closed at, t=305.
		assertTrue(source().endsWith("&abr=128&t=305"));
		prepare();
		// Idling the full 600000 ms plays the media to its end, which closes the player.
		idle(600000);
		Pc.waitFor("the end to close the player", () -> again.get().isFinishing());
		again.pause().stop().destroy();
		start(stream("Vp/film.mp4")).pause().stop().destroy();
		// No t any more: reaching the end cleared the saved position, and this player was
		// destroyed before it was prepared.
		assertTrue(source().endsWith("&abr=128"));
		// closed while still preparing, the media player is released all the same
		assertEquals(ShadowMediaPlayer.State.END, last().getState());
	}

	@Test
	public void httpFileSeeksInPlaceAndDoesNotResume() throws Exception {
		Pc.put("Vp/clip.mp4", "x");
		// the extras of BrowseActivity.launchPlayer (an encoded file played over HTTP)
		Intent http = new Intent(RuntimeEnvironment.getApplication(), PlayerVideoActivity.class)
				.putExtra("filename", BASE + "/file/Vp%2Fclip.mp4").putExtra("useRTSPHack", false)
				.putExtra("useHTTPHack", true).putExtra("encoding", "UTF-8");
		ActivityController<PlayerVideoActivity> controller = start(http);
		PlayerVideoActivity activity = controller.get();
		prepare();
		drag(activity, 250);
		idle(0);
		// Still one player: an HTTP file seeks in place instead of reopening a URL.
		assertEquals(1, players.size());
		// 250 per mille of 600000 ms is 150000 ms.
		assertEquals(150000, activity.videoView.getCurrentPosition());
		assertTrue(buffering());
		// A buffering update of 40 percent is enough to hide the dialog.
		activity.bufferingListener.onBufferingUpdate(activity.mediaPlayer, 40);
		assertFalse(buffering());
		activity.onBackPressed();
		Pc.waitFor("the player to close", () -> activity.isFinishing() && !activity.videoView.isPlaying());
		controller.pause().stop().destroy();
		ActivityController<PlayerVideoActivity> replay = start(http);
		PlayerVideoActivity again = replay.get();
		prepare();
		// The replay opens the bare URL and starts near zero, so HTTP files are not resumed.
		assertEquals(BASE + "/file/Vp%2Fclip.mp4", source());
		assertTrue(again.videoView.getCurrentPosition() < 1000);
		replay.pause().stop().destroy();
	}

	@Test
	public void aDownloadedVideoOpensAgainWhereItWasLeft() {
		// the extras of DownloadedActivity for a video without a subtitle
		String film = "/sdcard/Emit/Video/Glacier_Bay.emit";
		Intent local = new Intent(RuntimeEnvironment.getApplication(), PlayerVideoActivity.class)
				.putExtra("filename", film).putExtra("useRTSPHack", false);
		// A local path is played directly, without the HLS or HTTP extras.
		ActivityController<PlayerVideoActivity> controller = start(local);
		PlayerVideoActivity activity = controller.get();
		prepare();
		// 100 per mille of 600 s is 60 s, the position saved when closed.
		drag(activity, 100);
		idle(0);
		activity.onBackPressed();
		Pc.waitFor("the player to close", activity::isFinishing);
		controller.pause().stop().destroy();
		ActivityController<PlayerVideoActivity> again = start(local);
		assertEquals(2, players.size());
		// A local source carries no t parameter, so the saved 60 s is applied as a seek once the
		// player is prepared.
		assertEquals(film, source());
		prepare();
		assertEquals(60, again.get().videoView.getCurrentPosition() / 1000);
		again.pause().stop().destroy();
	}

	@Test
	public void trackButtonCyclesTheAudioTracksOfTheFileInfo() throws Exception {
		Pc.put("Vp/dub.mp4", "x");
		// The PC's file info lists audio tracks from this file, one "id name" pair per line.
		Pc.put("Vp/dub.mp4.audiotracks", "1 English\n2 German\n3 French\n");
		Pc.put("Vp/mono.mp4", "x");
		Pc.put("Vp/mono.mp4.audiotracks", "1 English\n");
		ActivityController<PlayerVideoActivity> controller = start(stream("Vp/dub.mp4"));
		PlayerVideoActivity activity = controller.get();
		prepare();
		// The track button appears once the file info lists more than one track.
		Pc.waitFor("the track button", () -> activity.playerController.findViewById(R.id.audio_track).getVisibility() == View.VISIBLE);
		// Starting on track 1, each tap picks the next id and wraps, 2, 3 and back to 1, and
		// reopens the stream with aud and the current t.
		for (String id : new String[] {"2", "3", "1"}) {
			activity.playerController.findViewById(R.id.audio_track).performClick();
			assertTrue(source(), source().contains("&abr=128&aud=" + id + "&t="));
			prepare();
		}
		// The toast names the track last chosen, English for id 1.
		assertEquals("Switching to audio track: English", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();

		ActivityController<PlayerVideoActivity> single = start(stream("Vp/mono.mp4"));
		PlayerVideoActivity mono = single.get();
		prepare();
		Pc.waitFor("the file info", () -> mono.audioTrackCount == 1);
		// Lets the UI change posted after the file info arrives run before the button is checked.
		idle(0);
		assertEquals(View.GONE, mono.playerController.findViewById(R.id.audio_track).getVisibility());
		single.pause().stop().destroy();
	}

	@Test
	public void creditsSkipAdsOtherwiseAdOrHouseAdAndAnErrorReportsAndCloses() throws Exception {
		Pc.put("Vp/ad.mp4", "x");
		Context app = RuntimeEnvironment.getApplication();
		// The ad-free credits live in this preferences file under AdFreeVideos; two credits are
		// set up front.
		SharedPreferences counter = app.getSharedPreferences("EMIT_STORED_PREFERENCES", Context.MODE_PRIVATE);
		counter.edit().putInt("AdFreeVideos", 2).commit();
		ActivityController<PlayerVideoActivity> controller = start(stream("Vp/ad.mp4"));
		idle(0);
		// Starting a stream spends one credit, and neither the ad nor the house ad is shown.
		assertEquals(1, counter.getInt("AdFreeVideos", -1));
		assertEquals(View.GONE, controller.get().findViewById(R.id.adVideoView).getVisibility());
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.emitAdVideoView).getVisibility());
		// Recreating the activity must not spend a second credit, so the count stays at 1.
		controller.recreate();
		assertEquals(1, counter.getInt("AdFreeVideos", -1));
		controller.pause().stop().destroy();

		counter.edit().putInt("AdFreeVideos", 0).commit();
		// With no credits left the ad view is shown.
		ActivityController<PlayerVideoActivity> paid = start(stream("Vp/ad.mp4"));
		idle(0);
		assertEquals(View.VISIBLE, paid.get().findViewById(R.id.adVideoView).getVisibility());
		int reports = Pc.log("crash-reports").size();
		prepare();
		// An error from the player shows a toast, sends a crash report carrying these values, the
		// HLS flag, elapsed time and device model, then closes the player.
		last().invokeErrorListener(1, -1004);
		assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
		Pc.waitFor("the crash report", () -> Pc.log("crash-reports").size() > reports);
		JSONObject report = new JSONObject(Pc.log("crash-reports").get(reports));
		assertTrue(report.getBoolean("hls"));
		assertEquals(1, report.getInt("what"));
		assertEquals(-1004, report.getInt("extra"));
		assertTrue(report.getLong("elapsedNano") > 0);
		assertEquals(Build.MODEL, report.getString("device"));
		Pc.waitFor("the player to close", () -> paid.get().isFinishing());
		paid.pause().stop().destroy();

		// no ad to show: the house ad, which opens the store page; no crash report when it is off
		System.setProperty("ads.nofill", "true");
		// Turning report_crash off must stop the next error from sending a report.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("report_crash", false).commit();
		ActivityController<PlayerVideoActivity> house = start(stream("Vp/ad.mp4"));
		idle(0);
		View houseAd = house.get().findViewById(R.id.emitAdVideoView);
		assertEquals(View.VISIBLE, houseAd.getVisibility());
		houseAd.performClick();
		// A tap on the house ad opens its store page and hides the house ad.
		assertEquals("market://details?id=com.example.player", shadowOf(house.get()).getNextStartedActivity().getDataString());
		assertEquals(View.INVISIBLE, houseAd.getVisibility());
		prepare();
		last().invokeErrorListener(1, 0);
		Pc.waitFor("the player to close", () -> house.get().isFinishing());
		// The pause gives a late report time to reach the log before the count is checked; it must
		// not have grown.
		Thread.sleep(1000);
		assertEquals(reports + 1, Pc.log("crash-reports").size());
		house.pause().stop().destroy();
	}
}

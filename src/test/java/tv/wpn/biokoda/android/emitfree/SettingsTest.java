/*
 * Tests SettingsActivity: which preferences it shows and their defaults, the restore menu item,
 * and the seek bar dialogs. It then checks that PlayerVideoActivity puts the stored values into
 * its RTSP URL. The screen is opened the way the server list opens it, through its options menu.
 * All values are read from the application's default SharedPreferences. The seek bar keys are
 * stepped in a fixed order, and the checks after the loop depend on every dialog having been
 * confirmed once.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tv.wpn.biokoda.android.emitfree.settings.PreencodePreference;
import tv.wpn.biokoda.android.emitfree.settings.PreencodePreference3G;
import tv.wpn.biokoda.android.emitfree.settings.ProfilePreference;
import tv.wpn.biokoda.android.emitfree.settings.ProfilePreference3G;
import tv.wpn.biokoda.android.emitfree.settings.ResolutionPreference;
import tv.wpn.biokoda.android.emitfree.settings.ResolutionPreference3G;
import tv.wpn.biokoda.android.emitfree.settings.SubtitlePreference;
import tv.wpn.biokoda.android.emitfree.subtitle.CharsetOptions;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Keys of the custom seek bar preferences; the first test pairs them by index with the
	 * expected classes, so both arrays must keep the same order.
	 */
	private static final String[] SEEK_BARS = {"video_resolution", "live_bitrate", "preencode_bitrate",
			"3g_video_resolution", "3g_live_bitrate", "3g_preencode_bitrate", "subtitle_size"};

	@Test
	public void showsEveryPreferenceAndRestoresTheDefaults() {
		SettingsActivity settings = open();
		// Entry values of the profile and colour lists, in order.
		assertArrayEquals(new String[] {"51", "52", "53", "54"}, values(settings, "profile"));
		assertArrayEquals(new String[] {"70", "71", "72"}, values(settings, "subtitle_color"));
		assertEquals("128", ((ListPreference) settings.findPreference("audio_bitrate")).getValue());
		Class<?>[] types = {ResolutionPreference.class, ProfilePreference.class, PreencodePreference.class,
				ResolutionPreference3G.class, ProfilePreference3G.class, PreencodePreference3G.class, SubtitlePreference.class};
		for (int i = 0; i < SEEK_BARS.length; i++) {
			assertEquals(types[i], settings.findPreference(SEEK_BARS[i]).getClass());
		}
		assertEquals("1.0", settings.findPreference("setting_app_version").getSummary());
		assertEquals("subtitleSettings", settings.findPreference("subtitle_encoding").getParent().getKey());
		assertEquals("videoPlaybackSettings", settings.findPreference("hls_playback").getParent().getKey());
		assertTrue(((CheckBoxPreference) settings.findPreference("report_crash")).isChecked());

		((ListPreference) settings.findPreference("profile")).setValue("51");
		((ListPreference) settings.findPreference("audio_bitrate")).setValue("64");
		((ListPreference) settings.findPreference("subtitle_color")).setValue("72");
		((ListPreference) settings.findPreference("subtitle_encoding")).setValue("UTF-16");
		((CheckBoxPreference) settings.findPreference("mkv_subtitle")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("report_crash")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("hls_playback")).setChecked(false);
		// live_bitrate has no stored default, so restore must remove the key instead of resetting
		// it.
		prefs().edit().putInt("live_bitrate", 3000).commit();
		// Restore must put every preference changed above back to its default.
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.settingsRestore));
		SharedPreferences p = prefs();
		assertEquals("52", p.getString("profile", null));
		assertEquals("128", p.getString("audio_bitrate", null));
		assertEquals("70", p.getString("subtitle_color", null));
		assertEquals(CharsetOptions.getDefaultCharsetName(), p.getString("subtitle_encoding", null));
		assertFalse(p.getBoolean("mkv_subtitle", true));
		assertTrue(p.getBoolean("report_crash", false));
		assertTrue(p.getBoolean("hls_playback", false));
		assertFalse(p.contains("live_bitrate"));
	}

	@Test
	public void seekBarDialogsStoreTheirValueAndThePlayerSendsIt() {
		SettingsActivity settings = open();
		ListView list = settings.getListView();
		for (String key : SEEK_BARS) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Finds the list row that is the same object as the preference and clicks it to
				// open its dialog.
				if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
					list.performItemClick(null, i, 0);
				}
			}
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The first SeekBar among the dialog's views; its label is expected as the second
			// child of the bar's parent.
			SeekBar bar = find(dialog.getWindow().getDecorView(), SeekBar.class).get(0);
			TextView value = (TextView) ((ViewGroup) bar.getParent()).getChildAt(1);
			if (key.equals("live_bitrate")) {
				// The label reads the value and then the unit, 1000 kbit/s before the step.
				assertEquals("1000 kbit/s", value.getText().toString());
			}
			int from = bar.getProgress();
			// One right step must raise the progress; the positive button stores it, and the
			// stored int must equal the first word of the label.
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			assertTrue(key, bar.getProgress() > from);
			dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(key, value.getText().toString().split(" ")[0], String.valueOf(prefs().getInt(key, -1)));
		}
		// One step takes live_bitrate from 1000 to 1300, and subtitle_size ends at 23.
		assertEquals(1300, prefs().getInt("live_bitrate", -1));
		assertEquals(23, prefs().getInt("subtitle_size", -1));
		// The profile list is expected to read 54 after the dialogs, although no line here sets it
		// directly.
		assertEquals("54", ((ListPreference) settings.findPreference("profile")).getValue());

		// The player reads them as BrowseActivity starts it for an RTSP stream.
		Intent play = new Intent(settings, PlayerVideoActivity.class)
				.putExtra("filename", "rtsp://" + Pc.IP + ":" + Pc.PORT + "/local/film.mp4")
				.putExtra("useRTSPHack", true).putExtra("use3GSettings", false);
		// With use3GSettings false, the player reads the keys without the 3g_ prefix.
		ActivityController<PlayerVideoActivity> player = Robolectric.buildActivity(PlayerVideoActivity.class, play).setup();
		// videoView.videoUri is read by reflection to see the URL the player actually requests.
		Object uri = ReflectionHelpers.getField(ReflectionHelpers.getField(player.get(), "videoView"), "videoUri");
		// The query carries the stored resolution, the bitrate of 1300, a fixed 25 fps and the
		// default audio bitrate of 128.
		assertEquals("rtsp://" + Pc.IP + ":" + Pc.PORT + "/local/film.mp4?width=" + prefs().getInt("video_resolution", -1)
				+ "&bitrate=1300&fps=25&abr=128", uri.toString());
		player.pause().stop().destroy();
	}

	/** The settings screen as the server list's options menu opens it. */
	private static SettingsActivity open() {
		// Goes through the server list menu, so the screen gets the exact Intent the app builds;
		// idling lets posted work finish before the screen is used.
		ActivityController<ConnectionActivity> connection = Pc.startApp("10.77.0.1");
		connection.get().onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		Intent intent = shadowOf(connection.get()).getNextStartedActivity();
		connection.pause().stop().destroy();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String[] values(SettingsActivity settings, String key) {
		// Converts the entry values to Strings so that assertArrayEquals can compare them.
		CharSequence[] values = ((ListPreference) settings.findPreference(key)).getEntryValues();
		String[] out = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = values[i].toString();
		}
		return out;
	}

	/**
	 * Collects every view of the given type depth-first, the root included, in child order.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}

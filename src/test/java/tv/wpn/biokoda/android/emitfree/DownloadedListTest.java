/*
 * Checks the screen that lists downloaded files in Emit/Video on external storage. The files are
 * written before the activity is set up, because the first assertion reads the list straight after
 * setup. After that a file written later shows only once the refresh option is chosen. The test
 * drives row taps, context items and the refresh option, and reads the adapter through names and
 * position. names sorts the file names so the assertions do not depend on adapter order. position
 * turns a file name back into the adapter index that clicks and context items need.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import tv.wpn.biokoda.android.emitfree.browser.EmitFile;

/** Job 22: the downloaded videos and subtitles of Emit/Video. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedListTest {
	@Test
	public void listsPlaysDeletesAndRefreshes() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "Emit/Video");
		video.mkdirs();
		// notes.txt is written, but the expected list below leaves it out, so only the video and
		// subtitle files are listed.
		for (String name : new String[] {"Film.emit", "film.srt", "Clip.mp4", "notes.txt"}) {
			Files.write(new File(video, name).toPath(), name.getBytes());
		}
		// Statics are cleared before setup so that this activity does not start from another
		// test's cached state.
		Pc.resetStatics();
		ActivityController<DownloadedActivity> controller = Robolectric.buildActivity(DownloadedActivity.class).setup();
		DownloadedActivity activity = controller.get();
		ListView list = activity.getListView();
		assertEquals(List.of("Clip.mp4", "Film.emit", "film.srt"), names(list));

		// a tap on a video plays it here with the subtitle of the same name; a subtitle is not played
		list.performItemClick(null, position(list, "Film.emit"), 0);
		// getNextStartedActivity removes the intent from the queue, so each later check sees only
		// what its own tap started.
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(new File(video, "Film.emit").getPath(), play.getStringExtra("filename"));
		// Film.emit is paired with film.srt even though the case differs, so the subtitle match
		// does not depend on case.
		assertEquals(new File(video, "film.srt").getPath(), play.getStringExtra("subtitle"));
		list.performItemClick(null, position(list, "Clip.mp4"), 0);
		assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("subtitle"));
		list.performItemClick(null, position(list, "film.srt"), 0);
		// Null means the tap on a subtitle started no activity at all.
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.onContextItemSelected(Pc.contextItem(R.id.playWithExternal, position(list, "Clip.mp4")));
		Intent external = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		// The data is a Uri parsed from the plain file path, not a file: URI.
		assertEquals(Uri.parse(new File(video, "Clip.mp4").getPath()), external.getData());
		assertEquals("video/*", external.getType());

		activity.onContextItemSelected(Pc.contextItem(R.id.deleteFile, position(list, "film.srt")));
		assertFalse(new File(video, "film.srt").exists());
		// The deleted subtitle leaves the list at once, with no refresh needed.
		assertEquals(List.of("Clip.mp4", "Film.emit"), names(list));

		// New.srt is written after setup, so it shows up only after the refresh option below.
		Files.write(new File(video, "New.srt").toPath(), new byte[1]);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.downloaderRefresh));
		assertEquals(List.of("Clip.mp4", "Film.emit", "New.srt"), names(list));
		controller.pause().stop().destroy();
	}

	/**
	 * Compares names ignoring case. "Film.emit" sorts before "film.srt" because 'e' comes before
	 * 's', which gives Clip.mp4, Film.emit, film.srt.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((EmitFile) list.getAdapter().getItem(i)).getName());
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/**
	 * Matches the exact, case-sensitive name and returns -1 when no row has it.
	 */
	static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((EmitFile) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
}

/*
 * Robolectric tests of PlayerAudioActivity on a file fetched from the server. The activity
 * downloads it to Emit/Temp/temp.mp3 on external storage, hands that path to its video view and
 * starts it, with a buffering dialog up meanwhile. When the extras say Unknown, the labels show
 * the file's ID3 tags; when the extras carry names, they show those names. The temp file must
 * survive an orientation change and be gone after the end of playback or a cancelled buffering
 * dialog.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.wpn.biokoda.android.emitfree.VideoPlayerTest.BASE;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** Job 21: the audio player on an MP3 of the PC. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	/**
	 * This is where the player is expected to store its download; setUp builds the path so both
	 * tests can check whether the file exists.
	 */
	private File temp;

	@Before
	public void setUp() {
		Pc.resetStatics();
		temp = new File(Environment.getExternalStorageDirectory(), "Emit/Temp/temp.mp3");
	}

	/** A few silent MPEG-1 Layer III frames with ID3 tags. */
	static byte[] mp3(String artist, String title, String album) throws Exception {
		// Writes 40 frames 417 bytes apart, each with the same four header bytes and zeros after
		// them. jaudiotagger then writes the tags into the file, and the returned bytes include
		// those tags.
		File file = File.createTempFile("tagged", ".mp3");
		byte[] frames = new byte[417 * 40];
		for (int i = 0; i < frames.length; i += 417) {
			frames[i] = (byte) 0xFF;
			frames[i + 1] = (byte) 0xFB;
			frames[i + 2] = (byte) 0x90;
			frames[i + 3] = (byte) 0xC0;
		}
		Files.write(file.toPath(), frames);
		AudioFile audio = AudioFileIO.read(file);
		Tag tag = audio.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ALBUM, album);
		// commit writes the tag into the file, so the bytes read next are what the server holds
		// and what the download must reproduce exactly.
		audio.commit();
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		return bytes;
	}

	/**
	 * The URL goes under "filename", beside the three names the player can display.
	 */
	static Intent audio(String url, String artist, String song, String album) {
		return new Intent(RuntimeEnvironment.getApplication(), PlayerAudioActivity.class).putExtra("filename", url)
				.putExtra("artist", artist).putExtra("song", song).putExtra("album", album);
	}

	static String text(PlayerAudioActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadsShowsTheTagsPlaysAndDeletesTheTempFileAtTheEnd() throws Exception {
		byte[] song = mp3("Tag Artist", "Tag Title", "Tag Album");
		Pc.put("Ap/song.mp3", song);
		// the extras of BrowseActivity.playAudioFile
		ActivityController<PlayerAudioActivity> controller = Robolectric.buildActivity(PlayerAudioActivity.class,
				audio(BASE + "/file/Ap/song.mp3", "Unknown", "Unknown", "Unknown")).setup();
		PlayerAudioActivity activity = controller.get();
		// The buffering dialog is already showing when setup returns, before the download has
		// finished.
		assertTrue(activity.bufferDialog.isShowing());
		ShadowVideoView view = shadowOf(activity.videoView);
		// The download counts as done once the view's path is the temp file; the byte comparison
		// then shows it arrived whole.
		Pc.waitFor("the download", () -> temp.getPath().equals(view.getVideoPath()));
		assertArrayEquals(song, Files.readAllBytes(temp.toPath()));
		assertEquals("Tag Artist", text(activity, R.id.playerArtist));
		assertEquals("Tag Title", text(activity, R.id.playerSong));
		assertEquals("Tag Album", text(activity, R.id.playerAlbum));
		// The view is already started before onPrepared is delivered.
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
		// turning the phone keeps the player and its file
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After the configuration change, the recreated activity's view points at the same temp
		// file, and the file still exists.
		controller.configurationChange(turned);
		assertEquals(temp.getPath(), shadowOf(controller.get().videoView).getVideoPath());
		assertTrue(temp.exists());
		// onPrepared, called by hand, dismisses the buffering dialog; onCompletion then finishes
		// the activity.
		view.getOnPreparedListener().onPrepared(null);
		assertFalse(activity.bufferDialog.isShowing());
		view.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Once the activity has been destroyed after completion, the temp file is gone.
		assertFalse(temp.exists());
	}

	@Test
	public void anItunesTrackKeepsItsNamesAndCancelClosesAndDeletes() throws Exception {
		Pc.put("iTunes/Band/Record/Track.mp3", mp3("Tag Artist", "Tag Title", "Tag Album"));
		// the extras of BrowseActivity.playItunesFile
		ActivityController<PlayerAudioActivity> controller = Robolectric.buildActivity(PlayerAudioActivity.class,
				audio(BASE + "/file/iTunes/Band/Record/Track.mp3", "Band", "Track", "Record")).setup();
		PlayerAudioActivity activity = controller.get();
		// Taken right after setup, the latest dialog is the buffering one, which is cancelled
		// later.
		Dialog buffering = ShadowDialog.getLatestDialog();
		Pc.waitFor("the download", () -> temp.getPath().equals(shadowOf(activity.videoView).getVideoPath()));
		// Here the extras carry real names, so they are shown instead of the file's tags.
		assertEquals("Band", text(activity, R.id.playerArtist));
		assertEquals("Track", text(activity, R.id.playerSong));
		assertEquals("Record", text(activity, R.id.playerAlbum));
		assertTrue(temp.exists());
		// Cancelling the buffering dialog, followed by idling, finishes the activity and deletes
		// the temp file, both checked before destroy.
		buffering.cancel();
		VideoPlayerTest.idle(0);
		assertTrue(activity.isFinishing());
		assertFalse(temp.exists());
		controller.pause().stop().destroy();
	}
}

/*
 * Plays one audio file in a VideoView and shows its artist, song and album. onCreate reads the
 * file name and track text from the intent extras. It then either seeks to a position saved before
 * a restart, or shows a buffering dialog and runs an AudioDownloadTask on the file name. openFile
 * takes a local path, fills missing track text from the file's tags, starts playback and builds an
 * ad request. closeAndFinish is the shared exit: it cancels the task, deletes the file at tempPath
 * and finishes, and onDestroy also calls it. seekPosition carries the playback position across
 * pause and restart.
 */
package tv.wpn.biokoda.android.emitfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

import tv.wpn.biokoda.android.emitfree.player.AudioDownloadTask;
import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;

/**
 * Audio player activity.
 */
public class PlayerAudioActivity extends Activity implements com.google.ads.e {
    private static final String      AUDIO_TAG          = "PlayerAudioActivity";
    private String song;
    private String artist;
    private String album;
    private TextView artistView;
    private TextView songView;
    private TextView albumView;
    /**
     * Whatever file this names is deleted by closeAndFinish.
     */
    private String tempPath;
    private AudioDownloadTask loadTask;

    VideoView videoView;

    private AdView adView;
    private ImageView adImage;

    private MediaController mediaController;

    ProgressDialog bufferDialog;
    private ProgressDialog closeDialog;
    private String filePath;
    /**
     * Playback position in milliseconds to return to, with -1 meaning none. onCreate sets it from
     * saved state and onPause from the live position; onResume uses it once and resets it.
     */
    private int seekPosition = -1;
    /**
     * Set just before finish() in closeAndFinish.
     */
    public boolean finished = false;

    /**
     * Each listener is built once for this activity instance. The media listeners are attached to
     * videoView in openFile, and the cancel listener goes on bufferDialog in onCreate.
     */
    private MediaPlayer.OnCompletionListener completionListener = new AudioCompletionListener(this);
    private MediaPlayer.OnErrorListener errorListener = new AudioErrorListener(this);
    private MediaPlayer.OnPreparedListener preparedListener = new AudioPreparedListener(this);
    private DialogInterface.OnCancelListener cancelListener = new AudioCancelListener(this);


    /**
     * Looks up the three text views on the first call and then reuses them. Each call writes the
     * current artist, song and album fields into them.
     */
    private void updateTrackInfo() {
        if(artistView == null) {
            artistView = (TextView) findViewById(R.id.playerArtist);
        }
        if(songView == null) {
            songView = (TextView) findViewById(R.id.playerSong);
        }
        if(albumView == null) {
            albumView = (TextView) findViewById(R.id.playerAlbum);
        }
        artistView.setText(artist);
        songView.setText(song);
        albumView.setText(album);

    }

    /**
     * A repeat call from onDestroy does not cancel or dismiss twice, because the task and buffer
     * dialog are set to null once handled. A new close dialog is created only when none is
     * showing.
     */
    final void closeAndFinish() {
        if(closeDialog == null || !closeDialog.isShowing()) {
            closeDialog = ProgressDialog.show(this, "", "Closing. Please wait...", true);
        }
        if(bufferDialog != null && bufferDialog.isShowing()) {
            bufferDialog.dismiss();
            bufferDialog = null;
        }
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Deletion problems are only logged, so finish() still runs.
        try {
            if(tempPath != null && tempPath.length() > 0) {
                final File tempFile = new File(tempPath);
                tempFile.delete();
            }
        } catch(Exception ex) {
            Log.d(AUDIO_TAG, "Temp file delete failed");
        }
        finished = true;
        finish();
    }

    /**
     * The path is kept as tempPath, so closeAndFinish deletes this file; partial (a partial file)
     * only closes the player. Tag fields fill in only
     * values that are null, empty or "Unknown", so values from the intent extras take priority.
     */
    public final void openFile(boolean partial, String path) {
        tempPath = path;

        if(partial) {
            closeAndFinish();
            return;
        }

        try {
            final AudioFile audioFile = AudioFileIO.read(new File(path));
            final Tag tag = audioFile.getTag();
            if(tag != null) {
                // For example, an intent artist of "Unknown" and a tag artist of "X" gives "X". An
                // empty tag value sets "Unknown" again.
                if(artist == null || artist.length() == 0 || artist.equals("Unknown")) {
                    artist = tag.getFirst(FieldKey.ARTIST);
                    if(artist.length() == 0) {
                        artist = "Unknown";
                    }
                }
                if(song == null || song.length() == 0 || song.equals("Unknown")) {
                    song = tag.getFirst(FieldKey.TITLE);
                    if(song.length() == 0) {
                        song = "Unknown";
                    }
                }
                if(album == null || album.length() == 0 || album.equals("Unknown")) {
                    album = tag.getFirst(FieldKey.ALBUM);
                    if(album.length() == 0) {
                        album = "Unknown";
                    }
                }
            }
            // Reached only when the tags were read. If one of the caught read errors occurs, the
            // views keep their previous text, and playback below is still attempted.
            updateTrackInfo();
        } catch(CannotReadException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(TagException e) {
            e.printStackTrace();
        } catch(ReadOnlyFileException e) {
            e.printStackTrace();
        } catch(InvalidAudioFrameException e) {
            e.printStackTrace();
        }

        // On failure the error is logged and finish() is requested; the listener setup and start
        // below still run.
        try {
            videoView.setVideoPath(tempPath);
        } catch(Exception e) {
            Log.e(AUDIO_TAG, e.getMessage());
            finish();
        }
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.requestFocus();
        videoView.start();
        // The ad image and ad view are looked up and wired on the first call only. Every call then
        // builds a new request object and passes it to adView.a.
        if(adView == null || adImage == null) {
            adImage = (ImageView) findViewById(R.id.emitAdAudioView);
            adImage.setOnClickListener(new AudioAdClickListener(this));
            adView = (AdView) findViewById(R.id.adAudioView);
            adView.a(this);
        }
        final com.google.ads.d request = new com.google.ads.d();
        adView.a(request);
    }

    final void setFilePath(final String path) {
        filePath = path;
    }

    @Override
    public final void d() {
        // Raises the count kept by AdFreeCounter for this context.
        AdFreeCounter.incrementCount(this);
    }

    @Override
    public final void e() {
        Log.i(AUDIO_TAG, "Audio: onFailReceiveAd");
        // INVISIBLE keeps the ad view's layout space while the fallback image is shown.
        adImage.setVisibility(View.VISIBLE);
        adView.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void f() {
        Log.i(AUDIO_TAG, "Audio: onReceiveAd");
        adImage.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.VISIBLE);
    }


    /**
     * Requires the starting intent to carry extras, with "filename" as the value handed to
     * AudioDownloadTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_audio);
        videoView = (VideoView) findViewById(R.id.audioview);
        mediaController = new MediaController(this, false);
        videoView.setMediaController(mediaController);
        final Bundle b = getIntent().getExtras();
        filePath = b.getString("filename");
        artist = b.getString("artist");
        song = b.getString("song");
        album = b.getString("album");
        if(bufferDialog == null) {
            bufferDialog = new ProgressDialog(this);
            bufferDialog.setCancelable(true);
            bufferDialog.setTitle("");
            bufferDialog.setMessage("Buffering. Please wait...");
            bufferDialog.setIndeterminate(true);
            bufferDialog.setOnCancelListener(cancelListener);
        }
        if(savedInstanceState != null) {
            // Position in milliseconds stored by onSaveInstanceState, or -1 when absent.
            seekPosition = savedInstanceState.getInt("playerSeekTime", -1);
        }
        // When a saved position exists, no download task is started and the view is told to seek
        // and start directly. Otherwise the buffering dialog and the extras' track text are shown
        // before the download begins.
        if(seekPosition != -1) {
            videoView.seekTo(seekPosition);
            if(!videoView.isPlaying()) {
                videoView.start();
            }
        }
        else {
            if(bufferDialog != null && !bufferDialog.isShowing()) {
                bufferDialog.show();
            }
            updateTrackInfo();
            loadTask = new AudioDownloadTask(this);
            loadTask.execute(filePath);
        }
    }

    @Override
    protected void onDestroy() {
        // closeAndFinish may show a new close dialog, so the dialog is dismissed here again before
        // the window goes away.
        closeAndFinish();
        if(closeDialog != null && closeDialog.isShowing()) {
            closeDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing view updates seekPosition; a stopped view leaves the earlier value in
        // place.
        if(videoView != null && videoView.isPlaying()) {
            seekPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: pausing at 42000 ms stores 42000, and this resume seeks there and starts. In
        // every case seekPosition returns to -1, so a later resume does not seek again.
        if(videoView != null && seekPosition >= 0 && !videoView.isPlaying()) {
            videoView.seekTo(seekPosition);
            if(!videoView.isPlaying()) {
                videoView.start();
            }
        }
        seekPosition = -1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the key that onCreate reads, so a recreated activity starts from this millisecond
        // position.
        outState.putInt("playerSeekTime", videoView.getCurrentPosition());
    }
}

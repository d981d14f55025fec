/*
 * Plays a video stream or file in a BKDVideoView, with optional subtitles, audio-track choice, a
 * stored resume position and ads. onCreate reads the path and mode flags from the intent extras
 * and applies subtitle colour and size preferences. It then either lowers the ad-free count or
 * sets up ads, restores a saved or stored position, and starts PlayerSubtitleLoader and
 * FileInfoLoader threads. onResume sets the video path and starts playback, or seeks. In restart
 * mode (useRtspHack, which useHlsHack also turns on), seeking reopens the stream with the query
 * string from updateStreamParams plus a start time; otherwise it seeks inside the open stream.
 * Many package-private fields are shared with the listener and runnable objects built on this
 * activity, and closePlayer stores the resume position before starting a PlayerStopTask thread.
 */
package tv.wpn.biokoda.android.emitfree;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.ads.AdView;

import java.util.LinkedHashMap;

import tv.wpn.biokoda.android.emitfree.player.BKDVideoView;
import tv.wpn.biokoda.android.emitfree.player.PingTask;
import tv.wpn.biokoda.android.emitfree.player.PlayerMediaController;
import tv.wpn.biokoda.android.emitfree.player.SubtitleTextView;
import tv.wpn.biokoda.android.emitfree.subtitle.SrtParser;
import tv.wpn.biokoda.android.emitfree.subtitle.SubtitleCue;
import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;

/**
 * Video player activity.
 */
public class PlayerVideoActivity extends Activity implements com.google.ads.e {
    private static final String TAG = "PlayerComponentActivity";
    
    /**
     * Query string built by updateStreamParams and appended to videoPath when the stream is opened
     * in restart mode. For example: "?width=1280&bitrate=500&fps=25&abr=128".
     */
    private String           queryParams;
    private String           videoPath;
    /**
     * Values read by updateStreamParams. A value of -1 in bitrate, fps or audioBitrate leaves that
     * parameter out of the query string.
     */
    private int              width;
    private int              bitrate;
    private int              fps;
    private int              audioBitrate;

    PlayerMediaController playerController;
    MediaPlayer           mediaPlayer;
    AdView                adView;
    ImageView             adImage;
    SubtitleTextView      subtitleView;
    private ProgressDialog bufferDialog;
    ProgressDialog         closeDialog;
    SrtParser              subtitleParser;

    SubtitleCue subtitleInfo;
    Handler          handler          = new Handler();
    /**
     * Set in onDestroy once playback is stopped, and cleared in onResume; seekToPosition does
     * nothing while it is set. Volatile, so a change is seen by other threads.
     */
    volatile boolean released         = false;
    StringBuilder    subtitleBuilder  = null;
    private PingTask hlsTask          = null;
    String           subtitle         = null;
    boolean          useSubtitleInString = false;
    String encoding                   = "";
    boolean subtitleHidden            = false;
    private boolean  hasSubtitle      = false;
    boolean useSecureSubtitle         = false;
    String secureSubtitle             = null;
    String fileInfoPath               = null;
    boolean useSecureInfoPath         = false;
    String secureFileInfoPath         = null;

    boolean seekBarTracking = false;
    volatile BKDVideoView videoView;

    /**
     * Position in milliseconds to resume from, or -1 for none. It comes from saved state, from the
     * stored resume preference, or from the live position recorded in onPause.
     */
    int seekTime  = -1;
    /**
     * Stays -1 until set elsewhere; saveResumeState compares the position against 95% of it.
     */
    int duration = -1;
    long startNanos   = 0;
    /**
     * 5 × 1000 × 1,000,000 ns, which is five seconds; startNanos is taken in onCreate.
     */
    private final long timeoutNanos = 5 * 1000 * 1000000L;

    private String hlsRefresh           = null;
    String hlsStop                = null;
    private boolean syncWasOn         = false;
    /**
     * Defaults to true, so the restart-style seek is used unless the intent turns it off.
     */
    boolean useRtspHack            = true;
    boolean useHttpHack            = false;
    boolean useHlsHack             = false;
    private boolean use3GSettings     = false;
    boolean audioTracksAvailable   = false;
    /**
     * Read in insertion order by updateStreamParams, so audioTrackIndex is a position in that
     * order. Index and count both start at -1.
     */
    LinkedHashMap<String, String> audioTracks         = null;
    int audioTrackIndex            = -1;
    int audioTrackCount            = -1;

    private Runnable clearSubtitleTask   = new ClearSubtitleTask(this);
    private Runnable refreshSubtitleTask = new RefreshSubtitleTask(this);

    /**
     * Buffering dialog cancel listener.
     */
    private DialogInterface.OnCancelListener cancelListener =
        new VideoCancelListener(this);

    /**
     * Player's media completion listener.
     */
    private MediaPlayer.OnCompletionListener completionListener =
        new VideoCompletionListener(this);

    /**
     * Player's video error listener.
     */
    private MediaPlayer.OnErrorListener errorListener =
        new VideoErrorListener(this);

    /**
     * Player's media preparation listener.
     */
    private MediaPlayer.OnPreparedListener preparedListener =
        new VideoPreparedListener(this);

    /**
     * Player's media buffering listener.
     */
    MediaPlayer.OnBufferingUpdateListener bufferingListener =
        new VideoBufferingListener(this);

    /**
     * Player's media seekbar listener.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener =
        new PlayerSeekBarListener(this);

    /**
     * Player's media seek listener.
     */
    MediaPlayer.OnSeekCompleteListener seekCompleteListener =
        new PlayerSeekCompleteListener(this);

    /**
     * Player controller's subtitle listener.
     */
    private View.OnClickListener subtitleSettingsListener =
        new PlayerSubtitleToggleListener(this);

    View.OnClickListener audioTrackListener = new PlaylistAdvanceListener(this);

    Runnable audioTracksUpdater = new PlayerSubtitleRefreshRunnable(this);

    Runnable showSubtitleTask = new PlayerOverlayResetRunnable(this);

    Runnable finishTask = new BufferingTask(this);

    /**
     * Seek to desired time position.
     * @param time time in milliseconds.
     * @param forceRestart restart the stream for seek?
     */
    final void seekToPosition(int time, boolean forceRestart) {
        // Returns early while finishing or after onDestroy has released the view, because
        // videoView may then be null.
        if(isFinishing() || released) {
            return;
        }
        resetSubtitle();
        // Restart path: the start time is sent in whole seconds. For example, time 95500 gives t =
        // 95, so the path ends in "&t=95" and 95000 is passed to setShowTimeout.
        if(useRtspHack || forceRestart) {
            // auto close the stream
            if(videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            try {
                showBufferingDialog();
                int t = time / 1000;
                final String seek = String.valueOf(t);

                playerController.setShowTimeout(t * 1000);
                Log.i(TAG, "seek: " + time + " / " + seek);
                Log.d(TAG, "video parameters: " + queryParams);
                videoView.setVideoPath(videoPath + queryParams + "&t=" + seek);
                videoView.requestFocus();
                videoView.start();
            } catch(Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        else {
            // The in-stream seek uses the seekTime field rather than the time argument. The
            // buffering dialog is shown only in HTTP mode.
            if(useHttpHack) {
                showBufferingDialog();
            }
            videoView.seekTo(seekTime);
            if(!videoView.isPlaying()) {
                videoView.start();
            }
            showSubtitleIfReady();
        }
    }

    /**
     * With clear set, the stored URL and time are blanked so the next start begins at zero.
     * Otherwise a positive position is stored together with videoPath.
     */
    private void saveResumeState(final boolean clear) {
        if(clear) {
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            final SharedPreferences.Editor e = prefs.edit();
            e.putString("playerStoreUrl", "");
            e.putInt("playerStoreTime", 0);
            e.commit();
        }
        else {
            int st = seekTime;
            // Reached only when no seek is pending. Example: with duration 600000, a position of
            // 580000 is above 570000, so the entry is blanked; a position of 300000 is stored.
            // While duration is still -1 the threshold is -0.95, so any positive position blanks
            // the entry.
            if(st == -1 && videoView != null && videoView.getCurrentPosition() > 0) {
                st = videoView.getCurrentPosition();
                if(st > (duration * 0.95)) {
                    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    final SharedPreferences.Editor e = prefs.edit();
                    e.putString("playerStoreUrl", "");
                    e.putInt("playerStoreTime", 0);
                    e.commit();
                    return;
                }
            }
            if(st > 0) {
                final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                final SharedPreferences.Editor e = prefs.edit();
                e.putString("playerStoreUrl", videoPath);
                e.putInt("playerStoreTime", st);
                e.commit();
            }
        }
    }

    /**
     * Profiles 51, 52 and 53 map to fixed bitrate and fps pairs, and unknown profiles fall back to
     * 500 and 25. Profile 54 takes a live bitrate from the 3G or normal preference key.
     */
    final void updateStreamParams(final boolean showToast) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // parseInt throws NumberFormatException if the stored string is not a number; the same
        // holds for audio_bitrate below.
        int prof = Integer.parseInt(prefs.getString("profile", String.valueOf(52)));
        switch(prof) {
            case 51: {
                bitrate = 256;
                fps = 12;
                break;
            }
            case 52: {
                bitrate = 500;
                fps = 25;
                break;
            }
            case 53: {
                bitrate = 1000;
                fps = 25;
                break;
            }
            case 54: {
                if(use3GSettings) {
                    bitrate = prefs.getInt("3g_live_bitrate", 400);
                }
                else {
                    bitrate = prefs.getInt("live_bitrate", 1000);
                }
                // Example: the 3G default of 400 gives 12 fps, and any bitrate of 500 or more
                // gives 25.
                if(bitrate < 500) {
                    fps = 12;
                }
                else if(bitrate < 1000) {
                    fps = 25;
                }
                else {
                    fps = 25;
                }
                break;
            }
            default: {
                bitrate = 500;
                fps = 25;
            }
        }

        audioBitrate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("audio_bitrate", "128"));

        final WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // If no resolution is stored, the width defaults to half the display width on 3G and to
        // the full width otherwise.
        if(use3GSettings) {
            width = sharedPreferences.getInt("3g_video_resolution", w.getDefaultDisplay().getWidth() / 2);
        }
        else {
            width = sharedPreferences.getInt("video_resolution", w.getDefaultDisplay().getWidth());
        }

        // Takes the key at position audioTrackIndex in audioTracks' order. An index of -1 or one
        // past the end leaves track null, so no &aud parameter is added.
        final String track;
        if(audioTracksAvailable) {
            final int index = audioTrackIndex;
            String str = null;
            int count = 0;
            for(String s : audioTracks.keySet()) {
                if(count == index) {
                    str = s;
                    break;
                }
                count++;
            }
            track = str;
        }
        else {
            track = null;
        }
        // showToast needs audioTracks to be non-null, because the track's label is looked up
        // there.
        if(showToast) {
            Toast.makeText(this, "Switching to audio track: " + audioTracks.get(track), 1500).show();
        }
        // Example: width 800, profile 51 and audio 128 with track key "2" give
        // "?width=800&bitrate=256&fps=12&abr=128&aud=2".
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append("?width=");
        uriBuilder.append(width);
        if(bitrate != -1) {
            uriBuilder.append("&bitrate=");
            uriBuilder.append(bitrate);
        }
        if(fps != -1) {
            uriBuilder.append("&fps=");
            uriBuilder.append(fps);
        }
        if(audioBitrate != -1) {
            uriBuilder.append("&abr=");
            uriBuilder.append(audioBitrate);
        }
        if(track != null) {
            uriBuilder.append("&aud=");
            uriBuilder.append(track);
        }
        queryParams = uriBuilder.toString();
    }

    /**
     * Shows an empty subtitle view and schedules clearSubtitleTask after 500 ms.
     */
    final void showSubtitle() {
        subtitleView.setText("");
        subtitleView.setVisibility(View.VISIBLE);
        if(handler != null) {
            handler.removeCallbacks(clearSubtitleTask);
            handler.postDelayed(clearSubtitleTask, 500);
        }
    }

    final void showSubtitleIfReady() {
        // Shows the view only when a subtitle extra was given and subtitleHidden is false.
        if(hasSubtitle && !subtitleHidden) {
            showSubtitle();
        }
    }

    /**
     * The handler check covers calls after onDestroy has set it to null; such calls do nothing.
     */
    final void resetSubtitle() {
        if(handler != null) {
            clearSubtitle();
            handler.removeCallbacks(clearSubtitleTask);
        }
    }

    /**
     * Drops the current cue, so renderSubtitleCue draws nothing until a new cue is set.
     */
    final void clearSubtitle() {
        subtitleView.setLines(1);
        subtitleView.setText("");
        subtitleInfo = null;
    }

    private void cancelHlsTask() {
        if(hlsTask != null) {
            hlsTask.stop();
            hlsTask = null;
        }
    }

    /**
     * Renders the lines of the current cue into the subtitle view.
     */
    final void renderSubtitleCue() {
        // Joins up to three cue lines with <br/> and renders them through Html.fromHtml, so cue
        // text is read as HTML. The builder is reused between calls, and the view's line count
        // follows the cue's.
        if(subtitleInfo != null) {
            int lines = subtitleInfo.getLineCount();
            if(subtitleBuilder == null) {
                subtitleBuilder = new StringBuilder();
            }
            subtitleBuilder.setLength(0);
            subtitleBuilder.append(subtitleInfo.getLine1());
            if(lines >= 2) {
                subtitleBuilder.append("<br/>");
                subtitleBuilder.append(subtitleInfo.getLine2());
            }
            if(lines >= 3) {
                subtitleBuilder.append("<br/>");
                subtitleBuilder.append(subtitleInfo.getLine3());
            }
            subtitleView.setLines(lines);
            final Spanned text = Html.fromHtml(subtitleBuilder.toString());
            subtitleView.setText(text);
        }
    }

    public final void closePlayer() {
        if(!isFinishing()) {
            if(closeDialog == null || !closeDialog.isShowing()) {
                closeDialog = ProgressDialog.show(this, "", "Closing. Please wait...", true);
            }
        }

        // Runs before PlayerStopTask starts, while videoView still holds the position to store.
        saveResumeState(false);

        dismissBufferingDialog();
        cancelHlsTask();

        new Thread(new PlayerStopTask(this)).start();
    }

    public final void dismissBufferingDialog() {
        if(bufferDialog != null && bufferDialog.isShowing()) {
            bufferDialog.dismiss();
        }
    }

    public final void showBufferingDialog() {
        if(bufferDialog == null) {
            bufferDialog = new ProgressDialog(this);
            bufferDialog.setCancelable(true);
            bufferDialog.setTitle("");
            bufferDialog.setMessage("Buffering. Please wait...");
            bufferDialog.setIndeterminate(true);
            bufferDialog.setOnCancelListener(cancelListener);
        }
        if(!bufferDialog.isShowing()) {
            bufferDialog.show();
        }
    }

    @Override
    public final void d() {
        AdFreeCounter.incrementCount(this);
        // Unlike e() and f(), this also hides the ad view with GONE, which gives up its layout
        // space.
        adImage.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.GONE);
    }

    @Override
    public final void e() {
        Log.i(TAG, "onFailAd");
        adImage.setVisibility(View.VISIBLE);
        adView.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void f() {
        Log.i(TAG, "onReceiveAd");
        adImage.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Activity's default back handling finishes the activity first, so isFinishing() is then
        // true and closePlayer skips the close dialog.
        super.onBackPressed();
        closePlayer();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startNanos = System.nanoTime();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);        
        // Sensor landscape, which allows either landscape direction, needs API 9; older versions
        // get fixed landscape.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.player_video);
        videoView = (BKDVideoView) findViewById(R.id.videoview);
        subtitleView = (SubtitleTextView) findViewById(R.id.subtitleText);

        // store preference values
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Values 70, 71 and 72 select white, light grey or yellow text, each on a black
        // background; other values fall back to white.
        switch(Integer.parseInt(prefs.getString("subtitle_color", String.valueOf(70)))) {
            case 70: {
                subtitleView.getPaint().bgColor = Color.BLACK;
                subtitleView.setTextColor(Color.WHITE);
                break;
            }
            case 71: {
                subtitleView.getPaint().bgColor = Color.BLACK;
                subtitleView.setTextColor(0xffbcbcbc);
                break;
            }
            case 72: {
                subtitleView.getPaint().bgColor = Color.BLACK;
                subtitleView.setTextColor(Color.YELLOW);
                break;
            }
            default: {
                subtitleView.getPaint().bgColor = Color.BLACK;
                subtitleView.setTextColor(Color.WHITE);
            }
        }
        int subtitleSize = prefs.getInt("subtitle_size", 22);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleSize);

        // When the application flag is set, global auto-sync is turned off and syncWasOn records
        // it, so onDestroy can turn it back on. Sync that was already off is left alone.
        if(((Emit)getApplication()).disableBackgroundSync) {
            // disable background data transfer
            final boolean syncOn = ContentResolver.getMasterSyncAutomatically();
            if(syncOn) {
                syncWasOn = true;
                ContentResolver.setMasterSyncAutomatically(false);
            }
        }

        // Requires extras with "filename"; every other key is optional and keeps its field default
        // when absent.
        final Bundle b = getIntent().getExtras();
        videoPath = b.getString("filename");
        if(b.containsKey("subtitle")) {
            subtitle = b.getString("subtitle");
        }
        if(b.containsKey("useSubtitleInString")) {
            useSubtitleInString = b.getBoolean("useSubtitleInString");
        }
        if(b.containsKey("useSecureSubtitle")) {
            useSecureSubtitle = b.getBoolean("useSecureSubtitle");
        }
        if(b.containsKey("secureSubtitle")) {
            secureSubtitle = b.getString("secureSubtitle");
        }
        if(b.containsKey("encoding")) {
            encoding = b.getString("encoding");
        }
        if(b.containsKey("useRTSPHack")) {
            useRtspHack = b.getBoolean("useRTSPHack");
        }
        if(b.containsKey("useHTTPHack")) {
            useHttpHack = b.getBoolean("useHTTPHack");
        }
        if(b.containsKey("useHLSHack")) {
            useHlsHack = b.getBoolean("useHLSHack");
            // HLS mode always uses the restart path.
            if(useHlsHack) {
                useRtspHack = true;
            }
        }
        if(b.containsKey("hlsRefresh")) {
            hlsRefresh = b.getString("hlsRefresh");
        }
        if(b.containsKey("hlsStop")) {
            hlsStop = b.getString("hlsStop");
        }
        if(b.containsKey("fileInfoPath")) {
            fileInfoPath = b.getString("fileInfoPath");
        }
        if(b.containsKey("useSecureInfoPath")) {
            useSecureInfoPath = b.getBoolean("useSecureInfoPath");
        }
        if(b.containsKey("secureFileInfoPath")) {
            secureFileInfoPath = b.getString("secureFileInfoPath");
        }
        if(b.containsKey("use3GSettings")) {
            use3GSettings = b.getBoolean("use3GSettings");
        }

        if(subtitle != null && subtitle.length() > 0) {
            hasSubtitle = true;
        }

        playerController = new PlayerMediaController(this, hasSubtitle, false, useRtspHack, useHttpHack, useHlsHack);
        videoView.setMediaController(playerController);
        videoView.setSeekDisabled(useRtspHack);
        videoView.setSuppressControls(useHttpHack);
        videoView.setTimeOffsetEnabled(useHlsHack);
        videoView.setCompletionListener(completionListener);
        videoView.setPreparedListener(preparedListener);
        videoView.setErrorListener(errorListener);

        if(useRtspHack) {
            playerController.setSeekListener(seekBarListener);
        }
        playerController.setSubtitleListener(subtitleSettingsListener);

        // onSaveInstanceState stores false here, so a recreated activity does not lower the
        // ad-free count a second time. When the count is zero or less, ads are set up instead.
        boolean decreaseCount = true;
        if(savedInstanceState != null) {
            seekTime = savedInstanceState.getInt("playerSeekTime", -1);
            decreaseCount = savedInstanceState.getBoolean("playerAdDecrease", true);
        }
        
        if(AdFreeCounter.getCount(this) > 0) {
            if(decreaseCount) {
                AdFreeCounter.decrementCount(this);
            }
        }
        else {
            if(adView == null || adImage == null) {
                adImage = (ImageView) findViewById(R.id.emitAdVideoView);
                adImage.setOnClickListener(new VideoAdClickListener(this));
                adView = (AdView) findViewById(R.id.adVideoView);
                adView.a(this);
            }
            final com.google.ads.d request = new com.google.ads.d();
            adView.a(request);
        }

        // With no saved position, and outside HTTP mode, a time stored for the same videoPath is
        // reused. An entry for another path is cleared.
        if(seekTime == -1 && !useHttpHack) {
            // look into preferences
            final SharedPreferences p = getPreferences(MODE_PRIVATE);
            final String url = p.getString("playerStoreUrl", "");
            if(videoPath.equals(url)) {
                seekTime = p.getInt("playerStoreTime", -1);
            }
            else {
                saveResumeState(true);
            }
        }

        if(useRtspHack) {
            // The query string must exist before onResume opens the stream in restart mode.
            updateStreamParams(false);
        }

        if(hasSubtitle && videoView.isSubtitlesAvailable()) {
            final Emit e = (Emit) getApplication();
            // Both loaders run on new threads, each given this activity and the application
            // object.
            new Thread(new PlayerSubtitleLoader(this, e)).start();
        }

        if(fileInfoPath != null && fileInfoPath.length() != 0) {
            final Emit e = (Emit) getApplication();
            new Thread(new FileInfoLoader(this, e)).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Restores sync only if onCreate turned it off.
        if(syncWasOn) {
            ContentResolver.setMasterSyncAutomatically(true);
        }
        if(handler != null) {
            handler.removeCallbacks(clearSubtitleTask);
            handler = null;
        }
        if(videoView != null && !released) {
            // released is set before stopPlayback, so seekToPosition ignores any later call;
            // handler was nulled above so subtitle calls skip scheduling.
            released = true;
            videoView.stopPlayback();
            videoView = null;
        }
        dismissBufferingDialog();
        bufferDialog = null;
        if(closeDialog != null && closeDialog.isShowing()) {
            closeDialog.dismiss();
            closeDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops keeping the screen on and stops the ping task, which onResume starts again. A
        // playing position is recorded into seekTime for onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cancelHlsTask();
        if(subtitle != null && subtitle.length() > 0) {
            clearSubtitle();
        }
        dismissBufferingDialog();
        if(closeDialog != null && closeDialog.isShowing()) {
            closeDialog.dismiss();
        }
        if(videoView != null && videoView.isPlaying()) {
            seekTime = videoView.getCurrentPosition();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cleared so seekToPosition works again after onDestroy had set it.
        released = false;
        // Low-profile system UI and getActionBar need API 11.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(videoView != null) {
                videoView.setActivity(this);
                final View root = findViewById(R.id.playerLayout);
                root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                final ActionBar actionBar = getActionBar();
                if(actionBar != null) {
                    actionBar.hide();
                }
            }
        }
        // With a known position and a stopped view, playback resumes by seeking; in restart mode
        // seekToPosition reopens the stream itself.
        if(videoView != null && !videoView.isPlaying() && seekTime >= 0) {
            // A view that never prepared has no source yet; only the restart path sets its own.
            if(!useRtspHack && !videoView.isPrepared()) {
                videoView.setVideoPath(videoPath);
            }
            seekToPosition(seekTime, false);
        }
        else {
            // Example: with seekTime -1 in restart mode, the stream opens from the start as
            // videoPath plus queryParams. In restart mode with a known position, nothing is opened
            // here.
            if(seekTime == -1 || !useRtspHack) {
                showBufferingDialog();
                try {
                    if(useRtspHack) {
                        videoView.setVideoPath(videoPath + queryParams);
                    }
                    else {
                        videoView.setVideoPath(videoPath);
                    }
                } catch(Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    finish();
                }
                videoView.requestFocus();
                videoView.start();
            }
        }
        // A new PingTask is started for hlsRefresh on every resume, matching the cancel in
        // onPause.
        if(hlsRefresh != null) {
            hlsTask = new PingTask();
            hlsTask.execute(new String[] { hlsRefresh });
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if(videoView != null) {
            outState.putInt("playerSeekTime", videoView.getCurrentPosition());
        }
        // false tells a recreated onCreate not to lower the ad-free count again.
        outState.putBoolean("playerAdDecrease", false);
    }

}

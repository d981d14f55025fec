/*
 * Builds a floating playback control panel for a video activity. The panel inflates a controller
 * layout into itself and lives inside a dialog's window. It is shown by adding that window's decor
 * view directly to the window manager, positioned from an anchor view. showFor attaches the panel,
 * refreshes the buttons, starts the progress loop run by a ControllerHandler and schedules an
 * auto-hide, and hide detaches it again. The listener classes in this package read and write its
 * package-private fields. setAnchorView must be called before showFor can show anything, and
 * setPlayer before any show, click or key reaches the player.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import tv.wpn.biokoda.android.emitfree.PlayerVideoActivity;
import tv.wpn.biokoda.android.emitfree.R;

public final class PlayerMediaController extends FrameLayout {
    private View anchorView;
    private AudioTrackClickListener audioTrackClickListener;
    private ImageButton audioTrackButton;
    /**
     * Outer click listener for the audio track button, called by AudioTrackClickListener after it
     * restarts the hide countdown.
     */
    OnClickListener audioTrackListener;
    private StringBuilder formatBuilder;
    /**
     * The formatter writes into formatBuilder, which formatTime empties before each use.
     */
    private Formatter formatter;
    private Dialog dialog;
    private ImageButton pauseButton;
    private ProgressBar progressBar;
    TextView currentTimeLabel;
    private TextView totalTimeLabel;
    private boolean audioTracksAvailable;
    private boolean subtitlesAvailable;
    private SubtitleClickListener subtitleClickListener;
    private ImageButton subtitlesButton;
    private boolean enableTouchHide;
    private int showTimeout = 0;
    private View.OnTouchListener dismissOnTouch;
    private Window window;
    private View decorView;
    private WindowManager windowManager;
    private boolean suppressVisibility;
    private View controllerView;
    private PlayPauseClickListener playPauseListener;
    SeekBar.OnSeekBarChangeListener seekListener;
    private SeekListener seekBarListener;

    /**
     * Starts equal to subtitlesAvailable and is flipped by SubtitleClickListener.
     */
    boolean subtitlesOn;
    OnClickListener subtitleListener;
    /**
     * True while the decor view is attached to the window manager; showFor sets it and hide clears
     * it.
     */
    boolean visible;
    /**
     * True during a touch drag on the seek bar; while it is set, updateProgress does nothing and
     * the refresh loop does not reschedule.
     */
    boolean seeking;
    /**
     * Together with seekOnRelease, decides whether SeekListener seeks while the thumb moves or
     * when the drag ends.
     */
    boolean seekOnDrag = true;
    boolean seekOnRelease = true;

    MediaPlayerControl player;
    /**
     * Message 1 hides the panel and message 2 refreshes the progress.
     */
    Handler handler;

    PlayerVideoActivity activity;

    public PlayerMediaController(PlayerVideoActivity playerVideoActivity, boolean subtitlesAvailable, boolean audioTracksAvailable,
                                boolean seekOnDrag, boolean seekOnRelease, boolean enableTouchHide) {
        super(playerVideoActivity);
        this.handler = new ControllerHandler(this);
        this.dismissOnTouch = new TouchDismissListener(this);
        this.playPauseListener = new PlayPauseClickListener(this);
        this.seekBarListener = new SeekListener(this);
        this.audioTrackClickListener = new AudioTrackClickListener(this);
        this.subtitleClickListener = new SubtitleClickListener(this);
        this.activity = playerVideoActivity;
        this.subtitlesAvailable = subtitlesAvailable;
        this.subtitlesOn = subtitlesAvailable;
        this.audioTracksAvailable = audioTracksAvailable;
        this.seekOnDrag = seekOnDrag;
        this.seekOnRelease = seekOnRelease;
        this.enableTouchHide = enableTouchHide;
        // showFor and hide use the window manager directly to attach and detach the panel window.
        this.windowManager = (WindowManager)this.activity.getSystemService(Context.WINDOW_SERVICE);
        // The dialog supplies a title-less, transparent window whose decor view holds this layout;
        // showFor attaches that decor view through the window manager.
        this.dialog = new Dialog(this.activity);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // While the panel has focus, volume keys adjust the music stream, which matches media
        // playback.
        this.dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.dialog.setContentView(this);
        this.window = this.dialog.getWindow();
        this.window.setBackgroundDrawableResource(android.R.color.transparent);
        this.decorView = this.window.getDecorView();
        // A touch on the panel window hides the panel, through TouchDismissListener.
        this.decorView.setOnTouchListener(this.dismissOnTouch);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Focus lets the panel receive key events in dispatchKeyEvent.
        this.requestFocus();
    }

    /**
     * If the layout lacks one of these views, its field stays null, and later uses check for null.
     */
    private void bindViews(View rootView) {
        //bind play/pause button
        this.pauseButton = (ImageButton)rootView.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.requestFocus();
            this.pauseButton.setOnClickListener(this.playPauseListener);
        }

        //bind subtitle button
        this.subtitlesButton = (ImageButton)rootView.findViewById(R.id.subtitles);
        if (this.subtitlesButton != null) {
            this.subtitlesButton.setOnClickListener(this.subtitleClickListener);
            if(!this.suppressVisibility) {
                if (this.subtitlesAvailable) {
                    this.subtitlesButton.setVisibility(View.VISIBLE);
                } else {
                    this.subtitlesButton.setVisibility(View.GONE);
                }
            }
        }

        //bind audio track button
        this.audioTrackButton = (ImageButton) rootView.findViewById(R.id.audio_track);
        if(this.audioTrackButton != null) {
            this.audioTrackButton.setOnClickListener(this.audioTrackClickListener);
            if(!this.suppressVisibility) {
                if (this.audioTracksAvailable) {
                    this.audioTrackButton.setVisibility(View.VISIBLE);
                }
                else {
                    this.audioTrackButton.setVisibility(View.GONE);
                }
            }
        }

        //bind seek bar
        this.progressBar = (ProgressBar)rootView.findViewById(R.id.mediacontroller_progress);
        if(this.progressBar != null){
            if(this.progressBar instanceof SeekBar){
                SeekBar seekBar = (SeekBar)this.progressBar;
                seekBar.setOnSeekBarChangeListener(this.seekBarListener);
            }
            // A 0 to 1000 scale lets updateProgress and SeekListener convert positions as
            // thousandths of the duration.
            this.progressBar.setMax(1000);
        }

        this.totalTimeLabel = (TextView)rootView.findViewById(R.id.time);
        this.currentTimeLabel = (TextView)rootView.findViewById(R.id.time_current);
        this.formatBuilder = new StringBuilder();
        this.formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, e.g. 3725000 gives 1:02:05 and 65000
     * gives 01:05; hours appear only when they are nonzero.
     */
    final String formatTime(int milliseconds) {
        int seconds = milliseconds/1000%60;
        int minutes = milliseconds/1000/60%60;
        int hours = milliseconds/1000/3600;
        // The formatter appends to the shared builder, so without this reset the earlier text
        // would be returned as well.
        this.formatBuilder.setLength(0);
        return hours > 0?this.formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString():this.formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Only disables controls that cannot be used and never re-enables them; setEnabled turns them
     * back on.
     */
    private void updateButtonStates(){
        try {
            if (this.pauseButton != null && !this.player.canPause()) {
                this.pauseButton.setEnabled(false);
            }

            if (this.audioTrackButton != null && !this.audioTracksAvailable) {
                this.audioTrackButton.setEnabled(false);
            }

            if (this.subtitlesButton != null && !this.subtitlesAvailable) {
                this.subtitlesButton.setEnabled(false);
            }
        }
        catch (IncompatibleClassChangeError e){

        }
    }

    /**
     * Pushes the player's position and buffer level to the bar and the labels, and returns the
     * position so the refresh can be scheduled. It returns 0 when there is no player or a drag is
     * in progress.
     */
    final int updateProgress(){
        if(this.player != null && !this.seeking){
            int position = this.player.getCurrentPosition();
            int duration = this.player.getDuration();
            if(this.progressBar != null){
                // With a zero or negative duration the bar keeps its last value, which avoids a
                // division by zero.
                if(duration > 0){
                    // E.g. 30000 ms of 120000 ms gives 250 on the 1000 scale; the long arithmetic
                    // keeps the product from overflowing an int on long media.
                    long pos = 1000L * position/duration;
                    this.progressBar.setProgress((int)pos);
                }

                int bufferPercentage = this.player.getBufferPercentage();
                // The buffer percentage, 0 to 100, is scaled to the same 0 to 1000 range, e.g. 45
                // becomes 450.
                this.progressBar.setSecondaryProgress(bufferPercentage * 10);
            }

            if(this.totalTimeLabel != null){
                this.totalTimeLabel.setText(this.formatTime(duration));
            }

            if(this.currentTimeLabel != null){
                this.currentTimeLabel.setText(this.formatTime(position));
            }

            return position;
        }
        else{
            return 0;
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise; the player must be set once
     * the layout is bound.
     */
    final void updatePlayPauseButton() {
        if(this.controllerView != null && this.pauseButton != null){
            if (this.player.isPlaying()) {
                this.pauseButton.setImageResource(R.drawable.ic_media_pause);
            } else {
                this.pauseButton.setImageResource(R.drawable.ic_media_play);
            }
        }
    }

    /**
     * Decides from the player's current state, then brings the icon in line with it.
     */
    final void togglePlayback(){
        if(this.player.isPlaying()){
            this.player.pause();
        }
        else{
            this.player.start();
        }

        this.updatePlayPauseButton();
    }

    public final void show() {
        showFor(3000);
    }

    /**
     * The icon follows subtitlesOn; when no subtitles are available, the icon is left as inflated.
     */
    final void updateSubtitleButton(){
        if(this.controllerView != null){
            //only update state if subtitles are available
            if(this.subtitlesAvailable){
                if(this.subtitlesButton != null){
                    if (this.subtitlesOn) {
                        this.subtitlesButton.setImageResource(R.drawable.btn_subtitle_on);
                    } else {
                        this.subtitlesButton.setImageResource(R.drawable.btn_subtitle_off);
                    }
                }
            }
        }
    }

    /**
     * Attaches the panel if needed, refreshes its buttons, restarts the progress loop and
     * reschedules the auto-hide. Callers pass 3000 ms for a normal show and 3600000 ms while a
     * drag is in progress.
     */
    public final void showFor(int timeout) {
        // Without an anchor nothing is attached, though the rest of the method still runs.
        if(!this.visible && this.anchorView != null) {
            this.updateProgress();
            if(this.pauseButton != null) {
                this.pauseButton.requestFocus();
            }
            this.updateButtonStates();
            // The width matches the anchor, and y comes from the anchor's on-screen top plus its
            // height, so the panel is placed from the anchor's bottom edge.
            int[] anchorPos = new int[2];
            this.anchorView.getLocationOnScreen(anchorPos);
            WindowManager.LayoutParams p = new WindowManager.LayoutParams();
            p.gravity = Gravity.TOP;
            p.width = this.anchorView.getWidth();
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            p.x = 0;
            p.y = anchorPos[1] + this.anchorView.getHeight() - p.height;
            p.format = PixelFormat.TRANSLUCENT;
            p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            p.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            p.token = null;
            p.windowAnimations = 0;
            // Adds the dialog's decor view, which holds this layout, as its own window.
            this.windowManager.addView(this.decorView, p);
            this.visible = true;
        }

        this.updatePlayPauseButton();
        this.updateSubtitleButton();
        // Starts a refresh right away; ControllerHandler keeps it repeating while media plays.
        this.handler.sendEmptyMessage(2);
        Message msg = this.handler.obtainMessage(1);
        // A zero timeout schedules no hide, but a hide still pending from an earlier call will
        // still fire.
        if(timeout != 0) {
            // Dropping the pending hide first makes each call restart the countdown instead of
            // adding another one.
            this.handler.removeMessages(1);
            this.handler.sendMessageDelayed(msg, timeout);
        }
    }

    public final void setAudioTrackListener(OnClickListener audioTrackListener) {
        this.audioTrackListener = audioTrackListener;
    }

    /**
     * Replaces any earlier controller layout with a fresh inflation and binds the controls again.
     */
    public final void setAnchorView(View view) {
        this.anchorView = view;
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.controllerView = inflater.inflate(R.layout.bkdvideo_media_controller, null);
        this.bindViews(this.controllerView);
        this.addView(this.controllerView, frameParams);
    }

    public final void setSeekListener(SeekBar.OnSeekBarChangeListener seekListener) {
        this.seekListener = seekListener;
    }

    /**
     * Refreshes the icons at once, so once the layout is bound the player passed in must not be
     * null.
     */
    public final void setPlayer(MediaPlayerControl player) {
        this.player = player;
        this.updatePlayPauseButton();
        this.updateSubtitleButton();
    }

    /**
     * Updates the button's visibility at once when the button exists; a disable set earlier by
     * updateButtonStates stays until setEnabled runs.
     */
    public final void setAudioTracksAvailable(boolean audioTracksAvailable){
        this.audioTracksAvailable = audioTracksAvailable;
        if(this.audioTrackButton != null){
            this.audioTrackButton.setOnClickListener(this.audioTrackClickListener);

            if(this.audioTracksAvailable){
                this.audioTrackButton.setVisibility(View.VISIBLE);
            }
            else{
                this.audioTrackButton.setVisibility(View.GONE);
            }
        }
    }

    public final void setShowTimeout(int showTimeout) {
        this.showTimeout = showTimeout;
    }

    public final void setSubtitleListener(final OnClickListener subtitleListener) {
        this.subtitleListener = subtitleListener;
    }

    public final boolean isShowing() {
        return this.visible;
    }

    /**
     * Does nothing unless the panel is anchored and visible, so repeated calls have no effect.
     */
    public final void hide() {
        if (this.anchorView != null && this.visible) {
            try {
                // Removing message 2 ends the refresh loop; a pending hide message may still
                // arrive, but by then it finds visible false.
                this.handler.removeMessages(2);
                this.windowManager.removeView(this.decorView);
            } catch (IllegalArgumentException e) {
                // Thrown when the view is not attached; visible is still cleared below.
                Log.w("MediaController", "already removed");
            }

            this.visible = false;
        }
    }

    public final int getShowTimeout() {
        return this.showTimeout;
    }

    /**
     * Play/pause keys toggle playback and show the panel; stop pauses. Volume keys pass through
     * without touching the hide timer. Back and menu hide the panel and are consumed. Any other
     * key restarts the three-second timer before normal dispatch.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean handled = false;
        // Checking the repeat count and the action makes a press, or a held key, toggle playback
        // only once.
        if(event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
            //toggle pause
            this.togglePlayback();
            //show controls
            this.showFor(3000);
            if(this.pauseButton != null) {
                this.pauseButton.requestFocus();
            }

            handled = true;
        } else if(keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            //stop playback
            if(player.isPlaying()){
                // Stop only pauses, so the playback position is kept.
                this.player.pause();
                this.updatePlayPauseButton();
                this.updateSubtitleButton();
            }

            // Consumed on both the down and the up event, even when nothing was playing.
            handled = true;
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handled = super.dispatchKeyEvent(event);
        } else if(keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
            showFor(3000);
            handled = super.dispatchKeyEvent(event);
        } else {
            // Back and menu hide the panel on both down and up events and are not passed to the
            // superclass.
            this.hide();
            handled = true;
        }

        return handled;
    }

    public final boolean isSubtitlesAvailable() {
        return this.subtitlesAvailable;
    }

    @Override
    public final void onFinishInflate() {
        // Binds again only when setAnchorView has already inflated a layout.
        if(this.controllerView != null) {
            this.bindViews(this.controllerView);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch on the panel and restarts the hide countdown.
        this.showFor(3000);
        return true;
    }

    @Override
    public final boolean onTrackballEvent(MotionEvent ev) {
        this.showFor(3000);
        // Restarts the countdown but returns false, so the trackball event still propagates.
        return false;
    }

    @Override
    public final void setEnabled(boolean enabled){
        if(this.pauseButton != null) {
            this.pauseButton.setEnabled(enabled);
        }

        if(this.subtitlesButton != null) {
            this.subtitlesButton.setEnabled(enabled);
        }

        if(this.audioTrackButton != null) {
            this.audioTrackButton.setEnabled(enabled);
        }

        if(this.progressBar != null) {
            this.progressBar.setEnabled(enabled);
        }

        // After the flag is applied to every control, this disables those that still cannot be
        // used, e.g. setEnabled(true) with no audio tracks leaves the audio button off.
        this.updateButtonStates();
        super.setEnabled(enabled);
    }
}

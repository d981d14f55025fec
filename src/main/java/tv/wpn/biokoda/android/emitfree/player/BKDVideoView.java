/*
 * A SurfaceView that drives one MediaPlayer and serves as the player behind PlayerMediaController.
 * currentState tracks what the player is actually in, and targetState records what callers asked
 * for, so a start() made while preparing is applied later. openVideo runs only once both a URI
 * (setVideoPath) and a surface (SurfaceCallback.surfaceCreated) exist. It is called from both
 * places and returns early until the second one arrives. The package-private fields are shared
 * with the listener classes, which write preparation, size, buffering, completion and error
 * results back into them.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

import tv.wpn.biokoda.android.emitfree.PlayerVideoActivity;

//VideoView
public class BKDVideoView extends SurfaceView implements MediaPlayerControl {

	/**
	 * Only STATE_PREPARED, STATE_PLAYING, STATE_PAUSED and STATE_PLAYBACK_COMPLETED count as
	 * playable in isInPlaybackState, and only those let calls reach mediaPlayer directly.
	 */
	static final int STATE_ERROR = -1;
	static final int STATE_IDLE = 0;
	static final int STATE_PREPARING = 1;
	static final int STATE_PREPARED = 2;
	static final int STATE_PLAYING = 3;
	static final int STATE_PAUSED = 4;
	static final int STATE_PLAYBACK_COMPLETED = 5;

	private Context context = null;
	private PlayerVideoActivity activity = null;
	String tag = "VideoView";

	MediaPlayer mediaPlayer = null;

	int currentState = STATE_IDLE;
	/**
	 * The state a caller requested. start and pause set it even when the player is not ready, and
	 * PreparedListener and SurfaceCallback act on it later.
	 */
	int targetState = STATE_IDLE;
	/**
	 * Defaults to true, so seekTo throws until setSeekDisabled(false) is called.
	 */
	boolean seekDisabled = true;
	PlayerMediaController mediaController;
	MediaPlayer.OnCompletionListener completionListener;
	MediaPlayer.OnPreparedListener preparedListener;
	int bufferPercent;
	MediaPlayer.OnErrorListener errorListener;
	/**
	 * A stored 0 means no seek is pending, so a request to seek to position 0 while preparing is
	 * never replayed.
	 */
	int seekWhenPrepared; // recording the seek position while preparing
	boolean prepared;

	private boolean suppressControls = false;
	private boolean timeOffsetEnabled = false;

	/**
	 * -1 means unknown. openVideo resets it so getDuration queries each new player.
	 */
	private int cachedDuration;
	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);

	/**
	 * The listener objects are built once per view and attached again to every new MediaPlayer in
	 * openVideo.
	 */
	private MediaPlayer.OnPreparedListener ownPreparedListener = new PreparedListener(this);

	private MediaPlayer.OnCompletionListener ownCompletionListener = new CompletionListener(this);

	private MediaPlayer.OnErrorListener ownErrorListener = new VideoErrorListener(this);

	private MediaPlayer.OnBufferingUpdateListener bufferListener = new BufferingUpdateListener(this);
	private Uri videoUri;

	/**
	 * Null until surfaceCreated and nulled again in surfaceDestroyed. openVideo waits on it.
	 */
	SurfaceHolder surfaceHolder = null;

	int videoWidth;
	int videoHeight;

	/**
	 * Last size reported by surfaceChanged. It is compared with videoWidth/videoHeight to decide
	 * when a deferred start may run.
	 */
	int surfaceWidth;
	int surfaceHeight;

	private SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);

	public BKDVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		this.context = context;
		initVideoView();
	}

	public BKDVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		initVideoView();
	}

	/**
	 * When clearTargetState is false, targetState is kept so that a start() issued before a reopen
	 * still takes effect.
	 */
	final void releaseMediaPlayer(boolean clearTargetState) {
		// reset runs before release. If reset throws IllegalStateException, mediaPlayer stays
		// non-null and both states keep their values.
		if (mediaPlayer != null) {
			try {

				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				currentState = STATE_IDLE;
				if (clearTargetState)
					targetState = STATE_IDLE;
			} catch (IllegalStateException e) {

				e.printStackTrace();
			}
		}
	}

	// create the video view
	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		// The surface lifecycle drives the player: creation opens the video and destruction
		// releases it.
		getHolder().addCallback(this.surfaceCallback);
		getHolder()
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Focus is needed for onKeyDown to receive media and headset keys.
		requestFocus();
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
	}

	final void openVideo()
	{
		if ((videoUri == null) || (surfaceHolder == null)) {
			// not ready for playback just yet, will try again later
			return;
		}

		// ask the music player to pause
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		context.sendBroadcast(intent);

		// we shouldn't clear the target state, because somebody might have called start() previously
		releaseMediaPlayer(false);

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this.ownPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(this.videoSizeListener);
			// Forces getDuration to ask the new player rather than return the previous video's
			// length.
			cachedDuration = -1;
			mediaPlayer.setOnCompletionListener(this.ownCompletionListener);
			mediaPlayer.setOnErrorListener(this.ownErrorListener);
			mediaPlayer.setOnBufferingUpdateListener(this.bufferListener);
			bufferPercent = 0;
			mediaPlayer.setDataSource(context, videoUri);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			// Returns at once. PreparedListener.onPrepared continues the setup, and until then
			// isInPlaybackState is false.
			mediaPlayer.prepareAsync();

			// we don't set the target state here either, but preserve the target state that was there before.
			currentState = STATE_PREPARING;

			// The controller is attached while preparing, so setEnabled(false) applies here and
			// PreparedListener enables it later.
			attachController();
			return;
		} catch (IOException e) {

			Log.w(this.tag, "Unable to open content: " + this.videoUri,
					e);

			currentState = STATE_ERROR;
			targetState = STATE_ERROR;

			// Routes the failure through the same listener as a player error, so the controller is
			// hidden and the client error listener is notified.
			this.ownErrorListener.onError(this.mediaPlayer,
					MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

			return;
		} catch (IllegalArgumentException e) {

			Log.w(this.tag, "Unable to open content: " + this.videoUri,
					e);
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			this.ownErrorListener.onError(this.mediaPlayer,
					MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Needs both a player and a controller, so it is called from openVideo and setMediaController
	 * and takes effect on whichever comes last. The controller is anchored to the parent view when
	 * there is one.
	 */
	private void attachController() {

		if (mediaPlayer != null && mediaController != null) {

			mediaController.setPlayer(this);
			View anchor;
			if (getParent() instanceof View)
				anchor = (View) getParent();
			else {
				anchor = this;
			}
			mediaController.setAnchorView(anchor);
			mediaController.setEnabled(isInPlaybackState());
		}
	}

	// Show or hide the controller together with the system UI and the action bar

	private void toggleControllerVisibility()
	{

		if (mediaController.isShowing()) {
			mediaController.hide();
			// From Honeycomb on, the system bar dims and the action bar hides along with the
			// controller. Below that level, only the controller toggles.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE);
				if(activity!=null)
				{
					ActionBar ab = activity.getActionBar();
					if(ab!=null)
					{
						ab.hide();
					}
				}
			}			
		} else {
			mediaController.show();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
				if(activity!=null)
				{
					ActionBar ab = activity.getActionBar();
					if(ab!=null)
					{
						ab.show();
					}
				}
			}

		}
	}

	private boolean isInPlaybackState() {

		return (mediaPlayer != null)
				&& (currentState != STATE_ERROR)
				&& (currentState != STATE_IDLE)
				&& (currentState != STATE_PREPARING);
	}

	/**
	 * MediaPlayer.stop is valid only once prepared, so it is skipped while idle, preparing or in
	 * error. Unlike releaseMediaPlayer, this also clears targetState.
	 */
	public final void stopPlayback() {

		if ((this.mediaPlayer != null) && isInPlaybackState()) {
			mediaPlayer.stop();
		}

		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
			currentState = STATE_IDLE;
			targetState = STATE_IDLE;
		}
	}

	@Override
	public final void seekTo(int pos)
	{
		// Callers inside the package check seekDisabled before calling, because this throws
		// instead of ignoring the request.
		if (this.seekDisabled)
			throw new UnsupportedOperationException();

		try {
			// For example, seekTo(30000) while preparing stores 30000, and PreparedListener
			// replays it after onPrepared.
			if (isInPlaybackState()) {
				mediaPlayer.seekTo(pos);
				seekWhenPrepared = 0; 
			}										
			else {
				seekWhenPrepared = pos;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public final void setCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		completionListener = listener;
	}

	public final void setErrorListener(MediaPlayer.OnErrorListener listener)
	{
		errorListener = listener;
	}
	
	public final void setPreparedListener(MediaPlayer.OnPreparedListener listener)
	{
		preparedListener = listener;
	}

	public final void setVideoPath(String url)
	{
		// The pending seek is cleared so a new URI starts from its beginning. openVideo does
		// nothing here if the surface is not created yet.
		videoUri = Uri.parse(url);
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	public final void setActivity(PlayerVideoActivity activity)
	{
		this.activity = activity;
	}

	public final void setMediaController(PlayerMediaController mc)
	{
		// The old controller is hidden so it does not stay on screen unattached.
		if (mediaController != null)
			mediaController.hide();
		mediaController = mc;
		attachController();
	}

	public final void setSeekDisabled(boolean disabled)
	{
		seekDisabled = disabled;
	}


	@Override
	public final void start()
	{
		// When the player is not ready, only the request is recorded, and PreparedListener or
		// surfaceChanged calls start again later.
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = STATE_PLAYING;
		}
		targetState = STATE_PLAYING;
	}

	public final void setSuppressControls(boolean suppress)
	{
		this.suppressControls = suppress;
	}

	@Override
	public final void pause()
	{
		// targetState becomes PAUSED even when nothing was playing, which cancels a start still
		// pending from preparation.
		if (isInPlaybackState()) {
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
				currentState = STATE_PAUSED;
			}
		}
		targetState = STATE_PAUSED;
	}

	public final void setTimeOffsetEnabled(boolean enabled)
	{
		this.timeOffsetEnabled = enabled;
	}

	@Override
	public final int getDuration()
	{
		try
		{
			// Outside a playback state this returns -1. Otherwise the cached value is reused
			// unless the offset is enabled or the value is not yet positive.
			if(!isInPlaybackState())
			{
				cachedDuration = -1;
			}
			else if(timeOffsetEnabled || cachedDuration<=0)
			{
				// The sum is recomputed on every call: for example, 60000 ms plus a 3000 ms show
				// timeout gives 63000. A controller must be set when the offset is enabled.
				if(this.timeOffsetEnabled)
				{
					cachedDuration = this.mediaPlayer.getDuration() + this.mediaController.getShowTimeout();
				}
				else
				{
					cachedDuration = this.mediaPlayer.getDuration();
				}
			}			
		} 
		catch (IllegalStateException e) {
			e.printStackTrace();
			cachedDuration = -1;
		}
		return cachedDuration;
	}

	@Override
	public final int getCurrentPosition() {
		int result = -1;
		try
		{
			if ((!isInPlaybackState()) || (this.mediaPlayer == null))
			{
				result = -1;
			}			
			else if(!seekDisabled)
			{
				result = mediaPlayer.getCurrentPosition();
			}
			else if(this.mediaController != null)
			{
				result =  this.mediaPlayer.getCurrentPosition() + this.mediaController.getShowTimeout();
			}
			else
			{
				result = -1;
			}
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	@Override
	public final boolean isPlaying()
	{
		boolean result = false;
		// With no player, isInPlaybackState is false, so this returns false.
		if (this.mediaPlayer == null)
		{
			result = isInPlaybackState();
		}
		else
		{
			try {
				if (isInPlaybackState())
				{
					if (this.mediaPlayer.isPlaying())
						result = true;
				}
			}
			catch (IllegalStateException e) {
				// If the player rejects isPlaying, the state check alone decides the answer.
				e.printStackTrace();
				result = isInPlaybackState();
			}
		}		
		return result;
	}

	@Override
	public final int getBufferPercentage()
	{
		if (mediaPlayer != null)
			return bufferPercent;
		else
			return 0;
	}

	@Override
	public final boolean isPrepared()
	{
		return prepared;
	}

	public final boolean isSubtitlesAvailable()
	{
		boolean result = false;
		if(this.mediaController == null)
		{
			result = false;
		}
		else
		{
			result = this.mediaController.isSubtitlesAvailable();
		}	
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back, volume, menu and call keys go straight to the superclass. Other keys act on the
		// controller only in a playback state.
		if (keyCode != KeyEvent.KEYCODE_BACK
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN 
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_MENU 
				&& keyCode != KeyEvent.KEYCODE_CALL
				&& keyCode != KeyEvent.KEYCODE_ENDCALL)
		{
			if (isInPlaybackState() 
					&& this.mediaController != null) 
			{
				if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) 
						|| (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) 
				{
					// Play/pause shows the controller when pausing and hides it when resuming.
					// This is the only branch that consumes the key.
					if (this.mediaPlayer.isPlaying()) {
						pause();
						this.mediaController.show();
					} else {
						start();
						this.mediaController.hide();
					}
					return true;
				}
				// Stop pauses a playing video. Any other key, including stop while not playing,
				// toggles the controller.
				if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) && (this.mediaPlayer.isPlaying())) {
					pause();
					this.mediaController.show();
				}
				else {
					toggleControllerVisibility();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int resultVideoWidth = getDefaultSize(videoWidth, widthMeasureSpec);
		int resultVideoHeight = getDefaultSize(videoHeight, heightMeasureSpec);
		// Shrinks one side to keep the video's aspect ratio. For example, a 1280x720 video in a
		// 1080x1080 space gives 1280*1080 > 720*1080, so the height becomes 720*1080/1280 = 607,
		// and 1080x607 is measured.
		if ((videoWidth > 0) && (videoHeight > 0))
			if (videoWidth * resultVideoHeight > videoHeight * resultVideoWidth)
			{
				resultVideoHeight = videoHeight * resultVideoWidth / videoWidth;
			}
			else if (videoWidth * resultVideoHeight < videoHeight * resultVideoWidth)
			{
				resultVideoWidth = videoWidth * resultVideoHeight / videoHeight;
			}
		setMeasuredDimension(resultVideoWidth, resultVideoHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(this.isInPlaybackState())
		{
			if ((this.isInPlaybackState()) && (this.mediaController != null))
			{
				toggleControllerVisibility();
			}			
		}
		// Returning false means the view does not claim the gesture, so only its first event
		// arrives and the controller toggles once per touch.
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev)
	{
		boolean result = false;
		if(this.isInPlaybackState())
		{
			if ((this.isInPlaybackState()) && (this.mediaController != null))
			{
				toggleControllerVisibility();
			}			
		}
		return result;
	}
}

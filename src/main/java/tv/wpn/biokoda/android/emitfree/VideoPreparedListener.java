/*
 * Once the video is prepared, unless the activity is finishing or released, it resets seekTime,
 * dismisses the buffering dialog, stores the duration and lets the activity show subtitles.
 */
package tv.wpn.biokoda.android.emitfree;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

final class VideoPreparedListener implements OnPreparedListener {
	private PlayerVideoActivity activity;
	
	VideoPreparedListener(PlayerVideoActivity activity) {
		this.activity = activity;
	}

	public final void onPrepared(MediaPlayer mp) {
		if (activity.isFinishing() || activity.released) {
			return;
		}
		
		activity.seekTime = -1;
		activity.dismissBufferingDialog();
		// Without the RTSP hack, the prepared player is kept so that seek completion reaches the
		// activity, along with buffering updates under the HTTP hack.
		if (!activity.useRtspHack) {
			activity.mediaPlayer = mp;
			activity.mediaPlayer.setOnSeekCompleteListener(activity.seekCompleteListener);
			if (activity.useHttpHack) {
				activity.mediaPlayer.setOnBufferingUpdateListener(activity.bufferingListener);
			}
		}
		
		activity.duration = activity.videoView.getDuration();
		activity.showSubtitleIfReady();
	}
}

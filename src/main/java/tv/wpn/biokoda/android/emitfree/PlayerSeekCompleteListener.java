/*
 * Clears the subtitle shown on the video activity each time the media player finishes a seek.
 */
package tv.wpn.biokoda.android.emitfree;

import android.media.MediaPlayer;

final class PlayerSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {

    private PlayerVideoActivity activity;

    PlayerSeekCompleteListener(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        activity.clearSubtitle();
    }
}

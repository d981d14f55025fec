/*
 * Turns seek bar moves into seeks on the video player activity. While the thumb is held,
 * seekBarTracking is true and moves only update seekTime. Releasing the thumb performs one seek to
 * the last seekTime, and a user change outside a drag seeks at once.
 */
package tv.wpn.biokoda.android.emitfree;

import android.widget.SeekBar;

final class PlayerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private PlayerVideoActivity activity;

    PlayerSeekBarListener(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && !this.activity.isFinishing() && !this.activity.released) {
            // Progress runs from 0 to 1000 over the whole duration
            this.activity.seekTime = (int) ((long) this.activity.videoView.getDuration() * progress / 1000L);
            if (!this.activity.seekBarTracking) {
                this.activity.seekToPosition(this.activity.seekTime, false);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.activity.seekBarTracking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (this.activity.seekBarTracking && !this.activity.isFinishing() && !this.activity.released) {
            this.activity.seekBarTracking = false;
            if (this.activity.seekTime != -1) {
                this.activity.seekToPosition(this.activity.seekTime, false);
            }
        }
    }
}

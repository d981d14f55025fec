/*
 * Listens to the controller's seek bar. It maps the bar's 0 to 1000 progress onto media time and
 * seeks during or after a drag, depending on the controller's two flags. While a touch drag is
 * active it pauses the progress loop, and it forwards each event to the outer seek listener, if
 * one is set.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    private PlayerMediaController controller;

    SeekListener(PlayerMediaController controller) {
        this.controller = controller;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            // Progress is in thousandths of the duration, so a 120000 ms duration at progress 250
            // gives 30000 ms; the long arithmetic keeps the product from overflowing.
            long pos = (long)this.controller.player.getDuration() * (long)progress/1000L;
            if(this.controller.seekListener != null) {
                this.controller.seekListener.onProgressChanged(seekBar, progress, fromUser);
            }

            // With seekOnDrag true, nothing seeks here. With both flags false, every change seeks.
            // With only seekOnRelease true, only changes outside a touch drag, such as key
            // presses, seek, and they show the buffering dialog first.
            if(!this.controller.seekOnDrag && (!this.controller.seekOnRelease || !controller.seeking)) {
                if (controller.seekOnRelease) {
                    controller.activity.showBufferingDialog();
                }
                this.controller.player.seekTo((int) pos);
            }

            if(this.controller.currentTimeLabel != null) {
                this.controller.currentTimeLabel.setText(this.controller.formatTime((int)pos));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Keeps the panel up for an hour while the user drags, instead of hiding it after three
        // seconds.
        this.controller.showFor(3600000);
        // Stops updateProgress from moving the thumb under the finger and stops the refresh loop
        // until release.
        this.controller.seeking = true;
        this.controller.handler.removeMessages(2);
        if(this.controller.seekListener != null) {
            this.controller.seekListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared before updateProgress below, because that method does nothing while seeking is
        // true.
        this.controller.seeking = false;

        try {
            if (this.controller.seekOnRelease && seekBar != null && this.controller.player != null) {
                controller.activity.showBufferingDialog();
                long pos = (long) this.controller.player.getDuration() * (long) seekBar.getProgress() / 1000L;
                this.controller.player.seekTo((int) pos);
            }

            this.controller.updateProgress();
            this.controller.updatePlayPauseButton();
            this.controller.updateSubtitleButton();
            this.controller.showFor(3000);
            this.controller.handler.sendEmptyMessage(2);
        }
        catch (IllegalStateException e){
            e.printStackTrace();
            // A player error here means the outer listener's stop callback is not called.
            return;
        }

        if(this.controller.seekListener != null) {
            this.controller.seekListener.onStopTrackingTouch(seekBar);
        }
    }
}

/*
 * Runs the controller's timed work on the main thread. Message 1 hides the panel. Message 2
 * refreshes progress and reschedules itself while the panel is visible, no drag is in progress and
 * the player is playing.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.os.Handler;
import android.os.Message;

final class ControllerHandler extends Handler {
    private PlayerMediaController controller;

    ControllerHandler(PlayerMediaController controller) {
        this.controller = controller;
    }

    @Override
    public final void handleMessage(Message msg) {
        int pos;
        switch(msg.what) {
            case 1:
                this.controller.hide();
                break;
            case 2:
                pos = this.controller.updateProgress();
                if(!this.controller.seeking && this.controller.visible && this.controller.player.isPlaying()) {
                    msg = this.obtainMessage(2);
                    // Aligns the next refresh to the next whole second of playback, e.g. a
                    // position of 2350 ms gives a 650 ms delay, so the next run lands at 3000 ms.
                    this.sendMessageDelayed(msg, 1000 - pos % 1000);
                }
        }
    }
}

/*
 * Handles the audio track button: each click restarts the controller's three-second auto-hide
 * countdown, then passes the click on to the listener registered on the controller, if one is set.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.view.View;

final class AudioTrackClickListener implements View.OnClickListener {
    private PlayerMediaController controller;

    AudioTrackClickListener(PlayerMediaController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        this.controller.showFor(3000);
        if(this.controller.audioTrackListener != null) {
            this.controller.audioTrackListener.onClick(view);
        }
    }
}

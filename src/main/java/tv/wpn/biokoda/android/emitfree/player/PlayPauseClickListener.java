/*
 * Handles the play/pause button: it toggles playback, which also swaps the button icon, then
 * restarts the three-second auto-hide countdown.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.view.View;

final class PlayPauseClickListener implements View.OnClickListener {
    private PlayerMediaController controller;

    PlayPauseClickListener(PlayerMediaController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        this.controller.togglePlayback();
        this.controller.showFor(3000);
    }
}

/*
 * Handles the subtitle button. It restarts the auto-hide countdown, flips the controller's
 * subtitle flag and stores the new value on the clicked view. It then refreshes the icon and
 * notifies the outer listener.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.view.View;

import tv.wpn.biokoda.android.emitfree.R;

final class SubtitleClickListener implements View.OnClickListener {
    private PlayerMediaController controller;

    SubtitleClickListener(PlayerMediaController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        this.controller.showFor(3000);
        this.controller.subtitlesOn = !this.controller.subtitlesOn;
        // The outer listener can read the new state from the view's tag under this key, e.g.
        // Boolean false after subtitles are turned off.
        view.setTag(R.id.subtitle_state, this.controller.subtitlesOn);
        this.controller.updateSubtitleButton();
        if(this.controller.subtitleListener != null) {
            this.controller.subtitleListener.onClick(view);
        }
    }
}

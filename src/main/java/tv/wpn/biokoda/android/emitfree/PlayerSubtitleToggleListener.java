/*
 * Subtitle toggle handler that reads a Boolean tag stored under R.id.subtitle_state on the clicked
 * view. False hides the subtitles and resets them, true unhides them and shows them if ready, and
 * a missing tag does nothing. A tag of another type throws ClassCastException.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.View;

final class PlayerSubtitleToggleListener implements View.OnClickListener {
    private PlayerVideoActivity activity;

    PlayerSubtitleToggleListener(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Boolean subtitleState = null;
        if (view.getTag(R.id.subtitle_state) != null) {
            subtitleState = (Boolean) view.getTag(R.id.subtitle_state);
        }

        if (subtitleState != null) {
            if (!subtitleState) {
                this.activity.subtitleHidden = true;
                this.activity.resetSubtitle();
            } else {
                this.activity.subtitleHidden = false;
                this.activity.showSubtitleIfReady();
            }
        }
    }
}

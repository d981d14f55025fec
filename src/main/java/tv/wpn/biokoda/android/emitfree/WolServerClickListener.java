/*
 * Calls sendWol on the WOL server activity for any click on the view this handler is attached to.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.View;

final class WolServerClickListener implements View.OnClickListener {
    private WolServerActivity activity;

    WolServerClickListener(WolServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.sendWol();
    }
}

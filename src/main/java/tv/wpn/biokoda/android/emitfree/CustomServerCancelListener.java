/*
 * Click handler that calls saveServer on the custom server activity. What gets saved is decided
 * there.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.View;

final class CustomServerCancelListener implements View.OnClickListener {
    private CustomServerActivity activity;

    CustomServerCancelListener(CustomServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.saveServer();
    }
}

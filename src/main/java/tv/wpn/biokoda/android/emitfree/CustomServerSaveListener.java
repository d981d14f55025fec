/*
 * Click handler that calls fetchServerByPin on the custom server activity, starting the PIN lookup
 * defined there.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.View;

final class CustomServerSaveListener implements View.OnClickListener {
    private CustomServerActivity activity;

    CustomServerSaveListener(CustomServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.fetchServerByPin();
    }
}

/*
 * Click handler that passes its own DownloadedActivity to AdFreeCounter.openMarketPage on every
 * click.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.View;

import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;

final class DownloadedRefreshListener implements View.OnClickListener {
    private DownloadedActivity activity;

    DownloadedRefreshListener(DownloadedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AdFreeCounter.openMarketPage(this.activity);
    }
}

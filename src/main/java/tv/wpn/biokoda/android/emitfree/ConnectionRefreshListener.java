/*
 * On every click, passes the static ConnectionActivity.instance to AdFreeCounter.openMarketPage.
 * The clicked view plays no part.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.View;

import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;

final class ConnectionRefreshListener implements View.OnClickListener {
    private ConnectionActivity activity;

    ConnectionRefreshListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AdFreeCounter.openMarketPage(ConnectionActivity.instance);
    }
}

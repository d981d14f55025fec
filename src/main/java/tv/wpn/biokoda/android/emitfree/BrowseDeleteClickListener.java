/*
 * On every click, passes the static BrowseActivity.instance, not the activity given to the
 * constructor, to AdFreeCounter.openMarketPage.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.View;

import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;

final class BrowseDeleteClickListener implements View.OnClickListener {
    private BrowseActivity activity;

    BrowseDeleteClickListener(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AdFreeCounter.openMarketPage(BrowseActivity.instance);
    }
}

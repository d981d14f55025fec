/*
 * Stores the x coordinate of each ACTION_DOWN in the browse activity's touchX for the item click
 * handler to read. Returning false lets the list still handle the touch.
 */
package tv.wpn.biokoda.android.emitfree;

import android.view.MotionEvent;
import android.view.View;

final class BrowseTouchListener implements View.OnTouchListener {
    private BrowseActivity activity;

    BrowseTouchListener(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.activity.touchX = (int) event.getX();
        }

        return false;
    }
}

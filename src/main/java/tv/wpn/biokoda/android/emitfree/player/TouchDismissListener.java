/*
 * Attached to the panel window's decor view: a touch-down while the panel is showing hides it.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.view.MotionEvent;
import android.view.View;

final class TouchDismissListener implements View.OnTouchListener {
    private PlayerMediaController controller;

    TouchDismissListener(PlayerMediaController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN triggers the hide, so the rest of the gesture is ignored.
        if(event.getAction() == MotionEvent.ACTION_DOWN && (this.controller.visible )) {
            this.controller.hide();
            return false; //allow touch event through
        }

        return false;
    }
}

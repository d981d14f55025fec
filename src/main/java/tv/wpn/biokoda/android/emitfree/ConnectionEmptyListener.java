/*
 * Dialog click handler whose onClick has no body, so clicking the button it is attached to starts
 * no extra work.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.DialogInterface;

final class ConnectionEmptyListener implements DialogInterface.OnClickListener {
    private ConnectionActivity activity;

    ConnectionEmptyListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}

/*
 * Dialog click handler with an empty onClick, so the button it is attached to triggers no work of
 * its own.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.DialogInterface;

final class ConnectionNeutralListener implements DialogInterface.OnClickListener {
    private ConnectionActivity activity;

    ConnectionNeutralListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}

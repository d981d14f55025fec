/*
 * Dialog cancel handler that only sets the connection activity's cancelled flag, leaving any
 * reaction to code that reads that flag.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.DialogInterface;

final class ConnectionCancelListener implements DialogInterface.OnCancelListener {
    private ConnectionActivity activity;

    ConnectionCancelListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.cancelled = true;
    }
}

/*
 * Dialog click handler that finishes the connection activity on any button press, whichever button
 * was chosen.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.DialogInterface;

final class ConnectionFinishListener implements DialogInterface.OnClickListener {
    private ConnectionActivity activity;

    ConnectionFinishListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}

/*
 * Dialog click handler that removes the server at the position saved in the activity's
 * contextMenuInfo. That info must be set before the dialog is shown.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.DialogInterface;

final class ConnectionServerSelectListener implements DialogInterface.OnClickListener {
    private ConnectionActivity activity;

    ConnectionServerSelectListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.removeServer(this.activity.contextMenuInfo.position);
    }
}

/*
 * Click handler that opens DownloadedActivity from the connection screen with an explicit intent.
 * The browse list's downloaded-folder entry launches the same screen.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.Intent;
import android.view.View;

final class ConnectionOpenDownloadsListener implements View.OnClickListener {
    private ConnectionActivity activity;

    ConnectionOpenDownloadsListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(this.activity, DownloadedActivity.class);
        this.activity.startActivity(intent);
    }
}

/*
 * Binding callback for DownloadManager. Once DownloaderService binds, it stores the service, sets
 * serviceReady and replays the one request parked in pendingFile or pendingFiles. A disconnect
 * clears the service and the flag, so later requests are parked again.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import tv.wpn.biokoda.android.emitfree.download.DownloaderBinder;

final class DownloaderServiceConnection implements ServiceConnection {
    private DownloadManager manager;

    DownloaderServiceConnection(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.manager.service = ((DownloaderBinder) service).getService();
        this.manager.serviceReady = true;
        // Replay the request that arrived before the service was bound
        if (this.manager.hasPending) {
            // serviceReady is set and hasPending cleared before the replay, so the replayed queue
            // calls reach the service instead of parking again or reporting busy.
            this.manager.hasPending = false;
            if (this.manager.pendingFile != null) {
                this.manager.queueFile(this.manager.pendingFile);
            }

            if (this.manager.pendingFiles != null) {
                this.manager.queueFiles(this.manager.pendingFiles);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.manager.service = null;
        this.manager.serviceReady = false;
    }
}

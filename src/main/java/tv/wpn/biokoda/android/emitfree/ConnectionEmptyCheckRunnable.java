/*
 * Shows the no-servers notice only when the activity's server list exists and is empty. A null
 * list shows nothing.
 */
package tv.wpn.biokoda.android.emitfree;

final class ConnectionEmptyCheckRunnable implements Runnable {
    private ConnectionActivity activity;

    ConnectionEmptyCheckRunnable(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.servers != null && this.activity.servers.size() == 0) {
            this.activity.showNoServers();
        }
    }
}

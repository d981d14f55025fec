/*
 * Connects to the server tapped in the server list, logging its name first.
 */
package tv.wpn.biokoda.android.emitfree;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import tv.wpn.biokoda.android.emitfree.servers.Server;

final class ServerItemClickListener implements AdapterView.OnItemClickListener {
    private ConnectionActivity activity;

    ServerItemClickListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Server server = (Server) parent.getAdapter().getItem(position);
        Log.i("Emit", "Server clicked: " + server.name);
        // The server is stored on the app before connecting because other code, such as
        // DownloadManager's URL building, reads currentServer for its address and port.
        this.activity.app.currentServer = server;
        ConnectionActivity.connectToServer(this.activity, server);
    }
}

/*
 * Runs as the listen thread. It binds TCP port 4444, accepts one client at a time and reads that
 * client's lines until the client ends the stream. The last line containing "@" becomes a Server
 * with the peer's address, and the owner's notifyTask is posted to the handler so the server is
 * reported on the handler's thread. The loop runs while this thread is still the owner's
 * listenThread; stopThread or any socket error ends it, and the sockets are closed on the way out.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

final class ListenTask implements Runnable
{
    private MulticastAnnouncer owner;

    ListenTask(final MulticastAnnouncer multicastAnnouncer)
    {
        owner = multicastAnnouncer;
    }

    @Override
    public final void run()
    {
        try
        {
            owner.serverSocket = new ServerSocket(4444);
        }
        catch (IOException e)
        {
            Log.e("Emit", "Could not listen on port: 4444");
            // Clearing listenThread here makes the loop below skip entirely, so the null
            // serverSocket is never used.
            owner.stopThread();
        }

        String msg = "";

        while (Thread.currentThread() == owner.listenThread)
        {
            try
            {
                owner.clientSocket = owner.serverSocket.accept();

                String hostAddress = "";

                if (owner.clientSocket.getInetAddress() != null)
                {
                    hostAddress = owner.clientSocket.getInetAddress().getHostAddress();
                }

                owner.reader = new BufferedReader(new InputStreamReader(owner.clientSocket.getInputStream()));
                String line;
                // msg is reset per connection, so a client that sends no "@" line yields a Server
                // built from an empty string.
                msg = "";

                while ((line = owner.reader.readLine()) != null)
                {
                    if (line.contains("@"))
                    {
                        msg = line;
                    }
                }

                owner.server = new Server(msg, hostAddress, "1554", "MULTICAST", 3, "");

                // notifyTask reads owner.server when it runs, so it reports whatever Server is
                // stored at that moment.
                owner.handler.post(owner.notifyTask);

                owner.clientSocket.close();
            }
            catch (IOException e)
            {
                Log.e("Emit", "Accept failed: " + e.getMessage());
                // Closing the server socket from stop() also lands here, because a blocked
                // accept() then fails with an IOException.
                owner.stopThread();
            }
        }

        // this is executed once the listen thread has been stopped
        try
        {
            if (owner.reader != null)
            {
                owner.reader.close();
            }

            if (owner.clientSocket != null)
            {
                owner.clientSocket.close();
            }

            if (owner.serverSocket != null)
            {
                owner.serverSocket.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * Announces this device on the local network and collects replies. start() has AnnounceTask send
 * the datagram "<wifi ip>;Hello from Emit" to the group address on port 5998 once a second, and
 * starts a thread running ListenTask on TCP port 4444. Each reply becomes a Server, which
 * ServerFoundNotifier hands to the activity's addServer. The fields without private are state
 * shared with those three task classes, and handler posts run on the thread that built this
 * object. stop() ends the sending, closes every socket and waits briefly for the listen thread.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import tv.wpn.biokoda.android.emitfree.ConnectionActivity;

public final class MulticastAnnouncer
{
    ConnectionActivity activity;
    DatagramSocket socket;
    private InetAddress group;
    private boolean running;
    private String groupAddress;
    private int port;
    Handler handler;
    private byte[] packetData;
    private String localIp, message;
    DatagramPacket packet;
    /**
     * Set by stop() and cleared by start(); AnnounceTask checks it so that a run already
     * dispatched neither sends nor reschedules.
     */
    boolean stopped;
    long lastSendTime;
    Server server;
    Socket clientSocket;
    BufferedReader reader;
    ServerSocket serverSocket;

    /**
     * Volatile because the listen thread reads it in its loop condition while startThread and
     * stopThread change it from other threads.
     */
    volatile Thread listenThread;

    Runnable sendTask = new AnnounceTask(this);
    private Runnable listenTask = new ListenTask(this);
    Runnable notifyTask = new ServerFoundNotifier(this);

    public MulticastAnnouncer(final ConnectionActivity activity)
    {
        running = false;
        stopped = false;
        lastSendTime = 0;
        socket = null;
        group = null;
        message = ";Hello from Emit";
        server = null;

        clientSocket = null;
        reader = null;
        serverSocket = null;

        this.activity = activity;
        // The "discovery_address" setting points discovery at another address than the group.
        groupAddress = PreferenceManager.getDefaultSharedPreferences(activity).getString("discovery_address", "224.0.0.254");
        // Port 5998 is both the local port the datagram socket binds and the destination port of
        // each packet.
        port = 5998;
        // The Handler binds to the constructing thread's Looper, so that thread must have one;
        // sendTask and notifyTask run there.
        handler = new Handler();
    }

    private synchronized void startThread()
    {
        // Guarded and synchronized with stopThread, so at most one listen thread is started.
        if (listenThread == null)
        {
            listenThread = new Thread(listenTask);
            listenThread.start();
        }
    }

    /**
     * Get phone local IP.
     */
    private String getLocalIp()
    {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(ConnectionActivity.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipInt = wifiInfo.getIpAddress();

        byte[] ipByte = new byte[4];
        ipByte[0] = (byte) (ipInt & 0xff);
        ipByte[1] = (byte) ((ipInt >> 8) & 0xff);
        ipByte[2] = (byte) ((ipInt >> 16) & 0xff);
        ipByte[3] = (byte) ((ipInt >> 24) & 0xff);

        String returnIp = "";

        try
        {
            returnIp = InetAddress.getByAddress(ipByte).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        // Returns an empty string if the bytes cannot be turned into an address.
        return returnIp;
    }

    /**
     * Start sending multicasts.
     */
    public boolean start()
    {
        // True only when the socket opened, the group resolved and both tasks were started.
        boolean result = false;

        if (!running)
        {
            // Nothing happens while running or while a socket is still open; false is returned
            // then.
            if ((socket == null) || socket.isClosed())
            {
                running = true;
                stopped = false;

                try
                {
                    socket = new DatagramSocket(port);
                    group = InetAddress.getByName(groupAddress);
                    localIp = getLocalIp();

                    // The packet is built once, so it keeps carrying the IP read here until the
                    // next start.
                    packetData = (localIp + message).getBytes();
                    packet = new DatagramPacket(packetData, packetData.length, group, port);

                    // server started now start listening for incoming connections
                    startThread();

                    // start sending immediately
                    handler.post(sendTask);
                    result = true;
                }
                catch (IOException e)
                {
                    running = false;
                    stopThread();
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Stop sending multicast.
     */
    public boolean stop()
    {
        // A second stop() does nothing and returns false.
        if (!running)
        {
            return false;
        }

        running = false;
        // stopped halts an AnnounceTask already dispatched, while removeCallbacks drops the
        // pending repost.
        stopped = true;

        if (handler != null)
        {
            handler.removeCallbacks(sendTask);
        }

        if (socket != null)
        {
            socket.close();
        }

        // Closing these sockets makes a listen thread blocked in accept() or readLine() fail with
        // an IOException and leave its loop.
        try
        {
            if (reader != null)
            {
                reader.close();
            }

            if (clientSocket != null)
            {
                clientSocket.close();
            }

            if (serverSocket != null)
            {
                serverSocket.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The stopped listener holds port 4444 until its thread has left accept(), so wait for it
        // before a new announcer binds the port.
        Thread moribund = listenThread;
        // The thread is saved before stopThread clears the field, so it can still be joined.
        stopThread();

        if (moribund != null)
        {
            try
            {
                // Waits at most one second; true is returned even if the thread is still alive.
                moribund.join(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        return true;
    }

    public synchronized void stopThread()
    {
        // Clearing the field is what ends ListenTask's loop, which compares the current thread
        // with listenThread; the interrupt is an extra signal.
        if (listenThread != null)
        {
            Thread moribund = listenThread;

            listenThread = null;
            moribund.interrupt();
        }
    }
}

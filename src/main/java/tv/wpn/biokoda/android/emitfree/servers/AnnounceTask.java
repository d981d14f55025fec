/*
 * Sends the owner's prepared multicast packet once, then reposts itself on the owner's handler one
 * second later, so announcements repeat each second until the owner's stopped flag is set, even
 * after a failed send.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.os.SystemClock;

import java.io.IOException;

final class AnnounceTask implements Runnable
{
    private MulticastAnnouncer owner;

    AnnounceTask(final MulticastAnnouncer multicastAnnouncer)
    {
        owner = multicastAnnouncer;
    }

    @Override
    public final void run()
    {
        if (!owner.stopped)
        {
            try
            {
                owner.socket.send(owner.packet);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            owner.lastSendTime = SystemClock.uptimeMillis();
            owner.handler.postAtTime(owner.sendTask, owner.lastSendTime + 1000L);
        }
    }
}

/*
 * Runs on the announcer's handler thread and passes the announcer's current Server to the
 * activity's addServer, doing nothing when either is null.
 */
package tv.wpn.biokoda.android.emitfree.servers;

final class ServerFoundNotifier implements Runnable
{
    private MulticastAnnouncer owner;

    ServerFoundNotifier(final MulticastAnnouncer multicastAnnouncer)
    {
        owner = multicastAnnouncer;
    }

    @Override
    public final void run()
    {
        if ((owner.activity != null) && (owner.server != null))
        {
            owner.activity.addServer(owner.server);
        }
    }
}

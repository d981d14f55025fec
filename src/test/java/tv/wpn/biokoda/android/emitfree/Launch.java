package tv.wpn.biokoda.android.emitfree;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.wpn.biokoda.android.emitfree.servers.Server;

/**
 * The start command of the README: Robolectric, the app's host here, starts the app through its
 * manifest with discovery pointed at the PC stand-in, and this prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		ActivityController<ConnectionActivity> controller = Pc.startApp(Pc.IP);
		ConnectionActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.serverList);
		try {
			Pc.waitFor("a server", () -> list.getAdapter().getCount() > 0);
		} catch (AssertionError e) {
			// the screen is printed as it is
		}
		StringBuilder screen = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
		screen.append(((TextView) activity.findViewById(R.id.itemText)).getText()).append('\n');
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Server server = (Server) list.getAdapter().getItem(i);
			screen.append("  > ").append(server.name).append("  (").append(server.ip).append(':').append(server.port).append(")\n");
		}
		screen.append(((TextView) activity.findViewById(R.id.connectionDownloadedItems)).getText()).append('\n');
		screen.append(((TextView) activity.findViewById(R.id.plusAdConnectionView)).getText()).append('\n');
		System.out.println(screen);
		controller.pause().stop().destroy();
	}
}

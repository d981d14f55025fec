/*
 * Robolectric tests of server discovery on ConnectionActivity's list. An answering PC shows as one
 * entry named StubPC, @ and its IP, and with no answer the noServers view appears once five
 * seconds of main-looper time have passed.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.wpn.biokoda.android.emitfree.servers.Server;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	@Test
	public void theAnsweringPcAppearsInTheList() {
		ActivityController<ConnectionActivity> controller = Pc.startApp(Pc.IP);
		ListView list = controller.get().findViewById(R.id.serverList);
		Pc.waitFor("the PC in the list", () -> list.getAdapter().getCount() == 1);
		Server server = (Server) list.getAdapter().getItem(0);
		// The entry's name joins StubPC and the address with @, while ip holds the address alone.
		assertEquals("StubPC@" + Pc.IP, server.name);
		assertEquals(Pc.IP, server.ip);
		controller.pause().stop().destroy();
	}

	@Test
	public void withoutAnAnswerTheNoServersViewShowsAfterFiveSeconds() {
		ActivityController<ConnectionActivity> controller = Pc.startApp("10.77.0.1");
		ConnectionActivity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.noServers).getVisibility());
		// idleFor advances the looper clock, so the five-second wait passes at once; before that
		// the view is GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noServers).getVisibility());
		assertEquals("No servers found", ((TextView) activity.findViewById(R.id.itemText)).getText().toString());
		controller.pause().stop().destroy();
	}
}

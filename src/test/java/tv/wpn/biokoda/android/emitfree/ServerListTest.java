/*
 * Exercises ConnectionActivity, the server list. It covers connecting to a PC or to a server that
 * does not answer, the options menu and the downloaded link, and the ad area in its filled and
 * no-fill outcomes. Tests start the app through the Pc helpers against a stub PC. They wait with
 * Pc.waitFor for work done off the main thread.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.wpn.biokoda.android.emitfree.servers.Server;

/** Jobs 5 (connect) and 8 (options menu, the ad area) of the server list. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
	@Test
	public void aTapConnectsToTheServerAndOneThatDoesNotAnswerIsReported() {
		ActivityController<BrowseActivity> browser = Pc.openBrowser(Pc.PORT);
		// Opening the browser is expected to set the application's current server to the stub's
		// port and id.
		Server server = ((Emit) RuntimeEnvironment.getApplication()).currentServer;
		assertEquals(Pc.PORT, server.port);
		assertEquals("srv-StubPC", server.id);
		browser.pause().stop().destroy();

		ActivityController<ConnectionActivity> controller = Pc.startApp("10.77.0.1");
		ConnectionActivity activity = controller.get();
		// Nothing answers on 1556, so tapping this server, the last row, must end in the error
		// toast and start no activity.
		activity.addServer(new Server("Off", "10.77.0.1", "1556", "USER", 4));
		ListView list = activity.findViewById(R.id.serverList);
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		Pc.waitFor("the error", () -> "Server not available".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.pause().stop().destroy();
	}

	@Test
	public void optionsMenuAndDownloadedLink() {
		ActivityController<ConnectionActivity> controller = Pc.startApp(Pc.IP);
		ConnectionActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.serverList);
		// Discovery answers asynchronously, so the list is polled until the PC appears.
		Pc.waitFor("the PC", () -> list.getAdapter().getCount() == 1);
		int announced = Pc.log("discovery").size();
		// Refresh empties the list at once and starts discovery again, so the discovery log grows.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(0, list.getAdapter().getCount());
		// the clock runs on so that the announcement repeats each second, as it does on a phone
		Pc.waitFor("the PC again", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return list.getAdapter().getCount() == 1;
		});
		assertTrue(Pc.log("discovery").size() > announced);

		// Parallel arrays: each menu item must open the screen at the same index.
		int[] items = {R.id.settings, R.id.add_server};
		Class<?>[] screens = {SettingsActivity.class, CustomServerActivity.class};
		for (int i = 0; i < items.length; i++) {
			activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		activity.findViewById(R.id.connectionDownloadedItems).performClick();
		assertEquals(DownloadedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		// The negative button keeps the activity and the positive one finishes it; idling runs the
		// dialog's click handling before isFinishing is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void adOutcomesSwitchTheViewsAndClicksEarnCreditOrOpenTheStore() {
		// The no-fill outcome is forced only during startup; the finally clears the property, so
		// the second start and later tests get a filled ad.
		System.setProperty("ads.nofill", "true");
		ActivityController<ConnectionActivity> controller;
		try {
			controller = Pc.startApp("10.77.0.1");
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("ads.nofill");
		}
		ConnectionActivity activity = controller.get();
		View ad = activity.findViewById(R.id.adConnectionView);
		View houseAd = activity.findViewById(R.id.emitAdConnectionView);
		// On no fill the house ad shows, and the ad view is hidden but keeps its space.
		assertEquals(View.VISIBLE, houseAd.getVisibility());
		assertEquals(View.INVISIBLE, ad.getVisibility());

		// The house ad opens the store page of the listed package.
		houseAd.performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.player", store.getDataString());

		controller.pause().stop().destroy();
		controller = Pc.startApp("10.77.0.1");
		shadowOf(Looper.getMainLooper()).idle();
		activity = controller.get();
		ad = activity.findViewById(R.id.adConnectionView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.emitAdConnectionView).getVisibility());
		TextView counter = activity.findViewById(R.id.plusAdConnectionView);
		// A filled ad shows a counter of ad-free videos, and each click adds one, here from 1 to
		// 2.
		assertTrue(counter.getText().toString().startsWith("Ad-free videos left: 1."));
		ad.performClick();
		assertTrue(counter.getText().toString().startsWith("Ad-free videos left: 2."));
		controller.pause().stop().destroy();
	}
}

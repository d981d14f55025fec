package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsOnTheServerList() {
		ActivityController<ConnectionActivity> controller = Pc.startApp("10.77.0.1");
		ConnectionActivity activity = controller.get();
		// The manifest must name Emit as the application, or the shared state in its fields would
		// not exist.
		assertTrue(RuntimeEnvironment.getApplication() instanceof Emit);
		assertEquals("Select server", ((TextView) activity.findViewById(R.id.itemText)).getText().toString());
		assertEquals("Downloaded items", ((TextView) activity.findViewById(R.id.connectionDownloadedItems)).getText().toString());
		// Only the start is compared, so whatever text follows the count is ignored.
		assertTrue(((TextView) activity.findViewById(R.id.plusAdConnectionView)).getText().toString().startsWith("Ad-free videos left: 1"));
		controller.pause().stop().destroy();
	}
}

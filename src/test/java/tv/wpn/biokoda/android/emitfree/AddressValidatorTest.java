/*
 * Checks AddressValidator against three tables of inputs, asserting both the type constant and
 * that isValid agrees; each input is also the assertion message, so a failure names the address.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tv.wpn.biokoda.android.emitfree.util.AddressValidator;

/** The three answers the add-server and Wake-on-LAN checks rest on. */
public class AddressValidatorTest {
	@Test
	public void invalidLocalAndRemote() {
		// The invalid inputs are null, too few or too many groups, a group of 256, a letter and a
		// leading space.
		for (String invalid : new String[] {null, "", "StubPC", "10.77.0", "10.77.0.2.1", "10.77.0.256", "10.77.0.x", " 10.77.0.2"}) {
			assertEquals(invalid, AddressValidator.ADDRESS_INVALID, AddressValidator.getType(invalid));
			assertFalse(invalid, AddressValidator.isValid(invalid));
		}
		for (String local : new String[] {"10.77.0.2", "127.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.1.9"}) {
			assertEquals(local, AddressValidator.ADDRESS_LOCAL, AddressValidator.getType(local));
			assertTrue(local, AddressValidator.isValid(local));
		}
		// The remote cases sit just outside the 172.16 to 172.31 and 192.168 ranges.
		for (String remote : new String[] {"8.8.8.8", "172.15.0.1", "172.32.0.1", "192.169.0.1", "11.0.0.1"}) {
			assertEquals(remote, AddressValidator.ADDRESS_REMOTE, AddressValidator.getType(remote));
			assertTrue(remote, AddressValidator.isValid(remote));
		}
	}
}

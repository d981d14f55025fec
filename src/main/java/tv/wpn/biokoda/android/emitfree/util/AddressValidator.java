/*
 * Sorts an IPv4 string into one of the three constants. A regex first demands four dot-separated
 * groups of one to three digits, and each group must then parse to at most 255. Only after both
 * checks do the first two octets choose local or remote.
 */
package tv.wpn.biokoda.android.emitfree.util;

/**
 * Classes an IPv4 address as invalid, local (private or loopback ranges) or remote.
 */
public final class AddressValidator {
	public static final int ADDRESS_INVALID = 0;
	public static final int ADDRESS_LOCAL = 1;
	public static final int ADDRESS_REMOTE = 2;

	public static int getType(final String address) {
		if (address == null || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return ADDRESS_INVALID;
		}
		final String[] parts = address.split("\\.");
		final int[] octets = new int[4];
		for (int i = 0; i < 4; i++) {
			octets[i] = Integer.parseInt(parts[i]);
			if (octets[i] > 255) {
				return ADDRESS_INVALID;
			}
		}
		if (octets[0] == 10 || octets[0] == 127
				|| (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
				|| (octets[0] == 192 && octets[1] == 168)) {
			return ADDRESS_LOCAL;
		}
		return ADDRESS_REMOTE;
	}

	public static boolean isValid(final String address) {
		return getType(address) != ADDRESS_INVALID;
	}
}

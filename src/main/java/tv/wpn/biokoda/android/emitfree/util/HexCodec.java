package tv.wpn.biokoda.android.emitfree.util;

/**
 * Encodes things to hex and decodes them back.
 */
public final class HexCodec {

	/**
	 * Digit array to use.
	 */
	private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6',
		'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Converts a single hex character to its numeric value.
	 * @param hexChar char to convert
	 * @return resulting value
	 */
	private static int hexValue(final char hexChar) {
		if ((hexChar >= '0') && (hexChar <= '9')) {
			return hexChar - '0';
		}
		if ((hexChar >= 'A') && (hexChar <= 'F')) {
			return hexChar - 'A' + 10;
		}
		if ((hexChar >= 'a') && (hexChar <= 'f')) {
			return hexChar - 'a' + 10;
		}
		throw new RuntimeException("Invalid hex char '" + hexChar + "'");
	}

	/**
	 * Encodes binary data as hexadecimal.
	 * @param src The bytes to be encoded.
	 * @return A String with the encoded values, two characters per byte.
	 */
	public static String toHex(final byte[] src) {
		final int length = src.length;
		final char[] toReturn = new char[length * 2];
		int dst = 0;
		for (int i = 0; i < length; i++) {
			final int b = src[i];
			toReturn[dst++] = hexDigits[(b >>> 4) & 0xf];
			toReturn[dst++] = hexDigits[b & 0xf];
		}
		return new String(toReturn);
	}

	/**
	 * Decodes a hexadecimal-encoded String.
	 * @param str A String containing hexadecimal characters to be decoded.
	 * @return Bytes containing the binary values of the String.
	 */
	public static byte[] fromHex(final String str) {
		final int length = str.length();
		final byte[] result = new byte[length / 2];
		final int step = 2;
		for (int i = 0, j = 0; j < length; i++, j += step) {
			result[i] = (byte) ((hexValue(str.charAt(j)) << 4) | hexValue(str
					.charAt(j + 1)));
		}
		return result;
	}
}

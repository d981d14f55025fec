package tv.wpn.biokoda.android.emitfree.util;

/**
 * RC4 stream cipher.
 */
public final class Rc4Cipher {

	/**
	 * The state box.
	 */
	private byte[] box;

	/**
	 * j indexing value.
	 */
	private int jIndex;

	/**
	 * i indexing value.
	 */
	private int iIndex;

	/**
	 * The constructor for Rc4Cipher.
	 * @param key encryption key to use during this cipher instance's lifetime.
	 */
	public Rc4Cipher(final byte[] key) {
		box = new byte[256];
		for (int i = 0; i < 256; i++) {
			box[i] = (byte) i;
		}
		jIndex = 0;
		iIndex = 0;
		if (key == null || key.length == 0) {
			throw new NullPointerException();
		}
		int j = 0;
		int c = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + (key[c] & 0xFF) + (box[i] & 0xFF)) & 0xFF;
			//Swap box vals
			final byte temp = box[i];
			box[i] = box[j];
			box[j] = temp;
			c++;
			c %= key.length;
		}
	}

	/**
	 * Encrypt or Decrypt the passed in data using the current iteration of
	 * RC4.
	 * @param data data to crypt
	 * @return crypted data.
	 */
	public byte[] crypt(final String data) {
		if (data == null) {
			return null;
		}
		return crypt(data.getBytes());
	}

	/**
	 * Encrypt or Decrypt the passed in data using the current iteration of
	 * RC4.
	 * @param data data to crypt
	 * @return crypted data.
	 */
	public byte[] crypt(final byte[] data) {
		if (data == null) {
			return null;
		}
		final byte[] out = new byte[data.length];

		for (int k = 0; k < data.length; k++) {
			iIndex = (iIndex + 1) & 0xFF;
			jIndex = ((box[iIndex] & 0xFF) + jIndex) & 0xFF;
			//Swap box vals
			final byte temp = box[iIndex];
			box[iIndex] = box[jIndex];
			box[jIndex] = temp;
			final int xPosition = ((box[iIndex] & 0xFF) + (box[jIndex] & 0xFF))
					& 0xFF;
			out[k] = (byte) (box[xPosition] ^ data[k]);
		}
		return out;
	}
}

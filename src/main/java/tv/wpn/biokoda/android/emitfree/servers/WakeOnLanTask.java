/*
 * Sends a Wake-on-LAN magic packet over UDP in the background, then asks WolServerActivity to
 * finish. sendMagicPacket builds six 0xFF bytes followed by sixteen copies of the MAC address. It
 * sends this packet three times, one second apart, to the given host and port, and closes the
 * socket in its finally block.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import tv.wpn.biokoda.android.emitfree.WolServerActivity;

/**
 * Sending magic packet from {@link WolServerActivity}.
 * 
 */
public final class WakeOnLanTask extends AsyncTask {
	private byte[] macAddress = null;
	private String port = null;
	private String host = null;
	private WolServerActivity activity = null;
	private boolean broadcast;

	public WakeOnLanTask(final WolServerActivity activity, final String host,
	    final byte[] macAddress, final String port, boolean broadcast) {
		this.activity = activity;
		this.host = host;
		this.macAddress = macAddress;
		this.port = port;
		this.broadcast = broadcast;
	}
	
	private Void sendMagicPacket() {
		DatagramSocket socket = null;
		try {
			// For a 6-byte MAC the buffer is 6 + 16 × 6 = 102 bytes.
			final byte[] bytes = new byte[6 + 16 * macAddress.length];
			for (int i = 0; i < 6; i++) {
				bytes[i] = (byte) 0xff;
			}
			// Steps by the MAC length from offset 6, so a 6-byte MAC is copied to offsets 6, 12,
			// and so on up to 96, filling the buffer exactly.
			for (int i = 6; i < bytes.length; i += macAddress.length) {
				System.arraycopy(macAddress, 0, bytes, i, macAddress.length);
			}

			final InetAddress address = InetAddress.getByName(host);
			final DatagramPacket magicPacket = new DatagramPacket(bytes, bytes.length, address,
					Integer.parseInt(port));
			socket = new DatagramSocket();

			// Sending to a broadcast address requires SO_BROADCAST, which this call turns on.
			if (broadcast) {
				socket.setBroadcast(true);
			}

			for(int i=0; i < 3; i++) {
				socket.send(magicPacket);
				Thread.sleep(1000); // send it 3 times separated by 1s intervals.
			}
		} catch (final UnknownHostException e) {
			e.printStackTrace();
		} catch (final SocketException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (null != socket) {
				socket.close();
			}
		}
		// Every failure is only logged, so onPostExecute calls activity.dismissAndFinish() on success
		// and failure alike.
		return null;
	}

	@Override
	protected final Object doInBackground(Object... values) {
		return sendMagicPacket();
	}

	@Override
	protected final void onPostExecute(final Object result) {
		super.onPostExecute(result);
		activity.dismissAndFinish();
	}
}

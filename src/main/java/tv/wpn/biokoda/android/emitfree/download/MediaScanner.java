/*
 * Passes downloaded file paths to the Android media scanner. If the connection is not yet open,
 * scanFiles copies the list, flags a pending scan and connects, and MediaScanCallback scans the
 * copy once the connection is up. If it is already open, each path is scanned straight away.
 * lastPath holds the final path of the latest batch.
 */
package tv.wpn.biokoda.android.emitfree.download;

import android.media.MediaScannerConnection;

import java.util.ArrayList;
import java.util.Iterator;

public final class MediaScanner {

	MediaScannerConnection connection;

	private DownloaderService service;

	boolean pendingScan = false;

	/**
	 * Non-null only between a scan request made while disconnected and the connection callback.
	 */
	ArrayList pendingFiles = null;

	String lastPath = "";

	private MediaScannerConnection.MediaScannerConnectionClient scanClient = new MediaScanCallback(
			this);

	public MediaScanner(final DownloaderService service) {
		this.service = service;
		this.connection = new MediaScannerConnection(this.service,
				this.scanClient);
	}

	/**
	 * Ignores a null or empty list.
	 */
	public final void scanFiles(final ArrayList scanList) {

		if (scanList == null || scanList.size() == 0) {
			return;
		}

		if (!this.connection.isConnected()) {

			// remember the files and scan them once connected
			this.pendingFiles = new ArrayList();
			this.pendingFiles.addAll(scanList);

			this.pendingScan = true;

			this.connection.connect();

		} else {

			this.lastPath = (String) scanList.get(scanList.size() - 1);

			for (Iterator i = scanList.iterator(); i.hasNext();) {

				String filePath = (String) i.next();
				this.connection.scanFile(filePath, null);

			}
		}

	}

}

/*
 * Receives MediaScannerConnection callbacks for a MediaScanner. Once connected, it scans the files
 * that MediaScanner queued while disconnected, working directly on the scanner's shared
 * pendingScan, pendingFiles and lastPath fields.
 */
package tv.wpn.biokoda.android.emitfree.download;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.Iterator;

final class MediaScanCallback implements
		MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScanner scanner;

	MediaScanCallback(final MediaScanner scanner) {
		this.scanner = scanner;
	}

	/**
	 * Does nothing unless a non-empty pending scan exists. After submitting every pending path, it
	 * clears the pending state so a later connection does not submit them again.
	 */
	@Override
	public final void onMediaScannerConnected() {

		if (this.scanner.pendingScan && this.scanner.pendingFiles != null
				&& this.scanner.pendingFiles.size() > 0) {

			this.scanner.lastPath = (String) this.scanner.pendingFiles
					.get(this.scanner.pendingFiles.size() - 1);

			for (Iterator i = this.scanner.pendingFiles.iterator(); i.hasNext();) {

				String filePath = (String) i.next();
				this.scanner.connection.scanFile(filePath, null);

			}

			this.scanner.pendingScan = false;
			this.scanner.pendingFiles = null;

			return;

		}

	}

	@Override
	public final void onScanCompleted(final String path, final Uri uri) {

		path.equals(this.scanner.lastPath);

	}

}

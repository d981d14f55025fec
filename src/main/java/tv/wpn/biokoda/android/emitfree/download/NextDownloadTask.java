/*
 * Posted by DownloaderService two seconds after a file finishes while entries remain. It clears
 * the per-file notification, refreshes the progress text, and starts the queue entry at the
 * service's current index.
 */
package tv.wpn.biokoda.android.emitfree.download;

final class NextDownloadTask implements Runnable {

	private DownloaderService service;

	NextDownloadTask(final DownloaderService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		
		this.service.notificationManager
				.cancel(this.service.downloadNotificationId);
		this.service.updateProgress();
		this.service.startDownload((EmitDownloadFile) this.service.queue
				.get(this.service.index));
	}

}

/*
 * Runs downloads one at a time from a queue of EmitDownloadFile entries and shows an ongoing
 * progress notification. enqueueFile and enqueueAll append to the queue and start a DownloadTask
 * when the new entry is the next one due. onFileDone advances index and, while entries remain,
 * posts NextDownloadTask to start the next entry after two seconds. When the queue runs out, the
 * notification switches to a finished notice that opens DownloadedActivity. Entries not yet marked
 * done or cancelled are then passed to MediaScanner, and the queue is cleared. A CANCEL_ALL intent
 * from the notification clears the queue and cancels the running task.
 */
package tv.wpn.biokoda.android.emitfree.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

import tv.wpn.biokoda.android.emitfree.DownloadedActivity;
import tv.wpn.biokoda.android.emitfree.R;

public class DownloaderService extends Service {

	private MediaScanner mediaScanner = null;

	private Handler handler = null;

	private DownloadTask downloadTask = null;

	/**
	 * Created on first enqueue and read by NextDownloadTask; each entry's queue index equals its
	 * position in this list.
	 */
	ArrayList queue = null;

	/**
	 * True from startDownload until onFileDone; while it is set, startDownload does nothing.
	 */
	private boolean busy = false;

	/**
	 * Position in queue of the entry downloading now or due next; clearQueue resets it to 0.
	 */
	int index = 0;

	/**
	 * Created lazily by showProgressNotification and also used by NextDownloadTask.
	 */
	NotificationManager notificationManager = null;

	/**
	 * Passed to each DownloadTask and cancelled between files; the progress display itself is
	 * posted under progressNotificationId.
	 */
	int downloadNotificationId = 101;

	private int progressNotificationId = 105;

	private Notification notification;

	/**
	 * Reassigned as the state changes: a CANCEL_ALL service intent while downloading, and an
	 * intent opening DownloadedActivity once finished.
	 */
	private PendingIntent cancelIntent;

	private final IBinder binder = new DownloaderBinder(this);

	private Runnable nextTask = new NextDownloadTask(this);

	/**
	 * Cancels the current DownloadTask, with interruption, when it is pending or running.
	 */
	private void cancelCurrent() {

		if ((this.downloadTask != null && this.downloadTask.getStatus() != null && this.downloadTask
				.getStatus().equals(AsyncTask.Status.PENDING))
				|| this.downloadTask.getStatus().equals(
						AsyncTask.Status.RUNNING)) {

			this.downloadTask.cancel(true);

		}

	}

	/**
	 * Starts a DownloadTask for ed only when idle; a call made while busy does nothing.
	 */
	final void startDownload(final EmitDownloadFile ed) {

		if (!this.busy) {

			this.busy = true;
			this.downloadTask = new DownloadTask(this,
					this.downloadNotificationId, this.cancelIntent);
			this.downloadTask.execute(new EmitDownloadFile[] { ed });

		}

	}

	private void clearQueue() {

		if (this.queue != null) {
			this.queue.clear();
		}

		this.index = 0;
	}

	/**
	 * Collects local paths of entries that are neither done nor cancelled and marks those entries
	 * done. It then clears the queue and passes the paths to the media scanner.
	 */
	private void scanQueued() {

		EmitDownloadFile ed;
		String path = "";
		ArrayList scanList = new ArrayList();

		Iterator i = this.queue.iterator();
		while (i.hasNext()) {

			ed = (EmitDownloadFile) i.next();

			if (!ed.isDone() && !ed.isCancelled()) {

				path = ed.getLocalPath();
				scanList.add(path);

				ed.markDone(true);

			}

		}

		clearQueue();

		// trigger mediascanner:
		this.mediaScanner.scanFiles(scanList);

	}

	/**
	 * The notification and its RemoteViews are built only on the first call, when the manager is
	 * still null. Every call then points the content at a CANCEL_ALL service intent, marks it
	 * ongoing, and shows an indeterminate bar. FLAG_UPDATE_CURRENT updates any existing matching
	 * PendingIntent.
	 */
	private void showProgressNotification() {

		if (this.notificationManager == null) {
			// get manager:
			String ns = Context.NOTIFICATION_SERVICE;
			notificationManager = (NotificationManager) getSystemService(ns);

			int icon = R.drawable.stat_sys_download;
			CharSequence tickerText = "Emit downloading";
			long when = System.currentTimeMillis();

			this.notification = new Notification(icon, tickerText, when);

			RemoteViews rv = new RemoteViews(this.getPackageName(),
					R.layout.download_progress);

			this.notification.contentView = rv;
		}

		// Service intent:

		Intent intent = new Intent(this, DownloaderService.class);
		intent.setAction("CANCEL_ALL");

		this.cancelIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		this.notification.contentIntent = this.cancelIntent;

		this.notification.flags = Notification.FLAG_ONGOING_EVENT;

		this.notification.contentView.setImageViewResource(R.id.status_icon,
				R.drawable.icon);
		this.notification.contentView.setTextViewText(R.id.status_text,
				"Downloading ...");

		this.notification.contentView.setViewVisibility(
				R.id.status_cancel_text, View.VISIBLE);

		this.notification.contentView.setTextViewText(R.id.status_cancel_text,
				"(click to cancel all downloads)");

		this.notification.contentView.setProgressBar(R.id.status_progress, 0,
				0, true);

		// Send the notification.
		this.notificationManager.notify(this.progressNotificationId,
				this.notification);

	}

	/**
	 * Shows "Downloading n/m" with n = index + 1, and a bar at index out of m. Example: index 0
	 * with 3 queued shows "Downloading 1/3" and a bar at 0 of 3. showProgressNotification must
	 * have run first, because notification and the manager are used without null checks.
	 */
	final void updateProgress() {

		int maxProg = this.queue.size();

		String text = "Downloading " + (this.index + 1) + "/" + maxProg;

		this.notification.contentView.setTextViewText(R.id.status_text, text);
		this.notification.contentView.setProgressBar(R.id.status_progress,
				maxProg, this.index, false);

		this.notificationManager.notify(this.progressNotificationId,
				this.notification);

	}

	/**
	 * Marks the service idle and advances index. If entries remain, the next one starts after 2000
	 * ms through the handler; otherwise the finished notice is posted and the queue is scanned and
	 * cleared.
	 */
	public final void onFileDone() {

		// increase progress here
		this.busy = false;

		this.index++;

		if (this.queue != null && this.queue.size() > 0
				&& index < this.queue.size()) {

			// queue has more items

			handler.postDelayed(this.nextTask, 2000);

		} else {

			// done with download, remove notification and scan files for
			// mediastore

			this.notificationManager.cancel(this.downloadNotificationId);

			Intent intent = new Intent(this, DownloadedActivity.class);
			this.cancelIntent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			this.notification.contentIntent = this.cancelIntent;

			this.notification.icon = R.drawable.stat_sys_download_anim0;
			this.notification.flags = Notification.FLAG_AUTO_CANCEL;
			// DEFAULT_ALL adds the default sound, vibration and lights to this one finished
			// notice.
			this.notification.defaults |= Notification.DEFAULT_ALL;

			this.notification.contentView.setTextViewText(R.id.status_text,
					"Download finished");

			this.notification.contentView.setViewVisibility(
					R.id.status_cancel_text, View.INVISIBLE);

			this.notification.contentView.setProgressBar(R.id.status_progress,
					100, 100, false);

			notificationManager.notify(this.progressNotificationId,
					this.notification);

			// Resets defaults to none after posting, so later posts of the same Notification
			// object do not repeat them.
			this.notification.defaults &= 0;

			scanQueued();

		}

	}

	/**
	 * Ignores an empty list. The progress notification is set up again only when idle and nothing
	 * is pending, that is when index is 0 or at the end of the queue. Each new entry gets its
	 * queue index. Example: with 3 entries all finished (index 3), adding 2 gives firstNew 3,
	 * which equals index, so entry 3 starts at once.
	 */
	public final void enqueueAll(final ArrayList entries) {

		if (entries.isEmpty()) {
			return;
		}

		if (this.queue == null) {
			this.queue = new ArrayList();
		}

		if (!busy && (this.index == 0 || this.index == this.queue.size())) {

			showProgressNotification();
		}

		EmitDownloadFile de;
		int firstNew = this.queue.size();

		for (Iterator i = entries.iterator(); i.hasNext();) {

			de = (EmitDownloadFile) i.next();

			de.setQueueIndex(this.queue.size());
			this.queue.add(de);

		}

		// Entries already waiting (a download running, or the next one due from onFileDone) go
		// first, and the new entries are taken in order after them.
		updateProgress();
		// start downloading the first of the new entries
		if (firstNew == this.index) {
			startDownload((EmitDownloadFile) this.queue.get(firstNew));
		}

	}

	/**
	 * Appends one entry and starts it only if it is the next one due. Example: with an empty
	 * queue, ed gets index 0 and starts. With 2 entries queued and index 0, ed gets index 2 and
	 * waits.
	 */
	public final void enqueueFile(final EmitDownloadFile ed) {

		if (this.queue == null) {
			this.queue = new ArrayList();
		}

		if (!busy && (this.index == 0 || this.index == this.queue.size())) {

			showProgressNotification();
		}

		ed.setQueueIndex(this.queue.size());

		this.queue.add(ed);

		updateProgress();

		// started now only when nothing waits before it
		if (this.index == this.queue.size() - 1) {
			startDownload(ed);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("DownloaderService", "onBind");
		return binder;
	}

	/**
	 * The Handler attaches to the looper of the thread running onCreate, which is the service's
	 * main thread, so nextTask runs there.
	 */
	@Override
	public void onCreate() {
		Log.d("DownloaderService", "onCreate");
		this.mediaScanner = new MediaScanner(this);
		this.handler = new Handler();
	}

	@Override
	public void onDestroy() {
		Log.d("DownloaderService", "onDestroy");
		// set up only by the first queued file
		if (this.notificationManager != null) {
			this.notificationManager.cancel(this.progressNotificationId);
			this.notificationManager.cancel(this.downloadNotificationId);
			this.notificationManager.cancelAll();
		}
	}

	/**
	 * Both cancel actions act only while a download is running. START_STICKY asks the system to
	 * restart the service after it is killed, possibly with a null intent, which the null check
	 * covers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("DownloaderService", "Received start id " + startId + ": "
				+ intent);

		if (intent != null && intent.getAction() != null) {

			if (intent.getAction().equals("CANCEL_CURRENT") && this.busy) {
				cancelCurrent();
			}

			if (intent.getAction().equals("CANCEL_ALL") && this.busy) {
				clearQueue();
				cancelCurrent();
			}

		}

		return START_STICKY;

	}

}

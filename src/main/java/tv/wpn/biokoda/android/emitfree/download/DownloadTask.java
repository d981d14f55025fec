/*
 * Downloads one file over HTTP in the background into external storage. It writes to a .tmp
 * partial file and renames it to its final name once the byte count matches the server's length.
 * onPreExecute posts an ongoing notification, download runs on the worker thread and reports
 * progress in 5% steps through onProgressUpdate, and onPostExecute or onCancelled updates that
 * same notification and calls back the DownloaderService. A partial file from an earlier run is
 * resumed with a Range request, and a final file that is already complete is reported done without
 * reading its body.
 */
package tv.wpn.biokoda.android.emitfree.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.wpn.biokoda.android.emitfree.R;

public final class DownloadTask extends AsyncTask {
	private Notification notification;
	private NotificationManager notificationManager;
	private DownloaderService service;
	/**
	 * Volatile because download sets it on the worker thread while onProgressUpdate and
	 * onCancelled read it on the UI thread.
	 */
	private volatile EmitDownloadFile currentFile = null;
	/**
	 * The constructor replaces this default, and every callback posts under the same id, so each
	 * update replaces one notification.
	 */
	private int notificationId = 101;
	private final int bufferSize = 8 * 1024;
	private final String tempSuffix = ".tmp";
	private PendingIntent contentIntent;

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

		new Intent(service, DownloaderService.class).setAction("CANCEL_CURRENT");

		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.stat_sys_download, "", System.currentTimeMillis());
		// Ongoing while the download runs; onPostExecute and onCancelled clear the flag again.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notification.contentIntent = contentIntent;
		notification.contentView = new RemoteViews(service.getPackageName(), R.layout.download_progress);
		notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.icon);
		notification.contentView.setTextViewText(R.id.status_text, "Start downloading ...");
		notification.contentView.setTextViewText(R.id.status_cancel_text, "(click to cancel download)");

		notification.contentView.setViewVisibility(R.id.status_cancel_text, View.VISIBLE);
		// The bar stays indeterminate until the first progress update supplies the real length.
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0, true);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Only params[0] is used. The same file object is returned from every path, with its saved
	 * bytes, content length and done flag set for onPostExecute to judge.
	 */
	private EmitDownloadFile download(EmitDownloadFile... params) {
		BufferedInputStream input = null;
		FileOutputStream output = null;
		long doneBytes = 0;
		long fileSize = 0;
		HttpURLConnection conn = null;
		File resumeFile, finalFile = null;
		EmitDownloadFile file = null;
		try {
			file = params[0];
			currentFile = file;
			String fileUrl = file.getUrl();
			String savePath = file.getDirectory();
			String saveFileName = file.getTitle();

			boolean hasLocalPath = false;
			// A stored local path is reused only if a file still exists there; otherwise both
			// paths are rebuilt under external storage.
			if (file.getLocalPath().length() > 0) {
				finalFile = new File(file.getLocalPath());
				hasLocalPath = finalFile.exists();
			}

			if (hasLocalPath == false) {
				File sdCardRoot = Environment.getExternalStorageDirectory();
				File dir = new File(sdCardRoot, savePath);

				// Canonical path checks stop a directory or title containing .. from resolving
				// outside the storage root or the chosen directory; in that case nothing is
				// downloaded.
				if (!isWithin(sdCardRoot, dir)) {
					return file;
				}

				resumeFile = new File(dir, saveFileName + tempSuffix);
				finalFile = new File(dir, saveFileName + file.getExtension());

				if (!isWithin(dir, resumeFile) || !isWithin(dir, finalFile)) {
					return file;
				}

				if (!dir.exists() && !dir.mkdirs()) {
					// exit :)
					return file;
				}

				file.setLocalPath(finalFile.getAbsolutePath());

			} else {
				// The partial file sits beside the existing final file and is named after the
				// title plus .tmp.
				resumeFile = new File(finalFile.getParentFile(), saveFileName + tempSuffix);
			}

			boolean existsFinalFile = false, existsResumeFile = false;
			if (finalFile.exists()) {
				existsFinalFile = true;
				fileSize = finalFile.length();
			}
			if (resumeFile.exists()) {
				existsResumeFile = true;
				doneBytes = resumeFile.length();
			}
			// Saved bytes now count only the partial file, not a final file.
			file.setSavedBytes(doneBytes);

			URL url = new URL(fileUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			// This is -1 when the server sends no length; the write loop below then never
			// truncates.
			int contentLength = conn.getContentLength();
			// From here on, contentLength holds the server's content length and savedBytes the bytes
			// on disk; onPostExecute compares the two.
			file.setContentLength(contentLength);

			/* final file exists */
			if (existsFinalFile) {
				// Here the first connection is used only for its length, and a complete final file
				// returns without reading the body.
				if (fileSize > 0 && sizesMatch(fileSize, contentLength)) {
					/* report the final file's size */
					doneBytes = fileSize;
					file.markDone(true);
					/* don't need resumeFile */
					if (existsResumeFile)
						resumeFile.delete();

					return file;
				}

				/* don't need finalFile */
				finalFile.delete();
				// A final file of the wrong size is deleted and fetched again through the partial
				// file.
				existsFinalFile = false;
			}

			/* resume file exists */
			if (existsResumeFile) {
				/* don't need finalFile */
				if (existsFinalFile)
					finalFile.delete();

				// A complete partial file is renamed without downloading anything, but only files
				// in /Emit/Video/ are marked done.
				if (doneBytes > 0 && sizesMatch(doneBytes, contentLength)) {
					moveToFinal(resumeFile, file.getExtension());
					if (file.getDirectory().equals("/Emit/Video/")) {
						file.markDone(true);
					}
					return file;
				}

				/* don't need resumeFile */
				if ((doneBytes <= 0) || (doneBytes >= contentLength + 101)) {
					// A partial file that is empty, or at least 101 bytes over the length, is
					// deleted so the loop opens a new file instead of appending. Example: length
					// 1,000 with 1,101 bytes on disk.
					resumeFile.delete();
					existsResumeFile = false;
				}
			}

			if (existsResumeFile) {
				// The first request carried no Range header, so a resume opens a second connection
				// that asks only for the bytes after the partial file.
				conn.disconnect();
				conn = (HttpURLConnection) url.openConnection();
				// The offset is the length of the partial file, which was stored as savedBytes
				// above.
				conn.setRequestProperty("Range", "bytes=" + file.getSavedBytes() + "-");
				conn.connect();
			}

			// Example: a length of 1,000,000 gives a step of 50,000. An unknown length of -1, or
			// one under 20, gives 0, so every read publishes.
			long publishProgressStep = contentLength / 20; // 5%
			long publishProgressLast = doneBytes;
			// Appends when resuming; otherwise the partial file is created or truncated.
			if (existsResumeFile)
				output = new FileOutputStream(resumeFile, true);
			else
				output = new FileOutputStream(resumeFile);

			byte buffer[] = new byte[bufferSize];
			// The first update shows the bytes already on disk before any read.
			publishProgress(new Long[] { doneBytes, (long) contentLength });

			input = new BufferedInputStream(conn.getInputStream());
			boolean stopDownload = false;
			for (;;) {
				int readCount = input.read(buffer, 0, bufferSize);
				if (readCount == -1)
					break;

				// Extra bytes beyond a known content length are dropped. Example: length 20,000,
				// done 16,384, read 8,192 gives 3,616 written.
				if (contentLength >= 0 && doneBytes + readCount > contentLength) {
					readCount = (int) (contentLength - doneBytes);
					stopDownload = true;
				}

				output.write(buffer, 0, readCount);
				doneBytes += readCount;

				if (doneBytes >= publishProgressLast + publishProgressStep) {
					publishProgressLast = doneBytes;
					publishProgress(new Long[] { doneBytes, (long) contentLength });
				}

				if (stopDownload)
					break;

				// Cancellation is checked once per buffer, so the loop stops after at most one
				// more 8 KiB read. The .tmp file stays on disk for a later resume.
				if (isCancelled())
					break;
			}

			output.flush();
			file.setSavedBytes(doneBytes);
			// Only a download whose size matches is renamed; otherwise the .tmp file remains for
			// resuming.
			if (sizesMatch(doneBytes, contentLength)) {
				moveToFinal(resumeFile, file.getExtension());
				if (file.getDirectory().equals("/Emit/Video/")) {
					file.markDone(true);
				}
			}

		} catch (MalformedURLException e) {
			// Errors are only logged, and the file is still returned with its saved bytes set in
			// the finally block.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} finally {
			file.setSavedBytes(doneBytes);

			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
		}

		return file;
	}

	/**
	 * Returns true when size is at most 2 below or 100 above expected. Example: (998, 1000) and
	 * (1100, 1000) match, but (997, 1000) and (5000, 1000) do not.
	 */
	private static boolean sizesMatch(long size, long expected) {
		 return size == expected 
				 || (size > expected && size - expected <= 100) 
				 || (expected > size && expected - size <= 2);
	}

	/**
	 * Canonical paths resolve .. and symbolic links. The added trailing separator keeps a sibling
	 * such as /sdcard/Emit2 from counting as inside /sdcard/Emit. An IOException from
	 * canonicalizing is caught in download.
	 */
	private static boolean isWithin(File base, File child) throws IOException {
		String basePath = base.getCanonicalPath();
		String childPath = child.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return childPath.equals(basePath) || childPath.startsWith(prefix);
	}

	/**
	 * Strips the last dot and what follows it (the .tmp) from the path and appends ext. If a file
	 * with that name already exists, the rename is skipped and the partial file stays.
	 */
	private static void moveToFinal(File file, String ext) {
		String path = file.getAbsolutePath();
		path = path.substring(0, path.lastIndexOf("."));
		File finalFile = new File(path + ext);
		if (!finalFile.exists()) {
			file.renameTo(finalFile);
		}
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return download((EmitDownloadFile[]) params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		EmitDownloadFile file = (EmitDownloadFile) result;
		String statusText = "Download failed";
		// The download fails when no length is known or the saved bytes fall outside the tolerance
		// of sizesMatch. Example: length 1,000 with 990 saved fails. The outcome is stored on the
		// file through setCancelled.
		boolean failed = (file.getContentLength() <= 0 
				|| !sizesMatch(file.getSavedBytes(), file.getContentLength()));
		
		if(failed) {
			file.setCancelled(true);
			// On failure the bar stays at the position reached, scaled to the content length.
			notification.contentView.setProgressBar(R.id.status_progress,
					(int) file.getContentLength(), (int) file.getSavedBytes(), false);
		} else {
			statusText = "Download finished";
			file.setCancelled(false);
			notification.contentView.setProgressBar(R.id.status_progress, 100, 100, false);
		}
		
		// With the ongoing flag dropped, the user can dismiss the notification.
		notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
		notification.contentView.setViewVisibility(R.id.status_cancel_text, View.INVISIBLE);
		notification.contentView.setTextViewText(R.id.status_text, statusText);
		notificationManager.notify(notificationId, notification);

		// The service is told the file is finished whether it succeeded or not.
		if (service != null)
			service.onFileDone();
	}

	@Override
	protected final void onProgressUpdate(Object... values) {
		// publishProgress sends {bytes written, content length}; setProgressBar takes the length as
		// max and the bytes written as progress.
		Long progress[] = (Long[]) values;
		long savedBytes = progress[0];
		long contentLength = progress[1];
		String statusText = "Downloading " + currentFile.getTitle();

		notification.contentView.setTextViewText(R.id.status_text, statusText);
		notification.contentView.setProgressBar(R.id.status_progress, (int) contentLength, (int) savedBytes, false);
		notificationManager.notify(notificationId, notification);
	}

	@Override
	protected final void onCancelled() {
		String statusText = "Download failed";
		// Runs instead of onPostExecute after a cancel. It marks the file cancelled and leaves the
		// bar at the bytes saved so far.
		currentFile.setCancelled(true);
		notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
		notification.contentView.setTextViewText(R.id.status_text, statusText);
		notification.contentView.setViewVisibility(R.id.status_cancel_text, View.INVISIBLE);
		notification.contentView.setProgressBar(R.id.status_progress, (int) currentFile.getContentLength(),
				(int) currentFile.getSavedBytes(), false);
		notificationManager.notify(notificationId, notification);

		if (service != null)
			service.onFileDone();
	}

	/**
	 * The given PendingIntent becomes the notification's tap action in onPreExecute.
	 */
	public DownloadTask(DownloaderService service, int notificationId, PendingIntent contentIntent) {
		this.service = service;
		this.notificationId = notificationId;
		this.contentIntent = contentIntent;
	}

}

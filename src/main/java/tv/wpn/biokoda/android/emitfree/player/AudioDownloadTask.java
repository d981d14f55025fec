/*
 * Downloads the audio at the first URL passed to execute into one temporary MP3 on external
 * storage, then hands the file's path to the player activity. doInBackground runs on AsyncTask's
 * worker thread and fills the fields: the temp file, its path and the length the server reports.
 * onPostExecute and onCancelled run afterwards on the main thread and read those fields.
 * onPostExecute opens the file in the activity, or deletes it once the activity's finished flag is
 * set. onCancelled deletes the file and still notifies an unfinished activity.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.wpn.biokoda.android.emitfree.PlayerAudioActivity;

public final class AudioDownloadTask extends AsyncTask<String, Integer, Integer>
{

	private PlayerAudioActivity activity;
	private File tempFile;
	private String filePath;
	/**
	 * Server-reported length: -1 until a response arrives, and -1 again when the length is
	 * unknown, which the partial check in onPostExecute relies on.
	 */
	private Integer totalBytes = -1;

	/**
	 * Set true while doInBackground runs and cleared by whichever callback ends the task.
	 */
	private boolean downloading;

	public AudioDownloadTask(PlayerAudioActivity activity)
	{
		this.downloading = false;
		this.activity = activity;
	}

	@Override
	protected final void onCancelled()
	{
		this.downloading = false;
		// tempFile is still null if the task was cancelled before doInBackground created it.
		if (this.tempFile != null)
			this.tempFile.delete();
		// Passes true as the partial flag because a cancelled download never reached the end of
		// the stream.
		if (!this.activity.finished)
			this.activity.openFile(true, this.filePath);
	}

	@Override
	protected final void onPostExecute(Integer downloadedBytes)
	{
		this.downloading = false;
		// A failed download (-1) counts as partial, an unknown length (-1) never does. For example,
		// 3000 bytes read of 5000 is partial.
		boolean isPartiallyDownloaded = downloadedBytes < this.totalBytes || downloadedBytes < 0;
		// Once the activity is gone nobody will play the file, so the download is removed instead
		// of opened.
		if (this.activity.finished)
		{
			if (this.tempFile != null)
				this.tempFile.delete();
		}
		else this.activity.openFile(isPartiallyDownloaded, this.filePath);

	}

	@Override
	protected final void onProgressUpdate(Integer[] values) { }

	@Override
	protected final Integer doInBackground(String[] urls)
	{
		Integer result = -1;
		this.downloading = true;
		HttpURLConnection conn = null;
		FileOutputStream output = null;

		try
		{
			String url = urls[0];
			File dir = new File(Environment.getExternalStorageDirectory(), "/Emit/Temp/");
			if (!dir.exists())
				dir.mkdirs();
			// Every download uses the same temp.mp3, and FileOutputStream truncates it, so a new
			// run overwrites the previous file.
			this.tempFile = new File(dir, "temp.mp3");
			this.filePath = this.tempFile.getAbsolutePath();
			output = new FileOutputStream(this.tempFile);

			URL u = new URL(url);
			conn = (HttpURLConnection)u.openConnection();

			// A stall longer than 2000 ms throws an IOException that ends the loop, leaving result
			// at the byte count written so far.
			conn.setReadTimeout(2000);
			conn.connect();

			InputStream inputs = new BufferedInputStream(conn.getInputStream());

			this.totalBytes = conn.getContentLength();
			// Progress is reported about every 2%. For example, 5,000,000 / 50 gives a report
			// every 100,000 bytes. With an unknown length (-1) or fewer than 50 bytes, this is 0,
			// so every chunk is reported.
			int partialBytes = this.totalBytes / 50;
			result = 0;
			int downloadedBytes = 0;
			// byte count at the last progress report
			int publishedBytes = 0;
			int bytesRead = 0;
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, and the > 0 test stops there.
			while ((bytesRead = inputs.read(buffer, 0, buffer.length)) > 0)
			{
				// The chunk just read is dropped on cancel, so the file holds only bytes counted
				// before it.
				if (isCancelled())
					break;
				output.write(buffer, 0, bytesRead);
				downloadedBytes += bytesRead;
				result = downloadedBytes;
				if (downloadedBytes >= publishedBytes + partialBytes)
				{
					publishProgress(new Integer[] { downloadedBytes, this.totalBytes });
					publishedBytes = downloadedBytes;
				}
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			// Runs on success, failure and cancel alike, so the file is closed before either
			// callback reads filePath.
			if (conn != null)
				conn.disconnect();
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return result;
	  }
}

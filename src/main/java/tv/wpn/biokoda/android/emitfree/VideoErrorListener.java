/*
 * Handles a playback error in the video activity. If the report_crash preference is on, which is
 * its default, it builds a JSON report of the HLS flag, both error codes, the nanoseconds since
 * startNanos and the device model, and sends it on a new thread through StreamCrashReporter. It
 * then shows a toast and closes the player.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

final class VideoErrorListener implements OnErrorListener {
	private PlayerVideoActivity activity;
	
	VideoErrorListener(PlayerVideoActivity activity) {
		this.activity = activity;
	}

	public final boolean onError(MediaPlayer mp, int what, int extra) {
		long elapsedNanos = System.nanoTime() - activity.startNanos;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean sendCrashReport = sharedPrefs.getBoolean("report_crash", true);
		if (sendCrashReport) {
			JSONObject report = new JSONObject();
			try {
				report.put("hls", activity.useHlsHack);
				report.put("what", what);
				report.put("extra", extra);
				report.put("elapsedNano", elapsedNanos);
				report.put("device", Build.MODEL);
				//执行一次StreamCrashReporter实例里的run(),把用户错误报告传到服务端的文件
				new Thread(new StreamCrashReporter(this, report)).start();
			} catch (JSONException jsonException) {
				
			}
		}

		Toast.makeText(activity, "Something went wrong!", Toast.LENGTH_SHORT).show();
		activity.closePlayer();
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		return true;
	}
}

package tv.wpn.biokoda.android.emitfree.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import tv.wpn.biokoda.android.emitfree.Emit;

/**
 * Utilities for checking for and dealing with HLS.
 */
public final class HlsSupport {

	/**
	 * Reference to the common SharedPreferences object.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Checks if HTTP Live Streaming is supported.
	 * @return support status.
	 */
	public static boolean supportsHttpLive() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;
	}

	/**
	 * Checks if the device supports HTTP Live Streaming and that that feature
	 * is enabled for the application.
	 * @param context Activity to associate the check with.
	 * @return support status.
	 */
	public static boolean isHlsAllowed(final Activity context) {
		final Emit app = (Emit) context.getApplication();
		if (!app.hlsEnabled) {
			return false;
		}
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;
	}

	/**
	 * Determines the prefix for HLS stream URLs: http:// on newer devices,
	 * httplive:// or http:// on older ones depending on the stagefright player
	 * setting and the device, and an empty string where HLS is unsupported.
	 *
	 * @return String prefix to apply to HLS stream URLs.
	 */
	private static String detectStreamPrefix() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			return "http://";
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			String currentProperties = readBuildProp();
			if (currentProperties != null && currentProperties.length() > 0) {
				if (currentProperties.contains("media.stagefright.enable-player=true")) {
					return "httplive://";
				}
				if (currentProperties.contains("media.stagefright.enable-player=false")) {
					return "http://";
				}
			}
			if (MediaFormats.supportedDevices.contains(Build.DEVICE)) {
				return "http://";
			} else {
				return "httplive://";
			}
		}
		return "";
	}

	/**
	 * Return whether HLS playback is desired by the user. This defaults to true
	 * if it has not been set by the user.
	 *
	 * @param context Activity to bind to.
	 * @return Whether HLS should be used w/ active stream.
	 */
	public static boolean isHlsPlaybackEnabled(final Activity context) {
		if (prefs == null) {
			prefs = getPrefs(context);
		}
		if (!isHlsAllowed(context)) {
			return false;
		} else {
			if (prefs.contains("hls_playback")) {
				return prefs.getBoolean("hls_playback", true);
			} else {
				if (HlsSupport.isHlsAllowed(context)) {
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("hls_playback", true);
					editor.commit();
				}
				return true;
			}
		}
	}

	/**
	 * Read in the build.props file.
	 *
	 * @return String representation of build props.
	 */
	private static String readBuildProp() {
		final StringBuilder propInput = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(new File("/system/build.prop")));
			String line;
			while ((line = reader.readLine()) != null) {
				propInput.append(line + "\n");
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return propInput.toString();
	}

	/**
	 * Check the saved default stream prefix setting, if none
	 * saved attempt to detect the prefix for HLS streams (httplive://).
	 *
	 * @param context Activity to bind to.
	 * @return The prefix string for HLS stream URLs.
	 */
	public static String getHlsPrefix(final Activity context) {
		if (prefs == null) {
			prefs = getPrefs(context);
		}
		if (prefs.contains("hls_detected_prefix")) {
			return prefs.getString("hls_detected_prefix", detectStreamPrefix());
		} else {
			final String prefix = detectStreamPrefix();
			if (prefix != null && prefix.length() > 0) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("hls_detected_prefix", prefix);
				editor.commit();
				return prefix;
			} else {
				return "";
			}
		}
	}

	/**
	 * Get a handle to the SharedPreferences. If it is not yet available find it.
	 * @param context Activity to bind to.
	 * @return SharedPreferences for this app.
	 */
	private static SharedPreferences getPrefs(final Activity context) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return prefs;
	}
}

/*
 * Fetches the playing file's JSON info, by a secure request with the app key when the activity's
 * useSecureInfoPath is set or by plain HTTP otherwise. When the info lists more than one audio
 * track, it fills the activity's track map and marks tracks as available. It runs off the UI
 * thread, so after writing those shared activity fields it posts audioTracksUpdater to the UI
 * thread to show them.
 */
package tv.wpn.biokoda.android.emitfree;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.wpn.biokoda.android.emitfree.util.HttpUtil;
import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;

/**
 * Loads the JSON info of the playing file and reads its audio tracks.
 * */
final class FileInfoLoader implements Runnable {
	private PlayerVideoActivity activity;
	private final Emit emit;
	
	FileInfoLoader(PlayerVideoActivity activity, Emit emit) {
		this.activity = activity;
		this.emit = emit;
	}

	public final void run() {
		final String jsonString;
		JSONObject jsonObject;
		
		if (activity.useSecureInfoPath) {
			jsonString = SecureHttpUtil.secureGet(activity.fileInfoPath, activity.secureFileInfoPath, emit.key, 5, false);
		} else {
			jsonString = HttpUtil.getHttp(activity.fileInfoPath);
		}
		
		// A null or empty response, or malformed JSON caught below, leaves every track field of
		// the activity untouched.
		if ((jsonString != null) && (jsonString.length() > 0)) {
			try {
				jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("audiotracks")) {
					JSONArray audioTrackArray = jsonObject.getJSONArray("audiotracks");
					activity.audioTrackCount = audioTrackArray.length();
					// With zero or one track only audioTrackCount changes, so audioTracksAvailable
					// keeps whatever value it had.
					if (activity.audioTrackCount > 1) {
						activity.audioTracksAvailable = true;
						activity.audioTrackIndex = 0;
						// LinkedHashMap keeps the tracks in JSON order, and a repeated id replaces
						// the earlier name.
						activity.audioTracks = new LinkedHashMap<String, String>(activity.audioTrackCount);
						for (int i = 0; i < activity.audioTrackCount; i++) {
							JSONObject audioTrackObject = audioTrackArray.getJSONObject(i);
							String id = audioTrackObject.optString("id");
							String name = audioTrackObject.optString("name");
							activity.audioTracks.put(id, name);
						}
						
						activity.runOnUiThread(activity.audioTracksUpdater);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}

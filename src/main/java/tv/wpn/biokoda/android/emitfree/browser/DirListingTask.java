/*
 * Background task that turns one server JSON listing into a single list of directories followed by
 * files. doInBackground creates fresh lists and parseResponse fills them from the first Request's
 * response. Both lists are then sorted by name, ignoring case, and special folders are appended
 * after sorting. onPostExecute hands the combined list to the controller; for root listings it
 * also records the server version and reapplies features. version and encodedDir are written on
 * the worker thread and read later in onPostExecute.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.wpn.biokoda.android.emitfree.util.MediaFormats;

public final class DirListingTask extends AsyncTask {
	private NavigationController browser = null;
	private ArrayList dirs = null;
	private ArrayList files = null;
	/**
	 * Taken from the response's "version" key; it stays 0 if that key is absent.
	 */
	private volatile int version = 0;

	/**
	 * Set only when the response has an "encdir" key. It is added after sorting, so it stays at
	 * the end of the directories.
	 */
	private volatile EmitEncodedDir encodedDir = null;
	private Comparator fileComparator = new FileNameComparator(this);
	private Comparator dirComparator = new DirNameComparator(this);
	/**
	 * When true, the Downloaded folder is added and the version is stored in onPostExecute.
	 */
	private volatile boolean atRoot;

	public DirListingTask(NavigationController browser, boolean atRoot) {
		this.browser = browser;
		this.atRoot = atRoot;
	}

	/**
	 * "itunes" in any case stays as it is. Other paths get forward slashes and one trailing slash,
	 * e.g. "Movies\2010" becomes "Movies/2010/". An empty path becomes "/".
	 */
	private static String normalizePath(String path) {
		if (path.toLowerCase().equals("itunes")) {
			return path;
		} else {
			String newPath = path.replace("\\", "/");
			if (!newPath.endsWith("/")) newPath += "/";
			return newPath;
		}
	}

	/**
	 * The dirs and files lists must already exist, which doInBackground ensures. On a JSON error
	 * both lists are emptied, but version or encodedDir may already have been set.
	 */
	private void parseResponse(String response, String path) {
		Log.i("Emit", "Parsing response");
		
		
		// A null or empty response leaves both lists empty.
		if (response == null || response.equals("")) {
			Log.i("Emit", "BrowseActivity: Read content response with empty string.");
		} else {
			try {
				
				JSONObject jsonObj = new JSONObject(response);
				if (jsonObj.has("version")) version = jsonObj.getInt("version");

				if (jsonObj.has("encdir")) {
					String encodedDirPath = normalizePath(jsonObj.getString("encdir")); 
					encodedDir = new EmitEncodedDir(encodedDirPath, "Encoded", false);
				}

				// An empty "dirs" string is skipped. Any other value must parse as an array, or a
				// JSONException is thrown.
				if (jsonObj.has("dirs") && !jsonObj.getString("dirs").equals("")) {
					JSONArray dirJsonArray = jsonObj.getJSONArray("dirs");

					for(int i = 0; i < dirJsonArray.length(); i++) {
						String name = dirJsonArray.getString(i);
						String relativePath = normalizePath(name);
						// Child paths join the parent with exactly one slash. For example, parent
						// "Movies" and name "2010" give "Movies/2010/", while an empty parent
						// gives "2010/".
						if (path.length() > 0) 
							if (path.charAt(path.length() - 1) == '/')
								dirs.add(new EmitDir(path + relativePath, name));
							else
								dirs.add(new EmitDir(path + "/" + relativePath, name));
						else
							dirs.add(new EmitDir(relativePath, name));
					}
				}

				if (jsonObj.has("files")) {
					String filesValue = jsonObj.getString("files");

					if (!filesValue.equals("")) {

						JSONArray filesArray = jsonObj.getJSONArray("files");
						for (int i = 0; i < filesArray.length(); i++) {
							JSONObject fileObj = filesArray.getJSONObject(i);

							String url = "";
							String name = "";
							String songPath = "";
							String album = "";
							String artist = "";

							if (fileObj.has("url")) url = fileObj.getString("url");
							if (fileObj.has("name")) name = fileObj.getString("name");
							if (fileObj.has("path")) songPath = fileObj.getString("path");
							if (fileObj.has("Artist")) artist = fileObj.getString("Artist");
							if (fileObj.has("album")) album = fileObj.getString("album");

							String status = "";
							if (fileObj.has("status"))
								status = fileObj.getString("status");

							// Any artist or album marks a library track, and the missing one
							// becomes "Unknown". Such entries skip the name, hidden-file and
							// extension checks below.
							if (artist.length() > 0 || album.length() > 0) {
								if (album.length() == 0) album = "Unknown";
								if (artist.length() == 0) artist = "Unknown";

								files.add(new EmitItunesFile(url, name, songPath, artist, album));
							} else {

								// Entries with no name, or with a name starting with a dot, are
								// dropped.
								if (name.length() == 0) continue;
								if (name.charAt(0) == '.') continue;

								// An "encoding" or "queued" status takes priority over the
								// extension, so such entries always become encode items.
								if (status.length() > 0 && (status.equals("encoding") || status.equals("queued"))) {
									files.add(new EmitEncodeFile(url, name, status));
									continue;
								}

								String ext = "";
								// The extension is the text after the last dot, upper-cased; for
								// example, "clip.Emit.mp4" gives "MP4". Names without a dot, or
								// with an extension not found in any list, are not added.
								if (name.contains(".")) ext = name.substring(name.lastIndexOf(".") + 1).toUpperCase();

								if (ext.length() != 0) {
									if (MediaFormats.subtitleExtensions.contains(ext)) {
										files.add(new EmitSubtitleFile(url, name));
									} else if (MediaFormats.videoExtensions.contains(ext)) {
										// A video that has any status and a name ending in
										// ".emit.mp4" (in any case) becomes an encode item instead
										// of a playable video.
										if (status.length() > 0 && name.toUpperCase().endsWith(".EMIT.MP4"))
											files.add(new EmitEncodeFile(url, name, status));
										else {
											// The boolean flag is true only for MKV videos.
											if(ext.equals("MKV"))
												files.add(new EmitVideoFile(url, name, true));
											else
												files.add(new EmitVideoFile(url, name, false));
										}
									} else if (MediaFormats.audioExtensions.contains(ext)) {
										files.add(new EmitAudioFile(url, name));
									}
								}
							}
						}
					}
				}

			} catch (JSONException e) {
				Log.e("Emit", "BrowseActivity: Read content response with JSON EXCEPTION: " + e.toString());
				// Clearing both lists means a malformed response yields no parsed entries, leaving
				// only the special folders added later.
				if (this.dirs != null) this.dirs.clear();
				if (this.files != null) this.files.clear();
			}

			Log.i("Emit", "BrowseActivity: Read content response: " + response);
		}
		Log.i("Emit", "Parse completed");
	}

	@Override
	protected final Object doInBackground(Object... args) {
		dirs = new ArrayList();
		files = new ArrayList();

		// Only the first request is parsed
		Request[] requestList = (Request[]) args;
		Request r = requestList[0];

		parseResponse(r.getResponse(), r.getPath());

		// Sort the dirs and files
		Collections.sort(dirs, dirComparator);
		Collections.sort(files, fileComparator);

		// Special folders are appended after sorting, so Downloaded (root only) and then the
		// encoded folder come after the sorted directories.
		if (this.atRoot) this.dirs.add(new EmitDownloadedDir("/Downloaded/", "Downloaded videos"));
		if (encodedDir != null) this.dirs.add(encodedDir);

		// Directories come first and files follow, all in one list.
		ArrayList dirsAndFiles = new ArrayList(dirs.size() + files.size());
		dirsAndFiles.addAll(dirs);
		dirsAndFiles.addAll(files);

		return dirsAndFiles;
	}

	@Override
	protected final void onPostExecute(Object result) {
		browser.showResults((ArrayList) result);
		
		// The server version is stored only for root listings; it is 0 if the response
		// had none.
		if (this.atRoot) {
			browser.getApp().serverVersion = this.version;
			// This runs after serverVersion is stored, so it sees the version from this listing.
			browser.applyFeatures();
		}

	}
}

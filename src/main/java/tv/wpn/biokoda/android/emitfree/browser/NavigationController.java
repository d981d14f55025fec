/*
 * Drives directory browsing against a media server: it keeps a breadcrumb trail of entered
 * directories, shown as views in a horizontal menu, and loads listings either from a local JSON
 * cache or over HTTP. loadRoot and loadDir either use a cached JSON string or build a plain or
 * secure request, and sendRequest runs it on a RequestTask. onResult caches the raw response under
 * the current directory's path and hands it to a DirListingTask through parseResponse. The
 * directories list and the menu's child views are kept index-aligned, so addMenuEntry,
 * popDirectory and navigateTo change both together and restyle the neighbouring items. The class
 * also starts and cancels server-side encodes and maps the server version onto the application's
 * feature flags.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

import tv.wpn.biokoda.android.emitfree.BrowseActivity;
import tv.wpn.biokoda.android.emitfree.Emit;
import tv.wpn.biokoda.android.emitfree.R;
import tv.wpn.biokoda.android.emitfree.servers.Server;

public final class NavigationController {
	final BrowseActivity activity;
	/**
	 * Decides whether listings are read from and written to the directory cache; applyFeatures
	 * overwrites it with the server's cache support.
	 */
	private boolean useCache = false;
	private boolean secure = false;
	/**
	 * Read from the application only when secure is set; while it is null, both loaders build the
	 * plain URLs even in secure mode.
	 */
	private byte[] secureKey = null;
	/**
	 * Set by loadRoot and cleared by loadDir, then captured by each DirListingTask that
	 * parseResponse creates.
	 */
	private boolean atRoot = false;
	/**
	 * May be null at construction; resolveServer fills it from the application's currentServer
	 * before the first network request.
	 */
	private Server server = null;
	/**
	 * Device id placed in the /c/<id>/ path of secure requests.
	 */
	private String androidId = "";
	/**
	 * The directory being loaded; onResult stores each response in the cache under this
	 * directory's path.
	 */
	EmitDir currentDir = null;
	/**
	 * Not reassigned here, so every request built here carries "/".
	 */
	private String currentPath = "/";
	/**
	 * True from the moment a network request is about to be sent until onResult runs; cache hits
	 * leave it unchanged.
	 */
	private boolean loading = false;

	/**
	 * Breadcrumb trail of EmitDir entries; entry i corresponds to child view i of menuLayout, and
	 * the last entry is the deepest directory.
	 */
	ArrayList directories = null;

	private DirCacheList cache = null;

	/**
	 * One listener shared by every menu item; it is attached only when an item is first created.
	 */
	private View.OnClickListener itemClickListener = new DirClickListener(this);
	HorizontalScrollView scrollView;

	private LinearLayout menuLayout;

	/**
	 * Requires the activity's layout to contain the horizontalMenu and horizontalScrollMenu views,
	 * because both are looked up here and used later without null checks. The hierarchy listener
	 * is attached before any item is added, so it also sees the first root entry.
	 */
	public NavigationController(Server server, BrowseActivity activity,
			final boolean useCache, final boolean secure) {
		this.activity = activity;
		this.useCache = useCache;
		this.secure = secure;
		if (this.secure) {
			this.secureKey = getApp().key;
		}

		this.androidId = Settings.Secure.getString(
				this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The device id is also stored on the application as deviceId.
		getApp().deviceId = this.androidId;

		this.cache = new DirCacheList();

		// keep track of entered directories
		this.directories = new ArrayList();

		this.server = server;

		this.menuLayout = (LinearLayout) this.activity
				.findViewById(R.id.horizontalMenu);
		this.scrollView = (HorizontalScrollView) this.activity
				.findViewById(R.id.horizontalScrollMenu);

		this.menuLayout.setOnHierarchyChangeListener(new HierarchyListener(this));

	}

	/**
	 * Creates a breadcrumb view (isNewItem) or restyles an existing one (layout) for position in a
	 * trail of directoriesSize entries. Position 0 uses the root layout with an icon; other
	 * positions use a text item. The last item gets the selected style, the one before it
	 * middle_last, and the rest middle. Example: with 3 entries, position 0 gets the white icon
	 * and middle, position 1 middle_last and position 2 selected. With a single entry, the root
	 * shows the plain icon on the selected background. The view id is set to the position only on
	 * creation.
	 */
	private RelativeLayout inflateMenuItem(RelativeLayout layout,
			int position, int directoriesSize, boolean isNewItem) {

		LayoutInflater inflater = this.activity.getLayoutInflater();
		RelativeLayout result;

		if (position == 0) {
			if (isNewItem) {
				result = (RelativeLayout) inflater.inflate(
						R.layout.navigation_root_item, null, true);
				result.setId(position);
			} else {
				result = layout;
			}

			ImageView image = (ImageView) result.findViewById(R.id.itemIcon);

			if (directoriesSize == 2) {
				image.setImageResource(R.drawable.icon_antenna_white);
				result.setBackgroundResource(R.drawable.navigation_item_middle_last);
			} else if (directoriesSize > 2) {
				image.setImageResource(R.drawable.icon_antenna_white);
				result.setBackgroundResource(R.drawable.navigation_item_middle);
			} else {
				image.setImageResource(R.drawable.icon_antenna);
				result.setBackgroundResource(R.drawable.navigation_item_selected);
			}

		} else {

			if (isNewItem) {
				result = (RelativeLayout) inflater.inflate(
						R.layout.navigation_item, null, true);
				result.setId(position);
			} else {
				result = layout;
			}

			TextView textView = (TextView) result.findViewById(R.id.itemText);

			if (position == directoriesSize - 1) {
				result.setBackgroundResource(R.drawable.navigation_item_selected);
				textView.setTextColor(this.activity.getResources().getColor(
						R.color.navigation_item_text_selected));
			} else if (position == directoriesSize - 2) {
				result.setBackgroundResource(R.drawable.navigation_item_middle_last);
				textView.setTextColor(this.activity.getResources().getColor(
						R.color.navigation_item_text));
			} else {
				result.setBackgroundResource(R.drawable.navigation_item_middle);
				textView.setTextColor(this.activity.getResources().getColor(
						R.color.navigation_item_text));
			}

		}

		if (isNewItem) {
			result.setOnClickListener(this.itemClickListener);
		}

		return result;

	}

	/**
	 * Builds the encode parameter string. width is always included, and a -1 bitRate, fps or
	 * audioBitRate leaves that parameter out. Example: (640, 1000, 25, -1) gives
	 * "?width=640&bitrate=1000&fps=25" before encoding. The whole string, including ?, & and =,
	 * goes through Uri.encode, so those characters reach the server percent-escaped.
	 */
	private static String buildQuery(int width, int bitRate, int fps,
			int audioBitRate) {

		StringBuilder sb = new StringBuilder();

		sb.append("?width=");
		sb.append(width);

		if (bitRate != -1) {
			sb.append("&bitrate=");
			sb.append(bitRate);
		}

		if (fps != -1) {
			sb.append("&fps=");
			sb.append(fps);
		}

		if (audioBitRate != -1) {
			sb.append("&abr=");
			sb.append(audioBitRate);
		}

		return Uri.encode(sb.toString());
	}

	/**
	 * Only "refresh" has an effect; other actions are ignored.
	 */
	private void handleAction(final String action) {
		if (action.equals("refresh")) {

			// Guards against a refresh before the menu or the trail exists, for example when
			// setDirectories is given null.
			if (this.menuLayout == null || this.directories == null) {
				return;
			}

			// Every view is rebuilt rather than patched, so each one is styled for the current
			// trail length and gets a fresh id and click listener.
			this.menuLayout.removeAllViews();

			for (int i = 0; i < this.directories.size(); i++) {
				this.menuLayout.addView(createMenuItem(
						(EmitDir) this.directories.get(i), i));
			}

		}
	}

	/**
	 * Appends dir to the trail and a new view at the end of the menu. Before adding, it restyles
	 * the views that were last and second-to-last using the size the trail will have after the add
	 * (currentSize + 1). Example: with 2 items shown, item 1 becomes middle_last and item 0 the
	 * white-icon middle style, and the new item is created at position 2 as selected. The menu and
	 * the trail must have the same length beforehand.
	 */
	private void addMenuEntry(final String action, final EmitDir dir) {

		if (action.equals("add")) {

			this.directories.add(dir);

			// adjust the previously last item (now becomes one before last)
			// appearance

			int currentSize = this.menuLayout.getChildCount();

			if (currentSize > 0) {

				inflateMenuItem((RelativeLayout) this.menuLayout
						.getChildAt(currentSize - 1), currentSize - 1,
						currentSize + 1, false);

				// also adjust the item before it

				if (currentSize > 1) {

					inflateMenuItem((RelativeLayout) this.menuLayout
							.getChildAt(currentSize - 2), currentSize - 2,
							currentSize + 1, false);

				}
			}

			// create new item at last
			this.menuLayout.addView(createMenuItem(dir,
					this.directories.size() - 1));

		}
	}

	/**
	 * Makes dir current and, when animate is set, adds it to the breadcrumb. A non-empty cached
	 * JSON string is parsed directly. Otherwise it POSTs {"path" : <quoted path>} to /dircontent,
	 * either under /c/<device id>/ with the secure key or on the plain URL. dir is dereferenced on
	 * every path, so it must not be null.
	 */
	private void loadDir(final EmitDir dir, final boolean animate,
			final boolean dontCache) {

		this.atRoot = false;
		this.currentDir = dir;

		if (this.currentDir != null && animate) {
			addMenuEntry("add", this.currentDir);
		}

		// load from local cache if there
		String cachedJson = null;

		// Encoded directories skip the cache read, so they are fetched every time; dontCache
		// forces a fetch for a single call.
		if (this.useCache && !dontCache
				&& !(dir instanceof EmitEncodedDir)) {

			cachedJson = this.cache.getValue(this.currentDir.getPath());

		}

		// An empty cached string counts as a miss and triggers a fetch.
		if (this.useCache && cachedJson != null && cachedJson.length() > 0) {

			parseResponse(new Request("", "", "", dir.getPath(),
					this.currentPath, cachedJson));

		} else {

			this.loading = true;

			if (this.server == null) {
				resolveServer();
			}

			// Secure mode needs both the flag and a key; without a key the plain request below is
			// sent.
			if (this.secure && this.secureKey != null) {

				String url = "http://"
						+ this.server.ip
						+ ":"
						+ this.server.port
						+ String.format("/c/%s/", this.androidId)
						+ "/dircontent";

				// JSONObject.quote escapes quotes and backslashes in the path, so the body stays
				// valid JSON.
				String postData = "{\"path\" : " + JSONObject.quote(dir.getPath()) + "}";

				SecureRequest request = new SecureRequest("securePost", url,
						postData, dir.getPath(), "", "", "", postData,
						this.secureKey);

				sendRequest(request);

			} else {

				String url = "http://" + this.server.ip + ":"
						+ this.server.port + "/dircontent";

				String postData = "{\"path\" : " + JSONObject.quote(dir.getPath()) + "}";

				Request request = new Request("post", url, postData,
						dir.getPath(), this.currentPath);

				sendRequest(request);

			}
		}

	}

	/**
	 * Styles the view using the current trail length, so dir must already have been added to
	 * directories. Only non-root positions get a text label, set to the directory's name.
	 */
	private RelativeLayout createMenuItem(final EmitDir dir,
			final int position) {

		RelativeLayout menuItem = inflateMenuItem(null, position,
				this.directories.size(), true);

		if (position > 0) {
			((TextView) menuItem.findViewById(R.id.itemText)).setText(dir
					.getName());
		}

		return menuItem;

	}

	/**
	 * Shows the progress message first, then runs the request asynchronously on a RequestTask that
	 * is given this controller.
	 */
	private void sendRequest(final Request request) {

		activity.showProgress(this.activity.getResources().getString(R.string.requestData));
		new RequestTask(this).execute(new Request[] { request });

	}

	/**
	 * Fetches the root configuration instead of a directory listing. A new EmitDir for "/" becomes
	 * currentDir, so cached data and responses for the root are stored under "/". On a miss, the
	 * plain request is a GET of /cfg; the secure request is a secureGet of /c/<device id>/ with
	 * "/cfg" passed as a separate argument.
	 */
	private void loadRoot(boolean animate, boolean dontCache) {

		this.atRoot = true;

		// pretend we are here
		this.currentDir = new EmitDir("/", "",
				true);

		if (this.currentDir != null && animate) {
			addMenuEntry("add", this.currentDir);
		}

		// load from local cache if there
		String cachedJson = null;

		if (this.useCache && !dontCache) {

			cachedJson = this.cache.getValue(this.currentDir.getPath());

		}

		if (this.useCache && cachedJson != null && cachedJson.length() > 0) {

			parseResponse(new Request("", "", "", "", this.currentPath,
					cachedJson));

		} else {

			this.loading = true;

			if (this.server == null) {
				resolveServer();
			}

			if (this.secure && this.secureKey != null) {

				String url = "http://"
						+ this.server.ip
						+ ":"
						+ this.server.port
						+ String.format("/c/%s/", this.androidId);

				SecureRequest request = new SecureRequest("secureGet", url, "",
						"", "", "", "/cfg", "", this.secureKey);

				sendRequest(request);

			} else {

				String url = "http://" + this.server.ip + ":"
						+ this.server.port + "/cfg";

				Request request = new Request("get", url, "", "", "");
				sendRequest(request);

			}
		}

	}

	/**
	 * atRoot is read at this moment, so the task reflects whichever loader ran last.
	 */
	private void parseResponse(final Request response) {
		activity.showProgress(this.activity.getResources().getString(R.string.parseData));
		DirListingTask task = new DirListingTask(this, this.atRoot);
		task.execute(new Request[] { response });
	}

	private void resolveServer() {

		this.server = getApp().currentServer;

	}

	/**
	 * Replaces the trail wholesale and rebuilds every menu view to match it.
	 */
	public final void setDirectories(final ArrayList dirs) {

		this.directories = dirs;
		this.handleAction("refresh");

	}

	/**
	 * Sets currentDir to the last entry of the trail; leaves it unchanged when the trail is null
	 * or empty.
	 */
	public final void setCurrentDir(final EmitDir dir) {

		if (this.directories != null && this.directories.size() > 0) {
			this.currentDir = (EmitDir) this.directories
					.get(this.directories.size() - 1);
		}

	}

	/**
	 * Truncates the trail to entries 0..menuPosition, rebuilds the menu, and then reloads without
	 * adding a breadcrumb (animate false). Example: a trail of 4 with menuPosition 1 keeps entries
	 * 0 and 1. menuPosition must be in range, or subList throws. An encoded entry reloads the root
	 * configuration instead of a listing.
	 */
	public final void navigateTo(final EmitDir dir, final int menuPosition) {

		// clear items after the one we selected

		this.directories.subList(menuPosition + 1, this.directories.size())
				.clear();

		// refresh layout
		handleAction("refresh");

		if (dir.getEncoded()) {

			loadRoot(false, false);

		} else {

			loadDir(dir, false, false);

		}

	}

	public final void openDir(final EmitDir dir, final boolean animate) {
		loadDir(dir, animate, false);
	}

	/**
	 * Sends the URI-encoded file path to /killenc/ on a CancelEncodeTask. server must already be
	 * set, because this method does not call resolveServer.
	 */
	public final void killEncode(final EmitEncodeFile encode) {

		String url = "http://" + this.server.ip + ":" + this.server.port
				+ "/killenc/";
		String data = encode.getPath();

		String encodedFile = Uri.encode(data);

		new CancelEncodeTask(this).execute(new String[] { url, encodedFile });
	}

	/**
	 * Reads the encode settings. Bitrate comes from 3g_preencode_bitrate (default 400) in low
	 * quality, or preencode_bitrate (default 1000) otherwise. Frame rate is 12 when the bitrate is
	 * below 500, otherwise 25. Width defaults to half or all of the display width. The audio
	 * bitrate is stored as a string and parsed, so a non-numeric value throws
	 * NumberFormatException. Example: low quality with defaults gives bitrate 400, fps 12 and half
	 * the display width.
	 */
	public final void startEncode(final EmitVideoFile video,
			final String selectedSubtitleFile, final boolean lowVideoQuality) {

		if (this.server == null) {
			resolveServer();
		}

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this.activity);

		int videoBitRate;

		if (lowVideoQuality) {
			videoBitRate = settings.getInt("3g_preencode_bitrate", 400);
		} else {
			videoBitRate = settings.getInt("preencode_bitrate", 1000);
		}

		int fps = 25;

		if (videoBitRate < 500) {
			fps = 12;
		}

		WindowManager windowManager = (WindowManager) this.activity
				.getSystemService(Context.WINDOW_SERVICE);

		int videoRes;

		if (lowVideoQuality) {

			videoRes = settings.getInt("3g_video_resolution",
					(windowManager.getDefaultDisplay().getWidth() / 2));

		} else {

			videoRes = settings.getInt("video_resolution", windowManager
					.getDefaultDisplay().getWidth());
		}

		int audioBitRate = Integer.parseInt(settings.getString(
				"audio_bitrate", "128"));

		String url = "http://" + this.server.ip + ":" + this.server.port
				+ "/encode/";

		String data = null;

		// The encoded subtitle path, when present, is appended after a slash following the query.
		if (selectedSubtitleFile == null) {
			data = Uri.encode(video.getPath())
					+ buildQuery(videoRes, videoBitRate, fps, audioBitRate);
		} else {
			data = Uri.encode(video.getPath())
					+ buildQuery(videoRes, videoBitRate, fps, audioBitRate)
					+ "/" + Uri.encode(selectedSubtitleFile);
		}

		new StartEncodeTask(this).execute(new String[] { url, data });

	}

	/**
	 * A null response is treated as a failed connection: progress is hidden and the activity asks
	 * for a password. Otherwise the raw JSON is cached under currentDir's path when caching is on,
	 * then parsed. loading is cleared in both cases.
	 */
	public final void onResult(final Request response) {

		this.loading = false;

		if (response.getResponse() == null) {
			// fail to connect

			this.activity.hideProgress();
			this.activity.requestPassword();

		} else {

			if (this.useCache) {

				String json = response.getResponse();

				if (this.useCache) {
					this.cache.putEntry(this.currentDir.getPath(), json);
				}

			}

			this.parseResponse(response);
		}

	}

	public final void reload(final boolean animate) {

		loadRoot(animate, false);

	}

	/**
	 * currentDir must be set, for example by a previous load or setCurrentDir; an encoded current
	 * directory reloads the root.
	 */
	public final void load(final boolean animate, final boolean dontCache) {

		if (this.currentDir.getEncoded()) {
			loadRoot(animate, dontCache);
		} else {
			loadDir(this.currentDir, animate, dontCache);
		}

	}

	public final boolean isLoading() {

		return this.loading;

	}

	public final ArrayList getDirectories() {

		return this.directories;

	}

	/**
	 * Replaces the cache's entries with the given list; getCachedList returns the cache's entries.
	 */
	public final void storeCache(final ArrayList entries) {

		this.cache.setEntries(entries);

	}

	public final Emit getApp() {

		return (Emit) this.activity.getApplication();

	}

	public final void showResults(final ArrayList entries) {

		this.activity.setItems(entries);

	}

	public final ArrayList getCachedList() {

		return this.cache.getEntries();

	}

	public final boolean hasCurrentDir() {

		return this.currentDir != null;

	}

	/**
	 * Feature flags follow the server version: 2+ json/cache, 3+ encode/subtitles, 4+
	 * secure/download, 5+ wake lock, 8+ shadow copy. Below 4 secureConnection is also switched off.
	 * The update toast is shown once per activity instance.
	 */
	public final void applyFeatures() {

		Emit emitApp = (Emit) this.activity.getApplication();

		if (emitApp.serverVersion >= 2) {

			emitApp.jsonSupported = true;
			emitApp.cacheSupported = true;

		} else {

			emitApp.jsonSupported = false;
			emitApp.cacheSupported = false;
		}
		// The constructor's useCache value is replaced here by the server's capability.
		this.useCache = emitApp.cacheSupported;

		if (emitApp.serverVersion >= 3) {

			emitApp.encodeSupported = true;
			emitApp.subtitleSupported = true;

		} else {

			emitApp.encodeSupported = false;
			emitApp.subtitleSupported = false;

		}

		if (emitApp.serverVersion >= 4) {

			emitApp.secureSupported = true;
			emitApp.downloadSupported = true;

		} else {

			emitApp.secureSupported = false;
			emitApp.secureConnection = false;
			emitApp.downloadSupported = false;
		}

		if (emitApp.serverVersion >= 5) {
			emitApp.allowWakeLock = true;
		} else {
			emitApp.allowWakeLock = false;
		}

		if (emitApp.serverVersion >= 8) {
			emitApp.allowShadowCopy = true;
		} else {
			emitApp.allowShadowCopy = false;
		}

		if (emitApp.serverVersion < 8 && this.activity.updateWarningShown == false) {
			this.activity.updateWarningShown = true;
			Toast.makeText(this.activity,
					"Please update your Emit desktop application!",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Returns the directory to show after going up one level. With one entry, it returns that
	 * entry, or null when currentDir is encoded. With more than one, it removes the last entry and
	 * its view, restyles the new last two views for the smaller size, and returns the new last
	 * entry. An empty trail returns null. Example: for [root, A, B], B is removed, A becomes
	 * selected, the root becomes white-icon middle_last, and A is returned.
	 */
	public final EmitDir popDirectory() {

		// adjust menu and return the previous directory (one level up)

		EmitDir result = null;

		if (this.directories.size() == 1) {

			if (this.currentDir != null
					&& this.currentDir.getEncoded()) {
				result = null;
			} else {
				result = (EmitDir) this.directories.get(0);
			}

		} else if (this.directories.size() > 1) {

			int idx = this.directories.size() - 1;
			String action = "remove";

			if (action.equals("remove")) {

				this.directories.remove(idx);
				this.menuLayout.removeViewAt(idx);

				// revert the appearance
				int currentSize = this.menuLayout.getChildCount();

				if (currentSize > 0) {

					inflateMenuItem((RelativeLayout) this.menuLayout
							.getChildAt(currentSize - 1), currentSize - 1,
							currentSize, false);

					// also adjust the item before it

					if (currentSize > 1) {

						inflateMenuItem((RelativeLayout) this.menuLayout
								.getChildAt(currentSize - 2), currentSize - 2,
								currentSize, false);

					}

				}
			}

			result = (EmitDir) this.directories
					.get(this.directories.size() - 1);
		}

		return result;

	}

}

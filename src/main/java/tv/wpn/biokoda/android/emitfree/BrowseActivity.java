/*
 * Shows one server's media listing in a list and turns taps and context-menu choices into
 * playback, encode and download requests, building every URL from the current server's ip and
 * port. NavigationController holds the directory stack, the cache and loading; setItems copies
 * each new listing into the shared items list that FileListAdapter displays and that the
 * subtitle-matching helpers scan. Videos start PlayerVideoActivity, or an external viewer, with
 * extras for the stream, subtitle and file-info URLs. Whenever the app has both secureConnection
 * and a key, those URLs use a /c/<deviceId>/ base and the real path goes in a separate extra.
 * onCreate restores the listing, stack and cache from the saved bundle, onResume re-creates
 * anything still null and registers the context menu, and onPause unregisters it.
 */
package tv.wpn.biokoda.android.emitfree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;

import tv.wpn.biokoda.android.emitfree.browser.EmitAudioFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitDir;
import tv.wpn.biokoda.android.emitfree.browser.EmitEncodeFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitItunesFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitSubtitleFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitVideoFile;
import tv.wpn.biokoda.android.emitfree.browser.FileListAdapter;
import tv.wpn.biokoda.android.emitfree.browser.NavigationController;
import tv.wpn.biokoda.android.emitfree.subtitle.CharsetOptions;
import tv.wpn.biokoda.android.emitfree.servers.Server;
import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;
import tv.wpn.biokoda.android.emitfree.util.HlsSupport;
import tv.wpn.biokoda.android.emitfree.util.IndeterminateProgressDialog;

public class BrowseActivity extends Activity implements com.google.ads.e
{
	/**
	 * Set in onCreate and used as the context for getPrefs and for the stored subtitle encoding,
	 * so those calls need onCreate to have run.
	 */
	public static BrowseActivity instance;
	private final int timeout = 60;
	/**
	 * A Boolean rather than a boolean so onResume can test it for null before handing it to a new
	 * NavigationController.
	 */
	private Boolean encodeEnabled = false;
	public boolean updateWarningShown = false;

	/**
	 * Copied from the app's currentServer; launchStream and launchPlayer reload it when it is null
	 * before building URLs.
	 */
	Server server = null;
	SharedPreferences prefs;
	ListView listView = null;
	FileListAdapter browserAdapter = null;
	int touchX;
	/**
	 * The adapter is built on this same list object, so setItems clears and refills it in place
	 * instead of assigning a new list.
	 */
	private ArrayList items = null;
	private NavigationController browserController = null;
	private IndeterminateProgressDialog loadingDialog = null;
	private AdView adView;
	private ImageView adImageView;
	private TextView plusAdTextView;
	private Emit emitApp = null;
	private DownloadManager downloadQueue = null;

	/**
	 * Holds the list position of the row whose context menu was opened; onContextItemSelected
	 * reads it again from the selected item.
	 */
	private AdapterView.AdapterContextMenuInfo contextMenuInfo;

	private View.OnTouchListener touchListener = new BrowseTouchListener(this);
	private AdapterView.OnItemClickListener itemClickListener = new BrowseItemClickListener(this);

	/**
	 * Strips everything from the subtitle name's last dot and returns the path of the first
	 * EmitVideoFile in items whose name without extension matches, ignoring case; for example
	 * "Movie.srt" matches "movie.mkv". A subtitle name with no dot makes substring(0, -1) throw,
	 * and null is returned.
	 */
	String findVideoForSubtitle(EmitSubtitleFile subFile)
	{
		String videoPath = null;
		String subName = null;
		try
		{
			subName = subFile.getName().substring(0, subFile.getName().lastIndexOf("."));
		}
		catch (Exception ex)
		{
			//Intentionally ignore
			return videoPath;
		}
		for (Object file : items)
		{
			if (!(file instanceof EmitVideoFile))
			{
				continue;
			}
			EmitVideoFile vidfile = (EmitVideoFile) file;
			try
			{
				// A video name without a dot throws here, and the catch skips that entry.
				String vidName = vidfile.getName().substring(0, vidfile.getName().lastIndexOf("."));
				if (subName.equalsIgnoreCase(vidName))
				{
					videoPath = vidfile.getPath();
					break;
				}
			}
			catch (Exception ex)
			{
				//Intentionally ignore
			}
		}
		return videoPath;
	}

	/**
	 * Streams through launchStream with the subtitle given as a path, not inline, and with the
	 * built-in player.
	 */
	final void playFile(String path, String subtitlePath, String subtitleEncoding)
	{
		launchStream(path, subtitlePath, subtitleEncoding, false, false);
	}

	private void launchPlayer(String streamPath, String subtitlePath, String subtitleEncoding, boolean externalPlayer)
	{
		if (server == null)
		{
			loadServer();
		}
		String finalPath = String.format("http://%s:%s/file/%s", server.ip, server.port,
				URLEncoder.encode(streamPath));
		if (externalPlayer)
		{
			Intent playerIntent = new Intent();
			playerIntent.setAction(Intent.ACTION_VIEW);
			Uri outputUri = Uri.parse(finalPath);
			playerIntent.setDataAndType(outputUri, "video/*");
			try
			{
				startActivity(playerIntent);
				// The return is reached only if an external activity was started;
				// ActivityNotFoundException continues to the built-in player intent below.
				return;
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
				//Fall through to using inbuilt player
			}
		}
		Intent videoIntent = new Intent();
		videoIntent.setClass(this, PlayerVideoActivity.class);
		videoIntent.putExtra("filename", finalPath);
		// launchStream sets useRTSPHack or useHLSHack instead, so these two flags are what mark
		// the filename as a direct HTTP file.
		videoIntent.putExtra("useRTSPHack", false);
		videoIntent.putExtra("useHTTPHack", true);
		if (subtitlePath != null && subtitlePath.length() > 0)
		{
			// Secure remote sessions need both conditions. The URL then points at the
			// /c/<deviceId>/ base, and the real path goes in a separate extra flagged
			// useSecureSubtitle.
			if (getEmitApp().secureConnection && getEmitApp().key != null)
			{
				videoIntent.putExtra("subtitle", "http://" + server.ip + ":" + server.port
						+ String.format("/c/%s/", getEmitApp().deviceId));
				videoIntent.putExtra("useSecureSubtitle", true);
				videoIntent.putExtra("secureSubtitle", String.format("/file/%s", URLEncoder.encode(subtitlePath)));
			}
			else
			{
				videoIntent.putExtra("subtitle",
						"http://" + server.ip + ":" + server.port + "/file/" + URLEncoder.encode(subtitlePath));
			}
		}
		// The file-info URL is added only when the app reports jsonSupported, and it takes the
		// same secure or plain form as the subtitle.
		if (getEmitApp().jsonSupported)
		{
			if (getEmitApp().secureConnection && getEmitApp().key != null)
			{
				videoIntent.putExtra("fileInfoPath", "http://" + server.ip + ":" + server.port
						+ String.format("/c/%s/", getEmitApp().deviceId));
				videoIntent.putExtra("useSecureInfoPath", true);
				videoIntent.putExtra("secureFileInfoPath", "/fileinfo/" + URLEncoder.encode(streamPath));
			}
			else
			{
				videoIntent.putExtra("fileInfoPath", "http://" + server.ip + ":" + server.port + "/fileinfo/"
						+ URLEncoder.encode(streamPath));
			}
		}
		// use3GSettings follows exactly the same secureConnection-and-key test as the URL choices
		// above.
		if (getEmitApp().secureConnection && getEmitApp().key != null)
		{
			videoIntent.putExtra("use3GSettings", true);
		}
		else
		{
			videoIntent.putExtra("use3GSettings", false);
		}
		// A null or empty encoding falls back to the stored one from CharsetOptions, so the
		// encoding extra is always set.
		if (subtitleEncoding != null && subtitleEncoding.length() != 0)
		{
			videoIntent.putExtra("encoding", subtitleEncoding);
		}
		else
		{
			videoIntent.putExtra("encoding", CharsetOptions.getSubtitleEncoding(instance));
		}
		startActivity(videoIntent);
	}

	/**
	 * Picks the transport from HlsSupport.isHlsPlaybackEnabled: HLS under /hls/ when it is
	 * enabled, otherwise RTSP under /local/. When subtitleInString is set, subtitlePath is passed
	 * unchanged rather than turned into a URL.
	 */
	void launchStream(String streamPath, String subtitlePath, String subtitleEncoding,
			boolean subtitleInString, boolean externalPlayer)
	{
		if (server == null)
		{
			loadServer();
		}
		if (externalPlayer)
		{
			Intent playerIntent = new Intent();
			playerIntent.setAction(Intent.ACTION_VIEW);
			Uri outputUri;
			if (HlsSupport.isHlsPlaybackEnabled(this))
			{
				if (getEmitApp().useHlsPlaylist)
				{
					outputUri = Uri.parse("http://" + server.ip + ":" + server.port + "/hls/"
							+ URLEncoder.encode(streamPath) + ".m3u8");
				}
				else
				{
					outputUri = Uri.parse("http://" + server.ip + ":" + server.port + "/hls/"
							+ URLEncoder.encode(streamPath));
				}
			}
			else
			{
				outputUri = Uri.parse("rtsp://" + server.ip + ":" + server.port + "/local/"
						+ URLEncoder.encode(streamPath));
			}
			playerIntent.setDataAndType(outputUri, "video/*");
			try
			{
				startActivity(playerIntent);
				return;
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
				//Fall through to using inbuilt player
			}
		}
		Intent videoIntent = new Intent();
		videoIntent.setClass(this, PlayerVideoActivity.class);
		if (HlsSupport.isHlsPlaybackEnabled(this))
		{
			if (getEmitApp().useHlsPlaylist)
			{
				videoIntent.putExtra("filename", HlsSupport.getHlsPrefix(this) + server.ip + ":" + server.port + "/hls/"
						+ URLEncoder.encode(streamPath) + ".m3u8");
			}
			else
			{
				videoIntent.putExtra("filename", "httplive://" + server.ip + ":" + server.port + "/hls/"
						+ URLEncoder.encode(streamPath));
			}
			videoIntent.putExtra("useHLSHack", true);
			// hlsRefresh and hlsStop give the player /hls/refresh/ and /hls/stop/ URLs for the
			// same encoded path.
			videoIntent.putExtra("hlsRefresh", "http://" + server.ip + ":" + server.port + "/hls/refresh/"
					+ URLEncoder.encode(streamPath));
			videoIntent.putExtra("hlsStop", "http://" + server.ip + ":" + server.port + "/hls/stop/"
					+ URLEncoder.encode(streamPath));
		}
		else
		{
			videoIntent.putExtra("filename", "rtsp://" + server.ip + ":" + server.port + "/local/"
					+ URLEncoder.encode(streamPath));
			videoIntent.putExtra("useRTSPHack", true);
		}
		if (subtitlePath != null && subtitlePath.length() > 0)
		{
			// An inline subtitle takes precedence over the secure-session split and skips URL
			// encoding.
			if (subtitleInString)
			{
				videoIntent.putExtra("useSubtitleInString", true);
				videoIntent.putExtra("subtitle", subtitlePath);
			}
			else if (getEmitApp().secureConnection && getEmitApp().key != null)
			{
				videoIntent.putExtra("subtitle", "http://" + server.ip + ":" + server.port
						+ String.format("/c/%s/", getEmitApp().deviceId));
				videoIntent.putExtra("useSecureSubtitle", true);
				videoIntent.putExtra("secureSubtitle", String.format("/file/%s", URLEncoder.encode(subtitlePath)));
			}
			else
			{
				videoIntent.putExtra("subtitle",
						"http://" + server.ip + ":" + server.port + "/file/" + URLEncoder.encode(subtitlePath));
			}
		}
		if (getEmitApp().jsonSupported)
		{
			if (getEmitApp().secureConnection && getEmitApp().key != null)
			{
				videoIntent.putExtra("fileInfoPath", "http://" + server.ip + ":" + server.port
						+ String.format("/c/%s/", getEmitApp().deviceId));
				videoIntent.putExtra("useSecureInfoPath", true);
				videoIntent.putExtra("secureFileInfoPath", "/fileinfo/" + URLEncoder.encode(streamPath));
			}
			else
			{
				videoIntent.putExtra("fileInfoPath", "http://" + server.ip + ":" + server.port + "/fileinfo/"
						+ URLEncoder.encode(streamPath));
			}
		}
		if (getEmitApp().secureConnection && getEmitApp().key != null)
		{
			videoIntent.putExtra("use3GSettings", true);
		}
		else
		{
			videoIntent.putExtra("use3GSettings", false);
		}
		if (subtitleEncoding != null && subtitleEncoding.length() != 0)
		{
			videoIntent.putExtra("encoding", subtitleEncoding);
		}
		else
		{
			videoIntent.putExtra("encoding", CharsetOptions.getSubtitleEncoding(instance));
		}
		startActivity(videoIntent);
	}

	/**
	 * Uses server without calling loadServer, so it relies on onCreate or onResume having set it.
	 */
	final void playAudioFile(String path)
	{
		Intent audioIntent = new Intent();
		audioIntent.setClass(this, PlayerAudioActivity.class);
		audioIntent.putExtra("filename", "http://" + server.ip + ":" + server.port + "/file/" + URLEncoder.encode(path));
		// Plain audio files carry no tags here, so fixed placeholders fill the metadata extras
		// that playItunesFile fills from the file.
		audioIntent.putExtra("artist", "Unknown");
		audioIntent.putExtra("song", "Unknown");
		audioIntent.putExtra("album", "Unknown");
		startActivity(audioIntent);
	}

	final void playItunesFile(EmitItunesFile itunesFile)
	{
		Intent audioIntent = new Intent();
		audioIntent.setClass(this, PlayerAudioActivity.class);
		// The path is appended straight after "/file" with no slash, so it must begin with one to
		// form its own segment; its slashes stay, everything else is escaped.
		audioIntent.putExtra("filename", "http://" + server.ip + ":" + server.port + "/file" + Uri.encode(itunesFile.getPath(), "/"));
		audioIntent.putExtra("artist", itunesFile.getArtist());
		audioIntent.putExtra("song", itunesFile.getName());
		audioIntent.putExtra("album", itunesFile.getAlbum());
		startActivity(audioIntent);
	}

	/**
	 * The reload flag is passed through to NavigationController.openDir.
	 */
	void navigateTo(EmitDir newDir, boolean reload)
	{
		browserController.openDir(newDir, reload);
	}

	/**
	 * The check task gets the base URL and the video path. In a secure session the base is
	 * /c/<deviceId>/ instead of /mkvsubhas/.
	 */
	void loadSubtitlesFor(EmitVideoFile mkvVideo)
	{
		String baseUrl = "";
		if (getEmitApp().secureConnection && getEmitApp().key != null)
		{
			baseUrl = "http://" + server.ip + ":" + server.port + String.format("/c/%s/", getEmitApp().deviceId);
		}
		else
		{
			baseUrl = "http://" + server.ip + ":" + server.port + "/mkvsubhas/";
		}
		String path = mkvVideo.getPath();
		MkvSubtitleCheckTask checkTask = new MkvSubtitleCheckTask(this, mkvVideo, false, path);
		checkTask.execute(new String[] { baseUrl, path });
	}

	/**
	 * Used when no directory is current and when Back pops an encoded directory.
	 */
	private void setRootListing(boolean navigate)
	{
		browserController.reload(navigate);
	}

	/**
	 * Tries three sources in order: a subtitle attached to the video with a non-empty path, then a
	 * subtitle in items whose name without extension matches the video's, ignoring case, and
	 * otherwise null.
	 */
	String findSubtitlePath(EmitVideoFile videoFile)
	{
		String subtitlePath = null;

		//Subtitle attached to the video file
		if (videoFile.getSubtitle() != null)
		{
			subtitlePath = videoFile.getSubtitle().getPath();
			if (subtitlePath != null && subtitlePath.length() > 0)
			{
				return subtitlePath;
			}
		}
		subtitlePath = null;
		String videoName = null;
		try
		{
			// For an EmitEncodeFile named "Show.emit.mp4" the base becomes "Show", so "show.srt"
			// matches; other videos lose only the text from the last dot.
			if (videoFile instanceof EmitEncodeFile && videoFile.getName().endsWith(".emit.mp4"))
			{
				videoName = videoFile.getName().substring(0, videoFile.getName().lastIndexOf(".emit.mp4"));
			}
			else
			{
				videoName = videoFile.getName().substring(0, videoFile.getName().lastIndexOf("."));
			}
		}
		catch (Exception ex)
		{
			// A video name without a dot cannot be split, so no name match is tried.
			return subtitlePath;
		}

		for (Object file : items)
		{
			if (!(file instanceof EmitSubtitleFile))
			{
				continue;
			}
			EmitSubtitleFile subFile = (EmitSubtitleFile) file;
			try
			{
				// A subtitle name without a dot throws here and is skipped.
				String subName = subFile.getName().substring(0, subFile.getName().lastIndexOf("."));
				if (subName.equalsIgnoreCase(videoName))
				{
					subtitlePath = subFile.getPath();
					break;
				}
			}
			catch (Exception ex)
			{
				//Intentionally ignore
			}
		}
		return subtitlePath;
	}

	/**
	 * Direct HTTP playback in the built-in player; onFileClicked uses it for finished encodes.
	 */
	final void playFileInPlayer(String path, String subtitlePath, String subEncoding)
	{
		launchPlayer(path, subtitlePath, subEncoding, false);
	}

	/**
	 * Calls load(false, false), while the refresh menu item calls load(false, true).
	 */
	private void reloadBrowser(boolean navigate)
	{
		browserController.load(false, false);
	}

	/**
	 * Same matching as findSubtitlePath but returns the file object, which the download actions
	 * need. An attached subtitle is returned even if its path is empty, and the extension is cut
	 * at the last dot with no .emit.mp4 case.
	 */
	final EmitSubtitleFile findSubtitleFor(EmitVideoFile videoFile)
	{
		EmitSubtitleFile subFile = null;

		//Subtitle attached to the video file
		if (videoFile.getSubtitle() != null)
		{
			subFile = videoFile.getSubtitle();
			return subFile;
		}

		String videoName = null;
		try
		{
			videoName = videoFile.getName().substring(0, videoFile.getName().lastIndexOf("."));
		}
		catch (Exception ex)
		{
			return subFile;
		}

		for (Object file : items)
		{
			if (!(file instanceof EmitSubtitleFile))
			{
				continue;
			}
			subFile = (EmitSubtitleFile) file;
			try
			{
				String subName = subFile.getName().substring(0, subFile.getName().lastIndexOf("."));
				if (subName.equalsIgnoreCase(videoName))
				{
					break;
				}
				// Resetting after each miss makes the loop end with null, not with the last
				// subtitle checked, when nothing matches.
				subFile = null;
			}
			catch (Exception ex)
			{
				subFile = null;
			}
		}
		return subFile;
	}

	/**
	 * Casts the Application once and caches it; every secure-session and capability check goes
	 * through here.
	 */
	final Emit getEmitApp()
	{
		if (emitApp == null)
		{
			emitApp = (Emit) getApplication();
		}
		return emitApp;
	}

	/**
	 * Clears both the ListView's checked positions and the adapter's own check state, then drops
	 * the current row views so rows are rebuilt without checks.
	 */
	private void clearSelection()
	{
		int count = browserAdapter.getCount();
		for (int i = 0; i < count; i++)
		{
			listView.setItemChecked(i, false);
		}
		browserAdapter.clearChecks();
		listView.removeAllViewsInLayout();
	}

	private void loadServer()
	{
		server = getEmitApp().currentServer;
	}

	/**
	 * The download manager is created on the first download request; onDestroy unbinds it and sets
	 * the field back to null.
	 */
	private void ensureDownloadQueue()
	{
		if (downloadQueue == null)
		{
			downloadQueue = new DownloadManager(this);
		}
	}

	/**
	 * onCreate already assigns plusAdBrowserView to this field, so the plusAdConnectionView lookup
	 * runs only if that left it null.
	 */
	private void updateConnectionView()
	{
		if (plusAdTextView == null)
		{
			plusAdTextView = (TextView) findViewById(R.id.plusAdConnectionView);
		}
		AdFreeCounter.showCount(this, plusAdTextView);
	}

	/**
	 * Uses the static instance as the context, so it needs onCreate to have run.
	 */
	final public SharedPreferences getPrefs()
	{
		if (prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		}
		return prefs;
	}

	/**
	 * Request code 0 is the password screen started by requestPassword. Only result code 1 reloads
	 * the listing; any other code, including RESULT_CANCELED (0) and RESULT_OK (-1), shows a toast
	 * and closes this activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 0:
			{
				if (resultCode == 1)
				{
					// Browse for items
					reloadBrowser(false);
				}
				else
				{
					Toast.makeText(this, "Login failed!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
		}
	}

	/**
	 * Back is ignored while a load is running. Otherwise it pops one directory: an encoded
	 * directory returns to the root listing, any other directory is reopened without reload, and
	 * an empty stack closes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if (browserController.isLoading())
		{
			return;
		}
		EmitDir newDir = browserController.popDirectory();
		if (newDir != null)
		{
			if (newDir.getEncoded())
			{
				setRootListing(false);
			}
			else
			{
				navigateTo(newDir, false);
			}
		}
		else
		{
			finish();
		}
	}

	/**
	 * Reuses a single dialog; if it is already showing, only the message changes.
	 */
	final public void showProgress(String message)
	{
		if (loadingDialog == null)
		{
			loadingDialog = new IndeterminateProgressDialog(this);
		}
		loadingDialog.setMessage(message);
		if (!loadingDialog.isShowing())
		{
			loadingDialog.show();
		}
	}

	/**
	 * Leaves multiple-choice mode first so positions checked in the old listing do not carry over
	 * to the new one, then refreshes the adapter's subtitle list and hides the progress dialog.
	 */
	final public void setItems(ArrayList items)
	{
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
		{
			browserAdapter.setAudioEnabled(false);
			clearSelection();
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
		this.items.clear();
		this.items.addAll(items);
		ArrayList subtitleFiles = new ArrayList();
		for (Object file : items)
		{
			if (file instanceof EmitSubtitleFile)
			{
				subtitleFiles.add(file);
			}
		}
		browserAdapter.setSubtitleFiles(subtitleFiles);
		browserAdapter.notifyDataSetChanged();
		hideProgress();
	}

	final public void openDirectory(EmitDir emitDir, int position)
	{
		browserController.navigateTo(emitDir, position);
	}

	/**
	 * EmitEncodeFile is tested first because it is also an EmitVideoFile and must not reach
	 * playFile. Encodes play only in state "finished", and a click on any other file does nothing
	 * here.
	 */
	final public void onFileClicked(EmitFile emitFile)
	{
		if (emitFile instanceof EmitEncodeFile)
		{
			EmitEncodeFile encodeFile = (EmitEncodeFile) emitFile;
			if ("finished".equals(encodeFile.getState()))
			{
				playFileInPlayer(emitFile.getPath(), findSubtitlePath(encodeFile),
						encodeFile.getSubtitleEncoding(instance));
			}
		}
		else if (emitFile instanceof EmitVideoFile)
		{
			EmitVideoFile videoFile = (EmitVideoFile) emitFile;
			playFile(emitFile.getPath(), findSubtitlePath(videoFile), videoFile.getSubtitleEncoding(instance));
		}
	}

	/**
	 * Request code 0 ties the password result to the case 0 branch of onActivityResult.
	 */
	final public void requestPassword()
	{
		Intent loginIntent = new Intent(this, PasswordActivity.class);
		loginIntent.putExtra("passwordType", 0);
		loginIntent.putExtra("passwordServerID", server);
		startActivityForResult(loginIntent, 0);
	}

	final public void hideProgress()
	{
		if (loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
	}

	/**
	 * Adds one to the AdFreeCounter count and redraws it in the text view.
	 */
	@Override
	public void d()
	{
		AdFreeCounter.incrementCount(this);
		updateConnectionView();
	}

	/**
	 * Shows the local image in place of the ad view; f reverses this.
	 */
	@Override
	public void e()
	{
		adImageView.setVisibility(View.VISIBLE);
		adView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void f()
	{
		adImageView.setVisibility(View.INVISIBLE);
		adView.setVisibility(View.VISIBLE);
	}

	/**
	 * requestWindowFeature must come before setContentView, and the title bar is removed only
	 * below API level 11.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadingDialog = new IndeterminateProgressDialog(this);
		if (Build.VERSION.SDK_INT < 11)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		instance = this;
		setContentView(R.layout.browser);

		server = getEmitApp().currentServer;
		encodeEnabled = getEmitApp().cacheSupported;
		if (browserController == null)
		{
			browserController = new NavigationController(server, this, encodeEnabled, getEmitApp().secureConnection);
		}

		// A recreated activity takes back its listing, directory stack and cache from the keys
		// written in onSaveInstanceState, and then clears the controller's current directory.
		if (savedInstanceState != null)
		{
			items = (ArrayList) savedInstanceState.getSerializable("browserItems");
			ArrayList directories = savedInstanceState.getParcelableArrayList("browserNavigation");
			if (directories != null)
			{
				browserController.setDirectories(directories);
			}
			ArrayList cachedList = savedInstanceState.getParcelableArrayList("browserCache");
			if (cachedList != null)
			{
				browserController.storeCache(cachedList);
			}
			browserController.setCurrentDir(null);
		}
		// items is still null on a first start or if the bundle had no listing.
		if (items == null)
		{
			items = new ArrayList();
		}

		if (listView == null)
		{
			listView = (ListView) findViewById(R.id.browserList);
			listView.setOnTouchListener(touchListener);
			listView.setOnItemClickListener(itemClickListener);
		}
		if (browserAdapter == null)
		{
			browserAdapter = new FileListAdapter(this, items);
			browserAdapter.setNotifyOnChange(true);
			listView.setAdapter(browserAdapter);
		}
		// Reloads when the controller reports a current directory and otherwise starts at the root
		// listing with navigation.
		if (browserController.hasCurrentDir())
		{
			reloadBrowser(false);
		}
		else
		{
			setRootListing(true);
		}
		if (plusAdTextView == null)
		{
			plusAdTextView = (TextView) findViewById(R.id.plusAdBrowserView);
		}
		if (adView == null || adImageView == null)
		{
			adImageView = (ImageView) findViewById(R.id.emitAdBrowserView);
			adImageView.setOnClickListener(new BrowseDeleteClickListener(this));
			// Create the adView
			adView = (AdView) findViewById(R.id.adBrowserView);
			adView.a(this);
		}

		// Initiate a generic request to load it with an ad
		com.google.ads.d adRequest = new com.google.ads.d();
		adView.a(adRequest);
	}

	/**
	 * Chooses menus by item type. EmitEncodeFile is tested before EmitVideoFile because an encode
	 * is also a video, and each type branch returns, so at most one type adds menus.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		Emit emit = getEmitApp();
		MenuInflater inflater;
		int viewId = view.getId();
		switch (viewId)
		{
			case R.id.browserList:
				contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				Object selectedItem = items.get(contextMenuInfo.position);
				if (selectedItem instanceof EmitItunesFile)
				{
					inflater = getMenuInflater();
					if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
					{
						inflater.inflate(R.menu.itunes_context_menu_download, menu);
					}
					else
					{
						inflater.inflate(R.menu.itunes_context_menu, menu);
					}
					menu.setHeaderTitle(R.string.itunesContextMenu);
					return;
				}
				if (selectedItem instanceof EmitEncodeFile)
				{
					if (emit.downloadSupported)
					{
						EmitEncodeFile encodeFile = (EmitEncodeFile) selectedItem;
						inflater = getMenuInflater();
						// A finished encode gets the download and external-player menus; a queued
						// or encoding one gets the kill menu only when encoding is supported; any
						// other state adds nothing.
						if ("finished".equals(encodeFile.getState()))
						{
							inflater.inflate(R.menu.video_download_context_menu, menu);
							menu.setHeaderTitle(R.string.videoDownloadContextMenu);
							inflater.inflate(R.menu.external_player_context_menu, menu);
						}
						else if (emit.encodeSupported)
						{
							if (("queued".equals(encodeFile.getState()) || "encoding"
									.equals(encodeFile.getState())))
							{
								inflater.inflate(R.menu.kill_encode_context_menu, menu);
								menu.setHeaderTitle(R.string.encodeContextMenu);
							}
						}
					}
					return;
				}
				if (selectedItem instanceof EmitVideoFile)
				{
					if (emit.encodeSupported || emit.subtitleSupported)
					{
						EmitVideoFile videoFile = (EmitVideoFile) selectedItem;
						inflater = getMenuInflater();
						// An encoded video gets the mkv menu, which holds playWithSubtitle, only
						// when subtitles are supported; the download menu is added whenever either
						// capability is present.
						if (emit.subtitleSupported && videoFile.getEncoded())
						{
							menu.setHeaderTitle(R.string.videoContextMenu);
							if (emit.encodeSupported)
							{
								inflater.inflate(R.menu.encode_context_menu, menu);
							}
							inflater.inflate(R.menu.mkv_context_menu, menu);
						}
						else if (emit.encodeSupported)
						{
							menu.setHeaderTitle(R.string.videoContextMenu);
							inflater.inflate(R.menu.encode_context_menu, menu);
						}
						inflater.inflate(R.menu.video_download_context_menu, menu);
					}
					return;
				}
				if (selectedItem instanceof EmitAudioFile)
				{
					if (emit.downloadSupported)
					{
						inflater = getMenuInflater();
						inflater.inflate(R.menu.audio_download_context_menu, menu);
						menu.setHeaderTitle(R.string.audioDownloadContextMenu);
					}
					return;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Object selectedItem = items.get(contextMenuInfo.position);
		switch (item.getItemId())
		{
			case R.id.encodeVideoFile:
				if (selectedItem instanceof EmitVideoFile)
				{
					EmitVideoFile emitFile = (EmitVideoFile) selectedItem;
					String subPath = findSubtitlePath(emitFile);
					if (browserController != null)
					{
						browserController.startEncode(emitFile, subPath, getEmitApp().secureConnection);
					}
				}
				return true;
			case R.id.killEncodedVideo:
				if (selectedItem instanceof EmitEncodeFile)
				{
					EmitEncodeFile encodeFile = (EmitEncodeFile) selectedItem;
					if (browserController != null)
					{
						browserController.killEncode(encodeFile);
					}
				}
				return true;
			case R.id.playWithSubtitle:
				if (selectedItem instanceof EmitVideoFile)
				{
					EmitVideoFile videoFile = (EmitVideoFile) selectedItem;
					loadSubtitlesFor(videoFile);
				}
				return true;
			case R.id.playWithExternal:
				if (selectedItem instanceof EmitEncodeFile)
				{
					EmitEncodeFile encodeFile = (EmitEncodeFile) selectedItem;
					launchPlayer(encodeFile.getPath(), findSubtitlePath(encodeFile),
							encodeFile.getSubtitleEncoding(instance), true);
				}
				return true;
			// Either kind of video is queued together with its matched subtitle file, if
			// findSubtitleFor finds one.
			case R.id.downloadEncodedVideo:
				if (selectedItem instanceof EmitEncodeFile)
				{
					ArrayList downloadList = new ArrayList();
					ensureDownloadQueue();
					EmitEncodeFile encodeFile = (EmitEncodeFile) selectedItem;
					downloadList.add(encodeFile);
					EmitSubtitleFile subFile = findSubtitleFor(encodeFile);
					if (subFile != null)
					{
						downloadList.add(subFile);
					}
					downloadQueue.queueFiles(downloadList);
				}
				else if (selectedItem instanceof EmitVideoFile)
				{
					ArrayList downloadList = new ArrayList();
					ensureDownloadQueue();
					EmitVideoFile videoFile = (EmitVideoFile) selectedItem;
					downloadList.add(videoFile);
					EmitSubtitleFile subFile = findSubtitleFor(videoFile);
					if (subFile != null)
					{
						downloadList.add(subFile);
					}
					downloadQueue.queueFiles(downloadList);
				}
				return true;
			case R.id.downloadAudioFile:
				if (selectedItem instanceof EmitAudioFile)
				{
					ensureDownloadQueue();
					EmitAudioFile audioFile = (EmitAudioFile) selectedItem;
					downloadQueue.queueFile(audioFile);
				}
				return true;
			case R.id.downloadItunesFile:
				if (selectedItem instanceof EmitItunesFile)
				{
					ensureDownloadQueue();
					EmitItunesFile itunesFile = (EmitItunesFile) selectedItem;
					downloadQueue.queueFile(itunesFile);
				}
				return true;
			// Queues every EmitItunesFile in the current listing in a single call.
			case R.id.downloadAllItunesFiles:
				ensureDownloadQueue();
				ArrayList itunesFiles = new ArrayList();
				for (Object file : items)
				{
					if (file instanceof EmitItunesFile)
					{
						itunesFiles.add(file);
					}
				}
				downloadQueue.queueFiles(itunesFiles);
				return true;
			// Puts the list into multiple-choice mode with audio selection on;
			// downloadSelectedFiles later reads the checks and leaves the mode.
			case R.id.selectItunesFiles:
				//Clear screen of context menu like content
				listView.removeAllViewsInLayout();
				browserAdapter.setAudioEnabled(true);
				listView.setItemsCanFocus(false);
				browserAdapter.resetChecks();
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				browserAdapter.notifyDataSetChanged();
				return true;
			case R.id.downloadSelectedFiles:
				// getCheckedItemPositions keeps entries for rows that were checked and then
				// unchecked, with the value false. If rows 2 and 5 are checked and 5 is unchecked,
				// size() is 2 but only row 2 passes the get test.
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				if (checked == null)
				{
					return true;
				}
				int checkCount = checked.size();
				if (checkCount <= 0)
				{
					return true;
				}
				itunesFiles = new ArrayList();
				int fileIdx;

				int pos;
				for (fileIdx = 0; fileIdx < checkCount; fileIdx++)
				{
					pos = checked.keyAt(fileIdx);
					if (checked.get(pos))
					{
						Log.i("BrowseActivity", "Selected: index:" + fileIdx + " key:" + pos);
						Object file = items.get(pos);
						if (file instanceof EmitItunesFile)
						{
							itunesFiles.add(file);
						}
					}
				}
				// Rows checked and then unchecked leave nothing to queue.
				if (!itunesFiles.isEmpty())
				{
					ensureDownloadQueue();
					downloadQueue.queueFiles(itunesFiles);
				}

				//Back to list
				browserAdapter.setAudioEnabled(false);
				clearSelection();
				listView.setItemsCanFocus(true);
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				browserAdapter.notifyDataSetChanged();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browser_menu, menu);
		return true;
	}

	/**
	 * Dismissing the dialog before the activity is destroyed keeps its window from being leaked,
	 * and unbinding releases the download manager's binding.
	 */
	@Override
	protected void onDestroy()
	{
		if (loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (downloadQueue != null)
		{
			downloadQueue.unbindDownloader();
			downloadQueue = null;
		}
		super.onDestroy();
	}

	/**
	 * Unknown items also return true, so no menu selection reaches the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.disconnect:
				finish();
				return true;

			// Refresh is the only caller here that passes true as load's second argument.
			case R.id.browserRefresh:
				browserController.load(false, true);
				return true;
			case R.id.browserSettings:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				return true;
			default:
				return true;
		}
	}

	/**
	 * Unregistering here pairs with registerForContextMenu in onResume, so resume never registers
	 * twice.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterForContextMenu(listView);
		hideProgress();
	}

	/**
	 * Closes the browser when neither this activity nor the app has a server, then re-creates any
	 * field that is still null, in the same order as onCreate.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("Emit", "BrowseActivity: onResume");
		if (server == null && (getEmitApp() == null || getEmitApp().currentServer == null))
		{
			finish();
			return;
		}
		if (server == null)
		{
			server = getEmitApp().currentServer;
		}
		if (encodeEnabled == null)
		{
			encodeEnabled = getEmitApp().cacheSupported;
		}
		Log.d("Emit", "Selected server: " + getEmitApp().currentServer);
		if (browserController == null)
		{
			browserController = new NavigationController(server, this, encodeEnabled, getEmitApp().secureConnection);
		}
		if (items == null)
		{
			items = new ArrayList();
		}
		if (listView == null)
		{
			listView = (ListView) findViewById(R.id.browserList);
			listView.setOnTouchListener(touchListener);
			listView.setOnItemClickListener(itemClickListener);
		}
		if (browserAdapter == null)
		{
			browserAdapter = new FileListAdapter(this, items);
			browserAdapter.setNotifyOnChange(true);
			listView.setAdapter(browserAdapter);
		}
		registerForContextMenu(listView);
		updateConnectionView();
	}

	/**
	 * The three keys must match those read back in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("browserItems", items);
		outState.putParcelableArrayList("browserNavigation", browserController.getDirectories());
		outState.putParcelableArrayList("browserCache", browserController.getCachedList());
	}
}

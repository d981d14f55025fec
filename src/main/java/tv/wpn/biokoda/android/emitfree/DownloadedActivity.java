/*
 * Lists the video and subtitle files found in the Emit/Video folder on external storage, and plays
 * or deletes them. scanVideoFiles fills the one list that DownloadListAdapter wraps, so
 * refreshList only rescans and notifies, and the list positions used by the click and context-menu
 * handlers index that same list. Playback goes through playFile, which tries an external viewer
 * when asked and otherwise opens PlayerVideoActivity with a subtitle found by findSubtitleFor. The
 * list is saved and restored across recreation, and d, e and f update the ad-free counter and swap
 * between the two ad views.
 */
package tv.wpn.biokoda.android.emitfree;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import tv.wpn.biokoda.android.emitfree.browser.EmitFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitSubtitleFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitVideoFile;
import tv.wpn.biokoda.android.emitfree.download.DownloadListAdapter;
import tv.wpn.biokoda.android.emitfree.subtitle.CharsetOptions;
import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;
import tv.wpn.biokoda.android.emitfree.util.MediaFormats;

public class DownloadedActivity extends ListActivity implements com.google.ads.e {

	private AdView adView;
	private ImageView emitAdView;
	/**
	 * Holds EmitVideoFile and EmitSubtitleFile items. The adapter keeps this same instance, so
	 * after onCreate it must be cleared and refilled, never replaced.
	 */
	private ArrayList downloadedFiles = null;
	private DownloadListAdapter adapter = null;
	private TextView plusAdView;
	/**
	 * Overwritten each time a context menu is built and each time an item is selected.
	 */
	private AdapterView.AdapterContextMenuInfo contextMenuInfo;

	/**
	 * Strips the extension from the given name, then returns getPath() of the first listed file whose
	 * extension is a subtitle extension and whose getName() minus its extension matches, ignoring case.
	 * Example: "Movie.mp4" matches "movie.srt" if "SRT" is listed. A name with no dot returns
	 * null.
	 */
	private String findSubtitleFor(String video) {
		try {
			video = video.substring(0, video.lastIndexOf("."));
		} catch(Exception ex) {
			return null;
		}
		for(Object item: downloadedFiles) {
			EmitFile file = (EmitFile) item;
			String filename = file.getName();
			// A name with no dot makes substring throw; the empty catch just skips that file.
			try {
				String extension = filename.substring(filename.lastIndexOf(".")+1).toUpperCase();
				if(MediaFormats.subtitleExtensions.contains(extension) && filename.substring(0, filename.lastIndexOf(".")).equalsIgnoreCase(video)) {
					return file.getPath();
				}
			} catch(Exception ex) {

			}
		}
		return null;
	}

	/**
	 * Clears and refills the list in place. A missing or unreadable folder makes list() return
	 * null, which leaves the list empty.
	 */
	private void scanVideoFiles() {
		if(downloadedFiles == null)
			downloadedFiles = new ArrayList();
		downloadedFiles.clear();
		File rootFolder = Environment.getExternalStorageDirectory();
		File videoFolder = new File(rootFolder, "/Emit/Video/");
		String[] files = videoFolder.list();
		String videoPath = videoFolder.getAbsolutePath() + "/";
		if(files != null) {
			for(String file: files) {
				String extension;
				// The extension is the uppercased text after the last dot, e.g. "clip.mp4" gives
				// "MP4"; a dotless name gives "".
				if(!file.contains(".")) {
					extension = "";
				} else {
					extension = file.substring(file.lastIndexOf(".")+1).toUpperCase();
				}
				// Export extensions are tested first, so an extension present in both sets becomes
				// a video entry; anything in neither set is left out.
				if(MediaFormats.exportExtensions.contains(extension)) {
					downloadedFiles.add(new EmitVideoFile(videoPath + file, file, false));
				} else if(MediaFormats.subtitleExtensions.contains(extension)) {
					downloadedFiles.add(new EmitSubtitleFile(videoPath + file, file));
				}
			}
		}
	}
	
	private void playFile(String file, String subtitle, boolean external) {
		if(external)  {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(file), "video/*");
			try {
				startActivity(intent);
				return;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		Intent intent = new Intent();
		intent.setClass(this, PlayerVideoActivity.class);
		intent.putExtra("filename", file);
		intent.putExtra("useRTSPHack", false);
		// The subtitle path and the charset from CharsetOptions are added only for a non-empty
		// subtitle.
		if(subtitle != null && subtitle.length()>0) {
			intent.putExtra("subtitle", subtitle);			
			intent.putExtra("encoding", CharsetOptions.getSubtitleEncoding(this));
		}
		this.startActivity(intent);
		
	}

	/**
	 * Relies on onCreate having built the adapter over downloadedFiles.
	 */
	private void refreshList() {
		scanVideoFiles();
		adapter.notifyDataSetChanged();
	}

	/**
	 * onCreate normally fills plusAdView first, so this lookup only runs if that left it null.
	 */
	private void updatePlusAd() {
		if (plusAdView == null) {
			plusAdView = (TextView) findViewById(R.id.plusAdConnectionView);
		}
		AdFreeCounter.showCount(this, plusAdView);
	}
	
	/**
	 * Bumps the stored ad-free count and redraws its label.
	 */
	@Override
	public final void d() {
		AdFreeCounter.incrementCount(this);
		updatePlusAd();
	}

	/**
	 * Shows the Emit image in place of the AdView.
	 */
	@Override
	public final void e() {
		emitAdView.setVisibility(View.VISIBLE);
		adView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reverse of e: hides the Emit image and shows the AdView.
	 */
	@Override
	public final void f() {
		emitAdView.setVisibility(View.INVISIBLE);
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu position indexes downloadedFiles directly, which matches the adapter's rows
		// because both share the list.
		contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		EmitFile file = (EmitFile) downloadedFiles.get(contextMenuInfo.position);
		
		switch (item.getItemId()) {
		case R.id.deleteFile:
			String filename = file.getPath();
			File deleteFile = new File(filename);
			// Removes the file on disk; the rescan that follows drops it from the list.
			deleteFile.delete();
			refreshList();
			break;
		case R.id.playWithExternal:
			// The subtitle reaches only the built-in fallback, because the external intent carries
			// just the video path.
			playFile(file.getPath(), this.findSubtitleFor(file.getName()), true);
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloaded);
		// A fresh list is swapped for the saved one when present. If the result is null or empty,
		// the folder is scanned, and scanVideoFiles builds a new list when it is null.
		downloadedFiles = new ArrayList();
		if (savedInstanceState != null) {
			downloadedFiles = savedInstanceState.getParcelableArrayList("downladedItems");
		} 
		if (downloadedFiles == null || downloadedFiles.size() == 0) {
			// add local files here
			scanVideoFiles();
		}
		// The adapter binds to whatever list object exists at this point, which is why later scans
		// must reuse it.
		if (adapter == null) {
			adapter = new DownloadListAdapter(this, downloadedFiles);
			adapter.setNotifyOnChange(true);
			setListAdapter(adapter);
		}
		if (plusAdView == null) {
			plusAdView = (TextView) findViewById(R.id.plusAdDownloadView);
		}
		adapter.notifyDataSetChanged();
		// The views are looked up once: this activity is passed to the AdView, and the Emit image
		// gets a DownloadedRefreshListener. A new com.google.ads.d object goes to the AdView on
		// every onCreate.
		if (adView == null || emitAdView == null) {
			emitAdView = (ImageView) findViewById(R.id.emitAdDownloadView);
			emitAdView.setOnClickListener(new DownloadedRefreshListener(this));
			adView = (AdView) findViewById(R.id.adDownloadView);
			adView.a(this);
		}
		com.google.ads.d adRequest = new com.google.ads.d();
		adView.a(adRequest);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		EmitFile file = (EmitFile) downloadedFiles.get(contextMenuInfo.position);
		MenuInflater inflater = getMenuInflater();
		menu.setHeaderTitle(R.string.downloadActivityContext);
		// Only video entries get the external-player item; every entry, subtitles included, gets
		// delete.
		if(file instanceof EmitVideoFile)
		inflater.inflate(R.menu.external_player_context_menu, menu);
		inflater.inflate(R.menu.delete_downloaded_context_menu, menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.downloader_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object selectedFileObj = l.getAdapter().getItem(position);
		// Tapping a subtitle row does nothing; other rows play in the built-in player with any
		// matching subtitle.
		if (!(selectedFileObj instanceof EmitSubtitleFile)) {
			EmitFile selectedFile = (EmitFile) selectedFileObj;
			Log.i("Emit", "Clicked: "  + selectedFile);
			playFile(selectedFile.getPath(), this.findSubtitleFor(selectedFile.getName()), false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.downloaderRefresh:
			refreshList();
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so the list offers its context menu only while the activity is in
		// the foreground.
		unregisterForContextMenu(this.getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerForContextMenu(this.getListView());
		updatePlusAd();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must stay spelled exactly as the one read in onCreate.
		outState.putParcelableArrayList("downladedItems", downloadedFiles);
	}
}

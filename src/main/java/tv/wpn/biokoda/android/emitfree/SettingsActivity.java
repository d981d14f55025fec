package tv.wpn.biokoda.android.emitfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import tv.wpn.biokoda.android.emitfree.subtitle.CharsetOptions;
import tv.wpn.biokoda.android.emitfree.util.HlsSupport;

//android.preference.PreferenceActivity is the base class for implementing a application settings screen.  
//Preferences are typically loaded from an XML resource, specified with addPreferencesFromResource(int)
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	private Preference versionPreference;

	/**
	 * Only delegates to the base class.
	 */
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Called when the activity is starting. <br>
	 * This is where you can inflate your layout, instantiate components. <br>
	 * onCreate is always followed by onStart().<br>
	 * 在活动第一次被创建时调用
	 **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Emit", "SettingsActivity: onCreate!");
		
		// Must run before any findPreference call below, since those keys exist only after the XML
		// is inflated.
		addPreferencesFromResource(R.xml.settings); //Inflates the preferences specified in a XML file.  
		
		versionPreference = getPreferenceScreen().findPreference("setting_app_version");
		// A failed package lookup is only logged, and the version row keeps its XML summary.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionPreference.setSummary(pinfo.versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		PreferenceCategory subtitlePreferences = (PreferenceCategory)findPreference("subtitleSettings");
		// Built in code because its entries come from CharsetOptions at run time. The key
		// "subtitle_encoding" is the one the restore menu resets.
		ListPreference charsetList = new ListPreference(this);
		charsetList.setKey("subtitle_encoding");
		// Order 0 puts the encoding row first in the subtitle category.
		charsetList.setOrder(0);
		charsetList.setTitle("Encoding");
		charsetList.setSummary("Select default encoding"); //Sets the summary for this Preference with a String.
		charsetList.setEntries(CharsetOptions.getDisplayNames()); //Sets the human-readable entries to be shown in the list.
		charsetList.setEntryValues(CharsetOptions.getCharsetNames()); //The list of entries stored in SharedPreferences.
		charsetList.setDefaultValue(CharsetOptions.getDefaultCharsetName()); //Sets the default value for this Preference.
		subtitlePreferences.addPreference(charsetList); //Adds the preference to the subtitle category.
		
		// The "hls_playback" row exists only on devices where this check holds, so findPreference
		// for it can return null elsewhere.
		if (HlsSupport.supportsHttpLive()) {
			PreferenceCategory playbackPrefs = (PreferenceCategory)findPreference("videoPlaybackSettings"); 
			CheckBoxPreference httpLive = new CheckBoxPreference(this);
			httpLive.setKey("hls_playback");
			httpLive.setTitle("HTTP live streaming");
			httpLive.setSummaryOn("Use HTTP live streaming");
			httpLive.setSummaryOff("Use RTSP");
			httpLive.setChecked(true); //设置初始选中状态
			
			playbackPrefs.addPreference(httpLive);
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.settingsRestore:
			// Clear the preferences
			SharedPreferences.Editor sedit = 
			getPreferenceManager().getSharedPreferences().edit();
			// Clears every stored value and commits synchronously, so the setters below write into
			// an empty store.
			sedit.clear();
			sedit.commit();

			// Each setter updates the shown widget and stores the default again, so the screen and
			// the stored values stay in step.
			ListPreference profiles = (ListPreference)findPreference("profile");
			profiles.setValue("52");
			ListPreference audio = (ListPreference)findPreference("audio_bitrate");
			audio.setValue("128");
			ListPreference color = (ListPreference)findPreference("subtitle_color");
			color.setValue("70");
			ListPreference encoding = (ListPreference)findPreference("subtitle_encoding");
			encoding.setValue(CharsetOptions.getDefaultCharsetName());
			CheckBoxPreference mkvSubtitle = (CheckBoxPreference)findPreference("mkv_subtitle");
			mkvSubtitle.setChecked(false);
			CheckBoxPreference reportCrash = (CheckBoxPreference)findPreference("report_crash");
			reportCrash.setChecked(true);
			// "hls_playback" is present only if onCreate added it under
			// HlsSupport.supportsHttpLive().
			if (HlsSupport.isHlsAllowed(this)) {
				CheckBoxPreference httpLive = (CheckBoxPreference)findPreference("hls_playback");
				httpLive.setChecked(true);
			}
			break;
		}

		// Consumes every menu selection, including ids not handled above.
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	@Override
	protected void onPause()
	{
	   super.onPause();
	   // Unregistered here and registered again in onResume, so the listener is active only while
	   // the screen is in front.
	   getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume()
	{
	   super.onResume();
	   getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
}

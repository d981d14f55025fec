/*
 * Background task that sends one GET request built from two string parts. Once the request
 * returns, it shows a short notice and reloads the listing if the current directory is the encoded
 * one.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.AsyncTask;
import android.widget.Toast;

import tv.wpn.biokoda.android.emitfree.util.HttpUtil;

final class CancelEncodeTask extends AsyncTask {
	private NavigationController browser;

	CancelEncodeTask(NavigationController browser) {
		this.browser = browser;
	}

	@Override
	protected final Object doInBackground(Object... args) {
		// The arguments must be at least two strings, the prefix first and then the path. The
		// reply from getHttp is not used.
		String[] urlParts = (String[]) args;
		String prefix = urlParts[0];
		String url = urlParts[1];


		HttpUtil.getHttp(prefix + url);
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		Toast.makeText(browser.activity, "Encoding cancelled", Toast.LENGTH_SHORT).show();

		// The listing reloads only while the encoded folder is the current directory.
		if (browser.currentDir instanceof EmitEncodedDir) browser.load(false, true);
	}
}

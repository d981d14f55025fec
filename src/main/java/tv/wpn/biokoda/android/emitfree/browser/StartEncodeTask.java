/*
 * Background task that sends one GET built by joining a prefix and a path. The reply is ignored,
 * and afterwards a short notice is shown on the controller's activity.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.AsyncTask;
import android.widget.Toast;

import tv.wpn.biokoda.android.emitfree.util.HttpUtil;

final class StartEncodeTask extends AsyncTask {
	private NavigationController browser;

	StartEncodeTask(NavigationController browser) {
		this.browser = browser;
	}

	@Override
	protected final Object doInBackground(Object... args) {
		// At least two string arguments are expected, prefix first; fewer cause an index error.
		String[] urlParts = (String[]) args;
		String prefix = urlParts[0];
		String url = urlParts[1];


		HttpUtil.getHttp(prefix + url);
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		Toast.makeText(browser.activity, "Video is now encoding", Toast.LENGTH_SHORT).show();
	}
}

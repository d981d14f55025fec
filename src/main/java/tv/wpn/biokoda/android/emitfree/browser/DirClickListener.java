/*
 * Click handler for the path bar. The clicked view's id is used as an index into the controller's
 * directories, and that directory is then opened.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.view.View;

final class DirClickListener implements View.OnClickListener {
	private NavigationController browser = null;

	DirClickListener(NavigationController browser) {
		this.browser = browser;
	}

	@Override
	public final void onClick(View view) {
		int position = view.getId();
		// The last entry in directories is skipped, so clicking it opens nothing.
		if(position == browser.directories.size() - 1) return;
		EmitDir directory = (EmitDir) browser.directories.get(position);
		browser.activity.openDirectory(directory, position);
	}
}

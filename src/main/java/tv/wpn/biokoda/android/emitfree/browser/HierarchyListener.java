/*
 * Watches a view group and, each time a child is added, schedules a scroll of the controller's
 * scroll view 100 ms later. Removing a child does nothing.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.view.View;
import android.view.ViewGroup;

final class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {
	final NavigationController browser;

	HierarchyListener(NavigationController browser) {
		this.browser = browser;
	}

	@Override
	public final void onChildViewAdded(View parent, View child) {
		browser.scrollView.postDelayed(new ScrollDownRunnable(this), 100L);
	}

	@Override
	public final void onChildViewRemoved(View parent, View child) { }
}

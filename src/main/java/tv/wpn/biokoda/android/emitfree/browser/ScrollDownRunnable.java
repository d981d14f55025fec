/*
 * Scrolls the controller's scroll view fully to its right end, reaching it through the listener
 * that scheduled this runnable.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.widget.ScrollView;

final class ScrollDownRunnable implements Runnable {
	private HierarchyListener listener;

	ScrollDownRunnable(HierarchyListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.browser.scrollView.fullScroll(ScrollView.FOCUS_RIGHT);
	}
}

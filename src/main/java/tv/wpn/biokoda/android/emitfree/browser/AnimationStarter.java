/*
 * Runnable that starts the adapter's current encoding animation when a view posts it.
 */
package tv.wpn.biokoda.android.emitfree.browser;

final class AnimationStarter implements Runnable {
	private FileListAdapter adapter = null;

	AnimationStarter(final FileListAdapter adapter) {
		this.adapter = adapter;
	}

	public final void run() {
		this.adapter.encodingAnimation.start();
	}
}

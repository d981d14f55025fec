/*
 * Timer task that calls the splash manager's dismiss on the timer's thread once the scheduled
 * delay passes.
 */
package tv.wpn.biokoda.android.emitfree.util;

import java.util.TimerTask;

final class SplashDismissTask extends TimerTask {
	private SplashDialogManager manager;

	SplashDismissTask(final SplashDialogManager splashDialogManager) {
		manager = splashDialogManager;
	}

	@Override
	public void run() {
		manager.dismiss();
	}
}

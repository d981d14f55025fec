package tv.wpn.biokoda.android.emitfree.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import java.util.Timer;

import tv.wpn.biokoda.android.emitfree.R;

/**
 * A SplashDialog class to show/hide a splash screen dialog.
 */
public final class SplashDialogManager {

	/**
	 * Instance of the SplashDialog Singleton.
	 */
	private static SplashDialogManager instance = null;

	/**
	 * The reference to the current splash dialog, if available.
	 */
	private Dialog splashDialog;

	/**
	 * The timer that dismisses the current splash dialog.
	 */
	private Timer dismissTimer;

	/**
	 * Retrieve the SplashDialog instance.
	 * 
	 * @return the instance
	 */
	public static SplashDialogManager getInstance() {
		if (instance == null) {
			instance = new SplashDialogManager();
		}
		return instance;
	}

	/**
	 * Show the splash screen dialog.
	 * @param context to associate our dialog with.
	 */
	public void show(final Context context) {
		// a splash still shown from an earlier call goes first, with its timer
		dismiss();
		splashDialog = new Dialog(context, R.style.splashScreen);
		splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		splashDialog.setContentView(R.layout.splash_screen);
		splashDialog.setCancelable(false);
		splashDialog.show();
		dismissTimer = new Timer();
		dismissTimer.schedule(new SplashDismissTask(this), (3 * 1000));
	}

	/**
	 * Hide the splash screen dialog.
	 */
	public void dismiss() {
		if (dismissTimer != null) {
			// ends the timer's thread, which would otherwise outlive its one task
			dismissTimer.cancel();
			dismissTimer = null;
		}
		if (splashDialog != null) {
			splashDialog.dismiss();
			splashDialog = null;
		}
	}
}

package tv.wpn.biokoda.android.emitfree.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import tv.wpn.biokoda.android.emitfree.R;

/**
 * Utility for operating on the ad free video counter.
 */
public final class AdFreeCounter {

	/**
	 * Reference to the common SharedPreferences object.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Increments the ad free video count.
	 * @param context Activity to bind to.
	 */
	public static void incrementCount(final Activity context) {
		if (prefs == null) {
			prefs = getPrefs(context);
		}
		final SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("AdFreeVideos", prefs.getInt("AdFreeVideos", 1) + 1);
		ed.commit();
	}

	/**
	 * Displays the current view count remaining.
	 * @param context Activity to bind to
	 * @param adclick TextView to apply the text to
	 */
	public static void showCount(final Activity context, final TextView adclick) {
		final int videoCount = getCount(context);
		adclick.setText(String.format(context.getResources().getString(
				R.string.adFreeAdClick), videoCount));
	}

	/**
	 * Decrements the ad free video count by one when count is > 0.
	 * @param context Activity to bind to
	 */
	public static void decrementCount(final Activity context) {
		if (prefs == null) {
			prefs = getPrefs(context);
		}
		final int videoCount = getCount(context);
		if (videoCount > 0) {
			final SharedPreferences.Editor ed = prefs.edit();
			ed.putInt("AdFreeVideos", videoCount - 1);
			ed.commit();
			return;
		}
	}

	/**
	 * Retrieves the current ad free video count.
	 * @param context Activity to bind to.
	 * @return ad free video count
	 */
	public static int getCount(final Activity context) {
		if (prefs == null) {
			prefs = getPrefs(context);
		}
		return prefs.getInt("AdFreeVideos", 1);
	}

	/**
	 * Launches a market page for the app purchase.
	 * @param context Activity to launch from.
	 */
	public static void openMarketPage(final Activity context) {
		final SinglePurchaseTask singlePurchaseTask = new SinglePurchaseTask(
				context);
		singlePurchaseTask.execute();
		final Intent marketIntent = new Intent();
		marketIntent.setAction("android.intent.action.VIEW");
		marketIntent.addCategory("android.intent.category.BROWSABLE");
		marketIntent.setData(Uri.parse("market://details?id=com.example.player"));
		context.startActivity(marketIntent);
	}

	/**
	 * Get a handle to the SharedPreferences. If it is not yet available find it.
	 * @param context Activity to bind to.
	 * @return SharedPreferences for this app.
	 */
	private static SharedPreferences getPrefs(final Activity context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(
					"EMIT_STORED_PREFERENCES", Context.MODE_PRIVATE);
		}
		return prefs;
	}
}

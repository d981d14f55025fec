package tv.wpn.biokoda.android.emitfree.util;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Stand-in for the store's purchase of the paid app, started beside the market page. No store
 * answers here, so the purchase stays unconfirmed and nothing is granted.
 */
public final class SinglePurchaseTask extends AsyncTask {
	public SinglePurchaseTask(final Activity activity) {
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		return Boolean.FALSE;
	}
}

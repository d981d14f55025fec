package tv.wpn.biokoda.android.emitfree.util;

import android.content.Context;

/**
 * Provides a reference holder for a Context
 */
public final class ContextHolder {
	private Context context;

	/**
	 * Set the reference
	 * @param context of reference to hold
	 */
	public ContextHolder(Context context) {
		// The reference is stored as given, and null is not rejected.
		this.context = context;
	}
}

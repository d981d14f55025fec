package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds an EmitDirCache from a parcel and makes typed arrays of the
 * requested size.
 */
final class EmitDirCacheCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new EmitDirCache(parcel);
	}

	@Override
	public final Object[] newArray(int size) {
		return new EmitDirCache[size];
	}
}

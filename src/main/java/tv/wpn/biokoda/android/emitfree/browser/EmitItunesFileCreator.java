package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds an EmitItunesFile from a parcel and makes typed arrays of the
 * requested size.
 */
final class EmitItunesFileCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new EmitItunesFile(parcel);
	}

	@Override
	public final Object[] newArray(int size) {
		return new EmitItunesFile[size];
	}
}

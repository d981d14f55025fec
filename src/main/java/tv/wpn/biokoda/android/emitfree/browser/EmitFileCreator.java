package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds an EmitFile from a parcel and makes typed arrays of the
 * requested size.
 */
final class EmitFileCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new EmitFile(parcel);
	}

	@Override
	public final Object[] newArray(int size) {
		return new EmitFile[size];
	}
}

package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds an EmitVideoFile from a parcel and makes typed arrays of the
 * requested size.
 */
final class EmitVideoFileCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new EmitVideoFile(parcel);
	}

	@Override
	public final Object[] newArray(int size) {
		return new EmitVideoFile[size];
	}
}

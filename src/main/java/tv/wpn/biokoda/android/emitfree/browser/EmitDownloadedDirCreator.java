package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds an EmitDownloadedDir from a parcel and makes typed arrays of
 * the requested size.
 */
final class EmitDownloadedDirCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new EmitDownloadedDir(parcel);
	}

	@Override
	public final Object[] newArray(int size) {
		return new EmitDownloadedDir[size];
	}
}

/*
 * Parcelable creator that rebuilds EmitEncodedDir objects from a parcel and allocates typed arrays
 * of them.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

final class EncodedDirCreator implements Parcelable.Creator {
	public final Object createFromParcel(Parcel parcel) {
		return new EmitEncodedDir(parcel);
	}

	public final Object[] newArray(int size) {
		return new EmitEncodedDir[size];
	}
}

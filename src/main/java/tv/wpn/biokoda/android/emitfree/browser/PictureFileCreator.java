/*
 * Parcelable creator that rebuilds EmitPictureFile objects from a parcel and allocates typed
 * arrays of them.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

final class PictureFileCreator implements Parcelable.Creator {
	public final Object createFromParcel(Parcel parcel) {
		return new EmitPictureFile(parcel);
	}

	public final Object[] newArray(int size) {
		return new EmitPictureFile[size];
	}
}

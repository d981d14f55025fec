/*
 * Rebuilds EmitDownloadFile instances and arrays from parcels for the Parcelable CREATOR field.
 */
package tv.wpn.biokoda.android.emitfree.download;

import android.os.Parcel;
import android.os.Parcelable;

final class EmitDownloadFileCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(final Parcel in) {
		return new EmitDownloadFile(in);
	}

	@Override
	public final Object[] newArray(final int size) {
		return new EmitDownloadFile[size];
	}

}

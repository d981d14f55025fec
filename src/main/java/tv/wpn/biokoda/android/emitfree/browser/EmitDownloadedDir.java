/*
 * Directory entry that always starts with the encoded flag false when built from strings. It keeps
 * EmitDir's parcel layout, so a parcel returns the flag exactly as it was written.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

public class EmitDownloadedDir extends EmitDir {

	public EmitDownloadedDir(final Parcel parcel) {
		super(parcel);
	}

	public EmitDownloadedDir(final String path, final String name) {
		super(path, name, false);
	}

	/**
	 * Parcelable methods
	 */

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, final int flags) {
		super.writeToParcel(parcel, flags);
	}

	public static final Parcelable.Creator CREATOR = new EmitDownloadedDirCreator();
}

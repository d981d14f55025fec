/*
 * Directory entry that the file list shows with the encoded-directory icon. Unlike
 * EmitDownloadedDir, it takes the encoded flag from the caller, and it adds nothing to EmitDir's
 * parcel layout.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

public class EmitEncodedDir extends EmitDir {

	public EmitEncodedDir(final Parcel parcel) {
		super(parcel);
	}

	public EmitEncodedDir(final String path, final String name, final Boolean encoded) {
		super(path, name, encoded);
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

	public static final Parcelable.Creator CREATOR = new EncodedDirCreator();
}

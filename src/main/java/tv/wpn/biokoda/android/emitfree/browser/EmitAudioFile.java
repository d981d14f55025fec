/*
 * Audio entry in the file browser that carries only EmitFile's path and name and adds no fields of
 * its own to the parcel.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

public class EmitAudioFile extends EmitFile {

	public EmitAudioFile(final Parcel parcel) {
		super(parcel);
	}

	public EmitAudioFile(final String path, final String name) {
		super(path, name);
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

	/**
	 * Its own CREATOR lets unparceling rebuild an EmitAudioFile rather than a plain EmitFile.
	 */
	public static final Parcelable.Creator CREATOR = new AudioFileCreator();
}

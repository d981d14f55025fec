/*
 * Subtitle file entry with only EmitFile's path and name. EmitVideoFile nests one as its attached
 * subtitle, and FileListAdapter lists their names in the subtitle picker.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

public class EmitSubtitleFile extends EmitFile {

	public EmitSubtitleFile(final Parcel parcel) {
		super(parcel);
	}

	public EmitSubtitleFile(final String path, final String name) {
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

	public static final Parcelable.Creator CREATOR = new EmitSubtitleFileCreator();
}

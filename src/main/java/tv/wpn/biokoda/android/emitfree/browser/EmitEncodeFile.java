/*
 * Video entry in the encoding list that adds a state string to EmitVideoFile. The state is written
 * after all EmitVideoFile fields and read back from that same position, so the super call must
 * come first in both directions.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

public class EmitEncodeFile extends EmitVideoFile {
	private String state = "";

	public EmitEncodeFile(final Parcel parcel) {
		super(parcel);
		this.state = parcel.readString();
	}

	/**
	 * Always built as not encoded; FileListAdapter gives the states "encoding" and "queued" their
	 * own icons and shows any other value as a plain video.
	 */
	public EmitEncodeFile(final String path, final String name, final String state) {
		super(path, name, false);
		this.state = state;
	}

	/**
	 * Parcelable methods
	 */

	public int describeContents() {
		return 0;
	}

	public final String getState() {
		return this.state;
	}

	public void writeToParcel(final Parcel parcel, final int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(this.state);
	}

	public static final Parcelable.Creator CREATOR = new EmitEncodeFileCreator();
}

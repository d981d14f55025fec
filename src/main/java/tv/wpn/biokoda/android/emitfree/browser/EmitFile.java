/*
 * Base file entry that holds a path and a name and writes them to a parcel as two strings in that
 * order. Each subclass shown calls super.writeToParcel first and then appends its own fields, and
 * its parcel constructor calls super(parcel) first, so these two strings lead every parcel.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

public class EmitFile implements Parcelable {
	private String path = "";
	private String name = "";

	public EmitFile(final Parcel parcel) {
		this.path = parcel.readString();
		this.name = parcel.readString();
	}

	public EmitFile(final String path, final String name) {
		this.path = path;
		this.name = name;
	}

	/**
	 * Parcelable methods
	 */

	public int describeContents() {
		return 0;
	}

	public final String getPath() {
		return this.path;
	}

	public final String getName() {
		return this.name;
	}

	public void writeToParcel(final Parcel parcel, final int flags) {
		parcel.writeString(this.path);
		parcel.writeString(this.name);
	}

	public static final Parcelable.Creator CREATOR = new EmitFileCreator();
}

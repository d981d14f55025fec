/*
 * Directory entry with a path, a name and an encoded flag that can be passed between components as
 * a Parcelable. The parcel constructor reads the fields in exactly the order writeToParcel writes
 * them: path, then name, then one byte for the flag. EmitEncodedDir and EmitDownloadedDir reuse
 * this layout unchanged.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

public class EmitDir implements Parcelable {
	private String path = "";
	private String name = "";
	private Boolean encoded = false;

	public EmitDir(final Parcel parcel) {
		this.path = parcel.readString();
		this.name = parcel.readString();
		// Any nonzero byte reads back as true, and writeToParcel only ever writes 1 or 0.
		this.encoded = parcel.readByte() != 0;
	}

	public EmitDir(final String path, final String name) {
		this(path, name, false);
	}

	public EmitDir(final String path, final String name, final Boolean encoded) {
		this.path = path;
		this.name = name;
		this.encoded = encoded;
	}

	public final String getPath() {
		return this.path;
	}

	public final String getName() {
		return this.name;
	}

	public final Boolean getEncoded() {
		return this.encoded;
	}

	/**
	 * Parcelable methods
	 */

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel parcel, final int flags) {
		parcel.writeString(this.path);
		parcel.writeString(this.name);
		parcel.writeByte(this.encoded == true ? (byte) 1 : (byte) 0);
	}

	public static final Parcelable.Creator CREATOR = new EmitDirCreator();
}

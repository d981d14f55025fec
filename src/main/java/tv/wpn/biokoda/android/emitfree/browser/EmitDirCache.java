/*
 * Parcelable holder for a directory path and name with no encoded flag. Its parcel layout is two
 * strings, path then name, and the parcel constructor reads them back in that same order. It is
 * not an EmitDir, so code that tests for EmitDir does not match it.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

public class EmitDirCache implements Parcelable {
	private String path = "";
	private String name = "";

	public EmitDirCache(final Parcel parcel) {
		this.path = parcel.readString();
		this.name = parcel.readString();
	}

	public EmitDirCache(final String path, final String name) {
		this.path = path;
		this.name = name;
	}

	public final String getPath() {
		return this.path;
	}

	public final String getName() {
		return this.name;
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
	}

	public static final Parcelable.Creator CREATOR = new EmitDirCacheCreator();
}

/*
 * Video entry that adds an encoded flag, an expanded flag for its list row, an optional attached
 * subtitle file and an optional subtitle charset name. In the parcel these follow EmitFile's path
 * and name as two bytes, then a nested parcelable, then a string, and the parcel constructor reads
 * them back in that order. FileListAdapter uses the expanded flag to decide whether a row shows
 * its subtitle label.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import tv.wpn.biokoda.android.emitfree.subtitle.CharsetOptions;

public class EmitVideoFile extends EmitFile {
	private boolean encoded = false;
	private boolean expanded = false;
	private EmitSubtitleFile subtitle = null;
	private String subtitleEncoding = "";

	public EmitVideoFile(final Parcel parcel) {
		super(parcel);
		this.encoded = parcel.readByte() != 0;
		this.expanded = parcel.readByte() != 0;
		// The subtitle may be null; writeParcelable records the null and readParcelable then
		// returns null. The subtitle class's loader is passed so the nested type can be resolved.
		this.subtitle = parcel.readParcelable(EmitSubtitleFile.class.getClassLoader());
		this.subtitleEncoding = parcel.readString();
	}

	public EmitVideoFile(final String path, final String name, final boolean encoded) {
		this(path, name, encoded, false, null, "");
	}

	private EmitVideoFile(final String path, final String name, final boolean encoded, final boolean expanded, final EmitSubtitleFile subtitle, final String subtitleEncoding) {
		super(path, name);
		this.encoded = encoded;
		this.expanded = false;
		this.subtitle = null;
		this.subtitleEncoding = subtitleEncoding;
	}

	public final String getSubtitleEncoding(final Activity context) {
		// A null or empty per-file encoding means none was chosen, so the stored preference, or
		// else the platform default, is used. The public constructor passes an empty string, so
		// new entries start on this fallback.
		if (this.subtitleEncoding == null || this.subtitleEncoding.equals("")) {
			return CharsetOptions.getSubtitleEncoding(context);
		} else {
			return this.subtitleEncoding;
		}
	}

	public final void setSubtitle(final EmitSubtitleFile subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * Parcelable methods
	 */

	public int describeContents() {
		return 0;
	}

	public final boolean getEncoded() {
		return this.encoded;
	}

	public final boolean getExpanded() {
		return this.expanded;
	}

	public final void toggleExpanded() {
		this.expanded = !this.expanded;
	}

	public final EmitSubtitleFile getSubtitle() {
		return this.subtitle;
	}

	public void writeToParcel(final Parcel parcel, final int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeByte(this.encoded == true ? (byte) 1 : (byte) 0);
		parcel.writeByte(this.expanded == true ? (byte) 1 : (byte) 0);
		parcel.writeParcelable(this.subtitle, flags);
		parcel.writeString(this.subtitleEncoding);
	}

	public static final Parcelable.Creator CREATOR = new EmitVideoFileCreator();
}

package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of the iTunes library, parcelled as EmitFile followed by artist and album.
 */
public class EmitItunesFile extends EmitFile {
	private String artist = "";
	private String album = "";

	public EmitItunesFile(final Parcel parcel) {
		super(parcel);
		this.artist = parcel.readString();
		this.album = parcel.readString();
	}

	/**
	 * songPath, the track's place on the PC, is not read by any caller.
	 */
	public EmitItunesFile(final String path, final String name, final String songPath, final String artist, final String album) {
		super(path, name);
		this.artist = artist;
		this.album = album;
	}

	public final String getArtist() {
		return this.artist;
	}

	public final String getAlbum() {
		return this.album;
	}

	public void writeToParcel(final Parcel parcel, final int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(this.artist);
		parcel.writeString(this.album);
	}

	public static final Parcelable.Creator CREATOR = new EmitItunesFileCreator();
}

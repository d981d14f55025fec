package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture entry. It adds no fields, so it parcels exactly like EmitFile.
 */
public class EmitPictureFile extends EmitFile {

	public EmitPictureFile(final Parcel parcel) {
		super(parcel);
	}

	public static final Parcelable.Creator CREATOR = new PictureFileCreator();
}

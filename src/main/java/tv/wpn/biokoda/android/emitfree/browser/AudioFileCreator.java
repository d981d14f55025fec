/*
 * Parcelable creator that rebuilds EmitAudioFile objects from a parcel and allocates typed arrays
 * of them.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioFileCreator implements Parcelable.Creator {
	public final Object createFromParcel(Parcel parcel) {
		return new EmitAudioFile(parcel);
	}

	public final Object[] newArray(int size) {
		return new EmitAudioFile[size];
	}
}

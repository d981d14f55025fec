/*
 * Serves as Server.CREATOR: it rebuilds a Server through the Parcel constructor and allocates
 * Server arrays of the requested size.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.os.Parcel;
import android.os.Parcelable;

final class ServerCreator implements Parcelable.Creator
  {
      public Server createFromParcel(final Parcel p) {
        return new Server(p);
      }

      public Server[] newArray(final int size) {
        return new Server[size];
      }
  }

/*
 * Holds one server entry as public fields (name, ip, port, type, priority, id, pin) and can be
 * passed between Android components in a Parcel. writeToParcel and the Parcel constructor must
 * keep the same field order, or values end up in the wrong fields. The two id comparisons differ:
 * isSameId treats an empty id on either side as a match, while isSameNonEmptyId requires a
 * non-empty, equal id.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unchecked")
public class Server implements Parcelable {
public String name;
	public String ip;
	public String port;
	public String type;
	public int priority;
	public String id;
	public String pin;
	
	// This constructor applies empty id and pin.
	public Server(String name, String ip, String port, String type, int priority) {
		this(name, ip, port, type, priority, "", "");
	}

	/**
	 * Leaves pin empty.
	 */
	public Server(String name, String ip, String port, String type, int priority, String id) {
		this(name, ip, port, type, priority, id, "");
	}
	
	public Server(String name, String ip, String port, String type, int priority, String id, String pin) {
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.type = type;
		this.priority = priority;
		this.id = id;
		this.pin = pin;
	}

	/**
	 * Leaves every field at its default: null strings and priority 0.
	 */
	public Server() {
	}

	public Server(Parcel in) {
		this.name = in.readString();
		this.ip = in.readString();
		this.port = in.readString();
		this.type = in.readString();
		this.priority = in.readInt();
		this.id = in.readString();
		this.pin = in.readString();
	}

	public boolean isSameIp(Server otherServer) {
		// False if either server or either ip is null; otherwise plain string equality.
		return (otherServer != null && otherServer.ip != null && this.ip != null &&
			this.ip.equals(otherServer.ip));
	}

	public boolean isSameId(Server otherServer) {
		// Both ids must be non-null. After that, an empty id on either side matches anything, so
		// "" and abc count as the same, while abc and abd do not.
		return (otherServer != null && otherServer.id != null && this.id != null &&
			(this.id.length() == 0 || otherServer.id.length() == 0 ||
			this.id.equals(otherServer.id)));
	}

	public boolean isSameNonEmptyId(Server otherServer) {
		// Only this.id is checked for emptiness, so an empty id here never matches.
		return (otherServer != null && otherServer.id != null && this.id != null &&
			this.id.length() != 0 && this.id.equals(otherServer.id));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.name);
		out.writeString(this.ip);
		out.writeString(this.port);
		out.writeString(this.type);
		out.writeInt(this.priority);
		out.writeString(this.id);
		out.writeString(this.pin);
	}

	@Override
	public String toString() {
		return "Server: name=" + this.name + " ip=" + this.ip + " port=" + this.port +
		" type=" + this.type + " priority=" + this.priority + " id=" + this.id +
		" pin=" + this.pin;
	}

	/**
	 * Android reads this static CREATOR field to rebuild Server objects from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new ServerCreator();
}

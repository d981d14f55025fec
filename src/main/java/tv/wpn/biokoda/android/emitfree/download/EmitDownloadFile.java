/*
 * Describes one queued download: source URL, title, extension, target directory, local path, byte
 * counts, a metadata string, paused, done and cancelled flags, and its queue position. It can be
 * passed between Android components as a Parcelable. The parcel constructor and writeToParcel read
 * and write the fields in the same order, and that order must stay matched.
 */
package tv.wpn.biokoda.android.emitfree.download;

import android.os.Parcel;
import android.os.Parcelable;

public class EmitDownloadFile implements Parcelable {

	/**
	 * Keeps url, title, extension, directory and local path from the arguments and stores
	 * subtitlePath as metadata. Byte counts start at 0, the flags at false, and queueIndex at -1.
	 */
	public EmitDownloadFile(final String url, final String title,
			final String extension, final String directory, final String localPath,
			final long contentLength, final long savedBytes,
			final String subtitlePath, final boolean paused,
			final boolean done, final int queueIndex, final boolean cancelled) {

		this.url = url;
		this.title = title;
		this.extension = extension;
		this.directory = directory;
		this.localPath = localPath;
		this.contentLength = 0;
		this.savedBytes = 0;
		this.metadata = subtitlePath;
		this.paused = false;
		this.done = false;
		this.queueIndex = -1;
		this.cancelled = false;

	}

	private String url = "";
	private String title = "";
	private String extension = "";
	private String directory = "";
	private String localPath = "";
	private long contentLength = 0;
	private long savedBytes = 0;
	private String metadata = "";
	private boolean paused = false;
	private boolean done = false;
	/**
	 * -1 until the service assigns the entry's position in its queue.
	 */
	private int queueIndex = -1;
	private boolean cancelled = false;

	/**
	 * Android looks up this public static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new EmitDownloadFileCreator();

	/**
	 * Reads fields in exactly the order writeToParcel writes them; each boolean is a byte, where
	 * any nonzero value means true.
	 */
	public EmitDownloadFile(final Parcel in) {

		this.url = in.readString();
		this.title = in.readString();
		this.extension = in.readString();
		this.directory = in.readString();
		this.localPath = in.readString();
		this.contentLength = in.readLong();
		this.savedBytes = in.readLong();
		this.metadata = in.readString();
		this.paused = in.readByte() != 0;
		this.done = in.readByte() != 0;
		this.queueIndex = in.readInt();
		this.cancelled = in.readByte() != 0;

	}

	public final String getUrl() {

		return this.url;

	}

	public final void setQueueIndex(final int index) {

		this.queueIndex = index;

	}

	public final void setContentLength(final long bytes) {

		this.contentLength = bytes;

	}

	public final void setUrl(final String url) {

		this.url = url;

	}

	public final void markDone(final boolean done) {
		this.done = true;
	}

	public final String getTitle() {

		return this.title;

	}

	public final void setTitle(final String title) {

		this.title = title;

	}

	public final void setCancelled(final boolean cancelled) {
		this.cancelled = cancelled;
	}

	public final void setSavedBytes(final long bytes) {

		this.savedBytes = bytes;

	}

	public final String getExtension() {

		return this.extension;

	}

	public final void setExtension(final String extension) {

		this.extension = extension;

	}

	public final String getDirectory() {

		return this.directory;

	}

	public final void setDirectory(final String directory) {

		this.directory = directory;

	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public final String getLocalPath() {

		return this.localPath;

	}

	public final void setLocalPath(final String localPath) {
		this.localPath = localPath;
	}

	public final long getContentLength() {

		return this.contentLength;
	}

	public final long getSavedBytes() {

		return this.savedBytes;
	}

	public final boolean isDone() {
		return this.done;
	}

	public final boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Booleans are written as single bytes (1 or 0). Any field added here needs a matching read at
	 * the same point in the parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.url);
		dest.writeString(this.title);
		dest.writeString(this.extension);
		dest.writeString(this.directory);
		dest.writeString(this.localPath);
		dest.writeLong(this.contentLength);
		dest.writeLong(this.savedBytes);
		dest.writeString(this.metadata);
		dest.writeByte((byte) (this.paused ? 1 : 0));
		dest.writeByte((byte) (this.done ? 1 : 0));
		dest.writeInt(this.queueIndex);
		dest.writeByte((byte) (this.cancelled ? 1 : 0));

	}

}

/*
 * Value object for one subtitle cue: its index, its start and end times as SrtParser gives them in
 * milliseconds, and up to three text lines with a count of how many were set.
 */
package tv.wpn.biokoda.android.emitfree.subtitle;

/**
 * Subtitle Cue Object
 * 
 */
public final class SubtitleCue {

	private long index;
	private long startTime;
	private long endTime;

	/**
	 * lineCount counts the text lines. Each line setter overwrites it, so lines must be set in order 1,
	 * 2, 3 or lineCount reports the last one set.
	 */
	private int lineCount = 1;

	private String line1;
	private String line2;
	private String line3;

	public final String getLine1() {
		return this.line1;
	}

	public final void setIndex(final long value) {
		this.index = value;
	}

	public final void setLine1(final String line) {
		this.lineCount = 1;
		this.line1 = line;
	}

	public final String getLine2() {
		return this.line2;
	}

	public final void setStartTime(final long time) {
		this.startTime = time;
	}

	public final void setLine2(final String line) {
		this.lineCount = 2;
		this.line2 = line;
	}

	public final long getStartTime() {
		return this.startTime;
	}

	public final void setEndTime(final long time) {
		this.endTime = time;
	}

	public final void setLine3(final String line) {
		this.lineCount = 3;
		this.line3 = line;
	}

	public final long getEndTime() {
		return this.endTime;
	}

	public final int getLineCount() {
		return this.lineCount;
	}

	public final String getLine3() {
		return this.line3;
	}

	/**
	 * For index 3, times 1000 to 2500 ms, first line "Hi" and two lines set, this returns "3
	 * 1000-->2500 : Hi ...(2)".
	 */
	public final String toString() {
		return String.valueOf(this.index) + " " + this.startTime + "-->" + this.endTime + " : " + this.line1 + " ...(" + this.lineCount + ")";
	}
}

/*
 * Parses SRT subtitle text into cues and finds the cue shown at a given playback time. The
 * constructor parses right away; startTimes and endTimes hold each kept cue's times at the same
 * index as in cues. getCueAt keeps a cursor so that calls with rising times resume from the last
 * hit instead of the start.
 */
package tv.wpn.biokoda.android.emitfree.subtitle;

import java.util.Vector;

public final class SrtParser {
	private String content;
	private Vector cues;
	private String lineSeparator = "\n";

	private static long parseTimestamp(final String timestamp) {
		// Accepts a comma or a dot before the milliseconds; for "00:01:02,500" the parts give 500
		// + 2*1000 + 1*60000 + 0 = 62500 ms.
		final String[] parts = timestamp.split(timestamp.contains(",") ? "," : "\\.");
		final String[] hoursMinutesSeconds = parts[0].split(":");
		final long millis = Integer.parseInt(parts[1]);
		final long seconds = Integer.parseInt(hoursMinutesSeconds[2]) * 1000;
		final long minutes = (Integer.parseInt(hoursMinutesSeconds[1]) * 1000) * 60;
		final long hours = (Integer.parseInt(hoursMinutesSeconds[0]) * 1000) * 60 * 60;
		return millis + seconds + minutes + hours;
	}

	public SrtParser(final String content) throws SubtitleFormatException {
		this.content = content;
		this.parse();
	}

	private void parse() throws SubtitleFormatException {
		try {
			// One CRLF anywhere in the text makes CRLF the separator for the whole file.
			if (this.content.indexOf("\r\n") >= 0) {
				this.lineSeparator = "\r\n";
			} else {
				this.lineSeparator = "\n";
			}

			String[] blocks = this.content.split(lineSeparator + lineSeparator);
			startTimes = new long[blocks.length];
			endTimes = new long[blocks.length];
			cues = new Vector();
			int count = 0;

			for (int i = 0; i < blocks.length; i++) {
				String[] lines = blocks[i].split(lineSeparator);
				// Blocks with fewer than an index line, a time line and one text line are skipped,
				// so count can fall behind i, and the unused tail of the time arrays stays zero.
				if (lines.length >= 3) {
					SubtitleCue cue = new SubtitleCue();
					cue.setIndex(Integer.parseInt(lines[0].replaceAll("[^0-9.]", "")));
					cue.setLine1(lines[2]);
					if (lines.length > 3)
						cue.setLine2(lines[3]);
					if (lines.length > 4)
						cue.setLine3(lines[4]);

					String[] times = lines[1].replace(" ", "").split("-->");
					long startTime = SrtParser.parseTimestamp(times[0]);
					long endTime = SrtParser.parseTimestamp(times[1]);
					cue.setStartTime(startTime);
					cue.setEndTime(endTime);
					startTimes[count] = startTime;
					endTimes[count] = endTime;

					cues.add(cue);
					++count;
				}
			}
		} catch (final Exception e) {
			throw new SubtitleFormatException();
		}
	}

	private int cursor = 0;
	private long lastTime = 0;

	private long startTimes[];
	private long endTimes[];

	public final SubtitleCue getCueAt(final long time) {
		if (this.cues.isEmpty()) {
			return null;
		}
		// A time earlier than the last hit restarts the scan at the first cue. For example, after
		// a hit at 3500 ms on cue 1, a request for 1500 ms resets the cursor to 0.
		if (time < this.lastTime) {
			this.cursor = 0;
			this.lastTime = 0;
		}
		for (int i = this.cursor; i < this.startTimes.length; i++) {
			if (this.startTimes[i] <= time && this.endTimes[i] >= time) {
				// The zero entries after the last real cue can only match time 0, and this check
				// stops the scan there.
				if (i < this.cues.size()) {
					this.lastTime = time;
					this.cursor = i;
					return (SubtitleCue) this.cues.elementAt(i);
				} else {
					break;
				}
			}
		}
		return null;
	}
}

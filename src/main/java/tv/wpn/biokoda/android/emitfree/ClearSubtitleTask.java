package tv.wpn.biokoda.android.emitfree;

/**
 * Shows and clears subtitle cues in step with the playback position.
 * */
final class ClearSubtitleTask implements Runnable {
	private PlayerVideoActivity activity;

	ClearSubtitleTask(PlayerVideoActivity activity) {
		this.activity = activity;
	}

	/**
	 * Stops rescheduling once the parser or view is gone or the player is released.
	 */
	public final void run() {
		if ((activity.subtitleParser == null) || activity.videoView == null || 
				activity.released || activity.isFinishing()) {
			return;
		}
		
		long currentPos = activity.videoView.getCurrentPosition();
		
		//If subtitle information exists <br>
		if (activity.subtitleInfo != null) {
			long startMillis = activity.subtitleInfo.getStartTime();
			long endMillis = activity.subtitleInfo.getEndTime();
			// While a cue is on, waits until it ends, but at least 500 ms. Ending at 10300 with
			// pos 10000 gives 300, so it waits 500.
			if ((currentPos >= startMillis) && (currentPos <= endMillis)) {
				// time until the current cue ends
				long delay = endMillis - currentPos;
				if (activity.handler != null) {
					activity.handler.postDelayed(this, (delay < 500) ? 500 : delay);
				}
				return;
			} else if (currentPos > endMillis) {
				// Once past the end, the cue is cleared so the lookup below finds the next one.
				activity.clearSubtitle();
			}
		}
		
		if (activity.subtitleInfo == null) {
			// find the cue at the current position
			activity.subtitleInfo = activity.subtitleParser.getCueAt(currentPos);
			if (activity.subtitleInfo != null) {
				long startMillis = activity.subtitleInfo.getStartTime();
				// A cue that has not started yet is shown only after waiting until its start, at
				// least 500 ms.
				if (currentPos < startMillis) {
					// time until the cue starts
					long delay = startMillis - currentPos;
					if (activity.handler != null) {
						activity.handler.postDelayed(this, (delay < 500) ? 500 : delay);
					}
					return;
				}
				activity.renderSubtitleCue();
			}
		}
		
		// With no cue found, polls again every 500 ms.
		if (activity.handler != null) {
			activity.handler.postDelayed(this, 500);
		}
	}

}

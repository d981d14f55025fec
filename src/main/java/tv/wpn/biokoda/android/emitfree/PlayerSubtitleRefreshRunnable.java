/*
 * Copies the activity's audioTracksAvailable flag into its player controller and attaches the
 * audio-track listener only when that flag is true.
 */
package tv.wpn.biokoda.android.emitfree;

final class PlayerSubtitleRefreshRunnable implements Runnable {
    private PlayerVideoActivity activity;

    PlayerSubtitleRefreshRunnable(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.playerController.setAudioTracksAvailable(this.activity.audioTracksAvailable);
        if (this.activity.audioTracksAvailable) {
            this.activity.playerController.setAudioTrackListener(this.activity.audioTrackListener);
        }
    }
}

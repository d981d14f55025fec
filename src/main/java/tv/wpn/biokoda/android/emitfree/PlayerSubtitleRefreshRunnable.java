package tv.wpn.biokoda.android.emitfree;

final class PlayerSubtitleRefreshRunnable implements Runnable {
    private PlayerVideoActivity activity;

    PlayerSubtitleRefreshRunnable(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.playerController.setAudioTracksAvailable(this.activity.audioTrackChosen);
        if (this.activity.audioTrackChosen) {
            this.activity.playerController.setAudioTrackListener(this.activity.adClickListener);
        }
    }
}

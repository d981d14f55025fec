package tv.wpn.biokoda.android.emitfree;

final class PlayerSubtitleRefreshRunnable implements Runnable {
    private PlayerVideoActivity activity;

    PlayerSubtitleRefreshRunnable(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.playerController.setActive(this.activity.audioTrackChosen);
        if (this.activity.audioTrackChosen) {
            this.activity.playerController.setClickListener(this.activity.adClickListener);
        }
    }
}

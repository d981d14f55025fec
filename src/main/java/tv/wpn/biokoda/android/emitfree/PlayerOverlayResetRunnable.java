/*
 * Marks subtitles as not hidden, then calls showSubtitle on the video player activity.
 */
package tv.wpn.biokoda.android.emitfree;

final class PlayerOverlayResetRunnable implements Runnable {
    private PlayerVideoActivity activity;

    PlayerOverlayResetRunnable(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.subtitleHidden = false;
        this.activity.showSubtitle();
    }
}

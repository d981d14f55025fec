/*
 * Playback operations a controller calls on a player; only canPause has a default body, and that
 * body returns true.
 */
package tv.wpn.biokoda.android.emitfree.player;

/**
 * What PlayerMediaController drives: BKDVideoView implements it.
 */
public interface MediaPlayerControl {
	void start();

	void pause();

	int getDuration();

	int getCurrentPosition();

	void seekTo(int pos);

	boolean isPlaying();

	int getBufferPercentage();

	boolean isPrepared();

	default boolean canPause() {
		return true;
	}
}

/*
 * Copies MediaPlayer's buffering percentage into the view, where getBufferPercentage reports it
 * while a player exists.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.media.MediaPlayer;

final class BufferingUpdateListener
implements MediaPlayer.OnBufferingUpdateListener
{  
  private BKDVideoView videoView;

  BufferingUpdateListener(BKDVideoView v)
  {
    this.videoView = v;
  }

  @Override
  public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
  {
    this.videoView.bufferPercent = percent;
  }
}

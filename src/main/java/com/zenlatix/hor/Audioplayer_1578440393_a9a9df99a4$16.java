/*
 * Passes the result of a track-info load for one item to the activity: success goes to
 * onMusicInfoLoaded, and only cannot-read or cannot-open errors store their message.
 */
package com.zenlatix.hor;

final class Audioplayer_1578440393_a9a9df99a4$16
  implements TrackInfoLoader.TrackInfoListener
{
  final Audioplayer_1578440393_a9a9df99a4 activity;
  final AudioItem item;
  
  Audioplayer_1578440393_a9a9df99a4$16(Audioplayer_1578440393_a9a9df99a4 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(MusicInfo result)
  {
    this.activity.onMusicInfoLoaded(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Error messages with any other code are dropped without effect.
    if ((code == TrackInfoLoader.ERROR_CANNOT_READ) || (code == TrackInfoLoader.ERROR_CANNOT_OPEN)) {
      this.activity.trackInfoError = message;
    }
  }
}

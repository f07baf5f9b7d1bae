package com.zenlatix.hor;

/**
 * Passes track-load results for one item on to the activity.
 */
final class Audioplayer_1578440393_a9a9df99a4$16
  implements TrackInfoLoader.TrackInfoListener
{
  final Audioplayer_1578440393_a9a9df99a4 activity;
  final AudioItem item;
  
  Audioplayer_1578440393_a9a9df99a4$16(Audioplayer_1578440393_a9a9df99a4 paramAudioplayer_1578440393_a9a9df99a4, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1578440393_a9a9df99a4;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(MusicInfo paramTrackLoadResult)
  {
    this.activity.onMusicInfoLoaded(this.item, paramTrackLoadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message as the load error. Other codes are ignored.
    if ((paramInt == TrackInfoLoader.ERROR_CANNOT_READ) || (paramInt == TrackInfoLoader.ERROR_CANNOT_OPEN)) {
      this.activity.trackInfoError = paramString;
    }
  }
}

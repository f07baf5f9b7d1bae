package com.zenlatix.hor;

final class Audioplayer_1578440393_a9a9df99a4$17
  implements TrackInfoListener
{
  final Audioplayer_1578440393_a9a9df99a4 activity;
  final AudioItem item;
  
  Audioplayer_1578440393_a9a9df99a4$17(Audioplayer_1578440393_a9a9df99a4 paramAudioplayer_1578440393_a9a9df99a4, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1578440393_a9a9df99a4;
    this.item = paramAudioItem;
  }
  
  /**
   * The title and description always come from the item. A null track info leaves artist, album
   * and genre empty. The fields are set before updateTrackInfo and dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    this.activity.updateTrackInfo();
    this.activity.trackInfoShown = true;
    this.activity.refreshViews();
    this.activity.showDialog(2);
  }
}

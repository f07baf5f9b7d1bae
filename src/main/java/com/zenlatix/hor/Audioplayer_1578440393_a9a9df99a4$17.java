package com.zenlatix.hor;

final class Audioplayer_1578440393_a9a9df99a4$17
  implements MetadataListener
{
  final Audioplayer_1578440393_a9a9df99a4 activity;
  final AudioItem item;
  
  Audioplayer_1578440393_a9a9df99a4$17(Audioplayer_1578440393_a9a9df99a4 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * The title and path always come from the item. A null track info leaves artist, album
   * and genre empty. The fields are set before updateTrackInfo and dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
    this.activity.onTrackInfoReady();
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    this.activity.updateTrackInfo();
    this.activity.trackInfoShown = true;
    this.activity.refreshPlayerState();
    this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}

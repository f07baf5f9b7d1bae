package com.zenlatix.hor;

final class Audioplayer_1578440393_a9a9df99a4$17
  implements MetadataListener
{
  final Audioplayer_1578440393_a9a9df99a4 activity;
  final AudioItem item;
  
  Audioplayer_1578440393_a9a9df99a4$17(Audioplayer_1578440393_a9a9df99a4 paramAudioplayer_1578440393_a9a9df99a4, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1578440393_a9a9df99a4;
    this.item = paramAudioItem;
  }
  
  /**
   * The title and path always come from the item. A null track info leaves artist, album
   * and genre empty. The fields are set before updateTrackInfo and dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
    this.activity.onTrackInfoReady();
    this.activity.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoGenre = paramTrackInfo.genre;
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

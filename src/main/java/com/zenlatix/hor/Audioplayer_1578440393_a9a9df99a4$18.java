package com.zenlatix.hor;

final class Audioplayer_1578440393_a9a9df99a4$18
  implements Runnable
{
  final Audioplayer_1578440393_a9a9df99a4 activity;
  final AudioItem item;
  
  Audioplayer_1578440393_a9a9df99a4$18(Audioplayer_1578440393_a9a9df99a4 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Shows the item's title and path with the other fields empty. Unlike the track-info
   * listener, it refreshes the views before setting the fields.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
    this.activity.onTrackInfoReady();
    this.activity.refreshPlayerState();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    this.activity.updateTrackInfo();
    this.activity.trackInfoShown = true;
    this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}

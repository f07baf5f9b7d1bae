package com.zenlatix.hor;

/**
 * Fills the track info fields with only the item's title and path; genre, artist, album and
 * comment are left empty.
 */
final class Audioplayer_1578439425_68fb19028b$18 implements Runnable
  {
    final Audioplayer_1578439425_68fb19028b outer;
    final AudioItem item;

    Audioplayer_1578439425_68fb19028b$18(final Audioplayer_1578439425_68fb19028b activity, final AudioItem audioItem)
    {
      outer = activity;
      item = audioItem;
    }

    @Override
    public final void run()
    {
      outer.removeDialog(AudioplayerActivity.DIALOG_LOADING);
      outer.onTrackInfoReady();
      outer.refreshPlayerState();
      outer.infoTitle = item.title;
      outer.infoGenre = "";
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoComment = "";
      outer.infoPath = item.path;
      // trackInfoShown is set before dialog 2 is shown, as in the listener that loads track
      // info.
      outer.updateTrackInfo();
      outer.trackInfoShown = true;
      outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
  }

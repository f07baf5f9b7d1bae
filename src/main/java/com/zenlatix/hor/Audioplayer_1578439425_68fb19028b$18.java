package com.zenlatix.hor;

/**
 * Fills the track info fields with only the item's label and details; title, artist, album and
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
      outer.removeDialog(3);
      Audioplayer_1578439425_68fb19028b.stopCdStatusThread(outer);
      Audioplayer_1578439425_68fb19028b.prepareTrackInfoDialog(outer);
      outer.infoLabel = item.label;
      outer.infoTitle = "";
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoComment = "";
      outer.infoDetails = item.details;
      // showingTrackInfo is set before dialog 2 is shown, as in the listener that loads track
      // info.
      Audioplayer_1578439425_68fb19028b.onResume(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  };

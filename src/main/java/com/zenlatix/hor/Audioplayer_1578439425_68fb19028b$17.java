package com.zenlatix.hor;

final class Audioplayer_1578439425_68fb19028b$17 implements TrackInfoListener {
final Audioplayer_1578439425_68fb19028b outer;
  final AudioItem item;
Audioplayer_1578439425_68fb19028b$17(final Audioplayer_1578439425_68fb19028b activity, final AudioItem audioItem)
    {
      outer = activity;
      item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
      outer.removeDialog(3);
      Audioplayer_1578439425_68fb19028b.stopCdStatusThread(outer);
      outer.infoLabel = item.label;
	
      // With no track info, the fields are set to empty strings rather than null, so the dialog
      // gets empty fields.
      if (trackInfo != null) {
        outer.infoTitle = trackInfo.title;
        outer.infoArtist = trackInfo.artist;
        outer.infoAlbum = trackInfo.album;
      } else {
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
      }
      outer.infoComment = "";
	
      // All the fields are filled before showDialog(2), so dialog 2 shows the values of this
      // track.
      outer.infoDetails = item.details;
      Audioplayer_1578439425_68fb19028b.onResume(outer);
      outer.showingTrackInfo = true;
      Audioplayer_1578439425_68fb19028b.prepareTrackInfoDialog(outer);
      outer.showDialog(2);
    }
  };

/*
 * Copies one audio item's title and path, plus genre, artist and album from the metadata, into the
 * activity's info fields, then refreshes the player and shows the track info dialog.
 */
package com.zenlatix.hor;

final class Audioplayer_1578439425_68fb19028b$17 implements MetadataListener {
final Audioplayer_1578439425_68fb19028b outer;
  final AudioItem item;
Audioplayer_1578439425_68fb19028b$17(final Audioplayer_1578439425_68fb19028b activity, final AudioItem audioItem)
    {
      outer = activity;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
      outer.removeDialog(AudioplayerActivity.DIALOG_LOADING);
      outer.onTrackInfoReady();
      outer.infoTitle = item.title;
	
      // A null trackInfo leaves genre, artist and album empty, so the dialog still opens with
      // title and path.
      if (trackInfo != null) {
        outer.infoGenre = trackInfo.genre;
        outer.infoArtist = trackInfo.artist;
        outer.infoAlbum = trackInfo.album;
      } else {
        outer.infoGenre = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
      }
      outer.infoComment = "";
	
      outer.infoPath = item.path;
      outer.updateTrackInfo();
      outer.trackInfoShown = true;
      outer.refreshPlayerState();
      outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
  }

/*
 * Callback that receives a track's metadata, closes the loading dialog, and copies the item's
 * title and path, plus the metadata's artist, album and genre, into the owning activity's info
 * fields before it shows the track info dialog.
 */
package com.zenlatix.hor;

/** Track information callback */
final class Audioplayer_1578438755_27549d93d8$17 implements MetadataListener {
    final Audioplayer_1578438755_27549d93d8 owner;
    final AudioItem item;
    Audioplayer_1578438755_27549d93d8$17(Audioplayer_1578438755_27549d93d8 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(AudioplayerActivity.DIALOG_LOADING);
        owner.onTrackInfoReady();
        owner.infoTitle = item.title;
        // A null trackinfo still shows the dialog, but with artist, album and genre left empty.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        // updateTrackInfo runs only after every info field has been assigned.
        owner.updateTrackInfo();
        // trackInfoShown is set before refreshPlayerState, so the refresh sees the info as ready.
        owner.trackInfoShown = true;
        owner.refreshPlayerState();
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}

/*
 * Turns a metadata result into the track info dialog. It closes the loading dialog, copies artist,
 * album and genre into the activity, or empty strings when the result is null, and takes the title
 * and path from the item itself.
 */
package com.zenlatix.hor;

final class TrackInfoDialogCallback implements MetadataListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackInfoDialogCallback(AudioplayerActivity player, AudioItem item) {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(AudioplayerActivity.DIALOG_LOADING);
        this.outer.onTrackInfoReady();
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment field is cleared whether or not a result arrived.
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;

        // Every field is set before updateTrackInfo and showDialog run, so the dialog is built
        // from this item's values.
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.refreshPlayerState();
        this.outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}

/*
 * Shows the track info dialog for an item when no tag data is available. It closes the loading
 * dialog, notifies the activity, fills the info fields with the item's title and path and blanks
 * for the rest, then refreshes the dialog contents before showing it.
 */
package com.zenlatix.hor;

final class EmptyTrackInfoTask implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    EmptyTrackInfoTask(AudioplayerActivity player, AudioItem item) {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(AudioplayerActivity.DIALOG_LOADING);
        this.outer.onTrackInfoReady();
        this.outer.refreshPlayerState();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}

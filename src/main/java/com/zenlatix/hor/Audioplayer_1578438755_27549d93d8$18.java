/*
 * Runnable that shows the track info dialog for an item with no metadata. It closes the loading
 * dialog, sets the activity's info fields to the item's title and path, leaves artist, album,
 * genre and comment empty, and then shows the dialog.
 */
package com.zenlatix.hor;

final class Audioplayer_1578438755_27549d93d8$18 implements Runnable {
    final Audioplayer_1578438755_27549d93d8 owner;
    final AudioItem item;

    Audioplayer_1578438755_27549d93d8$18(Audioplayer_1578438755_27549d93d8 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(AudioplayerActivity.DIALOG_LOADING);
        owner.onTrackInfoReady();
        // The view is refreshed right after the reset, before the fields and trackInfoShown are set.
        owner.refreshPlayerState();

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        // updateTrackInfo runs only after every info field has been assigned.
        owner.updateTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}

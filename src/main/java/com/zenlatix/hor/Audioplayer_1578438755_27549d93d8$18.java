package com.zenlatix.hor;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the item's title and path.
 */
final class Audioplayer_1578438755_27549d93d8$18 implements Runnable {
    final Audioplayer_1578438755_27549d93d8 owner;
    final AudioItem item;

    Audioplayer_1578438755_27549d93d8$18(Audioplayer_1578438755_27549d93d8 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1578438755_27549d93d8.resetTrackState(owner);
        // The view is refreshed right after the reset, before the fields and infoReady are set.
        Audioplayer_1578438755_27549d93d8.updateTrackView(owner);

        owner.trackName = item.title;
        owner.artist = "";
        owner.album = "";
        owner.year = "";
        owner.comment = "";
        owner.path = item.path;
        Audioplayer_1578438755_27549d93d8.updateTrackFields(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}

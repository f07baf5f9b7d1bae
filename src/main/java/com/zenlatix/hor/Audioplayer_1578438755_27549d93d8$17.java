package com.zenlatix.hor;

/** Track information callback */
final class Audioplayer_1578438755_27549d93d8$17 implements TrackInfoListener {
    final Audioplayer_1578438755_27549d93d8 owner;
    final AudioItem item;
    Audioplayer_1578438755_27549d93d8$17(Audioplayer_1578438755_27549d93d8 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2 once the track fields are filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audioplayer_1578438755_27549d93d8.resetTrackState(owner);
        owner.trackName = item.title;
        // A null trackinfo leaves the fields as empty strings rather than null, so later display
        // code always gets strings.
        if (trackinfo != null) {
            owner.artist = trackinfo.artist;
            owner.album = trackinfo.album;
            owner.year = trackinfo.year;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.year = "";
        }
        owner.comment = "";
        owner.path = item.path;
        Audioplayer_1578438755_27549d93d8.updateTrackFields(owner);
        // infoReady is set before updateTrackView, so the refresh sees the info as ready.
        owner.infoReady = true;
        Audioplayer_1578438755_27549d93d8.updateTrackView(owner);
        owner.showDialog(2);
    }
}

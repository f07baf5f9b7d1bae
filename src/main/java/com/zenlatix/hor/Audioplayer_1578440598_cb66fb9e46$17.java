/*
 * Receives metadata for one AudioItem, fills the activity's info fields from it and from the item,
 * then shows the track info dialog in place of the loading dialog.
 */
package com.zenlatix.hor;

final class Audioplayer_1578440598_cb66fb9e46$17
implements MetadataListener
{

    Audioplayer_1578440598_cb66fb9e46$17(Audioplayer_1578440598_cb66fb9e46 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The loading dialog is closed and onTrackInfoReady called first; updateTrackInfo runs
        // only after every info field is set, and refreshPlayerState after trackInfoShown becomes
        // true.
        activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
        activity.onTrackInfoReady();
        activity.infoTitle = item.title;
        // With no track info, artist, album and genre become empty strings, not null. The comment is
        // always cleared.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackInfo();
        activity.trackInfoShown = true;
        activity.refreshPlayerState();
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1578440598_cb66fb9e46 activity;
    final AudioItem item;
}

package com.zenlatix.hor;

final class Audioplayer_1578440598_cb66fb9e46$17
implements TrackInfoListener
{

    Audioplayer_1578440598_cb66fb9e46$17(Audioplayer_1578440598_cb66fb9e46 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audioplayer_1578440598_cb66fb9e46.access$5300(activity);
        activity.infoTitle = item.title;
        // With no track info, artist, album and comment become empty strings, not null. Notes are
        // always cleared.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoComment = trackinfo.comment;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoComment = "";
        }
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        Audioplayer_1578440598_cb66fb9e46.access$5100(activity);
        // All info fields are set before showDialog(2), which reads them.
        activity.infoDialogPending = true;
        Audioplayer_1578440598_cb66fb9e46.access$5500(activity);
        activity.showDialog(2);
    }

    final Audioplayer_1578440598_cb66fb9e46 activity;
    final AudioItem item;
}

package com.zenlatix.hor;

final class Audioplayer_1578440598_cb66fb9e46$18
implements Runnable
{

    Audioplayer_1578440598_cb66fb9e46$18(Audioplayer_1578440598_cb66fb9e46 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1578440598_cb66fb9e46.access$5300(activity);
        // Same fill as onTrackInfo with no info, except access$5500 runs before the fields are
        // set, not after.
        Audioplayer_1578440598_cb66fb9e46.access$5500(activity);
        activity.infoTitle = item.title;
        // No track info here, so these are always empty strings.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        Audioplayer_1578440598_cb66fb9e46.access$5100(activity);
        activity.infoDialogPending = true;
        activity.showDialog(2);
    }

    final Audioplayer_1578440598_cb66fb9e46 activity;
    final AudioItem item;
}

/*
 * Runnable that shows the track info dialog for an item when no metadata is available, filling it
 * from the item's title and path only.
 */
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
        // The loading dialog is removed before the info dialog is opened.
        activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
        activity.onTrackInfoReady();
        // Same fill as onTrackInfo with no info, except refreshPlayerState runs before the fields are
        // set, not after.
        activity.refreshPlayerState();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackInfo();
        // trackInfoShown is set after updateTrackInfo has filled the view from the cleared fields,
        // and before showDialog.
        activity.trackInfoShown = true;
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1578440598_cb66fb9e46 activity;
    final AudioItem item;
}

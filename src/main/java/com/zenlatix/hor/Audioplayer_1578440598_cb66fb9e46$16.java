/*
 * Listener that passes track info loaded for one AudioItem on to the activity, and keeps only read
 * or open failures as the activity's trackInfoError message.
 */
package com.zenlatix.hor;

final class Audioplayer_1578440598_cb66fb9e46$16
implements TrackInfoLoader.TrackInfoListener
{

    Audioplayer_1578440598_cb66fb9e46$16(Audioplayer_1578440598_cb66fb9e46 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(MusicInfo result)
    {
        activity.onMusicInfoLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Any other error code is dropped without setting trackInfoError.
        if(code == TrackInfoLoader.ERROR_CANNOT_READ || code == TrackInfoLoader.ERROR_CANNOT_OPEN)
            activity.trackInfoError = message;
    }

    final Audioplayer_1578440598_cb66fb9e46 activity;
    final AudioItem item;
}

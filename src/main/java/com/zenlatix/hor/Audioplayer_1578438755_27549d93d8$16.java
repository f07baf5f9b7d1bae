package com.zenlatix.hor;

/**
 * Listener for the track information load operation.
 */
final class Audioplayer_1578438755_27549d93d8$16 implements TrackInfoLoader.TrackInfoListener {
    final Audioplayer_1578438755_27549d93d8 owner;
    final AudioItem item;

    /**
     * Keeps the activity and the item so results can be routed back to them.
     */
    Audioplayer_1578438755_27549d93d8$16(Audioplayer_1578438755_27549d93d8 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * Passes the loaded track information for the item to the activity.
     *
     * @param result the track information
     */
    @Override
    public final void onLoaded(MusicInfo result) {
        owner.onMusicInfoLoaded(item, result);
    }

    @Override
    public final void onError(String errMsg, int errType) {
        // Only error types -3 and -1 store their message on the owner. Any other type is dropped.
        if ((errType == TrackInfoLoader.ERROR_CANNOT_READ) || (errType == TrackInfoLoader.ERROR_CANNOT_OPEN)) {
            owner.trackInfoError = errMsg;
        }
    }
}

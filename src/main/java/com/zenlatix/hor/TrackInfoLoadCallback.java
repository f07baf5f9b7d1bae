/*
 * Relays a track info loader's results to the activity: a loaded result goes to onMusicInfoLoaded
 * together with the item it was requested for.
 */
package com.zenlatix.hor;

final class TrackInfoLoadCallback implements TrackInfoLoader.TrackInfoListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackInfoLoadCallback(AudioplayerActivity player, AudioItem item) {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(MusicInfo musicInfo) {
        this.outer.onMusicInfoLoaded(item, musicInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only read and open failures store their message in trackInfoError; any other code is
        // ignored.
        if (code == TrackInfoLoader.ERROR_CANNOT_READ || code == TrackInfoLoader.ERROR_CANNOT_OPEN) {
            this.outer.trackInfoError = message;
        }
    }
}

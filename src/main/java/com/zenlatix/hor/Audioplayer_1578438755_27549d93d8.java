/*
 * Supplies this screen's own track-info callbacks: showTrackInfo asks createTrackInfoListener for
 * the loader's listener, and onMusicInfoLoaded picks one of the other three by the result and runs
 * it on the main thread.
 */
package com.zenlatix.hor;

/**
 * A numbered copy of the player screen: AudioplayerActivity with its own track-info callbacks.
 */
public class Audioplayer_1578438755_27549d93d8 extends AudioplayerActivity {

    @Override
    TrackInfoLoader.TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1578438755_27549d93d8$16(this, item);
    }

    @Override
    MetadataListener createMetadataListener(AudioItem item) {
        return new Audioplayer_1578438755_27549d93d8$17(this, item);
    }

    @Override
    Runnable createEmptyTrackInfoTask(AudioItem item) {
        return new Audioplayer_1578438755_27549d93d8$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailedTask() {
        // Takes no track, as onMusicInfoLoaded asks for it only when nothing was read.
        return new Audioplayer_1578438755_27549d93d8$19(this);
    }
}

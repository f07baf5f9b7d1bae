/*
 * Replaces the four callbacks through which the base screen reports a track-info load, so a load
 * started here ends in this class's own listener and tasks.
 */
package com.zenlatix.hor;

/**
 * A numbered copy of the player screen: AudioplayerActivity with its own track-info callbacks.
 */
public class Audioplayer_1578440393_a9a9df99a4 extends AudioplayerActivity {

    @Override
    TrackInfoLoader.TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1578440393_a9a9df99a4$16(this, item);
    }

    @Override
    MetadataListener createMetadataListener(AudioItem item) {
        return new Audioplayer_1578440393_a9a9df99a4$17(this, item);
    }

    @Override
    Runnable createEmptyTrackInfoTask(AudioItem item) {
        // Chosen when a result arrived but its tags are null, a file without tags; the task then
        // runs on the main thread.
        return new Audioplayer_1578440393_a9a9df99a4$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailedTask() {
        return new Audioplayer_1578440393_a9a9df99a4$19(this);
    }
}

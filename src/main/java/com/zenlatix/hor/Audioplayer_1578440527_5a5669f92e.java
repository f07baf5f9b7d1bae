/*
 * Hooks this screen into the base track-info flow by overriding its four create methods, so
 * loading, tagged, untagged and failed outcomes all reach objects built here.
 */
package com.zenlatix.hor;

/**
 * A numbered copy of the player screen: AudioplayerActivity with its own track-info callbacks.
 */
public class Audioplayer_1578440527_5a5669f92e extends AudioplayerActivity {

    @Override
    TrackInfoLoader.TrackInfoListener createTrackInfoListener(AudioItem item) {
        // Handed to the TrackInfoLoader that showTrackInfo starts on the touched track's path,
        // just after the loading dialog is shown.
        return new Audioplayer_1578440527_5a5669f92e$16(this, item);
    }

    @Override
    MetadataListener createMetadataListener(AudioItem item) {
        return new Audioplayer_1578440527_5a5669f92e$17(this, item);
    }

    @Override
    Runnable createEmptyTrackInfoTask(AudioItem item) {
        return new Audioplayer_1578440527_5a5669f92e$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailedTask() {
        return new Audioplayer_1578440527_5a5669f92e$19(this);
    }
}

package com.zenlatix.hor;

/**
 * Hears, on the main thread, the tags read for a track.
 */
public interface MetadataListener {
    void onTrackInfo(TrackInfo trackInfo);
}

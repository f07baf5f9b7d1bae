package com.zenlatix.hor;

/**
 * What TrackInfoLoader read from a track file that it could read: the file's tags, or none.
 */
public class MusicInfo {
    /** The artist, album and genre tags; null when the file carries none of them. */
    public final TrackInfo tags;

    public MusicInfo(TrackInfo tags) {
        this.tags = tags;
    }
}

package com.zenlatix.hor;

/**
 * The tags of a track that the info dialog shows beside the item's own title and path.
 * A tag the file does not carry is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}

package com.zenlatix.hor;

/**
 * Keeps the playlist the playlist managers hand it.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

package com.zenlatix.hor;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and genre tags of one track file with MediaMetadataRetriever, off the
 * main thread. Run it with execute(path). Its listener hears, on the loader's thread, any status through
 * onError and then exactly one onLoaded: the MusicInfo read, or null when nothing could be read.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, Void> {
    /** Failure: the file cannot be opened (there is none at the path, or it is not readable). */
    public static final int ERROR_CANNOT_OPEN = -1;
    /** Not an error: the file was read but carries none of the tags. */
    public static final int STATUS_NO_TAGS = -2;
    /** Failure: the file was opened but the retriever cannot read it as media. */
    public static final int ERROR_CANNOT_READ = -3;

    /**
     * onError is a status channel: only ERROR_CANNOT_OPEN and ERROR_CANNOT_READ are failures.
     */
    public interface TrackInfoListener {
        void onLoaded(MusicInfo musicInfo);

        void onError(String message, int code);
    }

    private final TrackInfoListener listener;

    public TrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... paths) {
        listener.onLoaded(read(paths[0]));
        return null;
    }

    private MusicInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                listener.onError("No tags in " + path, STATUS_NO_TAGS);
                return new MusicInfo(null);
            }
            return new MusicInfo(new TrackInfo(artist, album, genre));
        } catch (IllegalArgumentException e) {
            // setDataSource(String) reports a missing or unopenable file this way.
            listener.onError(e.getMessage(), ERROR_CANNOT_OPEN);
        } catch (RuntimeException e) {
            listener.onError(e.getMessage(), ERROR_CANNOT_READ);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The outcome is already settled; a failed release does not change it.
            }
        }
        return null;
    }
}

package com.zenlatix.hor;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, four descriptive fields the managers carry over on expansion, and
 * its tracks.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String id;
    public final String name;
    public String owner;
    public String origin;
    public long created;
    public long modified;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves a playlist, stamped with the time it was saved, to a file in the app's private files
     * directory and reads it back. The file is the stamp followed by the serialized playlist.
     * loaderState may be set to CANCELLED from another thread; the store never leaves that state.
     */
    public static class PlaylistFileStore {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoaderState loaderState = LoaderState.IDLE;
        /** When the opened or saved file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private String fileName;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved stamp of the named file; a missing file throws FileNotFoundException.
         */
        public void open(Context context, String fileName) throws IOException {
            setState(LoaderState.READING);
            this.fileName = fileName;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
                timestamp = in.readLong();
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Reads the playlist of the file given to open.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
                in.readLong();
                playlist = (Playlist) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.DONE);
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.WRITING);
            this.fileName = fileName;
            timestamp = System.currentTimeMillis();
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                out.writeLong(timestamp);
                out.writeObject(playlist);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        private void setState(LoaderState state) {
            if (loaderState != LoaderState.CANCELLED) {
                loaderState = state;
            }
        }

        public boolean isCancelled() {
            return loaderState == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return loaderState == LoaderState.FAILED;
        }

        public boolean isReading() {
            return loaderState == LoaderState.READING;
        }

        public boolean isWriting() {
            return loaderState == LoaderState.WRITING;
        }
    }

    /**
     * Makes a new playlist from four parallel string arrays, one AudioItem per entry (file, title,
     * description, type). cancel() may come from another thread and is honoured between entries.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        public String owner;
        public String origin;
        public long created;
        public long modified;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;
        private boolean complete;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                return this;
            }
            moveTo(State.RUNNING);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            complete = true;
            return this;
        }

        /**
         * The new playlist, or null when the entries could not all be added.
         */
        public Playlist build() {
            if (!complete || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.owner = owner;
            playlist.origin = origin;
            playlist.created = created;
            playlist.modified = modified;
            playlist.tracks.addAll(tracks);
            moveTo(State.DONE);
            return playlist;
        }

        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}

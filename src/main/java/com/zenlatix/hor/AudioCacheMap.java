package com.zenlatix.hor;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the URL). Past its capacity the least recently used stored item is
 * dropped and its file deleted, which deleteListener hears of. Every setStatus is told to
 * statusListener. Synchronized, since the saver, loader and updater use a map on their worker
 * threads.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for no map at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheController.StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final int capacity;
    // In access order, so that iteration starts at the least recently used item.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the key has an item that is stored (see CacheItem.isStored).
     */
    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isStored();
    }

    /**
     * The item for the key, or an empty one when the key is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.DownloadState getStatus(String key) {
        return getItem(key).status;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * The name part of the item's file path, e.g. "a.mp3" for "/x/y/a.mp3".
     */
    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public synchronized void setStatus(String key, CacheItem.DownloadState status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress,
                                                  CacheItem.DownloadState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * The folder downloads go to: the public Music directory.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /**
     * A path in getDirectory for the URL: its last path segment, prefixed with the URL's hash so
     * that URLs ending alike get different files. For example "3f2a9c1b_a.mp3".
     */
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name)
                .getAbsolutePath();
    }

    /**
     * Takes in the other map's entries; where both have a key, the other's item replaces this one.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the number of items, then each key and item, least recently used first.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            entry.getValue().writeTo(out);
        }
    }

    /**
     * Adds the items writeTo wrote, without telling the listeners.
     */
    synchronized void readFrom(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            put(key, CacheItem.readFrom(in));
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > capacity) {
            dropLeastRecentlyUsedStored();
        }
    }

    private void dropLeastRecentlyUsedStored() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.isStored()) {
                iterator.remove();
                boolean success = new File(item.filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), item.filePath, success);
                }
                return;
            }
        }
    }
}

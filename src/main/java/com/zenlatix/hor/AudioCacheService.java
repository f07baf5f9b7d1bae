/*
 * Keeps an in-memory audio download cache (an AudioCacheMap) for one named cache file at a time
 * and drives separate services that download, save, load and update its entries. Requests arrive
 * as onStartCommand actions or as AudioCacheController calls, and work goes out as intents to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results come back
 * as local broadcasts to four inner receivers registered in onCreate. These receivers update the
 * map, the pending-key set and the foreground count, then send AudioCache.* broadcasts to the rest
 * of the app. A static name-to-map table shares map objects by file name, since only the name
 * travels in the saver and loader intents. Foreground use is counted: each download() call that
 * gets past the pending check adds one, and each finished, cancelled or failed download takes one
 * away, with a save and stopForeground when the count reaches zero.
 */
package com.zenlatix.hor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached two ways: bound clients get a ServiceBinder around this instance and call the controller
 * methods, and started clients send the actions handled in onStartCommand. Most outcomes are
 * reported as local broadcasts rather than return values; only the lookups and the boolean results
 * of download and delete answer directly.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    // Cache maps shared between service instances, keyed by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Store a cache map under the given file name, or remove the entry
     * when the map is null.
     *
     * @param fileName
     * @param cacheMap
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored for both put and remove, so no map is ever stored under
        // an empty name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Get a cache map for a given file name, or null if there isn't one.
     *
     * @param fileName
     * @return
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null both when the table was never created and when the name has no entry;
        // switchCacheMap takes null to mean the map must be loaded from disk.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Capacity used for new cache maps.
     *
     * @return
     */
    static int getMaxCacheSize() {
        // Passed as the capacity to each AudioCacheMap built here: in the field initializer, in
        // onCreate and in switchCacheMap.
        return 1024;
    }

    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Empty until switchCacheMap assigns a name. setCurrentFile treats empty as meaning no earlier
     * file, and startSaver ignores an empty name, so nothing is saved before a file is chosen.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaver skips a second request for this name, and the saver
     * receiver accepts results only for this name and then resets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. loadFile skips a second request for this name, and the loader
     * receiver clears it on LOADED for the current file, on CANCELLED and on failure.
     */
    private String loadingFileName;
    /**
     * Name of a load waiting for the current save to end. Each saver result starts it through
     * loadFile and then clears it, and loadFile and the LOADED handler clear it when they reach
     * that name.
     */
    private String queuedFileName = "";
    /**
     * Wall-clock millis of the last status change, load or merge, compared by hasChangedSinceSave.
     * Both stamps start at 0, so a fresh instance counts as unchanged until its first status
     * change.
     */
    private long lastChangeTime;
    /**
     * Advanced only when the saver confirms SAVED for savingFileName. Example: a change at 1000
     * and a save at 1500 give 1000 > 1500, which is false, so saveCacheIfChanged does nothing.
     */
    private long lastSaveTime;

    /**
     * When set, it is called after each STATUS_CHANGE broadcast with the same key and state.
     */
    private StatusListener statusListener;

    /**
     * Keys that this instance started or saw start downloading. The set is null rather than empty
     * when nothing is pending: every removal nulls it once it is empty, and isPending checks for
     * null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground users. It never drops below zero, because each decrement clamps at zero
     * and calls stopForeground there.
     */
    private int activeDownloadCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Turns a delete result reported by a map into either a DELETED broadcast or an ERROR
     * broadcast that carries the key as FILE and a formatted message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback =
            new AudioCacheMap.CacheDeleteListener() {
                @Override
                public void onDeleted(String key, String path,
                                              boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                path));
                    }
                }
            };
    /**
     * The map that every controller method reads and writes. It is built at field initialisation,
     * before onCreate, and is replaced by switchCacheMap and by the merge-and-delete branch.
     * onDestroy sets it to null, which is why the controller methods check for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
    /**
     * Attached to each map this instance adopts. Each change stamps lastChangeTime, which is what
     * makes hasChangedSinceSave true, and then sends STATUS_CHANGE with the key as FILE.
     */
    private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.DownloadState status) {
            Intent broadcast;
            lastChangeTime = System.currentTimeMillis();
            broadcast = new Intent();
            broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name, a plain String extra, so a receiver has
            // to map it back to the enum itself.
            broadcast.putExtra("com.zenlatix.hor.extra.STATUS", status.name());
            broadcast.putExtra("com.zenlatix.hor.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcast);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call adds one foreground user. The receivers subtract one per finished, cancelled or
     * failed download, download() one per call that starts nothing, and each leaves the
     * foreground at zero. The notification id is shared with the progress updates, so those
     * replace this notification.
     */
    private void startForegroundWith(Notification notification) {
        activeDownloadCount++;
        // Calling startForeground again with the same id replaces the posted notification, so
        // overlapping downloads share one notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Records in private preferences, under notfound_ followed by the name, that a merge source
     * file is gone or already merged. mergeAndDelete reads the same key and skips such names, and
     * nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + fileName, true);
                        editor.apply();
                    }
                }
        }
    }

    /**
     * The map is published under the name first, because only the name travels in the intent; then
     * the saver is started as a foreground service. A second call for the name being saved is
     * dropped until the saver receiver clears savingFileName. A call for another name overwrites
     * savingFileName, so the receiver then ignores results that still arrive for the first name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                this.putCacheMap(fileName, cacheMap);
                intent.putExtra("com.zenlatix.hor.extra.FILENAME", fileName);
                savingFileName = fileName;
                // On API 26 and later, a service started this way must call startForeground
                // shortly after it starts.
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }



    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a cache file other than the current one. Each outcome for a key that is
     * still pending gives back one foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenlatix.hor.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                        intent.getStringExtra("com.zenlatix.hor.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path =
                            intent.getStringExtra("com.zenlatix.hor.extra.PATH");

                    // Reads the AUTOPLAY extras that FileDownloaderReceiver copied into the
                    // updater's start intent from the downloader broadcast.
                    if (intent.getBooleanExtra("com.zenlatix.hor.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra(
                                "com.zenlatix.hor.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download is still
                                // reported below.
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only keys that are still pending touch the foreground count, so a key that
                    // FileDownloaderReceiver already settled and removed is not counted twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // At zero a save is requested, but only if something changed since the
                            // last save, and then the foreground is left.
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zenlatix.hor.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key =
                        intent.getStringExtra("com.zenlatix.hor.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenlatix.hor.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra("com.zenlatix.hor.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * With no registered map for the name, a fresh map is registered and the loader is started;
     * with mergeMaps it first takes in the previous map's entries. When LOADED arrives for the
     * current name, this runs again with mergeMaps true and finds the registered map. Listeners
     * are reattached to a registered map because onDestroy clears them. currentFileName is set in
     * both branches.
     */
    private void switchCacheMap(String fileName, boolean mergeMaps) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            AudioCacheMap previousMap = this.cacheMap;
            // A new map replaces the old one rather than clearing it, so the old object stays
            // intact as the merge source and for any holder in the static table.
            this.cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
            this.cacheMap.statusListener = statusCallback;
            if (mergeMaps && previousMap != null) {
                this.cacheMap.mergeFrom(previousMap);
            }
            // register the new map before it is loaded from disk
            this.putCacheMap(fileName, this.cacheMap);

            // loadFile skips a name that is already loading, so switching to the same name again
            // does not start a second load.
            this.loadFile(fileName);
        } else {
            if (cacheMap != null) {
                cacheMap.deleteListener = deleteCallback;
                cacheMap.statusListener = statusCallback;
            }
            // The merge is skipped when both references are the same object. That is the case when
            // LOADED arrives and the registered map is still the one this method created and
            // adopted earlier.
            if (mergeMaps) {
                // keep the entries of the previous map in the map being switched to
                if (this.cacheMap != null && cacheMap != null &&
                        cacheMap != this.cacheMap) {
                    cacheMap.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        this.currentFileName = fileName;
    }


    /**
     * Saves under currentFileName. Because startSaver ignores an empty name, nothing is saved
     * before a file is chosen.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }


    /**
     * Carries the same FROM_URI and TO_PATH extras as broadcastDownloaded and broadcastDeleted.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.FROM_URI", key);
        broadcast.putExtra("com.zenlatix.hor.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The comparison is strict, so a change and a save stamped in the same millisecond count as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Built once and reused, so text and progress set by earlier calls stay on the builder.
     * download() resets the text to empty but leaves the last progress bar in place. The channel
     * id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Saves the current in-memory map under the given name, which can differ from currentFileName
     * when a SAVE_CACHE request names another file.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }


    /**
     * ArraySet holds each key once, so a key added by download() and again by the DOWNLOADING
     * broadcast is removed by a single remove call.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }


        /**
         * Starts AudioCacheLoader for the name unless that name is already loading. Once the
         * loader receiver clears loadingFileName, the same name can be loaded again.
         */
        void loadFile(String fileName) {
            if (fileName != null && fileName.length() > 0) {
                if (!fileName.equals(loadingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.zenlatix.hor.extra.FILENAME", fileName);
                    loadingFileName = fileName;
                    // Uses plain startService, unlike the foreground starts used for the saver and
                    // the updater.
                    startService(intent);
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                }
            }
        }


    /**
     * Set the progress of the named cache item.
     */
    public final void setProgress(String key, int progress) {
        // After onDestroy the map is null, and this and the other setters do nothing.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Set the progress and status values in one operation.
     *
     * @param key
     * @param progress
     * @param status
     */
    public final void setProgressAndStatus(String key, int progress,
                                     CacheItem.DownloadState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }


    public final void setStatus(String key, CacheItem.DownloadState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }


    /**
     * Used for fresh downloads and for downloads recorded by the updater for another cache file.
     */
    void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.FROM_URI", key);
        broadcast.putExtra("com.zenlatix.hor.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     *  Mark an item as downloaded or not.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }


    /**
     * Returns true when a download was started, when the key is already pending, or when the file
     * is already on disk. Returns false for an empty key, a missing map or no network. Every path
     * except the pending one calls startForegroundWith once, and then either leaves that count to
     * the pending key or gives it back.
     */
    public final boolean download(String key, boolean overwrite,
                                  boolean requestAutoplay,
                                  PendingIntent autoplayIntent) {

        // This check comes before startForegroundWith, so a repeated request for a running key
        // adds no foreground count.
        if (isPending(key)) {
            // already downloading
            return true;
        }

        // Foreground is entered before any check, so a start through startForegroundService is
        // answered with startForeground even when this returns early; an early return gives the
        // count back.
        startForegroundWith(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && key != null && key.length() > 0) {
            // A stored entry whose file has gone from disk falls through and is downloaded again.
            // When overwrite is true this check is skipped entirely.
            if (!overwrite && cacheMap.isStored(key)) {
                String path = cacheMap.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.DownloadState.READY);
                    broadcastAlreadyInCache(key, path);
                    releaseForeground();
                    return true;
                }
            }
            // Without a connection nothing is queued, and the status of the entry is left
            // unchanged.
            if (NetworkUtils.isConnected()) {
                cacheMap.setStatus(key, CacheItem.DownloadState.QUEUED);
                // make sure the directory and the target path exist before the downloader starts
                String dirStr = cacheMap.getDirectory();
                File dir = new File(dirStr);
                // mkdirs also returns false when the directory already exists, so its result is
                // not used here.
                dir.mkdirs();
                // The target path is chosen now and stored on the entry, so TO_PATH below reads it
                // back from the map.
                String pathStr = cacheMap.createFilePath(key);
                cacheMap.setFilePath(key, pathStr);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zenlatix.hor.extra.FROM_URI", key);
                intent.putExtra("com.zenlatix.hor.extra.TO_PATH",
                        cacheMap.getFilePath(key));
                intent.putExtra("com.zenlatix.hor.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zenlatix.hor.extra.AUTOPLAY", requestAutoplay);
                // Tags the job with the current cache file. FileDownloaderReceiver compares this
                // tag with currentFileName when results arrive, to tell downloads for another file
                // apart.
                intent.putExtra("com.zenlatix.hor.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra("com.zenlatix.hor.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.zenlatix.hor.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // The overwrite argument only bypasses the already-on-disk check above; the
                // downloader always receives OVERWRITE set to false.
                intent.putExtra("com.zenlatix.hor.extra.OVERWRITE",
                        false);
                // reject HTML pages as downloads
                ArrayList<String> unacceptableList = new ArrayList<>();
                unacceptableList.add("text/html");
                intent.putStringArrayListExtra("com.zenlatix.hor.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);

                // The key is marked pending right after the downloader starts. Its result
                // broadcasts then find it with isPending and give back this call's foreground
                // count.
                startService(intent);
                addPending(key);
                return true;
            }
        }
        // Reached for an empty key, a null map or no network. Nothing was started, so the count
        // taken above is given back.
        releaseForeground();
        return false;
    }

    /**
     * Gives back the count of a download() call that started nothing, clamped at zero, and leaves
     * the foreground at zero.
     */
    private void releaseForeground() {
        activeDownloadCount--;
        // Example: with one download running the count is 1. A second call that finds its file on
        // disk raises it to 2 and drops it back to 1, so the foreground stays.
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            stopForeground(true);
        }
    }


    /**
     * Returns an empty string rather than null once the map is gone.
     */
    public final String getCacheDirectory() {
        String dir = "";
        if (cacheMap != null) {
            dir = cacheMap.getDirectory();
        }
        return dir;
    }


    void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.FROM_URI", key);
        broadcast.putExtra("com.zenlatix.hor.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE; broadcastErrorMessage is the
     * variant that carries details.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Ask the loader to load the map for the given file name so that it is
     * merged into the current map and the file is deleted afterwards.
     * Files already marked as not found and the current file are skipped.
     *
     * @param fileName
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The flag is written by markNotFound, either when the loader reports a merge
                    // source missing or after a merge deletes the source, so later calls for that
                    // name do nothing.
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // The current file is never sent, because the merge-and-delete handler deletes the
            // file it loaded.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.zenlatix.hor.extra.FILENAME", fileName);
                // The loader receiver branches on MERGE_AND_DELETE in the loader's broadcasts to
                // tell merge loads apart from plain loads.
                intent.putExtra("com.zenlatix.hor.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    /**
     * FILE holds whatever the caller passes in; deleteCallback and deleteFile pass the cache key,
     * not a file name.
     */
    void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.zenlatix.hor.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Switch to the given cache file. The previous file's map is stored and
     * saved first; if there was no previous file, the current map is merged
     * into the new one.
     *
     * @param fileName
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // Choosing the current file again does nothing, so no save or load is triggered.
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // First selection: the map built before any file was chosen is merged into the new
                // file's map instead of being saved, so entries added earlier are kept.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCacheMap(fileName, true);
                    return;
                }
                // Re-registering the outgoing map under its name lets a later switch back find it
                // in memory and skip the disk load.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null after onDestroy; switchCacheMap then adopts a
            // registered map or builds a fresh one, without merging.
            switchCacheMap(fileName, false);
        }
    }


    /**
     * Safe when the set is null and when the key is null.
     */
    boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }


    /**
     * Download the given URL into the cache unless it is already stored
     * there. A broadcast will report the status or error.
     *
     * @param key the URL that is the key for the cache
     */
    public final boolean downloadFile(String key) {
        // Downloads without overwrite, without autoplay and with no PendingIntent.
        return download(key, false, false, null);
    }


    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request, and other states are left alone.
     * The request names the current cache file, so FileDownloaderReceiver matches the CANCELLED
     * result to this map.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.DownloadState status = cacheMap.getStatus(key);
                if (status == CacheItem.DownloadState.QUEUED ||
                        status == CacheItem.DownloadState.DOWNLOADING) {
                    // request cancel; the status is set when the downloader reports it
                    Intent intent = new Intent("com.zenlatix.hor.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.zenlatix.hor.extra.FROM_URI", key);
                    intent.putExtra("com.zenlatix.hor.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.zenlatix.hor.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }


    /**
     * Returns true once the network check passes and the entry is stored, even when the path is
     * empty or the file is already gone, and before the background delete finishes; the outcome
     * arrives later as DELETED or ERROR. Without a network it returns false and leaves the entry
     * alone.
     */
    public final boolean deleteFile(String key) {
        boolean started = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (cacheMap.isStored(key)) {
                    String path = cacheMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        if ((new File(path)).exists()) {
                            // On success the entry stays in the map, marked not downloaded and
                            // READY, so it can be downloaded again.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.DownloadState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                        path));
                                    }
                                }
                            }).execute(new String[]{path});
                        } else {
                            // not on disk; mark it as not downloaded and ready
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.DownloadState.READY);
                        }
                    }
                    started = true;
                }
            }
        }
        return started;
    }


    /**
     * Falls back to CacheItem.empty() rather than null once the map is gone.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }


    /**
     * True for any entry in the map, whether or not its file is stored; isStored below asks the
     * map about storage.
     */
    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }


    public final boolean isStored(String key) {
        if (cacheMap != null) {
            return cacheMap.isStored(key);
        } else {
            return false;
        }
    }


    /**
     * Returns an empty string rather than null once the map is gone.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }


    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        } else {
            return "";
        }
    }


    /**
     * Inform listeners that the cache for the given file name has been
     * loaded or merged.
     *
     * @param fileName
     */
    void broadcastLoaded(String fileName) {
        // Sent both for a plain load of the current file and after a merge-and-delete, carrying
        // the name of the file that was read.
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Shared by saver and loader cancellations; FILENAME tells which file was affected.
     */
    void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Accepts results only for the name in savingFileName, so replies for a save overtaken by a
     * later startSaver call are dropped. Each accepted outcome frees the save slot and starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent broadcast;
            String action = intent.getAction();
            if ("com.zenlatix.hor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // Only a confirmed save advances lastSaveTime. A cancelled or failed save
                        // leaves hasChangedSinceSave true, so the next saveCacheIfChanged tries
                        // again.
                        lastSaveTime = System.currentTimeMillis();
                        broadcast = new Intent();
                        broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zenlatix.hor.extra.FILENAME", fileName);

                        localBroadcastManager.sendBroadcast(broadcast);

                        // start a load that was queued while saving
                        savingFileName = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadFile(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.zenlatix.hor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);
                        savingFileName = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadFile(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.zenlatix.hor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadFile(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Two kinds of load come back here: plain loads of the current file, and merge-and-delete
     * loads flagged by MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenlatix.hor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.zenlatix.hor.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then delete its file
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Nothing happens unless a map is registered under the loaded name.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteCallback;
                                    map.statusListener = statusCallback;
                                    // The current map's entries are merged into the loaded map.
                                    // The loaded map then becomes the current one and is
                                    // registered under currentFileName, replacing the old object
                                    // there.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged source file is deleted there in the
                                // background, and its result is ignored.
                                File file = getFileStreamPath(fileName);
                                String pathName = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    }).execute(new String[]{pathName});
                                }
                                // The name is marked not found and dropped from the table, so
                                // later mergeAndDelete calls for it stop at the preferences check.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                // Stamping a change makes the next saveCacheIfChanged write the
                                // merged result to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Finds the registered map, reattaches the listeners and, if it is a
                        // different object from the current map, merges the current map into it
                        // before adopting it.
                        switchCacheMap(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.zenlatix.hor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.zenlatix.hor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
                // For a merge load, a missing file is only recorded, and no error is broadcast.
                if (intent.getBooleanExtra("com.zenlatix.hor.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.zenlatix.hor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
                // Errors from merge loads produce no broadcast; only plain loads report them.
                if (!intent.getBooleanExtra("com.zenlatix.hor.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * A result is treated as this service's own when the broadcast names the current cache file or
     * when the key exists in the current map. When a DOWNLOADED result belongs to another cache
     * file, it is also passed to AudioCacheUpdater so that file's record is updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.zenlatix.hor.extra.AUDIO_CACHE_FILENAME");
            // true when the broadcast belongs to the current cache file
            boolean thisIsTheMap = (fileName != null && fileName.equals(currentFileName));

            if ("com.zenlatix.hor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.zenlatix.hor.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Either test is enough, so a key downloading for another file but also
                    // present here is tracked here as well.
                    boolean isOurs = thisIsTheMap || cacheMap.contains(key);
                    if (isOurs) {
                        String path =
                                intent.getStringExtra("com.zenlatix.hor.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADING);
                        // Marking the key pending here makes isPending true for it when its result
                        // arrives, even if download() did not start it.
                        addPending(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zenlatix.hor.extra.FROM_URI", key);
                        broadcast.putExtra("com.zenlatix.hor.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.zenlatix.hor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key =
                        intent.getStringExtra("com.zenlatix.hor.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean isOurs = thisIsTheMap || cacheMap.contains(key);
                    if (isOurs) {
                        String path =
                                intent.getStringExtra("com.zenlatix.hor.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.zenlatix.hor.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra(
                                    "com.zenlatix.hor.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed from pending below, because after the
                        // removal isPending would return false.
                        boolean decreaseForeCount = thisIsTheMap || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decreaseForeCount) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the key matched this map; only the cache file named in
                    // the broadcast decides.
                    if (!thisIsTheMap) {
                        // record the download in the cache file it belongs to
                        String path =
                                intent.getStringExtra("com.zenlatix.hor.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.zenlatix.hor.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied first, and the
                                // updater's own keys are set over them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.zenlatix.hor.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.zenlatix.hor.extra.KEY", key);
                            updaterIntent.putExtra("com.zenlatix.hor.extra.PATH", path);
                            // Started as a foreground service on API 26 and later; its SAVED,
                            // CANCELLED and ERROR replies go to AudioCacheUpdaterReceiver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }  else if ("com.zenlatix.hor.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key =
                        intent.getStringExtra("com.zenlatix.hor.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean isOurs = thisIsTheMap || cacheMap.contains(key);
                    if (isOurs) {
                        long progress = intent.getLongExtra("com.zenlatix.hor.extra.PROGRESS_BYTES", 0);
                        // When TOTAL_BYTES is missing, the default 0 gives setProgress a maximum
                        // of 0, which Android shows as no progress bar.
                        long total = intent.getLongExtra("com.zenlatix.hor.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.zenlatix.hor.extra.TO_PATH");
                        String shortName = "";
                        if (path != null) {
                            // Keeps the text after the last forward slash, or after the last
                            // backslash if there is none. Example: /data/files/a.mp3 shows a.mp3,
                            // and a path with no separator is shown whole.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            shortName = path;
                            if (slash >= 0) {
                                shortName = path.substring(slash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(shortName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the foreground notification's id, so the running foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.zenlatix.hor.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key =
                        intent.getStringExtra("com.zenlatix.hor.extra.FROM_URI");
                boolean isOurs = false;
                if (key != null && key.length() > 0) {
                    isOurs = thisIsTheMap || cacheMap.contains(key);
                    if (isOurs) {
                        // Any matching key is marked CANCELLED, but the count is given back only
                        // when the key belongs to the current file or is pending.
                        cacheMap.setStatus(key, CacheItem.DownloadState.CANCELLED);
                        if (thisIsTheMap || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.zenlatix.hor.FileDownloader.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra("com.zenlatix.hor.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (thisIsTheMap || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.DownloadState.ERROR);
                        String message =
                                intent.getStringExtra("com.zenlatix.hor.extra.ERROR_MESSAGE");
                        // A message from the downloader is sent in the FILE extra rather than
                        // ERROR_MESSAGE. With no message, the generic error with an empty FILE is
                        // sent instead.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zenlatix.hor.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.zenlatix.hor.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        if (thisIsTheMap || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same instance.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts in and out go through the in-process LocalBroadcastManager, so only
        // receivers inside this app's process see them.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance posts the download notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // The field initializer has already built a map, so this replaces it only when it is null
        // or the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
        }

        // The map is constructed without the status listener, so it is attached here.
        cacheMap.statusListener = statusCallback;

        // Each receiver is created and registered only when its field is null, so running this
        // setup twice does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenlatix.hor.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenlatix.hor.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zenlatix.hor.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zenlatix.hor.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenlatix.hor.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenlatix.hor.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zenlatix.hor.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zenlatix.hor.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing the in-flight save name lets the first startSaver call go ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenlatix.hor.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zenlatix.hor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zenlatix.hor.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenlatix.hor.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Clearing the in-flight load name lets the first loadFile call go ahead.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenlatix.hor.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zenlatix.hor.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zenlatix.hor.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }


    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so this instance does not handle that
        // save's SAVED reply and lastSaveTime is not advanced.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cacheMap != null) {
            // Listeners are detached because the map can stay in the static table; a later
            // instance reattaches its own in switchCacheMap.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one controller call. START_NOT_STICKY keeps the system from
        // recreating the service after killing it unless new start requests are pending.
        String action = intent.getAction();
        if (action.equals("com.zenlatix.hor.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.zenlatix.hor.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. With neither, the empty
            // name makes startSaver do nothing.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
            // hasChangedSinceSave is true.
            if (!intent.getBooleanExtra("com.zenlatix.hor.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.zenlatix.hor.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Same fallback to the current file; loadFile ignores a name that is already loading.
            loadFile(fileName);
        } else if (action.equals("com.zenlatix.hor.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.zenlatix.hor.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.zenlatix.hor.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenlatix.hor.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenlatix.hor.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra(
                    "com.zenlatix.hor.extra.AUTOPLAY_INTENT");
            // download() calls startForeground on every path except the already-pending one.
            download(key, overwrite, autoplay, pi);
        } else if (action.equals("com.zenlatix.hor.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.zenlatix.hor.extra.FROM_URI");
            // The boolean result is dropped; the outcome reaches listeners as DELETED or ERROR
            // broadcasts.
            deleteFile(key);
        }
        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }


}

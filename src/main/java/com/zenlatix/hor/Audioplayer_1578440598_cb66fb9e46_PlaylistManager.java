/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around one static current playlist that LOAD and EXPAND replace and that EXPAND and SAVE read.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so the static isLoading, isExpanding and isBusy helpers can answer from any context without a
 * service instance. Outcomes go out as local broadcasts whose EXTRA_STATUS is the last recorded
 * status name. CANCEL acts on the main thread by flagging the live file store and expander, and
 * the worker checks those flags only after its current step returns.
 */
package com.zenlatix.hor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves Playlist objects in a worker thread.
 *
 * <p>The LOAD, EXPAND and SAVE operations are handled one after another in
 * onHandleIntent. CANCEL is handled in onStartCommand and stops the running
 * file store and expander.</p>
 *
 * <p>The current status is kept in shared preferences, and results and errors
 * are reported through local broadcasts.</p>
 */
public class Audioplayer_1578440598_cb66fb9e46_PlaylistManager extends IntentService {

    // Loads a playlist from the file with the given name.
    static final String ACTION_LOAD = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager.action.LOAD";

    // Saves the current playlist under the given file name.
    static final String ACTION_SAVE = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager.action.SAVE";

    // Expands the current playlist from string array resources.
    static final String ACTION_EXPAND = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager.action.EXPAND";

    // Cancels the running load or expansion.
    static final String ACTION_CANCEL = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager.action.CANCEL";

    /**
     * Carries the file name in LOAD, EXPAND and SAVE requests and in the loaded, not-loaded, saved
     * and error broadcasts.
     */
    static final String EXTRA_FILENAME = "com.zenlatix.hor.PlaylistManager.extra.FILENAME";
    /**
     * A positive value rejects older files as STALE; 0, which createLoadIntent puts, turns the
     * check off, and a LOAD intent without this extra gets 86400000 ms, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The four string-array resource ids that EXPAND reads and passes to addTracks in this order;
     * an absent extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the file name is not empty; a null name still passes that test, and
     * savePlaylist then reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenlatix.hor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Names the private preferences file and, plus a dot, is the prefix shared by every action and
     * broadcast name here.
     */
    static final String PREFS_NAME = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager";
    /**
     * Its value is a PlaylistStatus name, written by saveStatus and parsed back by readStatus.
     */
    static final String PREFS_KEY_STATUS = "STATUS";

    // Signifies that the file with the specified name was not found or invalid.
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent with the file name and playlist id after the current playlist has been replaced.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Identifies the playlist in the loaded, expanded and error broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = "com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID";

    // Signifies that the expansion of the playlist has finished.
    static final String ACTION_PLAYLIST_EXPANDED = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries the file name that was written.
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Signifies an error in running the PlaylistManager intent service.
    static final String ACTION_ERROR = "com.zenlatix.hor.Audioplayer_1578440598_cb66fb9e46.PlaylistManager.broadcast.ERROR";

    // Status of the PlaylistManager at the time of the broadcast.
    static final String EXTRA_STATUS = "com.zenlatix.hor.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance of this service.
     */
    private static Playlist mCurrentPlaylist;
    /**
     * Replaced by each load and save so that CANCEL and onDestroy can reach the store in use.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    /**
     * Mirrors the stored status; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and read by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1578440598_cb66fb9e46_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1578440598_cb66fb9e46_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 accepts the file at any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578440598_cb66fb9e46_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings == null || !settings.contains(PREFS_KEY_STATUS)) return result;
        result = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Receivers can match every action and broadcast of this service with this one prefix.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Seeds the playlist that EXPAND expands and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1578440598_cb66fb9e46_PlaylistManager.mCurrentPlaylist = currentPlaylist;
    }

    /**
     * Returns null on cancellation, store failure, staleness, a missing file or an I/O error.
     * Cancellation sets no status of its own; a store failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Assigned before opening so that a CANCEL arriving during open can mark it cancelled.
        fileStore = new Playlist.PlaylistFileStore();
        Playlist playlist = null;
        if(fileStore != null) {
            try {
                // Taken before open so that time spent opening is not counted toward the file's
                // age.
                final long now = System.currentTimeMillis();
                fileStore.open(this, filename);
                // open can end cancelled or failed without throwing; only failure sets a status
                // here, and the caller turns cancellation into CANCELLED_LOADING.
                if(fileStore.isCancelled() || fileStore.isFailed()) {
                    if(fileStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                final long then = fileStore.timestamp;
                // Example: with maxAge 86400000 and a file written two days before now, age is
                // 172800000, above maxAge, so STALE; a timestamp later than now gives a negative
                // age and is also STALE.
                long age = now - then;
                if(maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = fileStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before the loaded broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch, since FileNotFoundException is a subclass
                // and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty name, skips writing and falls through to
        // ERROR_SAVING with an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees it; onDestroy leaves a store alone while the
            // status is SAVING.
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if(fileStore == null) return;
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Every status change goes through here so the field and the stored value stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING does not count as busy here.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a store still reading or writing otherwise is
        // marked CANCELLED.
        if(status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isReading() || fileStore.isWriting()))
            fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    // This is happening in a worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so readers see LOADING even when the request then fails.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name fails at once, without touching the file store.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancel signals overrides the status loadPlaylist set and
                // discards even a playlist that was read, although AudioService has already been
                // given it.
                if(cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // EXTRA_STATUS tells why the playlist was not loaded (STALE, NOT_FOUND,
                // ERROR_LOADING).
                if(playlist == null) {
                    // The not-loaded broadcast carries no playlist id, only the reason and file
                    // name.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoaded);
                } else {
                    Intent loaded = new Intent();
                    loaded.setAction(ACTION_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers calling getCurrentPlaylist see
                    // the new playlist.
                    mCurrentPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so a concurrent setCurrentPlaylist cannot change the source during
                // expansion.
                final Playlist srcPlaylist = mCurrentPlaylist;
                if(srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // Kept so the error broadcasts below can name the source playlist.
                String playlistId = srcPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that came before this point stops the request before any resources are
                // read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    final Resources res = getResources();
                    if(res != null) {
                        // Stored in the field so CANCEL can reach it while addTracks runs; the
                        // source's owner, origin and timestamps are copied onto it.
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                        if(expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.owner = srcPlaylist.owner;
                            playlistExpander.origin = srcPlaylist.origin;
                            playlistExpander.created = srcPlaylist.created;
                            playlistExpander.modified = srcPlaylist.modified;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null test, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, not the source.
                    AudioService.onPlaylistExpanded(playlist);
                }
                if(playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source as current before the broadcast,
                    // so a later SAVE writes it.
                    mCurrentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Runs after the expanded broadcast, so the status moves EXPANDED, SAVING, then
                // SAVED or ERROR_SAVING.
                if(saveAfter) savePlaylist(playlist, filename);
            } else if(ACTION_SAVE.equals(action)) {
                // Set even when savePlaylist then rejects its arguments and records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = mCurrentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers record the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * statusName is the preferences key, not a status; commit writes synchronously on the calling
     * thread.
     */
    private void saveStatus(String statusName, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if(editor == null) return;
        editor.putString(statusName, status.name());
        editor.commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(fileStore != null) fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                // Stopping also triggers onDestroy, which cancels a running expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

}

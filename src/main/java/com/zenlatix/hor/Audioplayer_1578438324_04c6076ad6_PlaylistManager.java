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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1578438324_04c6076ad6_PlaylistManager extends IntentService {
    /**
     * The string names the worker thread that IntentService uses to run onHandleIntent.
     */
    public Audioplayer_1578438324_04c6076ad6_PlaylistManager() {
        super("Audioplayer_1578438324_04c6076ad6_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with
     * the given file name and no maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns the age check off, so a file saved at any time is loaded. Intents
        // built without this extra get DEFAULT_MAX_AGE_MILLISECS instead.
        final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1578438324_04c6076ad6_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Loads the playlist from the specified file, if any.
     *
     * @param fileName  the file name of the playlist file.
     * @param maxAgeMilliSecs the maximum age in milliseconds of the saved file.
     *                  If > 0, files older than this will be not loaded. A value
     *                  of <= 0 means that any age will be loaded (i.e. the maximum
     *                  age will be ignored).
     * @return the loaded playlist if any; otherwise, null.
     */
    private Playlist loadPlaylist(
            final String fileName,
            final long maxAgeMilliSecs
    ) {
        // Stays null on every path except a fresh, successful read. Callers treat null as "not
        // loaded", whatever the reason.
        Playlist result = null;
        PlaylistStatus stat;

        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                /**
                 * Remember the current time before opening the file, to
                 * compute the file's age.
                 */
                final long currentTmMS = System.currentTimeMillis();
                fileStore.open(this, fileName);
                // If the store was cancelled or failed during open, null is returned. A failure is
                // reported as ERROR_LOADING, a cancel by the caller.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    /**
                     * If the max age is <= 0, any file age is OK, including a
                     * negative one (i.e. the file is in the future?).
                     */
                    final long ageMS = currentTmMS - fileStore.timestamp;
                    // Example: with maxAgeMilliSecs 86400000, a file saved 25 hours ago has ageMS
                    // 90000000 and is STALE. When the limit is positive, a negative age is also
                    // STALE.
                    if ((maxAgeMilliSecs <= 0) || ((ageMS >= 0) && (ageMS <= maxAgeMilliSecs))) {
                        result = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before the caller's cancel check, so AudioService is told even
                        // if a cancel arrives afterwards.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        /**
                         * The file is too old.
                         */
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must stay above the IOException one. FileNotFoundException is a
                // subclass, and the reverse order does not compile.
                stat = PlaylistStatus.NOT_FOUND;
                setStatus(stat);
            } catch (final IOException e) {
                e.printStackTrace();
                stat = PlaylistStatus.ERROR_LOADING;
                setStatus(stat);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so activities can query it
     * without a reference to the service. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String prefstate = preferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // The stored string must be an exact PlaylistStatus constant name, or valueOf
                // throws. Renaming a constant breaks values already saved.
                result = PlaylistStatus.valueOf(prefstate);
            }
        }

        return result;
    }

    /**
     * Gets the prefix for the playlist manager intent action strings.
     *
     * @return the prefix for the playlist manager intent action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean saved = false;

        // A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING
        // plus an error broadcast.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, fileName);
                    // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls
                    // getStatus sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(fileName);
                } catch (final IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the status of the most recent operation.
     *
     * @param stat  the status of the most recent operation.
     */
    private void setStatus(final PlaylistStatus stat) {
        // The field and the preference are kept in step. The field feeds broadcasts and onDestroy,
        // and the preference feeds the static getStatus queries.
        status = stat;
        saveStatus(PREF_STATUS, stat);
    }

    /**
     * Broadcasts the ACTION_PLAYLIST_SAVED after saving the playlist to
     * the internal app file.
     *
     * @param fileName  the name of the saved file.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the playlist manager operation status to the preferences.
     *
     * @param statusKey the preferences key for the status.
     * @param statusVal the status value to save in the shared preferences.
     */
    private void saveStatus(
            final String statusKey,
            final PlaylistStatus statusVal
    ) {
        final SharedPreferences preferences = getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, statusVal.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the specified error, including the most recent operation
     * status.
     *
     * @param fileName  the file name for the error record, if any.
     * @param playlistID the playlist Id, if any.
     */
    private void broadcastError(final String fileName, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it is at call time, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets whether the playlist manager is currently expanding a playlist.
     *
     * @param context   the context wrapper, such as an activity.
     * @return  whether the playlist manager is currently expanding the
     * playlist.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus stat = getStatus(context);

        return stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the playlist manager is currently loading OR expanding a
     * playlist.
     *
     * @param context   the context wrapper, such as an activity.
     * @return  whether the playlist manager is currently loading or expanding
     * the playlist.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus stat = getStatus(context);

        // EXPANDING counts as loading, so this is true for the whole expand operation as well.
        return (stat == PlaylistStatus.LOADING
                || stat == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Gets whether PlaylistManager is currently saving or expanding a playlist.
     *
     * @param context   the context wrapper, such as an activity.
     * @return  whether PlaylistManager is currently saving or expanding a
     * playlist.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus stat = getStatus(context);

        // EXPANDING also counts here, since an expand may end with a save of the result.
        return (stat == PlaylistStatus.SAVING
                || stat == PlaylistStatus.EXPANDING
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /**
         * A save in progress is allowed to finish; other file operations and
         * any expansion in progress are cancelled.
         */
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                // Only a read or write in progress is marked cancelled. An idle store is left
                // alone.
                if (fileStore.isReading()
                        || fileStore.isWriting()
                ) {
                    fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending()
                    || playlistBuilder.isRunning()
            ) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading is true while the file is opened and
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to the 24-hour default, not to "any age".
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    final Playlist result = loadPlaylist(fileName, maxAgeMS);
                    // A cancel wins over a successful read. The loaded playlist is dropped and
                    // reported as CANCELLED_LOADING.
                    if (cancelled
                            || ((fileStore != null)
                            && fileStore.isCancelled()
                    ) || ((playlistBuilder != null)
                            && playlistBuilder.isCancelled()
                    )
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (result != null) {
                            if (result != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once, so a concurrent setCurrentPlaylist cannot change
                // which playlist is expanded midway.
                final Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null) {
                    final String playlistID = currPlaylist.id;
                    // All four resource IDs are required. A missing extra yields 0, and
                    // getStringArray throws for that ID.
                    final int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off. A null name still tries to save, and
                    // savePlaylist reports that as ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = !"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else {
                        if (currPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistBuilder = new Playlist.PlaylistExpander(
                                        currPlaylist.id,
                                        currPlaylist.name);
                                if (playlistBuilder != null) {
                                    final String[] fileNames = resources
                                            .getStringArray(filesResID);
                                    final String[] titles = resources
                                            .getStringArray(titlesResID);
                                    final String[] descriptions
                                            = resources.getStringArray(descsResID);
                                    final String[] trackTypeStrings = resources.getStringArray(trackTypesResID);
                                    playlistBuilder.owner = currPlaylist.owner;
                                    playlistBuilder.origin = currPlaylist.origin;
                                    playlistBuilder.created = currPlaylist.created;
                                    playlistBuilder.modified = currPlaylist.modified;
                                    playlist = playlistBuilder.addTracks(
                                            fileNames, titles, descriptions,
                                            trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    // A cancel from onStartCommand during addTracks or build is reported here,
                    // even if a playlist was produced.
                    if ((playlistBuilder != null)
                            && playlistBuilder.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, for the same reason as after a
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving follows the EXPANDED broadcast, so receivers are told about
                            // the expansion before the save status changes.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread, unlike onHandleIntent. Handling cancel here
        // reaches an operation already running on the worker thread instead of waiting behind it
        // in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent then does nothing with it.
        return (super.onStartCommand(intent, flags, startId));
    }


    /**
     * The intent action prefix for this application.
     */
    private static final String ACTION_PREFIX =
            "com.zenlatix.hor.Audioplayer_1578438324_04c6076ad6.PlaylistManager.";

    /**
     * Intent parameters names for playlist parameters.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.zenlatix.hor.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.zenlatix.hor.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * The extra names do not use ACTION_PREFIX. Senders and receivers must use these exact
     * strings.
     */
    public static final String EXTRA_FILENAME =
            "com.zenlatix.hor.PlaylistManager.extra.FILENAME";
    /**
     * The playlist ID. Type: String.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zenlatix.hor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zenlatix.hor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zenlatix.hor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Indications of status and errors.
     */
    public static final String EXTRA_STATUS =
            "com.zenlatix.hor.PlaylistManager.extra.STATUS";

    /**
     * Broadcast notification that the playlist was loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast notification that the playlist was expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast notification that the playlist failed to load.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast notification that the playlist was saved.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast notification that an error occurred.
     */
    public static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The file name for storing preferences specific to the playlist
     * manager.
     */
    private static final String PREF_FILE_NAME =
            "com.zenlatix.hor.Audioplayer_1578438324_04c6076ad6.PlaylistManager";

    /**
     * The preference key for the most recent playlist manager operation
     * status.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * The currently loaded playlist, to be retrieved by activities
     * wishing to update their playlist view.
     */
    private static Playlist currentPlaylist;

    /**
     * The file store object for the load and save operations.
     */
    private volatile Playlist.PlaylistFileStore fileStore;

    /**
     * The playlist builder object for the expand operation.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * The status of the most recent operation.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    /**
     * The broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the playlist manager was cancelled during some operation.
     */
    private volatile boolean cancelled;
    /**
     * The intent action for loading a playlist.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    /**
     * The intent action for expanding a playlist.
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /**
     * The intent action for saving a playlist.
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * The intent action for cancelling expanding, loading, or saving.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
}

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
 * An IntentService that loads, expands and saves the {@link Playlist} used by {@link AudioService}
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1578438889_5b24fb455b_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so the playlist outlives this service instance; EXPAND and SAVE act on it, and only a
   * successful LOAD or EXPAND replaces it here.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. Every change also goes to shared preferences through setStatus, so that
   * the static readStatus can see it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFileStore playlistLoader;
  /**
   * Set on the main thread by CANCEL and read on the worker thread. Nothing here resets it, so a
   * CANCEL also fails any later job handled by this instance.
   */
  private volatile boolean cancelled;

  public Audioplayer_1578438889_5b24fb455b_PlaylistManager()
  {
    super("Audioplayer_1578438889_5b24fb455b_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      // CANCEL is handled here, not in onHandleIntent. IntentService queues intents, so
      // onHandleIntent would see it only after the running job had finished.
      if ("com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // This ends the service, and onDestroy then cancels whatever loader or expander is still
        // running.
        stopSelf();
      }
    }
    // CANCEL is still passed on, so it is queued and later reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A max age of 0 accepts a saved playlist of any age. A LOAD intent without this extra gets the
   * one-day default instead.
   */
  static Intent newLoadIntent(Context ctx, String filePath)
  {
    Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1578438889_5b24fb455b_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filePath);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Loads the playlist. Called by the LOAD action.
   * @param filePath the path of the file containing the playlist.
   * @param maxAgeMillis the maximum age of the saved playlist, or 0 for any age
   * @return the loaded playlist, or null if it is stale or could not be loaded
   */
  private Playlist loadPlaylist(String filePath, long maxAgeMillis)
  {
    Playlist playlist = null;

    // Load playlist
    this.playlistLoader = new Playlist.PlaylistFileStore();
    if (playlistLoader != null) {
      try {
        // The time is taken before open, so the time spent reading does not count towards the age.
        long currentTime = System.currentTimeMillis();
        this.playlistLoader.open(this, filePath);
        // Returns null, with ERROR_LOADING for a failure. The caller then reports either the
        // cancellation or a not-loaded result.
        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
          if (playlistLoader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        long age = currentTime - playlistLoader.timestamp;
        // 0 turns the check off. A negative age means the saved time is later than now, and it
        // counts as stale. Example: with a max of 86400000 and a file saved 90000000 ms ago, the
        // playlist is STALE and not read.
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.playlistLoader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // Notify AudioService of playlist change
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
   
    return playlist;
  }

  /**
   * Gets prefix for the PlaylistManager class name.
   * @return the prefix
   */
  public static String getPrefix()
  {
    // This matches the prefix of the ACTION_ and BROADCAST_ names, but not of the EXTRA_ keys.
    return "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.";
  }

  /**
   * Saves the current playlist.
   * @param playlist the playlist to save
   * @param filePath path of the file to save the playlist data to.
   */
  private void savePlaylist(Playlist playlist, String filePath)
  {
    // A null or empty path, or no playlist, ends in ERROR_SAVING and an error broadcast instead of
    // a write.
    if (playlist != null && (filePath != null && !"".equals(filePath))) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistFileStore(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filePath);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filePath);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filePath, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filePath, null);
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
    saveStatus("STATUS", status);
  }

  /**
   * Broadcasts information about a playlist which has been saved.
   * @param filePath the path of the written file
   */
  private void broadcastPlaylistSaved(String filePath)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filePath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves a PlaylistStatus instance to shared preferences.
   * @param key the key assigned to the status value
   * @param value the PlaylistStatus instance
   */
  private void saveStatus(String key, PlaylistStatus value)
  {
    // The file name and the "STATUS" key must match those in readStatus.
    SharedPreferences preferences = getSharedPreferences("com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error.
   * @param filePath the path of the file
   * @param playlistId the playlist ID
   */
  private void broadcastError(String filePath, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status already set, so callers set the error status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filePath != null) {
      intent.putExtra(EXTRA_FILENAME, filePath);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Gets current playlist, if any.
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Sets current playlist.
   * @param playlist the new current playlist
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Returns whether the playlist is expanding or not.
   * @param context
   * @return
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns whether the playlist is loading or expanding.
   * @param context
   * @return
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns whether the playlist is saving or expanding.
   * @param context
   * @return
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // True during EXPANDING as well as SAVING.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the status from shared preferences.
   * @param ctx a ContextWrapper instance
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = ctx.getSharedPreferences("com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager", MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      // valueOf throws if the stored name is not a current constant, so renaming a PlaylistStatus
      // constant breaks reading values saved earlier.
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();

      /**
       * LOAD action to load an AudioService playlist
       */
      if (ACTION_LOAD.equals(action)) {
        Playlist playlist = null;
        setStatus(PlaylistStatus.LOADING);
        final String filePath = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filePath != null && !"".equals(filePath)) {
          playlist = loadPlaylist(filePath, maxAgeMillis);
          // A cancel can arrive on the main thread while loading runs, so all three signals are
          // checked before any result is reported.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander
              .isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filePath, null);
            return;
          }
          // Broadcast message saying that the playlist has loaded
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on a load that succeeded and was not cancelled.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filePath);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          } else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
       
        // No file path was given
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filePath, null);
        }
        return;

      /**
       * EXPAND action to expand an AudioService playlist
       */
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // The current playlist is the one that gets expanded
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null) {
          Playlist playlist;
          String playlistID = oldPlaylist.id;

          // All four resource extras are required. The 0 default is not a valid resource ID, and
          // getStringArray below would throw.
          final int trackFilesResArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filePath = intent.getStringExtra(EXTRA_FILENAME);
          // A null path passes this check. savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else {
            if (oldPlaylist != null) {
              Resources r = getResources();
              if (r != null) {
                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                if (playlistExpander != null) {

                  // Cache resource arrays once the expander is ready
                  String[] trackFiles = r.getStringArray(trackFilesResArrayId);
                  String[] titles = r.getStringArray(titlesResArrayId);
                  String[] descriptions = r.getStringArray(descriptionsResArrayId);
                  String[] trackTypes = r.getStringArray(trackTypesResId);

                  // The expander takes over the old playlist's owner, origin, created and modified
                  // fields.
                  playlistExpander.owner = oldPlaylist.owner;
                  playlistExpander.origin = oldPlaylist.origin;
                  playlistExpander.created = oldPlaylist.created;
                  playlistExpander.modified = oldPlaylist.modified;
                  playlist = playlistExpander.addTracks(trackFiles, titles, descriptions, trackTypes).build();
                } else {
                  // Playlist expander couldn't be created
                  playlist = null;
                }
              } else {
                // Couldn't get resources
                playlist = null;
              }
            } else {
              playlist = null;
            }
          }

          // Cancellation is checked after building, so a cancelled expansion never replaces
          // currentPlaylist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which becomes currentPlaylist below.
            AudioService.onPlaylistExpanded(playlist);

            // Broadcast message saying that the playlist has been expanded
            if (playlist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            // Save if the playlist expanded
            if (saveAfterExpanding) {
              // Runs after currentPlaylist is replaced, so the status goes from EXPANDED to SAVING
              // and then to SAVED or ERROR_SAVING.
              savePlaylist(playlist, filePath);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
          return;
        }
        // Reached only when there is no current playlist, so the error carries no playlist ID.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;

      /**
       * SAVE action to save an AudioService playlist
       */
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filePath = intent.getStringExtra(EXTRA_FILENAME);
        // A null currentPlaylist gives ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, filePath);
        return;

      /**
       * CANCEL action; cancelling is handled in onStartCommand
       */
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // Stop loading still in progress unless a playlist is being saved
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
        playlistLoader.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
      }
    }
    // Unlike the loader, the expander is cancelled whatever the status is.
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  public static final String ACTION_LOAD = "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.action.CANCEL";

  /**
   * The EXTRA_ keys use a shorter prefix than the actions, so senders must use these constants.
   */
  public static final String EXTRA_FILENAME = "com.zenlatix.hor.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_STATUS = "com.zenlatix.hor.PlaylistManager.extra.STATUS";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenlatix.hor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID";

  public static final String BROADCAST_PLAYLIST_LOADED = "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = "com.zenlatix.hor.Audioplayer_1578438889_5b24fb455b.PlaylistManager.broadcast.ERROR";

}

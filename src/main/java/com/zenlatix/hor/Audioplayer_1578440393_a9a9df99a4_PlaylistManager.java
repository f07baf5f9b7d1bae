/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast. Cancel requests are handled in onStartCommand on
 * the main thread, so they can reach work already under way: they set a volatile flag and cancel
 * the active store or expander. The last loaded or expanded playlist is kept in a static field
 * that later expand and save requests read, so a load (or setCurrentPlaylist) must come before an
 * expand, and a save writes whatever is current. Each status change is also stored in private
 * SharedPreferences, which the static queries read through any ContextWrapper.
 */
package com.zenlatix.hor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to manage Playlist objects.
 */
public class Audioplayer_1578440393_a9a9df99a4_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives the service instance; loads and expansions replace it, while expand and
   * save read it.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * LOAD, EXPAND and SAVE are queued for onHandleIntent; CANCEL takes effect in onStartCommand
   * before it is queued.
   */
  static final String ACTION_LOAD = "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.action.CANCEL";
  
  /**
   * The four *_RES_ID extras name string-array resources read during expansion; the max age is in
   * milliseconds.
   */
  static final String EXTRA_FILENAME = "com.zenlatix.hor.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenlatix.hor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenlatix.hor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.zenlatix.hor.PlaylistManager.extra.STATUS";
    
  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
   */
  static final String ACTION_PLAYLIST_SAVED = "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_PLAYLIST_LOADED = "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED = "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED = "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_ERROR = "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.broadcast.ERROR";
    
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * setStatus keeps it in step with the stored preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on every load and save, so a cancel reaches only the most recent store.
   */
  private volatile Playlist.PlaylistFileStore playlistStore;
  /**
   * A new expander is made for each expansion; cancel requests and onDestroy reach it through this
   * field from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * No code here sets it back to false, so after a cancel, later load and expand requests in this
   * instance end with a cancelled status.
   */
  private volatile boolean cancelled;

  
  // Constructor
  
  public Audioplayer_1578440393_a9a9df99a4_PlaylistManager() {
    // The name labels the worker thread that IntentService creates.
    super("Audioplayer_1578440393_a9a9df99a4_PlaylistManager");
  }
  
  
  // Lifecycle methods

  @Override
  public void onCreate() {
    super.onCreate();
    // Fetched once here; every broadcast method relies on it, so onCreate must run before any
    // intent is handled.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(
      final Intent intent,
      final int flags,
      final int startId) {
    // A null intent skips the cancel check and goes straight to the superclass.
    if (intent != null) {
      final String action = intent.getAction();
      
      // Cancel any or all operations
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread while the worker may be mid-operation; the worker sees
        // these flags at its next check.
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The service is asked to stop, and onDestroy then cancels any store or expander that is
        // still active.
        stopSelf();
      }      
    }
    
    // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, where the
    // CANCEL branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      // The status moves to LOADING, then to a failure, stale, fresh or cancelled state, and one
      // broadcast follows.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        // Defaults to one day
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);        
        // An empty or missing name fails before any store is made; a null name leaves the file
        // extra out of the error broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAge);
        // This is checked after loading, so a cancel that arrived during the read wins even over a
        // playlist that loaded.
        if (cancelled  ||
            playlistStore != null && playlistStore.isCancelled() ||
            expander      != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null) {
          final Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(notLoadedIntent);
        } else if (playlist != null) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          
          // Stored before the broadcast so receivers that call getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra(EXTRA_FILENAME, filename);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          localBroadcastManager.sendBroadcast(loadedIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // Rebuilds the current playlist with tracks from four parallel string-array resources and
        // can save the result.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the source in the
        // middle of an expansion.
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Example: filename "" gives false whatever the flag. A null filename with the flag true
        // gives true, and savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        String playlistId = null;
        if (playlistToExpand != null) {
          playlistId =  playlistToExpand.id;
        }
        
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        } else if (playlistToExpand != null) {
          final Resources resources = getResources();
          if (resources != null) {
            // Kept in the field rather than a local so that cancel requests and onDestroy can
            // reach it.
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
            if (expander != null) {
              // The four arrays are passed to addTracks in this order: files, titles,
              // descriptions, track types.
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              // id and name go through the constructor; the remaining fields are copied from the
              // source here.
              expander.owner = playlistToExpand.owner;
              expander.origin = playlistToExpand.origin;
              expander.created = playlistToExpand.created;
              expander.modified = playlistToExpand.modified;
              playlist =
                    expander
                      .addTracks(files, titles, descriptions, trackTypes)
                      .build();
            }
          }
        }
        
        // Tested before the null check on the result, so a cancel during addTracks or build is
        // reported as CANCELLED_EXPANDING rather than as an error.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, not the source.
          AudioService.onPlaylistExpanded(playlist);
          
          // Broadcast that expanded playlist is ready
          if (playlist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the source playlist, so a later SAVE writes the expanded version.
            currentPlaylist = playlist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(playlistExpandedIntent);  
          }
            
          // The save runs after the EXPANDED broadcast, so receivers get the expansion first and a
          // saved or error broadcast afterwards.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);            
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever the last load or expansion left; with no current playlist, savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;                
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);        
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      } 
    }
  }
       
  /**
   * While the status is SAVING, the store is left untouched so a write in progress is not cut off;
   * otherwise an active read or write is cancelled.
   */
  @Override
  public void onDestroy() {
    // Cancel any load or expansion in progress
    if (status != PlaylistStatus.SAVING &&
        playlistStore != null &&
        (playlistStore.isReading() || playlistStore.isWriting())) {
      playlistStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
    }
    if (expander != null &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  
  /**
   * Creates an intent that loads a playlist from the given file, whatever
   * the file's age.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    // An explicit intent aimed at this service; a max age of 0 turns off the staleness test in
    // loadPlaylist.
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1578440393_a9a9df99a4_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Loads a Playlist object from a file on disk.
   * <br><br>
   * A <code>null</code> value indicates that the file was stale, was not
   * found, could not be read or that loading was cancelled; the status is
   * set accordingly.
   * 
   * @param path the path of the Playlist file to load
   * @param maxAge the maximum age of the saved file, after which the file is
   *    considered "stale"; a value of <code>0</code> or less means that the
   *    file can never be stale
   * @return the loaded Playlist object, or <code>null</code>
   */
  private Playlist loadPlaylist(final String path,
                                final long maxAge) {
    Playlist p = null;
    Context c = this;
    
    if (c != null) {
      // Stored in the field before opening, so a cancel that arrives during open can reach it.
      playlistStore = new Playlist.PlaylistFileStore();
      if (playlistStore != null) {
        try {
          // The time is taken before open, so time spent opening does not count toward the file's
          // age.
          final long now = System.currentTimeMillis();
          playlistStore.open(c, path);
          // Returns null; a failure sets ERROR_LOADING, a cancel is reported by the caller.
          if (playlistStore.isCancelled() ||
              playlistStore.isFailed()) {
            if (playlistStore.isFailed()) {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
          }
          // Example: maxAge 86400000 and a timestamp 90000000 ms before now give an age of
          // 90000000, which is above the limit, so STALE. A timestamp in the future gives a
          // negative age, which is also stale.
          final long ageMillis = now - playlistStore.timestamp;
          if (maxAge > 0 &&
              (ageMillis < 0 ||
               ageMillis > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {
            // Only this branch sets FRESH, and AudioService is told before the caller broadcasts.
            p = playlistStore.readPlaylist(c);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
          }

        } catch (final FileNotFoundException e) {
          // This catch comes before the IOException one because FileNotFoundException is a
          // subclass; placed after it, a missing file would count as ERROR_LOADING.
          setStatus(PlaylistStatus.NOT_FOUND);

        } catch (final IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }                  
      }
    }

    return p;
  }
    
  /**
   * Writes through a new store built from the playlist; a failed precondition or an IOException
   * falls through to one ERROR_SAVING status and one error broadcast.
   */
  private void savePlaylist(
      final Playlist playlist,
      final String filename) {
    PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
    final boolean saveNeeded = playlist != null && filename != null && ! "".equals(filename);
    
    if (saveNeeded) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistFileStore(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          // Returning here skips the shared error path below.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }                        
    }
    setStatus(errorStatus);
    broadcastError(filename, null);
  }
  
  /**
   * Reads the status field when it sends, so callers set the status first; a null file or id is
   * left out of the intent.
   */
  private void broadcastError(
      final String file,
      final String playlistId) {
    final Intent failedIntent = new Intent();
    failedIntent.setAction(ACTION_PLAYLIST_ERROR);
    failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    failedIntent.putExtra(EXTRA_STATUS, status.name());
    if (file != null) {
      failedIntent.putExtra(EXTRA_FILENAME, file);
    }
    if (playlistId != null) {
      failedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(failedIntent);    
  }
  
  private void broadcastSaved(final String filename) {
    final Intent savedIntent = new Intent();
    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(savedIntent);
  }

  
  // Private methods
  
  private void setStatus(final PlaylistStatus status) {    
    // The field serves this instance; the preference lets static queries read the status from
    // other components.
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  // Static helper methods
  
  /**
   * Returns the playlist most recently loaded, expanded or set.
   * 
   * @return the current Playlist, or <code>null</code>
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Is the Playlist manager currently saving a file or expanding a Playlist?
   * 
   * @param cw a valid ContextWrapper
   * @return whether or not Playlist saving or expanding is in progress
   */
  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);    
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Is the Playlist manager currently loading a file or expanding a Playlist?
   * 
   * @param cw a valid ContextWrapper
   * @return whether or not Playlist loading or expanding is in progress
   */
  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);    
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Is the Playlist manager currently expanding a Playlist?
   * 
   * @param cw a valid ContextWrapper
   * @return whether or not Playlist expanding is in progress
   */
  static boolean isExpanding(final ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Sets the playlist that EXPAND and SAVE use, without a load.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Matches the common prefix of the ACTION_ constants but not of the EXTRA_ keys.
   */
  public static String getActionPrefix() {
    return "com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager.";
  }
  
  /**
   * Returns the status last written by saveStatus, or UNKNOWN if none was stored; valueOf throws
   * if the stored text names no constant.
   */
  static PlaylistStatus getStatus(final ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences p =
        cw.getSharedPreferences("com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager",
                                MODE_PRIVATE);
    if (p != null && p.contains("STATUS")) {
      status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;    
  }
  
  private void saveStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences p =
        getSharedPreferences("com.zenlatix.hor.Audioplayer_1578440393_a9a9df99a4.PlaylistManager",
                             MODE_PRIVATE);
    if (p != null) {
      final Editor e = p.edit();
      if (e != null) {
        e.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the caller goes on.
        e.commit();
      }
    }    
  }
}

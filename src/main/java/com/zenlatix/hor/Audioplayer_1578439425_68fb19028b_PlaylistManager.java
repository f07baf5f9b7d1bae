/*
 * Runs playlist work on a background queue: LOAD reads a playlist file, EXPAND rebuilds the
 * current playlist from string-array resources, and SAVE writes the current playlist to a file.
 * Work intents run one at a time on the IntentService worker thread in onHandleIntent. CANCEL is
 * handled at once in onStartCommand on the main thread, where it sets volatile flags that the
 * worker checks after each step. Every status change is written both to a field and to private
 * preferences, so the static helpers can read it through any ContextWrapper. The static
 * currentPlaylist links the actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it.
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

public class Audioplayer_1578439425_68fb19028b_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared by all instances of the service and by callers of the static
   * accessors; it survives the service being destroyed.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread replaces it and onStartCommand and onDestroy on the main
   * thread read it and mark it cancelled.
   */
  private volatile Playlist.PlaylistFileStore fileStore = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set only by CANCEL in onStartCommand and never cleared in this class, so later LOAD and EXPAND
   * intents in the same instance also report cancellation.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the last status passed to setStatus; the error and not-loaded broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1578439425_68fb19028b_PlaylistManager()
  {
    super("Audioplayer_1578439425_68fb19028b_PlaylistManager");
  }
  
  /**
   * Keeps the field and the preference in step, so broadcasts from this instance and getStatus
   * from other components report the same value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    // getStatus reads the same preferences file name; both must match or getStatus will only ever
    // return UNKNOWN.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns already
        // sees the new value.
        localEditor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no STATUS has been stored yet, so the helpers below report false for a
   * service that has never run.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager", MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Every action and broadcast string in this class begins with this prefix.
   */
  public static String getActionPrefix()
  {
    return "com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.";
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A max age of 0
   * or less skips the age check. On cancel the status is left as the caller set it; a failure
   * without an exception sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist localPlaylist = null;
    // Kept in a field rather than a local so that CANCEL and onDestroy can mark the store
    // cancelled while open is still running.
    fileStore = new Playlist.PlaylistFileStore();
    if (fileStore != null)
    {
      try
      {
        // The time is taken before open, so the time spent reading does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        fileStore.open(this, fileName);
        if ((!fileStore.isCancelled()) && (!fileStore.isFailed()))
        {
          // Example: with a max age of 86400000 ms and a timestamp 90000000 ms before now, age
          // exceeds the limit, so the status becomes STALE and null is returned.
          long age = now - fileStore.timestamp;
          // A positive max age rejects files that are older or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = fileStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent checks for cancellation
            // and broadcasts, so it can receive a playlist whose load is then reported as
            // cancelled.
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
        else if (fileStore.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // This catch must come before IOException because FileNotFoundException is a subclass of
        // it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null or empty name, or a null playlist, gives ERROR_SAVING and an ERROR broadcast with no
    // FILENAME extra.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field lets onDestroy find this store; while the status is SAVING, onDestroy
      // leaves it running.
      fileStore = new Playlist.PlaylistFileStore(playlist);
      if (fileStore == null) {
        return;
      }
      try
      {
        fileStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
    // Local broadcasts reach only receivers registered within this app's process.
    broadcastManager.sendBroadcast(localIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper relies on this field, and onCreate runs before any intent is
    // delivered.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // The framework can deliver a null intent when it restarts the service; in that case nothing
    // is done.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms (24 hours) applies only when the extra is absent;
        // createLoadIntent passes 0, which turns the age check off.
        long maxAgeMillis = intent.getLongExtra("com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after loading through the flag, the store state or the
          // expander. The expander may be left over from an earlier EXPAND in this service instance.
          if ((cancelled) || ((fileStore != null) && (fileStore.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The shared playlist is replaced only after a successful load that was not
                // cancelled; stale or failed loads leave the previous one in place.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // The status is STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
        }
        else
        {
          // A missing or empty file name is reported as a load error and never touches the store.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else
      {
        Playlist expanded;
        if ("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.EXPAND".equals(action))
        {
          // Rebuilds the current playlist with tracks from four string-array resources. It keeps
          // the id, name, owner, origin, created and modified.
          setStatus(PlaylistStatus.EXPANDING);
          // It stays null when there are no resources or the expansion does not run, which leads
          // to ERROR_EXPANDING below.
          expanded = null;
          Playlist source = currentPlaylist;
          if (source != null)
          {
            String playlistId = source.id;
            boolean saveAfterExpanding = false;
            // A missing resource-id extra reads as 0.
            int filesResId = intent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME");
            // An empty name turns saving off; a null name passes this test, and savePlaylist then
            // reports ERROR_SAVING.
            if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.zenlatix.hor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
              saveAfterExpanding = true;
            }
            // This is checked before any resource is read, and the error broadcast carries the
            // playlist id rather than a file name.
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, source.id);
              return;
            }
            else if (source != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // Stored in the field before the slow addTracks and build calls so that CANCEL or
                // onDestroy can cancel it while it runs.
                expander = new Playlist.PlaylistExpander(source.id, source.name);
                if (expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.owner = source.owner;
                  expander.origin = source.origin;
                  expander.created = source.created;
                  expander.modified = source.modified;
                  expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
            // Cancellation checked after build discards a finished result, so currentPlaylist
            // keeps the unexpanded playlist.
            if ((expander != null) && (expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else if (expanded != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist. currentPlaylist is switched just after.
              AudioService.onPlaylistExpanded(expanded);
              if (expanded != null)
              {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
              }
              if (saveAfterExpanding) {
                // The save runs on the same worker call, so status goes from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                savePlaylist(expanded, fileName);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else
          {
            // With no current playlist, the ERROR broadcast carries neither a file name nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if ("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.SAVE".equals(action))
        {
          // savePlaylist sets SAVING again, or sets ERROR_SAVING when currentPlaylist is null.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME"));
        }
        else
        {
          "com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.CANCEL".equals(action);
        }
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancellation is handled here because onHandleIntent runs queued on the worker thread
    if ((intent != null) && ("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The worker thread reads this flag, the store state and the expander to notice the cancel.
      cancelled = true;
      // loadPlaylist checks isCancelled after open returns and then skips reading the playlist.
      if (fileStore != null) {
        fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Cancellation also stops the service; the intent is still passed to super below.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
    // A store that is writing while the status is SAVING is left alone, so a save in progress is
    // not cut off when the service is destroyed; other reads and writes are cancelled.
    if ((status != PlaylistStatus.SAVING) && (fileStore != null) && ((fileStore.isReading()) || (fileStore.isWriting()))) {
      fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent localIntent = new Intent("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.LOAD", null, context, Audioplayer_1578439425_68fb19028b_PlaylistManager.class);
    localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
    localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // STATUS is always included, and FILENAME and PLAYLIST_ID are added only when non-null, so
    // receivers must allow for either to be missing.
    localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
}

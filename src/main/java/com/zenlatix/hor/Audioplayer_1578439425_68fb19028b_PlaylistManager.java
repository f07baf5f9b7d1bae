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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. It
 * reports results as local broadcasts and stores the last status in shared preferences, so other
 * components can read it through the static getters.
 */
public class Audioplayer_1578439425_68fb19028b_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared across the process. It is replaced only after a successful load or
   * expand, before the matching broadcast is sent.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These volatile fields are written on the main thread by onStartCommand and onDestroy while the
   * worker thread is using them.
   */
  private volatile Playlist.PlaylistFileStore fileStore = null;
  private volatile Playlist.PlaylistExpander builder = null;
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1578439425_68fb19028b_PlaylistManager()
  {
    super("Audioplayer_1578439425_68fb19028b_PlaylistManager");
  }
  
  /**
   * The field and the stored preference are kept equal. Broadcasts read the field, and other
   * components read the preference.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns.
        localEditor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. The stored string must be a PlaylistStatus
   * name as putStatus writes it, because valueOf throws on any other string.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager", 0);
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
   * Action and broadcast names in this class start with this prefix. The extra keys do not.
   */
  public static String getKeyPrefix()
  {
    return "com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.";
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A max age of 0
   * or less skips the age check. On cancel the status is left as the caller set it; a failure
   * without an exception sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    fileStore = new Playlist.PlaylistFileStore();
    if (fileStore != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        fileStore.open(this, paramString);
        if ((!fileStore.isCancelled()) && (!fileStore.isFailed()))
        {
          // Worked example: with the one-day default of 86400000 ms, a file stamped 25 hours ago
          // gives 90000000, which is over the limit, so the result is STALE.
          long l2 = l1 - fileStore.timestamp;
          // A positive max age rejects files that are older or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = fileStore.readPlaylist(this);
            // The status becomes FRESH before AudioService is told about the playlist.
            setStatus(PlaylistStatus.FRESH);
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
  
  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING. On success the status becomes
   * SAVED and PLAYLIST_SAVED is sent.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so that CANCEL can reach the store in use.
      fileStore = new Playlist.PlaylistFileStore(paramPlaylist);
      if (fileStore == null) {
        return;
      }
      try
      {
        fileStore.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
      }
    }
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", paramString);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path uses this, so it must be set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A null intent is ignored. CANCEL does nothing here because onStartCommand has already acted on
   * it.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str4 = paramIntent.getStringExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME");
        // Without the extra, files older than one day are rejected. 86400000 ms is 24 × 60 × 60 ×
        // 1000. createLoadIntent passes 0 instead, which disables the check.
        long l = paramIntent.getLongExtra("com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str4 != null) && (!"".equals(str4)))
        {
          Playlist localPlaylist2 = loadPlaylist(str4, l);
          // Cancellation is checked after loading through the flag, the store state or the
          // builder. The builder may be left over from an earlier EXPAND in this service instance.
          if ((cancelled) || ((fileStore != null) && (fileStore.isCancelled())) || ((builder != null) && (builder.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str4, null);
          }
          else
          {
            if (localPlaylist2 != null)
            {
              if (localPlaylist2 != null)
              {
                Intent localIntent3 = new Intent();
                localIntent3.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent3.addCategory("android.intent.category.DEFAULT");
                // This is set before sending, so receivers calling getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = localPlaylist2;
                localIntent3.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", str4);
                localIntent3.putExtra("com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                broadcastManager.sendBroadcast(localIntent3);
              }
            }
            else
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              // The status is STALE, NOT_FOUND or ERROR_LOADING.
              localIntent2.putExtra("com.zenlatix.hor.PlaylistManager.extra.STATUS", status.name());
              localIntent2.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", str4);
              broadcastManager.sendBroadcast(localIntent2);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str4, null);
        }
      }
      else
      {
        Playlist localPlaylist1;
        if ("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.EXPAND".equals(str1))
        {
          // Rebuilds the current playlist with tracks from four string-array resources. It keeps
          // the id, name, owner, origin, created and modified.
          setStatus(PlaylistStatus.EXPANDING);
          localPlaylist1 = null;
          Playlist localPlaylist3 = currentPlaylist;
          if (localPlaylist3 != null)
          {
            String str2 = localPlaylist3.id;
            boolean bool = false;
            // All four resource ids are needed. The default 0 is not a valid resource id, and
            // getStringArray throws for it.
            int i = paramIntent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = paramIntent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = paramIntent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int m = paramIntent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String str3 = paramIntent.getStringExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME");
            // Saving is done only when the flag is true and the filename is not empty. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.zenlatix.hor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
              bool = true;
            }
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, localPlaylist3.id);
              return;
            }
            else if (localPlaylist3 != null)
            {
              Resources localResources = getResources();
              if (localResources != null)
              {
                builder = new Playlist.PlaylistExpander(localPlaylist3.id, localPlaylist3.name);
                if (builder != null)
                {
                  String[] arrayOfString1 = localResources.getStringArray(i);
                  String[] arrayOfString2 = localResources.getStringArray(j);
                  String[] arrayOfString3 = localResources.getStringArray(k);
                  String[] arrayOfString4 = localResources.getStringArray(m);
                  builder.owner = localPlaylist3.owner;
                  builder.origin = localPlaylist3.origin;
                  builder.created = localPlaylist3.created;
                  builder.modified = localPlaylist3.modified;
                  localPlaylist1 = builder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                }
              }
            }
            if ((builder != null) && (builder.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, str2);
            }
            else if (localPlaylist1 != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist. currentPlaylist is switched just after.
              AudioService.onPlaylistExpanded(localPlaylist1);
              if (localPlaylist1 != null)
              {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localPlaylist1;
                localIntent1.putExtra("com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
                broadcastManager.sendBroadcast(localIntent1);
              }
              // The save runs after PLAYLIST_EXPANDED is sent, so the status then moves on from
              // EXPANDED to SAVING.
              if (bool) {
                savePlaylist(localPlaylist1, str3);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, str2);
            }
          }
          else
          {
            // There is no current playlist to expand.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if ("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.SAVE".equals(str1))
        {
          setStatus(PlaylistStatus.SAVING);
          // Saves whatever playlist is current. A null playlist or a missing filename gives
          // ERROR_SAVING.
          savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME"));
        }
        else
        {
          "com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.CANCEL".equals(str1);
        }
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancellation is handled here because onHandleIntent runs queued on the worker thread
    if ((paramIntent != null) && ("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // The worker thread reads this flag, the store state and the builder to notice the cancel.
      cancelled = true;
      if (fileStore != null) {
        fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
      }
      if (builder != null) {
        builder.cancel();
      }
      stopSelf();
    }
    // super still queues the CANCEL intent, and onHandleIntent later ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  @Override
  public void onDestroy()
  {
    // A store is left alone while the status is SAVING. Only a load or save running under another
    // status is marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (fileStore != null) && ((fileStore.isReading()) || (fileStore.isWriting()))) {
      fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
    }
    if ((builder != null) && ((builder.isPending()) || (builder.isRunning()))) {
      builder.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * A max age of 0 loads the file whatever its age.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1578439425_68fb19028b_PlaylistManager.class);
    localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * STATUS is always included. FILENAME and PLAYLIST_ID are added only when non-null, so receivers
   * must handle them being absent.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zenlatix.hor.Audioplayer_1578439425_68fb19028b.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
}

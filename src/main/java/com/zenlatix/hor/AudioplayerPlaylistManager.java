/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status in memory for broadcast extras and commits it to private SharedPreferences. That lets
 * the static isLoadingOrExpanding, isExpanding and isSavingOrExpanding helpers answer from any
 * ContextWrapper without a service instance. A loaded or expanded playlist becomes the static
 * currentPlaylist, which EXPAND and SAVE then read, so one of them needs an earlier successful
 * LOAD or a setCurrentPlaylist call to have anything to work on. CANCEL is acted on in
 * onStartCommand on the main thread, through the volatile fields that the worker checks.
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

public class AudioplayerPlaylistManager extends IntentService {
   /**
    * Shared by all instances and by the static getter and setter. LOAD and EXPAND replace it only
    * on success; a null value makes EXPAND fail and SAVE report ERROR_SAVING.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread to mark a running load cancelled.
    */
   private volatile Playlist.PlaylistFileStore fileStore;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by a CANCEL intent and never reset, so once it is set, every later LOAD and EXPAND
    * handled by this instance ends as cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Mirrors the last persisted status; broadcastError and the not-loaded broadcast copy its name
    * into the STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit, so
    * the one-day default in onHandleIntent applies only to LOAD intents built without that extra.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
      intent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   public AudioplayerPlaylistManager() {
      super("Audioplayer_1578438755_27549d93d8_PlaylistManager");
   }

   public static String getActionPrefix() {
      return "com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.";
   }

   /**
    * Opens the file store, then either rejects the playlist as too old or reads it and hands it to
    * AudioService. Every outcome other than FRESH returns null and leaves its reason in status:
    * NOT_FOUND, STALE or ERROR_LOADING, or, for a cancelled store, the LOADING that the caller
    * set.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.fileStore = new Playlist.PlaylistFileStore();
      Playlist playlist = null;
      if(this.fileStore != null) {
         try {
            long now = System.currentTimeMillis();
            this.fileStore.open(this, fileName);
            // A failed store is reported as ERROR_LOADING; a cancel is reported by onHandleIntent.
            if(this.fileStore.isCancelled() || this.fileStore.isFailed()) {
               if(this.fileStore.isFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            // a non-positive maximum age accepts a playlist of any age
            long age = now - this.fileStore.timestamp;
            // With a limit of 86400000 and a stored time 90000000 ms ago, the age exceeds the
            // limit and the result is STALE; a negative age, from a stored time in the future, is
            // stale too. In both cases nothing is read and null is returned.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
            } else {
               playlist = this.fileStore.readPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
    * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager", MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name fails before anything is written. Otherwise,
    * whether the store's save throws decides between SAVED with a PLAYLIST_SAVED broadcast and
    * ERROR_SAVING with an error broadcast. The IOException is printed, not rethrown, so callers
    * learn the outcome only from the status and the broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         this.fileStore = new Playlist.PlaylistFileStore(playlist);
         if(this.fileStore != null) {
            boolean saved = false;

            try {
               this.fileStore.save(this, fileName);
               saved = true;
            } catch (IOException ioException) {
               ioException.printStackTrace();
            }

            if(saved) {
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(fileName);
            } else {
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(fileName, null);
            }
         }
      }

   }

   /**
    * Every status change goes through here, so the in-memory field and the stored STATUS value
    * move together.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.persistStatus("STATUS", newStatus);
   }

   private void persistStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a readStatus call that follows sees the new value;
            // the returned success flag is ignored.
            editor.commit();
         }
      }

   }

   /**
    * Tells local receivers which file was written; it is sent only after save returned without an
    * exception.
    */
   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Carries the current status name, so the single ERROR action covers loading, expanding, saving
    * and cancel failures. The file name and playlist id are added only when non-null, and callers
    * pass null for whichever does not apply.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.zenlatix.hor.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Answers from the persisted status rather than from the service, so it works with no service
    * running. A status left at LOADING by a run that never set a later one keeps returning true.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created here because every broadcast method uses it; onCreate runs before any intent
      // reaches onStartCommand or onHandleIntent.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is acted on here because onHandleIntent handles intents one after another, so a
      // CANCEL queued behind a long load would reach it only after the load finished. The flags
      // set here are what the worker checks after loadPlaylist and after expansion.
      if(intent != null && "com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.fileStore != null) {
            this.fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // A store is marked cancelled only when the status is not SAVING, so a save already under
      // way is left to finish.
      if(this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isReading() || this.fileStore.isWriting())) {
         this.fileStore.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         // A LOAD with a missing or empty file name fails at once with ERROR_LOADING. Otherwise
         // the result is checked against every cancel source before anything is broadcast.
         if("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME");
            // default maximum age: one day
            long maxAgeMillis = intent.getLongExtra("com.zenlatix.hor.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // A cancel that arrived while loadPlaylist ran turns even a successful read into
               // CANCELLED_LOADING, and currentPlaylist keeps its old value.
               if(!this.cancelled && (this.fileStore == null || !this.fileStore.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // Only a load that was fresh and not cancelled replaces the shared playlist.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The STATUS extra tells receivers why nothing loaded, for example STALE or
                     // NOT_FOUND as set by loadPlaylist.
                     notLoadedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
               return;
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }
         }

         if("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist from the last successful LOAD or EXPAND, or on one set
            // through setCurrentPlaylist.
            Playlist source = currentPlaylist;
            if(source == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            String playlistId = source.id;
            boolean saveAfterExpanding = false;
            // The four resource ids name string arrays that supply the added tracks' files,
            // titles, descriptions and types; the arrays are read only once expansion starts.
            int filesResId = intent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.zenlatix.hor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME");
            // A null file name passes this test, so saving can be requested without one;
            // savePlaylist then reports ERROR_SAVING.
            if(!"".equals(fileName) && intent.getBooleanExtra("com.zenlatix.hor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
               saveAfterExpanding = true;
            }

            Playlist expanded = null;
            if(!this.cancelled && source != null) {
               Resources resources = this.getResources();
               if(resources != null) {
                  // The expander is stored in the field before it runs so that onStartCommand and
                  // onDestroy can cancel it. It copies owner, origin and the created and modified
                  // values from the source, so the expanded playlist keeps them.
                  this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                  if(this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     Playlist.PlaylistExpander playlistExpander = this.expander;
                     playlistExpander.owner = source.owner;
                     playlistExpander.origin = source.origin;
                     playlistExpander.created = source.created;
                     playlistExpander.modified = source.modified;
                     expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            } else {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, source.id);
               return;
            }

            // Checked after build, so a cancel that arrived while tracks were being added discards
            // the result even if build returned one.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            if(expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the expanded playlist, before it replaces currentPlaylist.
               AudioService.onPlaylistExpanded(expanded);
               Intent expandedIntent = new Intent();
               expandedIntent.setAction("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               expandedIntent.addCategory("android.intent.category.DEFAULT");
               currentPlaylist = expanded;
               expandedIntent.putExtra("com.zenlatix.hor.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
               this.broadcastManager.sendBroadcast(expandedIntent);
               // Saving runs after the EXPANDED broadcast, so receivers learn of the expanded
               // playlist even if the save then fails.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, fileName);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
         } else if("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.action.SAVE".equals(action)) {
            // The playlist saved is whatever the shared field holds when this intent is handled,
            // as left by earlier intents.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.zenlatix.hor.PlaylistManager.extra.FILENAME"));
         } else if("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in the status field and in shared preferences, so the static
 * readStatus and is... helpers can report progress from any context. Results go out as local
 * broadcasts. Loaded and expanded playlists become the static currentPlaylist, which later expand
 * and save requests take as their input, so a load or expansion must come before them.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1578440527_5a5669f92e_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from PREFIX, while extras use their own EXTRA_PREFIX,
	 * so senders and receivers must use these exact constants to match.
	 */
	private static final String PACKAGE = "com.zenlatix.hor.Audioplayer_1578440527_5a5669f92e";
	private static final String PREFIX = PACKAGE + ".PlaylistManager.";

	// Shared preferences holding the last status.
	private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum's name() and readStatus parses it back with
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Intent actions.
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Intent extras.
	private static final String EXTRA_PREFIX = "com.zenlatix.hor.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Staleness limit for ACTION_LOAD; when the extra is absent onHandleIntent uses one day (24 *
	 * 3600 * 1000 = 86,400,000 ms), and 0 or less accepts any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Broadcasts.
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST = PREFIX + "broadcast.";
	/** Broadcast when loading is finished.	 @see {@link #EXTRA_FILENAME} */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	/**  @see {@link #EXTRA_FILENAME} @see {@link #EXTRA_STATUS} */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	/**  Broadcast when expanded. @see {@link #EXTRA_PLAYLIST_ID} */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	/**  Broadcast when saved.  @see {@link #EXTRA_FILENAME}  */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	/** @see {@link #EXTRA_FILENAME} @see {@link #EXTRA_PLAYLIST_ID} @see {@link #EXTRA_STATUS} */
	private static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	/**
	 * Set on the main thread by onStartCommand for ACTION_CANCEL and read on the worker thread;
	 * volatile makes the write visible there while a request is running.
	 */
	private volatile boolean cancelled;

	/**
	 * Being static, it survives after the service stops, and other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist; expand and save requests take it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value setStatus wrote to shared preferences; onDestroy checks it for
	 * SAVING, and the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	// Loads and saves the playlist file.
	private volatile Playlist.PlaylistFileStore loader;

	/**
	 * Created for each expand request; onStartCommand and onDestroy cancel it from the main
	 * thread, and the worker checks isCancelled after building.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Builds an explicit ACTION_LOAD intent addressed to this service class.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audioplayer_1578440527_5a5669f92e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1578440527_5a5669f92e_PlaylistManager() {
		// The name given to IntentService labels its worker thread.
		super("Audioplayer_1578440527_5a5669f92e_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this LocalBroadcastManager, so it stays inside the app and
		// must exist before any onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order; a null intent is
		// ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means the one-day limit; createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				// A null or empty filename fails before any file access, giving ERROR_LOADING and
				// an error broadcast with no playlist id.
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from the service flag, the loader's state or an
					// expander kept from an earlier expand request; any of them turns the result
					// into CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The status that loadPlaylist left, such as NOT_FOUND, STALE or
							// ERROR_LOADING, tells receivers why.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from currentPlaylist; if nothing has set it, the request
				// ends with ERROR_EXPANDING and an error broadcast with no filename or id.
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null; // the fully expanded playlist
				final String playlistId = source.id;
				// Each id names a string array resource; the four arrays are passed together to
				// addTracks, so the caller must supply all four.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID ,0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Save the newly expanded playlist if a file name is given.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving whatever the flag says; with a null filename
				// the flag decides, and a save with that null name ends in ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename)? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before this point stops the request before any resources
				// are read, and the error broadcast carries the source id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before work starts, so
						// onStartCommand can cancel it while addTracks runs.
						expander = new
								Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							// Copy the playlist's other details.
							expander.owner = source.owner;
							expander.origin = source.origin;
							expander.created = source.created;
							expander.modified = source.modified;
							// expandedPlaylist stays null if resources were unavailable, which
							// leads to ERROR_EXPANDING below.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before success, so a playlist built after a cancel is
				// dropped and currentPlaylist keeps its old value.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, and gets it before the broadcast
					// below makes it currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					// Saving starts only after the expanded broadcast, so receivers get EXPANDED
					// and then a separate saved or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; a null playlist or empty filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly; the worker sees this
					// through isCancelled.
					loader.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still active.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise an active read or write is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.loaderState = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Reads the last status stored by any instance of this service; with no stored value it
	 * returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String defaultValue = PlaylistStatus.UNKNOWN.name();
				String statusName = prefs.getString(PREF_STATUS, defaultValue);
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Also called by the loaded and expanded broadcast methods just before receivers are told.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the file opens and is fresh; every other outcome returns null
	 * and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// A new store replaces the field on each load, so cancel and onDestroy act on the current
		// one.
		loader = new Playlist.PlaylistFileStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing is loaded; a failure is reported as ERROR_LOADING.
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A timestamp later than now gives a negative age, which counts as stale
					// unless maxAgeMillis <= 0. Example: saved 2 h ago with the one-day limit,
					// 7,200,000 <= 86,400,000, so the playlist is fresh.
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before broadcastPlaylistLoaded sets
						// currentPlaylist. An IOException from readPlaylist leaves the status at
						// ERROR_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so the
				// not-loaded broadcast can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException gives ERROR_SAVING and an error
	 * broadcast with the filename; success gives SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because the expand path reaches this method without the SAVING step
			// in onHandleIntent.
			setStatus(PlaylistStatus.SAVING);
			boolean saved = false;
			// Replacing loader with a store that wraps the playlist lets onDestroy's SAVING check
			// apply to this write.
			loader = new Playlist.PlaylistFileStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (saved) {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field and the preference are written together, so in-process checks and readStatus
		// agree.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so the stored status is in place before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced just before receivers are told, so they can fetch it
			// with getCurrentPlaylist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers find the cause in the status extra; filename and id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These checks read the stored status rather than a live instance, so they answer whether
		// or not the service is running.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}
}

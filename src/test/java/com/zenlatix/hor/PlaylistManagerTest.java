/*
 * Drives AudioplayerPlaylistManager through AndroidHost with its prefixed SAVE, LOAD, EXPAND and
 * CANCEL actions, and records each broadcast it sends through LocalBroadcastManager under that
 * prefix. The tests read the last broadcast's action suffix and STATUS extra, the static current
 * playlist, AudioService.playlist and the files written to app storage. The static listen, intent
 * and expandIntent helpers are shared with NumberedPlaylistManagersTest, which passes its own
 * class and prefix. Two tests work below the service: one writes the status the manager keeps in
 * shared preferences, and the other builds a Playlist.PlaylistExpander directly.
 */
package com.zenlatix.hor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of AudioplayerPlaylistManager, each intent run through the service as Android runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix with no numbered part, while actions and broadcasts use PREFIX.
     */
    static final String EXTRA = "com.zenlatix.hor.PlaylistManager.extra.";
    static final String PREFIX = "com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The current playlist is static, so it is cleared before each test to keep one test's
        // playlist out of the next.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        listen(PREFIX, broadcasts);
    }

    /**
     * Appends every matching broadcast to into, in the order it arrives. The default category is
     * added because a filter has to list every category an intent carries, so broadcasts that
     * carry it still match.
     */
    static void listen(String prefix, List<Intent> into) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        into.add(intent);
                    }
                }, filter);
    }

    static Intent intent(Class<?> manager, String prefix, String action, String fileName) {
        // An explicit intent: the prefixed action aimed at the given manager class, with the file
        // name as an extra.
        Intent intent = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    static Intent expandIntent(Class<?> manager, String prefix, String fileName) {
        // The four resource arrays hold the bundled files, titles, descriptions and types, one
        // entry per track.
        return intent(manager, prefix, "EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent run(String action, String fileName) {
        return run(intent(AudioplayerPlaylistManager.class, PREFIX, action, fileName));
    }

    /** Runs one intent and returns the last broadcast it made. */
    private Intent run(Intent intent) {
        // Clearing first means the returned broadcast came from this intent; if none was sent, get
        // throws IndexOutOfBoundsException.
        broadcasts.clear();
        host.start(intent);
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static String action(Intent broadcast) {
        // Strips PREFIX, so PREFIX + "broadcast.PLAYLIST_SAVED" becomes
        // "broadcast.PLAYLIST_SAVED".
        return broadcast.getAction().substring(PREFIX.length());
    }

    private void writeStamped(String fileName, long stamp) throws Exception {
        // Mode 0 is MODE_PRIVATE. The file holds a long stamp followed by a serialized Playlist,
        // which is what the stale checks below depend on.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, 0))) {
            out.writeLong(stamp);
            out.writeObject(new Playlist("old", "Old"));
        }
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        Playlist playlist = new Playlist("p1", "Morning");
        playlist.owner = "me";
        playlist.origin = "radio";
        playlist.created = 5L;
        playlist.modified = 7L;
        playlist.tracks.add(new AudioItem("One", "/music/one.mp3", "first", "audio/mpeg"));
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        // SAVE writes the current playlist; clearing it afterwards leaves the file as the LOAD's
        // only source.
        assertEquals("broadcast.PLAYLIST_SAVED", action(run("SAVE", "morning.playlist")));
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        // Intents from createLoadIntent load even a file stamped in the future, as the next test
        // shows.
        Intent loaded = run(AudioplayerPlaylistManager.createLoadIntent(context, "morning.playlist"));

        assertEquals("broadcast.PLAYLIST_LOADED", action(loaded));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist back = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", back.name);
        assertEquals("me", back.owner);
        assertEquals("radio", back.origin);
        assertEquals(5L, back.created);
        assertEquals(7L, back.modified);
        assertEquals("/music/one.mp3", back.tracks.get(0).path);
        assertEquals("first", back.tracks.get(0).description);
        // A successful LOAD also hands the playlist to AudioService.
        assertEquals(back, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        Intent missing = run("LOAD", "absent.playlist");
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(missing));
        assertEquals("NOT_FOUND", status(missing));

        // 90,000,000 ms is 25 hours, which the LOAD counts as stale when no MAX_AGE_MILLISECS
        // extra is given.
        writeStamped("old.playlist", System.currentTimeMillis() - 90_000_000L);
        assertEquals("STALE", status(run("LOAD", "old.playlist")));
        // A stamp in the future is stale too, while a max age of 0 accepts any stamp.
        writeStamped("future.playlist", System.currentTimeMillis() + 60_000L);
        assertEquals("STALE", status(run("LOAD", "future.playlist")));
        assertEquals("broadcast.PLAYLIST_LOADED",
                action(run(AudioplayerPlaylistManager.createLoadIntent(context, "future.playlist"))));

        // Three bytes that are not an object stream give ERROR_LOADING, not NOT_FOUND.
        java.nio.file.Files.write(context.getFileStreamPath("garbage.playlist").toPath(), new byte[] {1, 2, 3});
        assertEquals("ERROR_LOADING", status(run("LOAD", "garbage.playlist")));

        // An empty file name is reported on broadcast.ERROR instead of PLAYLIST_NOT_LOADED.
        Intent unnamed = run("LOAD", "");
        assertEquals("broadcast.ERROR", action(unnamed));
        assertEquals("ERROR_LOADING", status(unnamed));
    }

    @Test
    public void expandBuildsTheBundledTracksAndSavesThem() {
        Playlist source = new Playlist("bundled", "Bundled");
        source.owner = "app";
        // The source gives the name and owner, which EXPAND keeps while it adds tracks from the
        // arrays.
        AudioplayerPlaylistManager.setCurrentPlaylist(source);

        run(expandIntent(AudioplayerPlaylistManager.class, PREFIX, "bundled.playlist"));

        assertEquals("broadcast.PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        assertEquals("broadcast.PLAYLIST_SAVED", action(broadcasts.get(1)));
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("Bundled", expanded.name);
        assertEquals("app", expanded.owner);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Dawn Chorus", expanded.tracks.get(0).title);
        assertEquals("/sdcard/Music/dawn_chorus.mp3", expanded.tracks.get(0).path);
        assertEquals("audio/mpeg", expanded.tracks.get(0).type);
        // The service gets the same object, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertTrue(context.getFileStreamPath("bundled.playlist").exists());
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() {
        // listen cleared the current playlist, so EXPAND and SAVE both fail and no file is
        // written.
        Intent expand = run(expandIntent(AudioplayerPlaylistManager.class, PREFIX, "none.playlist"));
        assertEquals("broadcast.ERROR", action(expand));
        assertEquals("ERROR_EXPANDING", status(expand));

        Intent save = run("SAVE", "none.playlist");
        assertEquals("broadcast.ERROR", action(save));
        assertEquals("ERROR_SAVING", status(save));
        assertFalse(context.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelDuringALoadReportsCancelledLoading() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
        run("SAVE", "saved.playlist");
        AudioplayerPlaylistManager manager = host.service(AudioplayerPlaylistManager.class);
        // Hold the worker so that the cancel arrives while the load is queued on it.
        CountDownLatch release = new CountDownLatch(1);
        // The blocking task holds the worker, so the LOAD queues behind it and CANCEL reaches
        // onStartCommand before the load runs.
        new Handler(AndroidHost.workerLooper(manager)).post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        broadcasts.clear();
        // onStartCommand is called directly with start ids 1 and 2 so that both commands arrive
        // while the worker is held.
        manager.onStartCommand(intent(AudioplayerPlaylistManager.class, PREFIX, "LOAD", "saved.playlist"), 0, 1);
        manager.onStartCommand(intent(AudioplayerPlaylistManager.class, PREFIX, "CANCEL", null), 0, 2);
        release.countDown();
        host.finishWork(manager);

        // The cancelled load sends only CANCELLED_LOADING and no PLAYLIST_LOADED, and the service
        // stops itself.
        assertEquals(1, broadcasts.size());
        assertEquals("broadcast.ERROR", action(broadcasts.get(0)));
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(0)));
        assertTrue(shadowOf(manager).isStoppedBySelf());
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
        run("SAVE", "q.playlist");
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.service(AudioplayerPlaylistManager.class)));
        // The preferences file is named after the prefix without its trailing dot; writing STATUS
        // here sets what the queries read.
        context.getSharedPreferences("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // A plain wrapper around the application is enough, so the queries need any Context, not
        // the service.
        android.content.ContextWrapper wrapper = new android.content.ContextWrapper(context);
        // EXPANDING satisfies all three queries, while LOADING satisfies only
        // isLoadingOrExpanding.
        assertTrue(AudioplayerPlaylistManager.isExpanding(wrapper));
        assertTrue(AudioplayerPlaylistManager.isLoadingOrExpanding(wrapper));
        assertTrue(AudioplayerPlaylistManager.isSavingOrExpanding(wrapper));
        context.getSharedPreferences("com.zenlatix.hor.Audioplayer_1578438755_27549d93d8.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        assertTrue(AudioplayerPlaylistManager.isLoadingOrExpanding(wrapper));
        assertFalse(AudioplayerPlaylistManager.isSavingOrExpanding(wrapper));
        assertFalse(AudioplayerPlaylistManager.isExpanding(wrapper));
    }

    @Test
    public void expanderHonoursCancelAndNeedsWholeEntries() {
        // An expander cancelled before building returns null and keeps reporting cancelled.
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("a", "A");
        cancelled.cancel();
        String[] one = {"x"};
        assertNull(cancelled.addTracks(one, one, one, one).build());
        assertTrue(cancelled.isCancelled());

        Playlist.PlaylistExpander uneven = new Playlist.PlaylistExpander("b", "B");
        // The titles array is empty while the others have one entry; build returns null and the
        // expander stays pending.
        assertNull(uneven.addTracks(one, new String[0], one, one).build());
        assertTrue(uneven.isPending());
    }
}

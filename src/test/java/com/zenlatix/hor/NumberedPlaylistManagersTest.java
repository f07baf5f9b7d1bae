/*
 * Runs one expand, save and load round trip against each numbered playlist manager class. Each
 * parameter is a name suffix from which the constructor builds the manager class and its action
 * prefix. The static setCurrentPlaylist and getCurrentPlaylist are called through reflection.
 * PlaylistManagerTest's static helpers build the intents and collect the broadcasts under that
 * prefix.
 */
package com.zenlatix.hor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each numbered playlist manager, under its own action prefix: EXPAND with saving, then LOAD of
 * the saved file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NumberedPlaylistManagersTest {
    private final Class<?> manager;
    private final String prefix;

    public NumberedPlaylistManagersTest(String hash) throws ClassNotFoundException {
        // A suffix with no matching class fails this run with ClassNotFoundException before the
        // test starts.
        manager = Class.forName("com.zenlatix.hor.Audioplayer_" + hash + "_PlaylistManager");
        // Unlike the class name, the prefix has a dot before PlaylistManager, so each manager's
        // actions and broadcasts are kept apart.
        prefix = "com.zenlatix.hor.Audioplayer_" + hash + ".PlaylistManager.";
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row is one run of the test, named after its suffix through {0}.
        return Arrays.asList(new Object[][] {{"1578438324_04c6076ad6"}, {"1578438889_5b24fb455b"},
                {"1578439425_68fb19028b"}, {"1578440393_a9a9df99a4"}, {"1578440527_5a5669f92e"},
                {"1578440598_cb66fb9e46"}});
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // The receiver is null because the method is static.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    @Test
    public void expandsSavesAndLoads() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        PlaylistManagerTest.listen(prefix, broadcasts);
        AndroidHost host = new AndroidHost();
        // The named but empty playlist that EXPAND fills from the bundled arrays.
        setCurrent(new Playlist("mix", "Mix"));

        host.start(PlaylistManagerTest.expandIntent(manager, prefix, "mix.playlist"));
        // The audio service is handed the expanded playlist, not the one it was made from.
        assertEquals(3, AudioService.playlist.tracks.size());
        setCurrent(null);
        // A MAX_AGE_MILLISECS of 0 accepts any stamp, so the file just saved loads whatever the
        // clock says.
        host.start(PlaylistManagerTest.intent(manager, prefix, "LOAD", "mix.playlist")
                .putExtra(PlaylistManagerTest.EXTRA + "MAX_AGE_MILLISECS", 0L));

        // SAVE_AFTER_EXPANDING makes EXPAND send both EXPANDED and SAVED; the LOAD sends the third
        // broadcast.
        assertEquals(3, broadcasts.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(2).getAction());
        assertEquals("mix", broadcasts.get(2).getStringExtra(PlaylistManagerTest.EXTRA + "PLAYLIST_ID"));
        // The current playlist was cleared before the LOAD, so this name and track can only have
        // come from the saved file.
        Playlist loaded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals("Mix", loaded.name);
        assertEquals("Night Train", loaded.tracks.get(2).title);
    }
}

/*
 * Checks how TrackInfoLoader reports three kinds of file: the listener turns each callback into a
 * line in heard, and shadowed MediaMetadataRetriever exceptions make two of the paths fail.
 */
package com.zenlatix.hor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    private final List<String> heard = new ArrayList<>();

    private void load(String path) {
        new TrackInfoLoader(new TrackInfoLoader.TrackInfoListener() {
            @Override
            public void onLoaded(MusicInfo musicInfo) {
                // Records whether onLoaded got a MusicInfo at all and, if it did, whether its tags
                // are non-null.
                heard.add(musicInfo == null ? "loaded nothing" : "loaded, tags " + (musicInfo.tags != null));
            }

            @Override
            public void onError(String message, int code) {
                heard.add(code + " " + message);
            }
        }).execute(path);
    }

    @Test
    public void failuresAreMinusOneAndMinusThreeAndEveryLoadEndsInOneOnLoaded() {
        new AndroidHost();
        // An IllegalArgumentException is expected to come back as code -1, and the plain
        // RuntimeException below as -3.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"),
                new IllegalArgumentException("/missing.mp3 does not exist"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/notes.txt"),
                new RuntimeException("setDataSource failed"));

        load("/missing.mp3");
        load("/notes.txt");
        // No exception or metadata is registered for this path, so the loader reports -2 but still
        // passes a MusicInfo whose tags are null.
        load("/untagged.mp3");

        // The list expects each load's callbacks to finish before the next load starts, in call
        // order.
        assertEquals(Arrays.asList(
                "-1 /missing.mp3 does not exist", "loaded nothing",
                "-3 setDataSource failed", "loaded nothing",
                "-2 No tags in /untagged.mp3", "loaded, tags false"), heard);
    }
}

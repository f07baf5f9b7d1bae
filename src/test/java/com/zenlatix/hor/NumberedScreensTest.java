/*
 * Checks that each numbered subclass of AudioplayerActivity creates its four track-info callbacks
 * as its own nested classes $16 to $19. It also checks that those callbacks still fill the info
 * view, both for a tagged track and for a track without tags. The playlist itself comes from
 * AudioplayerPlaylistManager, as in the base screen's tests.
 */
package com.zenlatix.hor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

/** Each numbered screen shows a track's info through its own $16–$19. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NumberedScreensTest {
    /**
     * Path of row 0's track, the one given tags below.
     */
    private static final String DAWN = "/sdcard/Music/dawn_chorus.mp3";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The test runs once for each screen class listed here.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1578438755_27549d93d8.class}, {Audioplayer_1578439425_68fb19028b.class},
                {Audioplayer_1578440393_a9a9df99a4.class}, {Audioplayer_1578440527_5a5669f92e.class},
                {Audioplayer_1578440598_cb66fb9e46.class}});
    }

    private final Class<? extends AudioplayerActivity> screen;

    public NumberedScreensTest(Class<? extends AudioplayerActivity> screen) {
        this.screen = screen;
    }

    @Test
    public void showsTrackInfoThroughItsOwnCallbacks() {
        Screens.tag(DAWN, "The Larks", "Mornings", "Ambient");
        AudioplayerActivity activity = Screens.start(screen, new AndroidHost());
        AudioItem item = AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0);
        // A nested class is named after its outer class, then $, then its own suffix, so comparing
        // getName shows which class built each object.
        String own = screen.getName() + "$";
        // Expected order: the track-info listener is $16, the metadata listener $17, the
        // empty-info task $18 and the failed task $19.
        assertEquals(Arrays.asList(own + 16, own + 17, own + 18, own + 19), Arrays.asList(
                activity.createTrackInfoListener(item).getClass().getName(),
                activity.createMetadataListener(item).getClass().getName(),
                activity.createEmptyTrackInfoTask(item).getClass().getName(),
                activity.createTrackInfoFailedTask().getClass().getName()));

        // Row 0 is the tagged track, so its info takes the tagged path.
        Screens.touch(activity, 0);
        assertEquals(Arrays.asList("Dawn Chorus", "The Larks", "Mornings", "Ambient", "", DAWN),
                Screens.shownInfo(activity));

        // A track without tags goes through $18.
        Screens.touch(activity, 2);
        // Row 2 has no tags, so every field between title and path is empty.
        assertEquals(Arrays.asList("Night Train", "", "", "", "", "/sdcard/Music/night_train.mp3"),
                Screens.shownInfo(activity));
    }
}

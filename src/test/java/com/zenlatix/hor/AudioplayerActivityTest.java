/*
 * Robolectric tests that drive AudioplayerActivity through the Screens helpers and one
 * AndroidHost: they start the screen, touch list rows and read the titles and track info it shows.
 * They check three things. First, the playlist manager's persisted status and its current playlist
 * decide whether the bundled tracks are expanded or loaded. Second, touching a track shows a
 * ProgressDialog and then an info dialog. Third, the listener from createTrackInfoListener stores
 * only the loader's error codes in trackInfoError.
 */
package com.zenlatix.hor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Titles the bundled tracks expand into, in list order; row 0 is DAWN's track and row 1 is
     * HARBOUR's, which the touch tests rely on.
     */
    private static final List<String> BUNDLED = Arrays.asList("Dawn Chorus", "Harbour Lights", "Night Train");
    private static final String DAWN = "/sdcard/Music/dawn_chorus.mp3";
    private static final String HARBOUR = "/sdcard/Music/harbour_lights.mp3";

    /**
     * JUnit makes a new instance for each test method, so each test gets its own host.
     */
    private final AndroidHost host = new AndroidHost();

    @Test
    public void firstStartExpandsAndSavesTheBundledTracksAndSecondStartLoadsThem() {
        AudioplayerActivity first = Screens.start(AudioplayerActivity.class, host);
        assertEquals(BUNDLED, Screens.listedTitles(first));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(first));

        // Clearing the static playlist stops the second start from reusing the first one's; with
        // the FRESH status it still lists the same titles, read back from what the first start
        // saved.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = Screens.start(AudioplayerActivity.class, host);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(second));
        assertEquals(BUNDLED, Screens.listedTitles(second));
    }

    @Test
    public void touchingATaggedTrackShowsTheProgressDialogThenItsInfo() {
        // Registers three tag values for DAWN before the screen starts, so row 0 has tags to show.
        Screens.tag(DAWN, "The Larks", "Mornings", "Ambient");
        AudioplayerActivity activity = Screens.start(AudioplayerActivity.class, host);

        Screens.touch(activity, 0);

        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The ProgressDialog is shown first and is no longer registered under DIALOG_LOADING
        // afterwards, so the second dialog, the info one, is the one still showing.
        assertEquals(2, shown.size());
        assertTrue(shown.get(0) instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_LOADING));
        assertTrue(shown.get(1).isShowing());
        // Info fields in order: the title, the three tag values, an empty field, then the path.
        assertEquals(Arrays.asList("Dawn Chorus", "The Larks", "Mornings", "Ambient", "", DAWN),
                Screens.shownInfo(activity));
        assertTrue(activity.trackInfoShown);
    }

    @Test
    public void aTrackWithoutTagsShowsOnlyItsTitleAndPath() {
        AudioplayerActivity activity = Screens.start(AudioplayerActivity.class, host);

        Screens.touch(activity, 1);

        // No tags were registered for HARBOUR, so the four fields between title and path are
        // empty.
        assertEquals(Arrays.asList("Harbour Lights", "", "", "", "", HARBOUR), Screens.shownInfo(activity));
    }

    @Test
    public void onlyTheLoadersFailureCodesAreKeptAsTheError() {
        AudioplayerActivity activity = Screens.start(AudioplayerActivity.class, host);
        TrackInfoLoader.TrackInfoListener listener =
                activity.createTrackInfoListener(AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0));

        // STATUS_NO_TAGS also arrives through onError but leaves trackInfoError null; each of the
        // two error codes overwrites the previous message.
        listener.onError("no tags", TrackInfoLoader.STATUS_NO_TAGS);
        assertNull(activity.trackInfoError);
        listener.onError("unreadable", TrackInfoLoader.ERROR_CANNOT_READ);
        assertEquals("unreadable", activity.trackInfoError);
        listener.onError("cannot open", TrackInfoLoader.ERROR_CANNOT_OPEN);
        assertEquals("cannot open", activity.trackInfoError);
    }

    @Test
    public void aTrackThatCannotBeReadToastsAndKeepsTheError() {
        // Robolectric's retriever throws for HARBOUR's data source, which makes the track
        // unreadable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(HARBOUR),
                new IllegalArgumentException(HARBOUR + " does not exist"));
        AudioplayerActivity activity = Screens.start(AudioplayerActivity.class, host);

        Screens.touch(activity, 1);

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(HARBOUR + " does not exist", activity.trackInfoError);
        // The progress dialog was the last one shown and is gone, so no info dialog followed and
        // trackInfoShown stays false.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_LOADING));
        assertFalse(activity.trackInfoShown);
    }
}

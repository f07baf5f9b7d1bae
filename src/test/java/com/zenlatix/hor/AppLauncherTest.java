package com.zenlatix.hor;

import android.support.v7.widget.GridLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts a player screen under Robolectric as a user would and prints what it shows:
 * {@code mvn -B -q test -Dtest=AppLauncherTest [-Dscreen=Audioplayer_1578439425_68fb19028b]}.
 * The host's part is done by AndroidHost; the first track is given tags, as a device's file has
 * them, and touched.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    private static final String[] LABELS = {"Title", "Artist", "Album", "Genre", "Comment", "Path"};

    @Test
    public void launch() throws ClassNotFoundException {
        String screen = System.getProperty("screen", "AudioplayerActivity");
        AudioplayerActivity activity = Screens.start(Class.forName("com.zenlatix.hor." + screen)
                .asSubclass(AudioplayerActivity.class), new AndroidHost());

        System.out.println(screen + ": " + activity.getTitle());
        List<String> titles = Screens.listedTitles(activity);
        GridLayoutManager grid = (GridLayoutManager) Screens.trackList(activity).getLayoutManager();
        System.out.println("Tracks (" + grid.getSpanCount() + " columns):");
        for (int i = 0; i < titles.size(); i++) {
            System.out.println("  " + (i + 1) + ". " + titles.get(i));
        }

        AudioItem first = AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0);
        Screens.tag(first.path, "The Larks", "Mornings", "Ambient");
        Screens.touch(activity, 0);
        System.out.println("Touched " + first.title + "; dialog 2 shows:");
        List<String> fields = Screens.shownInfo(activity);
        for (int i = 0; i < LABELS.length; i++) {
            System.out.println("  " + LABELS[i] + ": " + fields.get(i));
        }
    }
}

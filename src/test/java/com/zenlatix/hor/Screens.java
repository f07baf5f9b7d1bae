package com.zenlatix.hor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a player screen as a user does under Robolectric: starts it, lets the host deliver the
 * playlist manager's intents, reads what the screen lists and touches a track.
 */
final class Screens {
    static final int[] INFO_FIELDS = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre,
            R.id.info_comment, R.id.info_path};

    private Screens() {
    }

    /** Starts the screen and lets its playlist load (or be expanded and saved). */
    static <T extends AudioplayerActivity> T start(Class<T> screen, AndroidHost host) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.deliverStarted();
        return activity;
    }

    static RecyclerView trackList(AudioplayerActivity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The titles the screen lists, in order. */
    static List<String> listedTitles(AudioplayerActivity activity) {
        RecyclerView list = trackList(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        return titles;
    }

    /** Touches the track at a position of the list and lets the main looper run. */
    static void touch(AudioplayerActivity activity, int position) {
        trackList(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The six fields that the screen's dialog 2 shows, in the order of INFO_FIELDS. */
    static List<String> shownInfo(AudioplayerActivity activity) {
        Dialog dialog = shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_TRACK_INFO);
        List<String> fields = new ArrayList<>();
        for (int id : INFO_FIELDS) {
            fields.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return fields;
    }

    /** Gives the file at a path artist, album and genre tags, as the device would read them. */
    static void tag(String path, String artist, String album, String genre) {
        DataSource file = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }
}

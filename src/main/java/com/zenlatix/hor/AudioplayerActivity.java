package com.zenlatix.hor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks and shows a touched track's info.
 * On its first start there is no saved playlist, so the bundled tracks are expanded and saved.
 * The track-info callbacks are made by the four create methods, which a numbered copy of this
 * screen overrides to make its own.
 */
public class AudioplayerActivity extends Activity {
    /** The app's playlist file, in its private files directory. */
    static final String PLAYLIST_FILE = "playlist";
    /** The id of the playlist made from the bundled tracks. */
    static final String PLAYLIST_ID = "bundled";
    /** Dialog 2 shows a track's info; dialog 3 shows progress while it is read. */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING = 3;
    /** The number of columns of the track grid on a phone; ColumnGridLayoutManager adapts it on a tablet. */
    static final int TRACK_COLUMNS = 2;
    private static final String BROADCAST = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
    private static final String EXTRA = "com.zenlatix.hor.PlaylistManager.extra.";

    /** The six fields of dialog 2, which updateTrackInfo puts in place. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /** Whether dialog 2 shows a track's info. */
    boolean trackInfoShown;
    /** The message of the last failed track-info load. */
    String trackInfoError;

    private final TrackAdapter trackAdapter = new TrackAdapter();
    private View infoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBundledTracks();
            } else {
                refreshPlayerState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, TRACK_COLUMNS));
        trackList.setAdapter(trackAdapter);
        setContentView(trackList);
        infoView = getLayoutInflater().inflate(R.layout.track_info_dialog, null);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Makes a new playlist current and has the manager fill it from the bundled track list and save it. */
    private void expandBundledTracks() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.playlist_name)));
        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    /** Lists the current playlist's tracks. */
    void refreshPlayerState() {
        trackAdapter.tracks = AudioplayerPlaylistManager.getCurrentPlaylist().tracks;
        trackAdapter.notifyDataSetChanged();
    }

    /** Shows dialog 3 while a TrackInfoLoader reads the track; its listener hands the outcome on. */
    void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_LOADING);
        new TrackInfoLoader(createTrackInfoListener(item)).execute(item.path);
    }

    /**
     * Hands a load's outcome to the callbacks on the main thread: the tags, a file without tags,
     * or nothing read (null). Called on the loader's thread.
     */
    void onMusicInfoLoaded(AudioItem item, MusicInfo result) {
        if (result == null) {
            runOnUiThread(createTrackInfoFailedTask());
        } else if (result.tags == null) {
            runOnUiThread(createEmptyTrackInfoTask(item));
        } else {
            MetadataListener listener = createMetadataListener(item);
            runOnUiThread(() -> listener.onTrackInfo(result.tags));
        }
    }

    /** The load is over and its info arrived: the message of an earlier failed load no longer stands. */
    void onTrackInfoReady() {
        trackInfoError = null;
    }

    /** Puts the six info fields in place in dialog 2's view. */
    void updateTrackInfo() {
        setInfoText(R.id.info_title, infoTitle);
        setInfoText(R.id.info_artist, infoArtist);
        setInfoText(R.id.info_album, infoAlbum);
        setInfoText(R.id.info_genre, infoGenre);
        setInfoText(R.id.info_comment, infoComment);
        setInfoText(R.id.info_path, infoPath);
    }

    private void setInfoText(int viewId, String text) {
        ((TextView) infoView.findViewById(viewId)).setText(text);
    }

    TrackInfoLoader.TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    MetadataListener createMetadataListener(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    Runnable createEmptyTrackInfoTask(AudioItem item) {
        return new EmptyTrackInfoTask(this, item);
    }

    Runnable createTrackInfoFailedTask() {
        return new TrackInfoFailedTask(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(shown -> trackInfoShown = false);
            return dialog;
        }
        if (id == DIALOG_LOADING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** The current playlist's tracks, one title a cell; touching one shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem track = tracks.get(position);
            ((TextView) holder.itemView).setText(track.title);
            holder.itemView.setOnClickListener(view -> showTrackInfo(track));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}

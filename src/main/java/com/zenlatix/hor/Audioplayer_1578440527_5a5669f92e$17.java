/*
 * Fills the activity's track-info fields when metadata arrives for one AudioItem, then shows the
 * info dialog. The loading dialog is removed first. Title and path come from the item; artist,
 * album and genre come from the TrackInfo, or are empty strings when it is null. Every field is
 * set before updateTrackInfo and the dialog read them.
 */
package com.zenlatix.hor;

final class Audioplayer_1578440527_5a5669f92e$17 implements MetadataListener {

	final Audioplayer_1578440527_5a5669f92e activity;
	final AudioItem item;

	Audioplayer_1578440527_5a5669f92e$17(Audioplayer_1578440527_5a5669f92e activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
		activity.onTrackInfoReady();
		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment is always cleared, and the path always comes from the item.
		activity.infoComment = "";
		activity.infoPath = item.path;
		activity.updateTrackInfo();
		activity.trackInfoShown = true;
		activity.refreshPlayerState();
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}

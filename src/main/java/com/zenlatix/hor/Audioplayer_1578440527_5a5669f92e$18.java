package com.zenlatix.hor;

final class Audioplayer_1578440527_5a5669f92e$18 implements Runnable {

	final Audioplayer_1578440527_5a5669f92e activity;
	final AudioItem item;

	Audioplayer_1578440527_5a5669f92e$18(Audioplayer_1578440527_5a5669f92e activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a null TrackInfo: only the item's title and path are filled,
		// everything else is empty.
		activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
		activity.onTrackInfoReady();
		activity.refreshPlayerState();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		activity.updateTrackInfo();
		activity.trackInfoShown = true;
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}

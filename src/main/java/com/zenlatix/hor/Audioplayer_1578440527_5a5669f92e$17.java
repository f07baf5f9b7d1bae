package com.zenlatix.hor;

final class Audioplayer_1578440527_5a5669f92e$17 implements MetadataListener {

	final /* synthetic */ Audioplayer_1578440527_5a5669f92e this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1578440527_5a5669f92e$17(Audioplayer_1578440527_5a5669f92e this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo i) {
		this$0.removeDialog(AudioplayerActivity.DIALOG_LOADING);
		this$0.onTrackInfoReady();
		this$0.infoTitle = val$item.title;
		// Without a TrackInfo the fields are blanked so values from an earlier track do not show.
		if (i != null) {
			this$0.infoArtist = i.artist;
			this$0.infoAlbum = i.album;
			this$0.infoGenre = i.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment is always cleared, and the path always comes from the item.
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		this$0.updateTrackInfo();
		this$0.trackInfoShown = true;
		this$0.refreshPlayerState();
		this$0.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}

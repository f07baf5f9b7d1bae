package com.zenlatix.hor;

final class Audioplayer_1578440527_5a5669f92e$18 implements Runnable {

	final /* synthetic */ Audioplayer_1578440527_5a5669f92e this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1578440527_5a5669f92e$18(Audioplayer_1578440527_5a5669f92e this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// Same result as a null TrackInfo: only the item's title and path are filled,
		// everything else is empty.
		this$0.removeDialog(AudioplayerActivity.DIALOG_LOADING);
		this$0.onTrackInfoReady();
		this$0.refreshPlayerState();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		this$0.updateTrackInfo();
		this$0.trackInfoShown = true;
		this$0.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}

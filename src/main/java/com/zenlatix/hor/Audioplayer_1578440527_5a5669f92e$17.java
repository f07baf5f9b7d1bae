package com.zenlatix.hor;

final class Audioplayer_1578440527_5a5669f92e$17 implements TrackInfoListener {

	final /* synthetic */ Audioplayer_1578440527_5a5669f92e this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1578440527_5a5669f92e$17(Audioplayer_1578440527_5a5669f92e this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo i) {
		this$0.removeDialog(3);
		Audioplayer_1578440527_5a5669f92e.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// Without a TrackInfo the fields are blanked so values from an earlier track do not show.
		if (i != null) {
			this$0.infoArtist = i.artist;
			this$0.infoAlbum = i.album;
			this$0.infoDetails = i.details;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoDetails = "";
		}
		// The comment is always cleared, and the description always comes from the item.
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1578440527_5a5669f92e.access$5100(this$0);
		this$0.trackInfoAvailable = true;
		Audioplayer_1578440527_5a5669f92e.access$5500(this$0);
		this$0.showDialog(2);
	}
}

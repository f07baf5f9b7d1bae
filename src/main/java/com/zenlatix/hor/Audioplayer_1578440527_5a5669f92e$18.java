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
		// Same result as a null TrackInfo: only the item's title and description are filled,
		// everything else is empty.
		this$0.removeDialog(3);
		Audioplayer_1578440527_5a5669f92e.access$5300(this$0);
		Audioplayer_1578440527_5a5669f92e.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoDetails = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1578440527_5a5669f92e.access$5100(this$0);
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
	}
}

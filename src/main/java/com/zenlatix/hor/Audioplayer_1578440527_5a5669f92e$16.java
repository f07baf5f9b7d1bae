package com.zenlatix.hor;

final class Audioplayer_1578440527_5a5669f92e$16 implements TrackInfoLoader.TrackInfoListener {

	final /* synthetic */ Audioplayer_1578440527_5a5669f92e this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1578440527_5a5669f92e$16(Audioplayer_1578440527_5a5669f92e this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onLoaded(final MusicInfo r) {
		// Passes on the item captured when this listener was created.
		this$0.onMusicInfoLoaded(val$item, r);
	}

	@Override
	public final void onError(final String e, final int status) {
		// Only statuses -3 and -1 keep the message; other error statuses are ignored.
		if (status == TrackInfoLoader.ERROR_CANNOT_READ || status == TrackInfoLoader.ERROR_CANNOT_OPEN) {
			this$0.trackInfoError = e;
		}
	}
}

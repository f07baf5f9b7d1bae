/*
 * Passes a track-info lookup result for one AudioItem to the activity. A loaded result goes to
 * onMusicInfoLoaded; only read or open errors store their message in trackInfoError, and other
 * errors are ignored.
 */
package com.zenlatix.hor;

final class Audioplayer_1578440527_5a5669f92e$16 implements TrackInfoLoader.TrackInfoListener {

	final Audioplayer_1578440527_5a5669f92e activity;
	final AudioItem item;

	Audioplayer_1578440527_5a5669f92e$16(Audioplayer_1578440527_5a5669f92e activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final MusicInfo result) {
		activity.onMusicInfoLoaded(item, result);
	}

	@Override
	public final void onError(final String message, final int status) {
		if (status == TrackInfoLoader.ERROR_CANNOT_READ || status == TrackInfoLoader.ERROR_CANNOT_OPEN) {
			activity.trackInfoError = message;
		}
	}
}

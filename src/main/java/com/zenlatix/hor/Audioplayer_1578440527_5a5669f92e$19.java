package com.zenlatix.hor;

import android.widget.Toast;

final class Audioplayer_1578440527_5a5669f92e$19 implements Runnable {

	final Audioplayer_1578440527_5a5669f92e activity;

	Audioplayer_1578440527_5a5669f92e$19(Audioplayer_1578440527_5a5669f92e activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Changes no info fields and leaves trackInfoShown as it was.
		activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

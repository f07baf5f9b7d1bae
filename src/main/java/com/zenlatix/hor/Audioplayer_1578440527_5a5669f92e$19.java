package com.zenlatix.hor;

import android.widget.Toast;

final class Audioplayer_1578440527_5a5669f92e$19 implements Runnable {

	final /* synthetic */ Audioplayer_1578440527_5a5669f92e this$0;

	Audioplayer_1578440527_5a5669f92e$19(Audioplayer_1578440527_5a5669f92e this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Changes no info fields and leaves trackInfoShown as it was.
		this$0.removeDialog(AudioplayerActivity.DIALOG_LOADING);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.zenlatix.hor;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final AudioplayerActivity outer;

    TrackInfoFailedTask(AudioplayerActivity player) {
        this.outer = player;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(AudioplayerActivity.DIALOG_LOADING);
        // Dialog 3 is removed first so it does not stay open.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

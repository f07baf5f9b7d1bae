package com.zenlatix.hor;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final AudioplayerActivity outer;

    TrackInfoFailedTask(AudioplayerActivity player) {
        this.outer = player;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay open.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

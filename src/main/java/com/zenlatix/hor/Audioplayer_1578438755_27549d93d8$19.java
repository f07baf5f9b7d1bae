package com.zenlatix.hor;

import android.widget.Toast;

final class Audioplayer_1578438755_27549d93d8$19 implements Runnable {
    final Audioplayer_1578438755_27549d93d8 owner;

    Audioplayer_1578438755_27549d93d8$19(Audioplayer_1578438755_27549d93d8 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Runnable that closes the loading dialog and shows a long toast saying the track info could not
 * be obtained.
 */
package com.zenlatix.hor;

import android.widget.Toast;

final class Audioplayer_1578438755_27549d93d8$19 implements Runnable {
    final Audioplayer_1578438755_27549d93d8 owner;

    Audioplayer_1578438755_27549d93d8$19(Audioplayer_1578438755_27549d93d8 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(AudioplayerActivity.DIALOG_LOADING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

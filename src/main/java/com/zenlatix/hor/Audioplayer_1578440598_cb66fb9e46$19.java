/*
 * Runnable that ends a track info request as a failure: it removes the loading dialog and shows a
 * long toast saying the track info could not be obtained.
 */
package com.zenlatix.hor;

import android.widget.Toast;

final class Audioplayer_1578440598_cb66fb9e46$19
implements Runnable
{

    Audioplayer_1578440598_cb66fb9e46$19(Audioplayer_1578440598_cb66fb9e46 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1578440598_cb66fb9e46 activity;
}

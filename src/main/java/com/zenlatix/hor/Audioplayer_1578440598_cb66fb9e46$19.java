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
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1578440598_cb66fb9e46 activity;
}

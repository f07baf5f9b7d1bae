/*
 * Closes the loading dialog and shows a long toast saying track info is unavailable; no info
 * fields are set and no dialog is opened.
 */
package com.zenlatix.hor;

import android.widget.Toast;

final class Audioplayer_1578439425_68fb19028b$19 implements Runnable
  {
    final Audioplayer_1578439425_68fb19028b outer;
    
    Audioplayer_1578439425_68fb19028b$19(final Audioplayer_1578439425_68fb19028b activity)
    {
      outer = activity;
    }

    @Override
    public final void run()
    {
      outer.removeDialog(AudioplayerActivity.DIALOG_LOADING);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

/*
 * Runnable that removes the loading dialog on the activity, then shows a long toast saying the
 * track info could not be obtained; it keeps no item.
 */
package com.zenlatix.hor;

import android.widget.Toast;

final class Audioplayer_1578440393_a9a9df99a4$19
  implements Runnable
{
  final Audioplayer_1578440393_a9a9df99a4 activity;
  
  Audioplayer_1578440393_a9a9df99a4$19(Audioplayer_1578440393_a9a9df99a4 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(AudioplayerActivity.DIALOG_LOADING);
    // Closes dialog 3 first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

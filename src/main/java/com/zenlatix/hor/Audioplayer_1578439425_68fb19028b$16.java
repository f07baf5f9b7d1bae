/*
 * Forwards one audio item's track-info results to the activity that created it: a successful load
 * goes to onMusicInfoLoaded with that item, and errors only change the activity's state.
 */
package com.zenlatix.hor;

final class Audioplayer_1578439425_68fb19028b$16 implements TrackInfoLoader.TrackInfoListener
  {
    final Audioplayer_1578439425_68fb19028b outer;
    final AudioItem item;

    Audioplayer_1578439425_68fb19028b$16(final Audioplayer_1578439425_68fb19028b activity, final AudioItem audioItem)
    {
      outer = activity;
      item = audioItem;
    }

    @Override
    public final void onLoaded(final MusicInfo result)
    {
      outer.onMusicInfoLoaded(item, result);
    }

    @Override
    public final void onError(String message, int type)
    {
      // Keep the message for these two error codes
      if (type == TrackInfoLoader.ERROR_CANNOT_READ || type == TrackInfoLoader.ERROR_CANNOT_OPEN) {
        // Each such error overwrites any earlier message; other error types are dropped.
        outer.trackInfoError = message;
      }
    }
  }

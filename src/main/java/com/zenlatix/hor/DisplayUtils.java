package com.zenlatix.hor;

import android.content.Context;

/**
 * Screen facts for layout code.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether the device is a tablet: its smallest screen width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width of the screen in pixels.
     */
    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

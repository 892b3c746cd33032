/*
 * Static helpers that read the current configuration and display metrics from a context's
 * resources.
 */
package com.telsara.music.KoffiOlomide;

import android.content.Context;

/**
 * Screen facts for sizing grids.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * True when the smallest screen width is 600dp or more.
     */
    static boolean isTablet(Context context) {
        // Example: a device whose smaller side is 360dp gives false; 600dp or 800dp gives true.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

/*
 * Answers two questions about the screen from the context's resources: its size class and its
 * width.
 */
package com.brameto.lagujamrudoffline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
public class ScreenUtils {
    public static boolean isLargeScreen(Context context) {
        // The mask keeps the size bits; LARGE and XLARGE both count as large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * In pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

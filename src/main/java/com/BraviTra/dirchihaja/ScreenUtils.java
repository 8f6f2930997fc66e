package com.BraviTra.dirchihaja;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from a context's resources.
 */
public final class ScreenUtils {
    private ScreenUtils() {}

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

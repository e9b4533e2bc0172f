/*
 * Static screen queries taken from a context's current resources: a size-class test and the
 * display width in pixels.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /** True for a screen of size LARGE or more. */
    static boolean isLargeScreen(Context context)
    {
        // Keeps only the size bits. The size constants rise from SMALL to XLARGE, so >= LARGE
        // matches both LARGE and XLARGE.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidthPixels(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

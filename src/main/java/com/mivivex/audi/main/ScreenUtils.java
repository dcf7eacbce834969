package com.mivivex.audi.main;

import android.app.Activity;
import android.content.res.Resources;

public class ScreenUtils {

    /**
     * The status bar's height in pixels, from the system dimen status_bar_height, or 0 where the
     * system has none.
     */
    public static int getStatusBarSize(Activity activity) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

/*
 * Reports the default display's size in pixels as a width, height pair. It tries three platform
 * sources in turn, moving to the next only while either dimension is still zero.
 */
package com.quanevel.mobrookfone.Utililties;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {
    private static ScreenUtils instance = null;

    private static boolean hasValidSize(int[] size) {
        return ((size[0] != 0) && (size[1] != 0));
    }

    @SuppressWarnings("deprecation")
    public static int[] getScreenSize(Context context) {
        int[] size = { 0, 0 };

        // Get screen size using WindowManager
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point p = new Point();
        display.getSize(p);
        size[0] = p.x;
        size[1] = p.y;

        // A zero in either slot counts as no result, so 1080 by 0 falls through to DisplayMetrics.
        // If all three sources report zeros, the array keeps the last values read.
        if (!hasValidSize(size)) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            size[0] = dm.widthPixels;
            size[1] = dm.heightPixels;
        }

        if (!hasValidSize(size)) {
            size[0] = display.getWidth();
            size[1] = display.getHeight();
        }
        return size;
    }
}

package com.liyi.viewer;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/** STAND-IN for the image viewer library's ImageViewerUtil: screen size and dp to px. */
public class ImageViewerUtil {
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

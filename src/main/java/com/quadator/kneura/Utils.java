/*
 * Offers three unrelated static helpers that share only one compiled pattern. They pull the digit
 * runs out of a setting's text, report whether a service class is among the running services, and
 * list image paths from the media store.
 */
package com.quadator.kneura;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Compiled once and shared by every call. The pattern is greedy, so each run of adjacent
     * digits comes back whole and is never split.
     */
    private static final Pattern INTEGER = Pattern.compile("\\d+");

    /**
     * The runs of digits in a setting, in order: "1280x720" gives 1280 and 720, "4Mbps" gives 4.
     */
    public static List<String> findIntegerString(String text) {
        List<String> result = new ArrayList<>();
        // Null gives an empty list rather than null, so callers can always check the size.
        if (text == null) {
            return result;
        }
        Matcher matcher = INTEGER.matcher(text);
        while (matcher.find()) {
            // The runs stay strings, so leading zeros are kept and a run too long for an int does
            // not fail here.
            result.add(matcher.group());
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager the service is reported as not running.
        if (manager == null) {
            return false;
        }
        // The services are matched by fully qualified class name against each running component's
        // class name. The first match ends the search.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file paths of the images in the device's media store, newest first.
     */
    @SuppressWarnings("deprecation")
    public static List<String> getExternalImagePaths(Context context) {
        List<String> paths = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        // A null cursor is allowed by try-with-resources, which then skips close, and the loop
        // guard below adds nothing in that case.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with a null DATA value are skipped, so the list can be shorter than the row
                // count.
                if (path != null) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }
}

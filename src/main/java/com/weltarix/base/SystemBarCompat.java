package com.weltarix.base;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sets up the status and navigation bars on the activity's window, for the Android version it
 * runs on.
 */
public class SystemBarCompat {
    private SystemBarCompat() {
    }

    public static void setTranslucentStatusOnKitkat(Activity activity) {
        if (AndroidVersion.at(Build.VERSION_CODES.KITKAT)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void setTranslucentNavigationAfterKitkat(Activity activity) {
        if (AndroidVersion.atLeast(Build.VERSION_CODES.KITKAT)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * From Lollipop the app draws the status bar's background itself, in the given colour.
     */
    public static void setupStatusBarColorAfterLollipop(Activity activity, int color) {
        if (AndroidVersion.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}

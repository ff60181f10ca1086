/*
 * Compares the device's running SDK level with a given API level: strictly above it, at least it,
 * or exactly equal.
 */
package com.weltarix.base;

public class AndroidVersion {
    private AndroidVersion() {
    }

    public static boolean above(int version) {
        return android.os.Build.VERSION.SDK_INT > version;
    }

    public static boolean atLeast(int version) {
        return android.os.Build.VERSION.SDK_INT >= version;
    }

    public static boolean at(int version) {
        return android.os.Build.VERSION.SDK_INT == version;
    }
}

/*
 * Static helpers for the activities and Utils: the package's version name, an MD5 hex digest,
 * dp-to-pixel conversion and a MIME lookup by file extension used when local files are served to
 * the WebView.
 */
package com.weltarix.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.TypedValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    static String getVersionName(Context ctx) {
        return getPackageInfo(ctx).versionName;
    }

    /**
     * Each digest byte is masked to 0..255 and written as two lowercase hex digits, so byte 0x0A
     * becomes 0a and non-empty input gives 32 characters. Null or empty input, or a missing MD5
     * provider, returns an empty string. getBytes uses the platform default charset.
     */
    static String md5(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] encode = messageDigest.digest(data.getBytes());
            String s = "";
            for (byte b : encode) {
                int i = (b & 0xFF);
                String x = Integer.toHexString(i);
                if (x.length() == 1) {
                    x = "0" + x;
                }
                s += x;
            }
            return s;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Any exception from the lookup is printed and becomes a null result.
     */
    private static PackageInfo getPackageInfo(Context ctx) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * The cast truncates toward zero: 1.5 dp at density 2.625 is 3.9375 px, returned as 3.
     */
    static int dip2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Case is ignored; null or unknown names fall back to text/plain. The extensions match those
     * accepted by Utils.isFileRequest, plus .jpeg.
     */
    static String getMimeType(String fileName) {
        if (fileName == null) return "text/plain";
        String lcFileName = fileName.toLowerCase();
        if (lcFileName.endsWith(".html")) {
            return "text/html";
        } else if (lcFileName.endsWith(".js")) {
            return "application/x-javascript";
        } else if (lcFileName.endsWith(".css")) {
            return "text/css";
        } else if (lcFileName.endsWith(".png")) {
            return "image/png";
        } else if (lcFileName.endsWith(".gif")) {
            return "image/gif";
        } else if (lcFileName.endsWith(".jpg") || lcFileName.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lcFileName.endsWith(".mp4")) {
            return "video/mp4";
        } else if (lcFileName.endsWith(".ttf")) {
            return "application/x-font-truetype";
        } else if (lcFileName.endsWith(".json")) {
            return "application/json";
        }
        return "text/plain";
    }
}

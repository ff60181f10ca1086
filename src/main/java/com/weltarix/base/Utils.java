/*
 * Resolves file requests made by the WebView to local streams, downloading app content into the
 * cache when no local copy exists. checkLocal is the entry point: it filters by extension, then
 * tries bundled assets, the cache through getDataFile, and finally loadRemote, which calls
 * loadRemoteFile and opens the stored file. Downloads follow 301 and 302 redirects and can report
 * progress through an optional DownloadingCallback. getLang maps the device locale to a numeric
 * code.
 */
package com.weltarix.base;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class Utils {
    /**
     * Only this address's scheme, host and port decide which URLs may be cached or downloaded; its
     * path is not compared.
     */
    final static String CONTENT_URL = "https://content.example/apps";

    /**
     * Only the ending of the segment counts, ignoring case; /img/x.png?v=2 passes because the
     * query is not part of the last segment, while .jpeg does not pass.
     */
    static Boolean isFileRequest(String path) {
        if (path == null) return false;
        String fp = path.toLowerCase();
        return fp.endsWith(".html")
                || fp.endsWith(".css")
                || fp.endsWith(".json")
                || fp.endsWith(".js")
                || fp.endsWith(".ttf")
                || fp.endsWith(".gif")
                || fp.endsWith(".jpg")
                || fp.endsWith(".png")
                || fp.endsWith(".mp4");

    }

    /**
     * Lookup order is assets root, then assets "images/". For URLs on CONTENT_URL's scheme, host
     * and port, it then tries the cache and finally a download into the cache. Only the last path
     * segment is used, so a/x.png and b/x.png resolve to the same file. Null lets WebView load
     * normally.
     */
    static WebResourceResponse checkLocal(Activity activity, Uri uri) {
        WebResourceResponse webResourceResponse = null;
        // Null when the URL has no path segment, which isFileRequest then rejects.
        String path = uri.getLastPathSegment();
        if (!isFileRequest(path)) return null;
        InputStream inputStream = getAssetsFile(activity, path);
        if (inputStream == null) {
            inputStream = getAssetsFile(activity, "images/" + path);
        }

        if (inputStream == null && isAppContent(uri)) {
            inputStream = getDataFile(activity, path);
            if (inputStream == null) {
                inputStream = Utils.loadRemote(activity, uri);
            }
        }
        if (inputStream != null) {
            // The MIME type comes from the requested name, so logo.PNG is served as image/png.
            String mimeType = CommonUtils.getMimeType(path);
            webResourceResponse = new WebResourceResponse(mimeType, "utf-8", inputStream);
        }
        return webResourceResponse;
    }

    private static boolean isAppContent(Uri uri) {
        Uri base = Uri.parse(CONTENT_URL);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * Same locale choice as CategoryActivity but with fewer codes: zh-CN gives 2, any other zh
     * gives 1, everything else gives 0.
     */
    static int getLang() {
        Locale loc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loc = LocaleList.getDefault().get(0);
        } else {
            loc = Locale.getDefault();
        }

        String language = loc.getLanguage().toLowerCase(); //ar
        String country = loc.getCountry().toLowerCase();   //hk
        int lang;
        if (language.startsWith("zh")) {
            if (country.equals("cn")) {
                lang = 2;
            } else {
                lang = 1;
            }
        } else {
            lang = 0;
        }
        return lang;
    }

    /**
     * getResponseCode sends the request. While the answer is 302 or 301 it opens the Location
     * target and recurses, returning the first connection with any other code, 303 and 307
     * included.
     */
    static URLConnection followRedirects(URLConnection conn) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) conn;
        int responseCode = urlConnection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
            String redirectUrl = urlConnection.getHeaderField("location");
            return followRedirects(new URL(redirectUrl).openConnection());
        }

        return conn;
    }

    /**
     * Null when the download fails or the stored file cannot be opened; the stream reads the
     * cached copy, not the network.
     */
    static InputStream loadRemote(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            String targetFile = loadRemoteFile(context, uri, null);
            if (targetFile != null) {
                inputStream = new FileInputStream(targetFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Returns the cached file's path, or null when the final response is not 200, the rename fails
     * or anything throws; exceptions are only logged.
     */
    static String loadRemoteFile(Context context, Uri uri, DownloadingCallback callback) {
        try {
            String urlPath = uri.toString();
            // remote gif files are stored without the extension
            if (urlPath.endsWith(".gif")) {
                // For example .../cat.gif is requested from the server as .../cat.
                urlPath = urlPath.replace(".gif", "");
            }
            URL urlObj = new URL(urlPath);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

            // Asking for identity encoding keeps the body as stored on the server, so the bytes
            // written and Content-Length describe the same data.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // The redirect chain itself is walked by followRedirects, and its final code decides
            // whether the body is saved.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                urlConnection = (HttpURLConnection) Utils.followRedirects(urlConnection);
                responseCode = urlConnection.getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream inputStream = urlConnection.getInputStream();
                // The cache file keeps the original last segment, including ".gif", so getDataFile
                // finds it under the name the page requests. It is written as ".part" and renamed
                // once whole, so an unfinished download is never served.
                String targetFile = getCacheName(context, uri.getLastPathSegment());
                File partFile = new File(targetFile + ".part");
                // Both streams are closed before the rename, even if the copy throws.
                try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(partFile)) {
                    byte[] buf = new byte[4096];
                    int len;
                    long totalSize = 0;
                    // getContentLength gives -1 when the server sends no length, and the callback
                    // receives it unchanged.
                    long lenMax = urlConnection.getContentLength();
                    if (callback != null) {
                        callback.updateProgress(0, lenMax);
                    }
                    // Progress is reported as 0 first, then after every chunk, then once more at
                    // the end, so the last call repeats the one before it.
                    while ((len = inputStream.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, len);
                        totalSize += len;
                        if (callback != null) {
                            callback.updateProgress(totalSize, lenMax);
                        }
                    }
                    if (callback != null) {
                        callback.updateProgress(totalSize, lenMax);
                    }
                }
                // If renameTo fails, the .part file stays and null is returned.
                if (partFile.renameTo(new File(targetFile))) {
                    return targetFile;
                }
            }
        } catch (Exception ignored) {
            Log.d("xxoo", "fails to download:" + uri);
        }
        return null;
    }

    /**
     * Joins the cache directory and a name with a single slash: a cache dir of .../cache and x.png
     * give .../cache/x.png.
     */
    public static String getCacheName(Context ctx, String path) {
        String dir = ctx.getCacheDir().getPath();
        if (!dir.endsWith("/"))
            dir += "/";
        return dir + path;
    }

    /**
     * A missing cache file gives null, so checkLocal moves on to downloading.
     */
    static InputStream getDataFile(Activity activity, String path) {
        try {
            return new FileInputStream(getCacheName(activity, path));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Any IOException, a missing asset included, gives null so the caller can try the next source.
     */
    static InputStream getAssetsFile(Activity activity, String path) {
        try {
            return activity.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }
}

/*
 * Receives the bytes written so far and the reported total while loadRemoteFile downloads.
 */
package com.weltarix.base;

interface DownloadingCallback {
    void updateProgress(long len, long total);
}

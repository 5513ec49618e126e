// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http.listener;

import java.io.File;

/**
 * Progress of a download, always reported on the main thread: onStart, onProgress (0-100) as the
 * percentage grows, then onComplete or onError, and finally onEnd.
 */
public interface OnDownloadListener {

    void onStart(File file);

    void onProgress(File file, int progress);

    void onComplete(File file);

    void onError(File file, Exception e);

    void onEnd(File file);
}

// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http;

import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.request.DownloadRequest;

/**
 * Entry point of requests. A request is tied to a lifecycle: once it is destroyed the request is
 * cancelled and its listener hears nothing more.
 */
public final class EasyHttp {

    private EasyHttp() {}

    public static DownloadRequest download(LifecycleOwner lifecycleOwner) {
        return new DownloadRequest(lifecycleOwner);
    }
}

// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestInterceptor;
import com.hjq.http.config.IRequestServer;
import com.hjq.http.exception.ResponseException;
import com.hjq.http.listener.OnDownloadListener;
import com.hjq.http.model.HttpHeaders;
import com.hjq.http.model.HttpMethod;
import com.hjq.http.model.HttpParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into a file with the configured OkHttp client. The request carries the
 * configured headers and those the interceptor adds; the handler may rewrite it before it goes
 * out, and turns a failure into the exception onError receives. A network failure is tried again
 * as many times as the retry count says. All listener calls happen on the main thread, and none
 * after the lifecycle is destroyed (the download is then cancelled).
 */
public final class DownloadRequest {

    private static final String TAG = "EasyHttp";

    private final LifecycleOwner mLifecycleOwner;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HttpMethod mMethod = HttpMethod.GET;
    private File mFile;
    private String mUrl;
    private OnDownloadListener mListener;
    private volatile boolean mCancelled;
    private volatile Call mCall;

    public DownloadRequest(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
    }

    public DownloadRequest method(HttpMethod method) {
        mMethod = method;
        return this;
    }

    public DownloadRequest file(File file) {
        mFile = file;
        return this;
    }

    public DownloadRequest url(String url) {
        mUrl = url;
        return this;
    }

    public DownloadRequest listener(OnDownloadListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * EasyHttp's DownloadRequest can also take an MD5 with md5(String). It skips the download when
     * the file already matches and checks the file after the download. This stub has no such check
     * and always downloads.
     */
    public void start() {
        if (mFile == null) {
            throw new IllegalArgumentException("The file to download into must be set");
        }
        if (mUrl == null || mUrl.isEmpty()) {
            throw new IllegalArgumentException("The URL to download must be set");
        }
        EasyConfig config = EasyConfig.getInstance();
        String url = mUrl;
        IRequestApi api = () -> url;
        LifecycleEventObserver observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                cancel();
            }
        };
        mLifecycleOwner.getLifecycle().addObserver(observer);

        deliver(() -> {
            if (mListener != null) {
                mListener.onStart(mFile);
            }
        });

        Request request;
        try {
            request = buildRequest(config, api);
        } catch (RuntimeException e) {
            finish(config, api, observer, e);
            return;
        }
        if (config.isLogEnabled()) {
            Log.i(TAG, request.method() + " " + request.url() + " -> " + mFile);
        }
        OkHttpClient client = config.getServer().getClient();
        client.dispatcher().executorService().execute(() -> {
            Exception failure = null;
            int attempts = config.getRetryCount() + 1;
            for (int i = 0; i < attempts && !mCancelled; i++) {
                try {
                    download(client, request);
                    failure = null;
                    break;
                } catch (IOException e) {
                    failure = e;
                    if (config.isLogEnabled()) {
                        Log.w(TAG, "Download attempt " + (i + 1) + " failed: " + e);
                    }
                } catch (Exception e) {
                    failure = e;
                    break;
                }
            }
            finish(config, api, observer, failure);
        });
    }

    private Request buildRequest(EasyConfig config, IRequestApi api) {
        IRequestServer server = config.getServer();
        String url = api.getApi();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = server.getHost() + server.getPath() + url;
        }
        HttpHeaders headers = new HttpHeaders();
        for (Map.Entry<String, String> entry : config.getHeaders().entrySet()) {
            headers.put(entry.getKey(), entry.getValue());
        }
        IRequestInterceptor interceptor = config.getInterceptor();
        if (interceptor != null) {
            interceptor.interceptArguments(api, new HttpParams(), headers);
        }
        Request.Builder builder = new Request.Builder().url(url).method(mMethod.name(), null);
        for (String key : headers.getKeys()) {
            builder.header(key, headers.get(key));
        }
        return config.getHandler().requestStart(mLifecycleOwner, api, builder.build());
    }

    private void download(OkHttpClient client, Request request) throws Exception {
        Call call = client.newCall(request);
        mCall = call;
        if (mCancelled) {
            call.cancel();
        }
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new ResponseException("HTTP " + response.code() + " " + response.message(), response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("The response has no body");
            }
            File parent = mFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create the folder " + parent);
            }
            long total = body.contentLength();
            long done = 0;
            int reported = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(mFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (mCancelled) {
                        throw new IOException("Canceled");
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        int progress = (int) (done * 100 / total);
                        if (progress != reported) {
                            reported = progress;
                            reportProgress(progress);
                        }
                    }
                }
            }
            if (reported != 100) {
                reportProgress(100);
            }
        }
    }

    private void reportProgress(int progress) {
        deliver(() -> {
            if (mListener != null) {
                mListener.onProgress(mFile, progress);
            }
        });
    }

    private void finish(EasyConfig config, IRequestApi api, LifecycleEventObserver observer, Exception failure) {
        if (config.isLogEnabled()) {
            Log.i(TAG, failure == null ? "Downloaded " + mFile : "Download failed: " + failure);
        }
        mMainHandler.post(() -> {
            mLifecycleOwner.getLifecycle().removeObserver(observer);
            if (mCancelled || mListener == null) {
                return;
            }
            if (failure == null) {
                mListener.onComplete(mFile);
            } else {
                mListener.onError(mFile, config.getHandler().requestFail(mLifecycleOwner, api, failure));
            }
            mListener.onEnd(mFile);
        });
    }

    private void deliver(Runnable runnable) {
        mMainHandler.post(() -> {
            if (!mCancelled) {
                runnable.run();
            }
        });
    }

    private void cancel() {
        mCancelled = true;
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }
}

/*
 * Sends HTTP requests to the configured host through OkHttp and reports each outcome to a
 * NetworkCallback. A lazily created singleton holds one OkHttpClient, which login uses;
 * checkVersion builds its own client and sends DataCenter.accessToken as a bearer token. Both
 * calls are asynchronous, so the callback runs later on an OkHttp worker thread, not on the
 * caller's thread. Any UI work inside a callback must therefore be moved to the main thread. A 2xx
 * status sends the body to onSuccess; any other status sends the raw body to onFailure.
 */
package com.welmenix.jyenergya.network;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkClient {
    private OkHttpClient client;

    private static NetworkClient instance;

    private NetworkClient() {
        // 初始化OkHttpClient
        client = new OkHttpClient();
    }

    /**
     * synchronized makes the null check and the creation atomic, so concurrent first callers all
     * get the same instance.
     */
    public static synchronized NetworkClient getInstance() {
        if (instance == null) {
            instance = new NetworkClient();
        }
        return instance;
    }


    /**
     * Posts {"username", "password"} as UTF-8 JSON to the host URL with requestToken appended by
     * plain concatenation, so getHostUrl must already end with its own separator.
     */
    public void login(String username, String password, NetworkCallback callback) {
        // 构建 JSON 请求体
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", username);
        jsonObject.addProperty("password", password);
        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, new Gson().toJson(jsonObject));

        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl()+"requestToken")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    // IOException messages can be null, so onFailure may receive null here.
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so both branches can pass it on; OkHttp
                // lets string() consume a body only once.
                String result = response.body().string();
                if (response != null&&response.isSuccessful()) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(result);
                    }
                }
            }
        });
    }

    /**
     * Sends a GET with system=0 in the query, authorised by whatever DataCenter.accessToken holds
     * at call time; a null token is sent as the text "Bearer null".
     */
    public void checkVersion(NetworkCallback callback) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "app" + "?system=0")
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            // Transport errors are dropped here, so the callback is invoked only when an HTTP
            // response actually arrives.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (response != null&&response.isSuccessful()) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(result);
                    }
                }
            }
        });
    }


}

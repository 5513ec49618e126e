package com.welmenix.jyenergya.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.model.output.UpdataRefreshToken;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Periodic work (scheduled by HomeActivity every 15 minutes) that keeps the session alive: it
 * trades DataCenter's refresh token for a new access/refresh token pair and stores them.
 */
public class TokenRefreshWorker extends Worker {
    /**
     * Path of the token refresh call, relative to AppConfig.getHostUrl().
     */
    public static final String REFRESH_PATH = "refreshToken";

    /**
     * True until the first run after scheduling. Periodic work runs once as soon as it is
     * enqueued, right after login handed out fresh tokens, so that run refreshes nothing.
     * HomeActivity sets it back to true whenever it schedules the work.
     */
    public static boolean isFirstRun = true;

    public TokenRefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (isFirstRun) {
            isFirstRun = false;
            return Result.success();
        }
        String refreshToken = DataCenter.refreshToken;
        if (refreshToken == null || refreshToken.isEmpty()) {
            // Nobody is logged in: nothing to keep alive.
            return Result.success();
        }

        JsonObject json = new JsonObject();
        json.addProperty("refreshToken", refreshToken);
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                new Gson().toJson(json));
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + REFRESH_PATH)
                .post(body)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // The server refused the token; another try with the same token will not help.
                return Result.failure();
            }
            UpdataRefreshToken reply = new Gson().fromJson(text, UpdataRefreshToken.class);
            if (reply == null || reply.data == null
                    || reply.data.accessToken == null || reply.data.accessToken.isEmpty()) {
                return Result.failure();
            }
            DataCenter.accessToken = reply.data.accessToken;
            if (reply.data.refreshToken != null && !reply.data.refreshToken.isEmpty()) {
                DataCenter.refreshToken = reply.data.refreshToken;
            }
            DataCenter.save();
            return Result.success();
        } catch (IOException e) {
            // Network trouble: try again later.
            return Result.retry();
        } catch (JsonSyntaxException e) {
            return Result.failure();
        }
    }
}

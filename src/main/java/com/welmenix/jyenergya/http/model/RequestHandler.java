/*
 * Turns EasyHttp results into what callers get. requestSucceed turns a successful response into
 * its text or a Gson-parsed object. requestFail replaces known network exceptions with ones
 * carrying messages from the app's strings.
 */
package com.welmenix.jyenergya.http.model;

import android.app.Application;

import androidx.lifecycle.LifecycleOwner;

import com.welmenix.jyenergya.R;
import com.google.gson.JsonParseException;
import com.hjq.gson.factory.GsonFactory;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestHandler;
import com.hjq.http.exception.ResponseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's request policy for EasyHttp. A successful response gives its body text (or the body
 * parsed into the asked type); a failure becomes an exception whose message can be shown.
 */
public class RequestHandler implements IRequestHandler {

    private final Application mApplication;

    public RequestHandler(Application application) {
        mApplication = application;
    }

    @Override
    public Object requestSucceed(LifecycleOwner lifecycle, IRequestApi api, Response response, Type type) throws Exception {
        // Any status outside 200–299 fails, e.g. 404 gives a ResponseException with code 404 and
        // the http_response_error text formatted with 404.
        if (!response.isSuccessful()) {
            throw new ResponseException(mApplication.getString(R.string.http_response_error, response.code()), response.code());
        }
        ResponseBody body = response.body();
        // A missing body reads as empty text; string() consumes the body, so it is read only here.
        String text = body == null ? "" : body.string();
        if (String.class.equals(type)) {
            return text;
        }
        try {
            return GsonFactory.getSingletonGson().fromJson(text, type);
        } catch (JsonParseException e) {
            throw new IOException(mApplication.getString(R.string.http_data_explain_error), e);
        }
    }

    @Override
    public Exception requestFail(LifecycleOwner lifecycle, IRequestApi api, Exception e) {
        if (e instanceof ResponseException) {
            int code = ((ResponseException) e).getCode();
            // The code is kept while the message is replaced.
            return new ResponseException(mApplication.getString(R.string.http_response_error, code), code);
        }
        if (e instanceof SocketTimeoutException) {
            return new IOException(mApplication.getString(R.string.http_server_timeout), e);
        }
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return new IOException(mApplication.getString(R.string.http_network_error), e);
        }
        // Other exceptions pass through unchanged.
        return e;
    }
}

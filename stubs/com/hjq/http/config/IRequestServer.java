// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http.config;

import com.hjq.http.EasyConfig;
import com.hjq.http.model.BodyType;

import okhttp3.OkHttpClient;

/**
 * The server requests go to: a host, a path under it, the body type and the client to use.
 * A request whose URL is already absolute uses only the client.
 */
public interface IRequestServer {

    String getHost();

    default String getPath() {
        return "";
    }

    default BodyType getType() {
        return BodyType.FORM;
    }

    default OkHttpClient getClient() {
        return EasyConfig.getInstance().getClient();
    }
}

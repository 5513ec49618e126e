package com.welmenix.jyenergya.http.model;

import com.welmenix.jyenergya.AppConfig;
import com.hjq.http.config.IRequestServer;

/**
 * The app's server for EasyHttp requests: the same host the OkHttp calls use.
 */
public class RequestServer implements IRequestServer {

    @Override
    public String getHost() {
        return AppConfig.getHostUrl();
    }
}

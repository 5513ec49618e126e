// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http.config;

import com.hjq.http.model.HttpHeaders;
import com.hjq.http.model.HttpParams;

/**
 * Called before each request is built, to add parameters and headers.
 */
public interface IRequestInterceptor {

    void interceptArguments(IRequestApi api, HttpParams params, HttpHeaders headers);
}

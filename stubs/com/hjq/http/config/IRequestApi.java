// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http.config;

/**
 * What a request asks for: its path or full URL.
 */
public interface IRequestApi {

    String getApi();
}

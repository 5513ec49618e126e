// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http.model;

/**
 * The HTTP methods a download may use.
 */
public enum HttpMethod {
    GET
}

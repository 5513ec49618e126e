// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http.model;

/**
 * The parameters handed to the request interceptor. A download carries none, and the app's
 * interceptors add none.
 */
public final class HttpParams {
}

// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http.exception;

/**
 * The server answered with an HTTP status outside 200-299.
 */
public class ResponseException extends Exception {

    private final int mCode;

    public ResponseException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}

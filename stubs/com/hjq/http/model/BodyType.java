// Stand-in for the EasyHttp library (com.hjq.http, 9.x shape): only the members this app calls.
package com.hjq.http.model;

/**
 * How a request body is sent: as form fields or as JSON.
 */
public enum BodyType {
    FORM,
    JSON
}

/*
 * Two-method callback that receives either a response string or an error message string.
 */
package com.welmenix.jyenergya.network;

public interface NetworkCallback {
    void onSuccess(String response);

    void onFailure(String error);
}

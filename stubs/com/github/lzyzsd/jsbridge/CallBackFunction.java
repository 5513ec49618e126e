// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): only the members this app calls.
package com.github.lzyzsd.jsbridge;

/**
 * Sends a handler's answer back to whoever called it.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}

// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): only the members this app calls.
package com.github.lzyzsd.jsbridge;

/**
 * An app function a web page can call by name. It runs on the main thread.
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}

// Stand-in for the Luban image compression library (top.zibin.luban): only the members this app calls.
package top.zibin.luban;

import java.io.File;

/**
 * Told, on the main thread, when an image starts compressing and when it is done or failed.
 */
public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}

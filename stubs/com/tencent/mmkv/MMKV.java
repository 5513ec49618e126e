// Stand-in for MMKV (com.tencent.mmkv), whose real build is native code that cannot load here: only the members this app calls.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

/**
 * Sets up the key-value store: its root folder is "mmkv" under the app's files folder.
 */
public final class MMKV {

    private static String sRootDir;

    private MMKV() {}

    /**
     * Creates the root folder if needed and returns its path.
     */
    public static synchronized String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IllegalStateException("Cannot create " + root);
        }
        sRootDir = root.getAbsolutePath();
        return sRootDir;
    }
}

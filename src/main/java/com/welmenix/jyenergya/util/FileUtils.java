package com.welmenix.jyenergya.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bundled assets to files other apps can be given through the app's FileProvider.
 */
public class FileUtils {

    /**
     * Copies the asset to the app's files directory (the FileProvider's files-path "."), replacing
     * an earlier copy, and returns the copy. Returns null when the asset is missing or cannot be
     * written.
     */
    public static File copyAssetToInternalStorage(Context context, String assetName) {
        if (context == null || assetName == null) {
            return null;
        }
        File target = new File(context.getFilesDir(), new File(assetName).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return target;
        } catch (IOException e) {
            target.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

// Stand-in for the Luban image compression library (top.zibin.luban): only the members this app calls.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Compresses images on a worker thread. Each image at least ignoreBy KB large is decoded at a
 * reduced size (its longer side at most 1920 px, its shorter side at most 1080 px), turned upright
 * by its EXIF orientation and written as a JPEG into the cache folder; a smaller image is handed
 * back as it is. The listener hears onStart and then onSuccess or onError for each image, in
 * order, on the main thread.
 */
public final class Luban {

    private static final int MAX_LONG_SIDE = 1920;
    private static final int MAX_SHORT_SIDE = 1080;
    /**
     * This stub encodes at quality 80, while Luban encodes at 60.
     */
    private static final int JPEG_QUALITY = 80;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Luban");
        thread.setDaemon(true);
        return thread;
    });

    private Luban() {}

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<String> mPaths = new ArrayList<>();
        private int mIgnoreByKb = 100;
        private OnCompressListener mListener;

        private Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder load(List<String> paths) {
            if (paths != null) {
                mPaths.addAll(paths);
            }
            return this;
        }

        public Builder ignoreBy(int sizeKb) {
            mIgnoreByKb = sizeKb;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            mListener = listener;
            return this;
        }

        public void launch() {
            List<String> paths = new ArrayList<>(mPaths);
            OnCompressListener listener = mListener;
            Handler main = new Handler(Looper.getMainLooper());
            File folder = new File(mContext.getCacheDir(), "luban_disk_cache");
            int ignoreByKb = mIgnoreByKb;
            // With no paths this stub does nothing, while Luban calls onError with a
            // NullPointerException when it is given no images and has a listener.
            EXECUTOR.execute(() -> {
                for (String path : paths) {
                    if (listener != null) {
                        main.post(listener::onStart);
                    }
                    try {
                        File result = compress(new File(path), folder, ignoreByKb);
                        if (listener != null) {
                            main.post(() -> listener.onSuccess(result));
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        if (listener != null) {
                            main.post(() -> listener.onError(e));
                        }
                    }
                }
            });
        }
    }

    private static File compress(File source, File folder, int ignoreByKb) throws IOException {
        if (!source.isFile()) {
            throw new IOException("No image at " + source);
        }
        // In this stub a file of exactly ignoreBy KB is still compressed, while Luban compresses a
        // file only when it is larger than ignoreBy KB.
        if (source.length() < ignoreByKb * 1024L) {
            return source;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + source);
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // The 1920 by 1080 bound belongs to this stub alone: Luban picks its sample size from the
        // image's aspect ratio and long side, and it does not cap the result at these sides.
        while (longSide / (sampleSize * 2) >= MAX_LONG_SIDE || shortSide / (sampleSize * 2) >= MAX_SHORT_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        float scale = Math.min(1f, Math.min((float) MAX_LONG_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()),
                (float) MAX_SHORT_SIDE / Math.min(bitmap.getWidth(), bitmap.getHeight())));
        int degrees = exifDegrees(source);
        if (scale < 1f || degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(degrees);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (turned != bitmap) {
                bitmap.recycle();
                bitmap = turned;
            }
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File target = File.createTempFile("luban_", ".jpg", folder);
        try (OutputStream out = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot encode " + source);
            }
        } finally {
            bitmap.recycle();
        }
        return target;
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static int exifDegrees(File file) {
        try (InputStream in = new FileInputStream(file)) {
            int orientation = new ExifInterface(in)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}

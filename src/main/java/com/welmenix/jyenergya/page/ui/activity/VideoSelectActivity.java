package com.welmenix.jyenergya.page.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.hjq.toast.Toaster;

import java.io.Serializable;

/**
 * Lets the user choose one video from the device's media store and returns it as a
 * {@link VideoBean} under the "video" extra with RESULT_OK. Backing out returns RESULT_CANCELED.
 */
public class VideoSelectActivity extends AppActivity {

    public static final String INTENT_KEY_OUT_VIDEO = "video";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_select;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        if (pick.resolveActivity(getPackageManager()) == null) {
            Toaster.show(R.string.video_select_unavailable);
            finish();
            return;
        }
        startActivityForResult(pick, (resultCode, data) -> {
            VideoBean bean = resultCode == RESULT_OK && data != null && data.getData() != null
                    ? VideoBean.from(this, data.getData()) : null;
            if (bean != null) {
                setResult(RESULT_OK, new Intent().putExtra(INTENT_KEY_OUT_VIDEO, bean));
            }
            finish();
        });
    }

    /**
     * A chosen video: where it is, how long it plays (ms) and how big it is (bytes).
     */
    public static final class VideoBean implements Serializable {
        public final String path;
        public final long duration;
        public final long size;

        public VideoBean(String path, long duration, long size) {
            this.path = path;
            this.duration = duration;
            this.size = size;
        }

        /**
         * Reads the media store row of uri; null when it has no file path.
         */
        static VideoBean from(Context context, Uri uri) {
            String[] columns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE};
            try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
                    return null;
                }
                return new VideoBean(cursor.getString(0), cursor.getLong(1), cursor.getLong(2));
            }
        }
    }
}

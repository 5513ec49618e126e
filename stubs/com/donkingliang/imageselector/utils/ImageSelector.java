// Stand-in for the ImageSelector library (com.donkingliang.imageselector): only the members this app calls.
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.donkingliang.imageselector.ImagePickerActivity;

/**
 * Lets the user pick images with the system picker (or take a photo). The chosen images come back
 * to onActivityResult as local file paths, a string list under SELECT_RESULT; a cancelled pick
 * returns no Intent.
 */
public final class ImageSelector {

    public static final String SELECT_RESULT = "select_result";

    private ImageSelector() {}

    public static ImageSelectorBuilder builder() {
        return new ImageSelectorBuilder();
    }

    public static final class ImageSelectorBuilder {

        private boolean mUseCamera = true;
        private boolean mCrop;
        private float mCropRatio = 1f;
        private boolean mSingle;
        private int mMaxSelectCount;

        private ImageSelectorBuilder() {}

        /** Whether the picker also offers to take a photo. */
        public ImageSelectorBuilder useCamera(boolean useCamera) {
            mUseCamera = useCamera;
            return this;
        }

        /** Whether the picked image is cut to the crop ratio (centred). */
        public ImageSelectorBuilder setCrop(boolean crop) {
            mCrop = crop;
            return this;
        }

        /** The crop's height divided by its width: 1 is square, 0.5 twice as wide as high. */
        public ImageSelectorBuilder setCropRatio(float ratio) {
            mCropRatio = ratio;
            return this;
        }

        public ImageSelectorBuilder setSingle(boolean single) {
            mSingle = single;
            return this;
        }

        /** The system picker shows its own previews, so this changes nothing. */
        public ImageSelectorBuilder canPreview(boolean preview) {
            return this;
        }

        /** At most this many images come back; 0 or less means no limit. */
        public ImageSelectorBuilder setMaxSelectCount(int count) {
            mMaxSelectCount = count;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra(ImagePickerActivity.EXTRA_USE_CAMERA, mUseCamera);
            intent.putExtra(ImagePickerActivity.EXTRA_CROP, mCrop);
            intent.putExtra(ImagePickerActivity.EXTRA_CROP_RATIO, mCropRatio);
            intent.putExtra(ImagePickerActivity.EXTRA_SINGLE, mSingle);
            intent.putExtra(ImagePickerActivity.EXTRA_MAX_COUNT, mMaxSelectCount);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}

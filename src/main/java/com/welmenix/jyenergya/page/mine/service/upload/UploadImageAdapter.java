/*
 * Grid adapter for uploaded photos: each String item is a name returned by the upload endpoint,
 * turned into a URL under the host's static-images path and loaded by Glide with the bearer token
 * as a header, center-cropped and rounded. Each cell's cancel icon is hidden on every bind; a tap
 * on it reports the icon and position to the Click callback when one is set.
 */
package com.welmenix.jyenergya.page.mine.service.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class UploadImageAdapter extends AppAdapter<String> {
    /**
     * Callback for taps on an item's cancel icon, given the icon view and the adapter position;
     * set through setItemClick, and taps are ignored while it is null.
     */
    public interface Click {
        void onSetClick(View v, int pos);
    }

    public void setItemClick(Click click) {
        this.click = click;
    }

    private Click click;

    public UploadImageAdapter(@NonNull Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    private final class ViewHolder extends AppAdapter<String>.ViewHolder {

        private ImageView ivPhoto;
        private ImageView ivCancel;

        /**
         * Inflates item_image once per holder and keeps its two image views for every later bind.
         */
        private ViewHolder() {
            super(R.layout.item_image);
            ivPhoto = findViewById(R.id.ivPhoto);
            ivCancel = findViewById(R.id.ivCancel);
        }

        @Override
        public void onBindView(int position) {
            // Each item is the name returned by the upload endpoint, appended to the server's
            // static-images path.
            String url = AppConfig.getHostUrl() + "StaticFiles/images/" + getItem(position);
            GlideUrl glideUrl = new GlideUrl(url,
                    new LazyHeaders.Builder()
                            .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                            .build());
            // 加载列表图片
            ivCancel.setVisibility(View.GONE);
            Glide.with(getContext())
                    .load(glideUrl)
                    .transform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(10)))
                    .into(ivPhoto);
            // The position is captured at bind time and passed to the callback as it was then.
            ivCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (click != null) {
                        click.onSetClick(ivCancel, position);
                    }
                }
            });

        }
    }

}

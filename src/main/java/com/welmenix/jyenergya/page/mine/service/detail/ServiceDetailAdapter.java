/*
 * Binds each string in the adapter's data as an image in a grid cell. Each image is loaded through
 * Glide from the host's StaticFiles/images/ path with the current bearer token in an Authorization
 * header, then center-cropped and given rounded corners. Each cell's cancel icon is hidden, and a
 * tap on it is forwarded with the cell position to the Click callback set through setItemClick, if
 * one is set.
 */
package com.welmenix.jyenergya.page.mine.service.detail;

import android.content.Context;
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
import com.hjq.base.BaseAdapter;

/**
 * Grid adapter for an order's image file names. Each item is loaded from the server's
 * static-images path with the bearer token.
 */
public class ServiceDetailAdapter extends AppAdapter<String> {
    /**
     * Stays null until setItemClick is called, and the cancel listener checks for null before use.
     */
    private Click click;

    public void setItemClick(Click click) {
        this.click = click;
    }

    public ServiceDetailAdapter(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    /**
     * Receives the tapped cancel view and the position of its cell.
     */
    public interface Click{
        void onSetClick(View v, int position);
    }
    private final class ViewHolder extends BaseAdapter.ViewHolder {
        private ImageView  ivPhoto;
        private ImageView  ivCancel;

        private ViewHolder() {
            // Inflates item_image, which must contain both ivPhoto and ivCancel.
            super(R.layout.item_image);
            ivPhoto = findViewById(R.id.ivPhoto);
            ivCancel = findViewById(R.id.ivCancel);
        }

        @Override
        public void onBindView(int position) {
            // The headers are rebuilt on each bind, so each load uses whatever token DataCenter
            // holds at that moment.
            LazyHeaders lazyHeaders = new LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                    .build();
            // The item is appended to the server's static-images path exactly as given.
            String url = AppConfig.getHostUrl() + "StaticFiles/images/" + getItem(position);
            GlideUrl glideUrl = new GlideUrl(url,lazyHeaders);
            // The cancel icon is hidden on every bind, whatever state a recycled cell had.
            ivCancel.setVisibility(View.GONE);
            // The crop runs first and the corner rounding after it, so the corners are cut from
            // the cropped image, with a radius of 10 pixels.
            Glide.with(getContext()).load(glideUrl).transform(new MultiTransformation<>(new CenterCrop(),new RoundedCorners(10))).into(ivPhoto);
            // The listener is set again on each bind, so a recycled cell reports its new position.
            ivCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (click != null) {
                        click.onSetClick(ivCancel,position);
                    }
                }
            });
        }
    }
}

/*
 * Feeds a banner of notices: onCreateHolder inflates one item_top_line row per page, and
 * onBindView fills the row's icon and title from a DataBean.
 */
package com.welmenix.jyenergya.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.model.bean.DataBean;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

/**
 * Banner adapter for a vertically scrolling line of notices: each page shows a DataBean's icon
 * (imageRes) and title.
 */
public class TopLineAdapter extends BannerAdapter<DataBean, TopLineAdapter.TopLineHolder> {

    public TopLineAdapter(List<DataBean> mDatas) {
        super(mDatas);
    }

    @Override
    public TopLineHolder onCreateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the banner's RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_line, parent, false);
        return new TopLineHolder(view);
    }

    @Override
    public void onBindView(TopLineHolder holder, DataBean data, int position, int size) {
        holder.title.setText(data.title);
        // Items built from an image URL carry no drawable; those show their title alone.
        if (data.imageRes != null) {
            holder.icon.setImageResource(data.imageRes);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // Holders are reused, so the icon is cleared and hidden here, or a title-only row
            // could show the image of an earlier item.
            holder.icon.setImageDrawable(null);
            holder.icon.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the two child views once, when the row is made, so binding does no lookups.
     */
    public static class TopLineHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;

        public TopLineHolder(@NonNull View view) {
            super(view);
            icon = view.findViewById(R.id.iv_top_line_icon);
            title = view.findViewById(R.id.tv_top_line_title);
        }
    }
}

/*
 * Shows after-sale service orders as list rows built from the item_order_list layout. Each holder
 * finds its six views once when created, and onBindView refills them from the item at the bound
 * position. Status 0, 1 and 2 map to submitted, processing and resolved, shown on blue, yellow and
 * green backgrounds; any other value falls through to closing on grey.
 */
package com.welmenix.jyenergya.page.mine.service.list;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.hjq.base.BaseAdapter;

public class ServiceAdapter extends AppAdapter<ServiceBean> {


    public ServiceAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }


    private final class ViewHolder extends BaseAdapter.ViewHolder {
        private ImageView ivType;
        private TextView nameLabel;
        private TextView typeLabel;
        private TextView subTypeLabel;
        private TextView detailLabel;
        private TextView statusLabel;
        
        private ViewHolder() {
            super(R.layout.item_order_list);
            ivType = findViewById(R.id.ivType);
            nameLabel = findViewById(R.id.nameLabel);
            typeLabel = findViewById(R.id.typeLabel);
            subTypeLabel = findViewById(R.id.subTypeLabel);
            detailLabel = findViewById(R.id.detailLabel);
            statusLabel = findViewById(R.id.statusLabel);
        }
        @Override
        public void onBindView(int position) {
            ServiceBean bean = getItem(position);

            // getName is expected to be non-null; an empty name shows the unknown-device string in
            // its place.
            if (bean.getName().isEmpty()) {
                nameLabel.setText(R.string.unkonwn_device);
            } else {
                nameLabel.setText(bean.getName());
            }

            // Each label is a localized prefix followed directly by the raw value, so an order id
            // of 42 shows as that prefix with 42 appended.
            typeLabel.setText(getString(R.string.order_id) + bean.getOrderId());
            subTypeLabel.setText(getString(R.string.serial_id) + bean.getSerial());

            // Any other code, such as 3 or -1, reaches the final branch and shows as closing on
            // grey.
            if (bean.getStatus() == 0) {
                statusLabel.setText(R.string.submitted);
                statusLabel.setBackgroundResource(R.drawable.bg_low_blue);
            } else if (bean.getStatus() == 1) {
                statusLabel.setText(R.string.processing);
                statusLabel.setBackgroundResource(R.drawable.bg_low_yellow);
            } else if (bean.getStatus() == 2) {
                statusLabel.setText(R.string.resolved);
                statusLabel.setBackgroundResource(R.drawable.bg_low_green);
            } else {
                statusLabel.setText(R.string.closing);
                statusLabel.setBackgroundResource(R.drawable.bg_low_grey);
            }

            // This runs on every bind, because holders are reused for other positions.
            statusLabel.setEnabled(false);
            detailLabel.setText(bean.getCreateTime());
            // The press animation goes on the whole row on every bind, not on a single label.
            AnimationUtil.setNoStrokeButtonAnimation(getContext(), itemView);
        }
    }


}

/*
 * Adapts BleTypeItem entries to rows of the item_ble_type layout, each showing a model name and
 * its image. Each ViewHolder looks up its two views once, when it is created, and refills them on
 * every bind.
 */
package com.welmenix.jyenergya.nfc.choose;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.hjq.base.BaseAdapter;

public class ChooseBleTypeAdapter extends AppAdapter<BleTypeItem> {
    public ChooseBleTypeAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    private final class ViewHolder extends BaseAdapter.ViewHolder {
        TextView nameLabel;
        ImageView ivType;

        private ViewHolder() {
            super(R.layout.item_ble_type);
            nameLabel = findViewById(R.id.nameLabel);
            ivType = findViewById(R.id.ivType);
        }

        /**
         * srcId is passed straight to setImageResource, so it must name an existing drawable; the
         * animation helper is applied again each time a recycled row is bound.
         */
        @Override
        public void onBindView(int position) {
            BleTypeItem item = getItem(position);
            nameLabel.setText(item.type);
            ivType.setImageResource(item.srcId);
            AnimationUtil.setNoStrokeButtonAnimation(getContext(), getItemView());
        }
    }
}

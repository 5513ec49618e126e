/*
 * Binds each BleItem to a row inflated from item_ble_list by writing the item's content into its
 * nameLabel TextView. The holder looks the view up once in its constructor, and onBindView only
 * sets text for the given position.
 */
package com.welmenix.jyenergya.page.batterylist;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.hjq.base.BaseAdapter;

public class BleListAdapter extends AppAdapter<BleItem> {

    public BleListAdapter(Context context) {
        super(context);
    }

    @Override
    public BleListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new holder inflates its own row; viewType is not used, so all rows share one
        // layout.
        return new BleListAdapter.ViewHolder();
    }

    private final class ViewHolder extends BaseAdapter.ViewHolder {

        private TextView nameLabel;
        private TextView tagImageView;


        private ViewHolder() {
            super(R.layout.item_ble_list);
            nameLabel = findViewById(R.id.nameLabel);
        }

        @Override
        public void onBindView(int position) {
            BleItem item = getItem(position);
            nameLabel.setText(item.getContent());

        }


    }
}

/*
 * Binds each station to a row showing its name and a nested list of its devices. A tapped device
 * is routed to one of two screens, chosen by the type given at construction. Every bind builds a
 * new InnerAdapter over the station's own children list, so the nested list shows that list as it
 * stood at the last bind.
 */
package com.welmenix.jyenergya.page.mine.service.choose;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.nfc.parse.ParseActivity;
import com.welmenix.jyenergya.page.mine.service.upload.UpLoadRepairActivity;

public class ChooseSeviceAdapter extends AppAdapter<ChooseDeviceItem> {

    Context context;
    int type = 0;

    public ChooseSeviceAdapter(@NonNull Context context, int type) {
        super(context);
        this.context = context;
        this.type = type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    private final class ViewHolder extends AppAdapter<?>.ViewHolder {
        private TextView tvTitle = findViewById(R.id.tvTitle);
        RecyclerView nestedRecyclerView = findViewById(R.id.deviceRecyclerView);

        private ViewHolder() {
            super(R.layout.item_service_list);
            AnimationUtil.setNoStrokeButtonAnimation(getContext(), itemView);
        }

        @Override
        public void onBindView(int position) {
            ChooseDeviceItem bean = getItem(position);
            tvTitle.setText(bean.stationName);

            // The device goes into the Intent under device_key as a Serializable ServiceDevice.
            // Type 0 opens the repair upload screen, type 1 the parse screen, and any other value
            // ignores the tap.
            InnerAdapter innerAdapter = new InnerAdapter(context, (device) -> {
                if (type == 0) {
                    Intent intent = new Intent(context, UpLoadRepairActivity.class);
                    intent.putExtra("device_key", device);
                    context.startActivity(intent);
                } else if (type == 1) {
                    Intent intent = new Intent(context, ParseActivity.class);
                    intent.putExtra("device_key", device);
                    context.startActivity(intent);
                }
            });
            // A new layout manager and adapter are set on every bind, so a recycled holder never
            // keeps showing another station's devices.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            nestedRecyclerView.setLayoutManager(layoutManager);
            innerAdapter.setData(bean.children);
            nestedRecyclerView.setAdapter(innerAdapter);

        }
    }
}

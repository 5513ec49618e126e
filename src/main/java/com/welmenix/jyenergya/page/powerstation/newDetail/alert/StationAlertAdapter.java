/*
 * Draws each AlertBean into an item_alert_list row. A row shows the event text, a device label
 * chosen from several name fields, the device type, the time and zone, and a status chip. While
 * the event is unconfirmed, the chip's color follows Level. The activity supplies the list and the
 * status-label callback.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.alert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.model.bean.AlertBean;
import com.welmenix.jyenergya.page.alert.root.AlertAdapter;
import com.hjq.base.BaseAdapter;

/**
 * Binds AlertBean rows for the station alert list. A tap on the status label is passed to the
 * listener set through setItemClick.
 */
public class StationAlertAdapter extends AppAdapter<AlertBean> {
    /**
     * Callback for status-label taps. It stays null until setItemClick is called, and taps are
     * ignored in the meantime.
     */
    private AlertAdapter.Click click;
    public void setItemClick(AlertAdapter.Click click) {
        this.click = click;
    }

    public StationAlertAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A single holder type serves every row, inflated from item_alert_list.
        return new ViewHolder();
    }


    public interface Click {
        void onSetClick(View view, int position);
    }

    private final class ViewHolder extends BaseAdapter.ViewHolder {
        private TextView nameLabel;
        private TextView typeLabel;
        private TextView subTypeLabel;
        private TextView detailLabel;
        private TextView statusLabel;
        private ViewHolder() {
            super(R.layout.item_alert_list);
            nameLabel = findViewById(R.id.nameLabel);
            typeLabel = findViewById(R.id.typeLabel);
            subTypeLabel = findViewById(R.id.subTypeLabel);
            detailLabel = findViewById(R.id.detailLabel);
            statusLabel = findViewById(R.id.statusLabel);
        }

        @Override
        public void onBindView(int position) {
            AlertBean item = getItem(position);
            AnimationUtil.setNoStrokeButtonAnimation(getContext(), itemView);
            //内部逆变器标题显示逻辑：
            //先看iedName是否含有，如果有则显示，如果没有，则显示设备名称+未设置
            nameLabel.setText(item.Event);
            // The device label is chosen in this order: iedName when non-empty; otherwise, for a
            // dtuType equal to gv4860 in any letter case, dtuName or "MPPT name not set"; for any
            // other type, "Inverter name not set".
            if (item.iedName != null && !item.iedName.isEmpty()) {
                typeLabel.setText(item.iedName);
            } else {
                if (item.dtuType.toLowerCase().equals("gv4860")) {
                    if (item.dtuName != null && !item.dtuName.isEmpty()) {
                        typeLabel.setText(item.dtuName);
                    } else {
                        typeLabel.setText("MPPT name not set");
                    }
                } else {
                    typeLabel.setText("Inverter name not set");
                }
            }
            subTypeLabel.setText(item.dtuType);
            detailLabel.setText(item.Date_Time + " " + item.staZone);
            // Only Confirmed "0" counts as unsolved; any other value shows Solved in grey. An
            // unsolved chip takes its color from Level: 0 green, 1 blue, 2 yellow and anything
            // else red, such as Level 4 or -1.
            if (item.Confirmed.equals("0")) {
                if (item.Level == 0) {
                    statusLabel.setTextColor(getResources().getColor(R.color.color_green));
                    statusLabel.setBackgroundResource(R.drawable.bg_low_green);
                } else if (item.Level == 1) {
                    statusLabel.setTextColor(getResources().getColor(R.color.color_blue));
                    statusLabel.setBackgroundResource(R.drawable.bg_low_blue);
                } else if (item.Level == 2) {
                    statusLabel.setTextColor(getResources().getColor(R.color.color_yellow));
                    statusLabel.setBackgroundResource(R.drawable.bg_low_yellow);
                } else {
                    statusLabel.setTextColor(getResources().getColor(R.color.color_red));
                    statusLabel.setBackgroundResource(R.drawable.bg_low_red);
                }
                statusLabel.setText("Unsolved");
            } else {
                statusLabel.setText("Solved");
                statusLabel.setTextColor(getColor(R.color.common_text_999_color));
                statusLabel.setBackgroundResource(R.drawable.bg_low_grey);
            }

            // The listener is set again on each bind, so it reports this bind's position, which
            // the activity uses to index alertList.
            statusLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (click != null)  {
                        click.onSetClick(statusLabel, position);
                    }
                }
            });
        }
    }
}

/*
 * Renders each AlertBean as one row with five labels: event name, a device name that falls back
 * through several placeholders, station name, time with zone, and a status badge. The badge is
 * built in two ways. An unsolved alert gets a tint chosen by its Level and forwards taps to the
 * Click set through setItemClick. A solved alert gets a grey, non-clickable badge.
 */
package com.welmenix.jyenergya.page.alert.root;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.model.bean.AlertBean;
import com.hjq.base.BaseAdapter;

/**
 * Row adapter for alert items. A tap on the status label is reported through Click, separately
 * from the whole-row item click of the base adapter.
 */
public class AlertAdapter extends AppAdapter<AlertBean> {
    /**
     * Receives status-label taps. It stays null until setItemClick is called, and until then taps
     * on an unsolved badge do nothing.
     */
    private Click click;

    public AlertAdapter(Context context) {
        super(context);
    }
    public interface Click{
        void onSetClick( View view, int position);
    }

    public void setItemClick(Click click){
        this.click = click;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    /**
     * Inflates item_alert_list once per holder and keeps the five labels. This leaves onBindView
     * to set only text, colours and the listener for the row being shown.
     */
    private final class ViewHolder extends BaseAdapter<?>.ViewHolder {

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

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindView(int position) {
            AlertBean data = getItem(position);
            AnimationUtil.setNoStrokeButtonAnimation(getContext(), itemView);
            nameLabel.setText(data.Event);
            // Device name fallback: a non-empty iedName wins. Otherwise, a dtuType equal to
            // "gv4860" ignoring case shows dtuName, or the MPPT placeholder when dtuName is empty.
            // Any other dtuType shows the inverter placeholder. For example, iedName "", dtuType
            // "GV4860" and dtuName null give "MPPT name not set".
            if ((data.iedName != null) && !data.iedName.isEmpty()) {
                typeLabel.setText(data.iedName);
            } else {
                if (data.dtuType.toLowerCase().equals("gv4860")) {
                    if ((data.dtuName != null) && !data.dtuName.isEmpty()) {
                        typeLabel.setText(data.dtuName);
                    } else {
                        typeLabel.setText("MPPT name not set");
                    }
                } else {
                    typeLabel.setText("Inverter name not set");
                }
            }
            subTypeLabel.setText(data.staName);
            detailLabel.setText(data.Date_Time + " " + data.staZone);
            // Only the exact string "0" counts as unsolved. Any other Confirmed value, such as the
            // "1" set after a successful confirm, takes the solved branch.
            if (data.Confirmed.equals("0")) {
                // Level picks the tint: 0 is green, 1 is blue, 2 is yellow, and every other value,
                // including negatives and 3 or more, is red.
                if (data.Level == 0) {
                    statusLabel.setTextColor(getResources().getColor(R.color.color_green));
                    statusLabel.setBackgroundResource(R.drawable.bg_low_green);
                } else if (data.Level == 1) {
                    statusLabel.setTextColor(getResources().getColor(R.color.color_blue));
                    statusLabel.setBackgroundResource(R.drawable.bg_low_blue);
                } else if (data.Level == 2) {
                    statusLabel.setTextColor(getResources().getColor(R.color.color_yellow));
                    statusLabel.setBackgroundResource(R.drawable.bg_low_yellow);
                } else {
                    statusLabel.setTextColor(getResources().getColor(R.color.color_red));
                    statusLabel.setBackgroundResource(R.drawable.bg_low_red);
                }
                statusLabel.setText(R.string.unsolved);
                // The listener reads click when it is tapped, not when the row is bound, so a
                // Click set after binding still gets taps. The position passed on is the one
                // captured at this bind.
                statusLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (click != null) {
                            click.onSetClick(statusLabel, position);
                        }
                    }
                });
            } else {
                statusLabel.setText(getString(R.string.solved));
                statusLabel.setTextColor(getColor(R.color.common_text_999_color));
                statusLabel.setBackgroundResource(R.drawable.bg_low_grey);
                // A reused holder drops the unsolved row's listener.
                statusLabel.setOnClickListener(null);
                // View.setOnClickListener sets clickable to true even for a null listener, so
                // clickable is cleared afterwards. Without this, the solved label would keep
                // taking touches that should reach the row.
                statusLabel.setClickable(false);
            }

        }
    }
}

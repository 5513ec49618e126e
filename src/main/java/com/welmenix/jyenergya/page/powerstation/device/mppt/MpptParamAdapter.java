/*
 * Shows device data rows as name and value pairs, each drawn from item_param. The name comes from
 * Desc when the current language is Chinese and from DescEn otherwise. The value text is the value
 * followed by a space and the unit.
 */
package com.welmenix.jyenergya.page.powerstation.device.mppt;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.model.bean.DeviceDataBean;
import com.welmenix.jyenergya.util.LanguageUtils;

public class MpptParamAdapter extends AppAdapter<DeviceDataBean> {
    public MpptParamAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public MpptParamAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MpptParamAdapter.ViewHolder();
    }

    /**
     * Finds its two text views once in the constructor and reuses them each time onBindView binds
     * a row.
     */
    private final class ViewHolder extends AppAdapter<?>.ViewHolder {
        TextView tvName;
        TextView tvContent;

        private ViewHolder() {
            super(R.layout.item_param);
            tvName = findViewById(R.id.tvName);
            tvContent = findViewById(R.id.tvContent);
        }

        @Override
        public void onBindView(int position) {
            DeviceDataBean bean = getItem(position);
            if (LanguageUtils.isCurrentLanguageChinese(getContext())) {
                tvName.setText(bean.Desc);
            } else {
                tvName.setText(bean.DescEn);
            }
            // Joins value and unit with one space, so for example value 230 and Unit V show "230
            // V".
            tvContent.setText(bean.value + " " + bean.Unit);
        }
    }
}

/*
 * Binds device parameter items to item_param rows, one per DeviceDataBean. Each row shows the
 * Chinese description when the current language is Chinese and DescEn otherwise, then the value
 * followed by its unit.
 */
package com.welmenix.jyenergya.page.powerstation.device.ied;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.model.bean.DeviceDataBean;
import com.welmenix.jyenergya.util.LanguageUtils;
import com.hjq.base.BaseAdapter;

public class IedParamAdapter extends AppAdapter<DeviceDataBean> {

    public IedParamAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    /**
     * Holds the two text views of one row, found once when the row view is created and reused on
     * each bind.
     */
    private final class ViewHolder extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {

        private final TextView tvName;
        private final TextView tvContent;
        private ViewHolder() {
            super(R.layout.item_param);
            tvName = findViewById(R.id.tvName);
            tvContent = findViewById(R.id.tvContent);
        }

        @Override
        public void onBindView(int position) {
            DeviceDataBean item = getItem(position);
            if (LanguageUtils.isCurrentLanguageChinese(getContext())){
                tvName.setText(item.Desc);
            }else {
                tvName.setText(item.DescEn);
            }
            // Value and unit are joined with one space; for example value 230 and unit "V" show as
            // "230 V".
            tvContent.setText(item.value + " "+ item.Unit);
        }
    }
}

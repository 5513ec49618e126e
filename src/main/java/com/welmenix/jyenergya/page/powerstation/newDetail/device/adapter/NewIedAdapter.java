/*
 * Binds IedBean records to rows built from item_ied, showing name, type, serial number, an online
 * or offline icon and two energy totals. The holder looks up its five views once, and onBindView
 * rewrites every one of them. A missing vars object or empty message data produces the "--"
 * placeholder line instead of numbers.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.device.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.model.bean.IedBean;
import com.welmenix.jyenergya.util.SafetyUtils;

import java.text.DecimalFormat;

public class NewIedAdapter extends AppAdapter<IedBean> {


    public NewIedAdapter(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public NewIedAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NewIedAdapter.ViewHolder();
    }

    private final class ViewHolder extends AppAdapter<?>.ViewHolder {
        TextView nameLabel;
        TextView contentLabel;
        TextView typeLabel;
        ImageView ivStatus;
        TextView snLabel;

        private ViewHolder() {
            super(R.layout.item_ied);
            nameLabel = findViewById(R.id.nameLabel);
            contentLabel = findViewById(R.id.contentLabel);
            typeLabel = findViewById(R.id.typeLabel);
            ivStatus = findViewById(R.id.ivStatus);
            snLabel = itemView.findViewById(R.id.snLabel);
        }

        @Override
        public void onBindView(int position) {
            IedBean bean = getItem(position);

            // One decimal place is always shown, so 12.34 becomes "12.3" and 7 becomes "7.0". A
            // new formatter is built on every bind.
            DecimalFormat df = new DecimalFormat("0.0");

            if(bean.vars != null) {
                    // An empty result and the literal text "null" both count as no data, and give
                    // the same placeholder as a missing vars object.
                    String sMessage = SafetyUtils.safeGet(bean.vars.calcMessageData);

                    if (sMessage.isEmpty() || sMessage.equals("null")) {
                        contentLabel.setText("CG：--  TG：--");
                    } else {
                        // CG is pvGenETotl and TG is pvGenED, each with a kWh suffix, for example
                        // 1234.56 and 3.2 give "CG：1234.6(kWh)    TG：3.2(kWh)".
                        contentLabel.setText("CG：" + df.format(bean.vars.calcMessageData.pvGenETotl) + "(kWh)" + "    TG：" + df.format(bean.vars.calcMessageData.pvGenED) + "(kWh)");
                    }

            }else{
                // With no vars object at all the row still gets the placeholder, so a recycled row
                // never keeps an older item's totals.
                contentLabel.setText("CG：--  TG：--");
            }
            nameLabel.setText(bean.Name);
            typeLabel.setText(bean.Type);

            String sImeiPrint = "";
            // Both branches show the full ResourceId; a null ResourceId throws.
            if(bean.ResourceId.length()>4){
                sImeiPrint = "****" + bean.ResourceId.substring(bean.ResourceId.length()-4);
                snLabel.setText("SN："+bean.ResourceId);
            }else{
                snLabel.setText("SN："+bean.ResourceId);
            }

            // Only the exact lowercase "offline" selects the offline icon; every other State,
            // including "Offline", shows online.
            if (bean.State.equals("offline")) {
                //图标--离线
                ivStatus.setImageResource(R.mipmap.icon_offline);
            } else {
                //图标--在线
                ivStatus.setImageResource(R.mipmap.icon_online);
            }
        }
    }
}

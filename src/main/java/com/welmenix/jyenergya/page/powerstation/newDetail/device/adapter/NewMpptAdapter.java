/*
 * Binds DtuBean records to rows built from item_mppt, showing name, type, serial number, status
 * icon and two energy totals. The holder finds its views once, and every bind overwrites all of
 * them. Whether totals appear depends on the bean's vars and its message data; otherwise a "--"
 * placeholder is shown.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.device.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.model.bean.DtuBean;
import com.welmenix.jyenergya.util.SafetyUtils;

import java.text.DecimalFormat;

public class NewMpptAdapter extends AppAdapter<DtuBean> {


    public NewMpptAdapter(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public NewMpptAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NewMpptAdapter.ViewHolder();
    }

    private final class ViewHolder extends AppAdapter<?>.ViewHolder {

        TextView nameLabel;
        TextView contentLabel;
        TextView typeLabel;
        ImageView ivStatus;
        TextView snLabel;

        private ViewHolder() {
            super(R.layout.item_mppt);
            nameLabel = findViewById(R.id.nameLabel);
            contentLabel = findViewById(R.id.contentLabel);
            typeLabel = findViewById(R.id.typeLabel);
            ivStatus = findViewById(R.id.ivStatus);
            snLabel = findViewById(R.id.snLabel);
        }

        @Override
        public void onBindView(int position) {
            DtuBean bean = getItem(position);

            // Formats with one decimal, so 8.06 shows as "8.1" and 0 as "0.0".
            DecimalFormat df1 = new DecimalFormat("0.0");

            if(bean.vars != null){

                    // Whether numbers are shown is decided by MessageData, while the figures
                    // themselves come from calcMessageData below.
                    String sMessage = SafetyUtils.safeGet(bean.vars.MessageData);
                    if(sMessage.isEmpty() || sMessage.equals("null")){
                        contentLabel.setText("CG：--  TG：--");
                    }else{
                        // For example, pvGenETotl 510.25 and pvGenED 4 give "CG：510.3(kWh)
                        // TG：4.0(kWh)" (rounding at the .x5 boundary follows DecimalFormat's
                        // default).
                        contentLabel.setText("CG："+df1.format(bean.vars.calcMessageData.pvGenETotl)+"(kWh)" +"  TG：" + df1.format(bean.vars.calcMessageData.pvGenED)+"(kWh)");
                    }

            }else{
                // A missing vars object gives the same placeholder as empty message data.
                contentLabel.setText("CG：--  TG：--");
            }

            nameLabel.setText(bean.Name);
            typeLabel.setText(bean.Type);

            String sImeiPrint = "";
            // Both branches show the full ResourceId after "SN："; a null value throws.
            if(bean.ResourceId.length()>4){
                sImeiPrint = "****" + bean.ResourceId.substring(bean.ResourceId.length()-4);
                snLabel.setText("SN："+bean.ResourceId);
            }else{
                snLabel.setText("SN："+bean.ResourceId);
            }

            // Only the exact text "offline" picks the offline icon; a null State throws.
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

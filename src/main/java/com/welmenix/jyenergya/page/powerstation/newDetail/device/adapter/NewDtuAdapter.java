/*
 * Binds a list of DtuBean records to rows built from item_dtu, showing each device's type, serial
 * number and an online or offline icon. The adapter only creates holders, and each holder finds
 * its three views once in its constructor. On every bind all three views are overwritten, so a
 * recycled row never keeps text or an icon from its previous item.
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

public class NewDtuAdapter extends AppAdapter<DtuBean> {

    public NewDtuAdapter(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public NewDtuAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NewDtuAdapter.ViewHolder();
    }

    private final class ViewHolder extends AppAdapter<?>.ViewHolder {
        ImageView ivStatus;
        TextView nameLabel;
        TextView snLabel;

        private ViewHolder() {
            super(R.layout.item_dtu);
            ivStatus = itemView.findViewById(R.id.ivStatus);
            nameLabel = itemView.findViewById(R.id.nameLabel);
            snLabel = itemView.findViewById(R.id.snLabel);
        }



        @Override
        public void onBindView(int position) {
            DtuBean bean = getItem(position);

            // The row's main label shows the device Type, not a name.
            nameLabel.setText(bean.Type);

            String sImeiPrint = "";
            // Both branches put the full ResourceId after "SN："; a null ResourceId throws here.
            if (bean.ResourceId.length() > 4) {
                sImeiPrint = "****" + bean.ResourceId.substring(bean.ResourceId.length() - 4);
                snLabel.setText("SN：" + bean.ResourceId);
            } else {
                snLabel.setText("SN：" + bean.ResourceId);
            }

            // Only the exact lowercase "offline" picks the offline icon; any other State shows the
            // online icon, and a null State throws.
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

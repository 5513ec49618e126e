/*
 * Binds a list of PowerStationBean items into rows of R.layout.item_power_list for an
 * AppAdapter-based list. Each holder looks up its views once in its constructor, and onBindView
 * fills them from the item at the given position. Photos load through Glide with the DataCenter
 * access token sent as a Bearer header. The figures come from item.varsBean, which
 * PowerStationFragment.queryStation parses from Vars before the list is shown. The link, Wi-Fi and
 * share icons depend on Dtus, Vars and the first Stationtousers entry.
 */
package com.welmenix.jyenergya.page.powerstation.root;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.model.bean.StationVarsBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.text.DecimalFormat;

public class PowerStationAdapter extends AppAdapter<PowerStationBean> {

    /**
     * Kept for Glide.with in onBindView, so image loads are tied to this context.
     */
    Context context;

    public PowerStationAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same holder and layout.
        return new ViewHolder();
    }

    private final class ViewHolder extends AppAdapter<?>.ViewHolder {

        private final ImageView ivPhoto;
        private final TextView tvRongliang;
        private final TextView tvGonglv;
        private final TextView tvTodayFadian;
        private final TextView tvTitle;
        private final TextView tvType;
        private final TextView addressLabel;
        private final ImageView ivShare;
        private final ImageView ivLink;
        private final ImageView ivWifi;


        /**
         * The superclass constructor inflates item_power_list, so each findViewById below searches
         * that row; the press animation is attached once here.
         */
        private ViewHolder() {
            super(R.layout.item_power_list);
            ivPhoto = findViewById(R.id.ivPhoto);
            tvRongliang = findViewById(R.id.tvRongliang);
            tvGonglv = findViewById(R.id.tvGonglv);
            tvTodayFadian = findViewById(R.id.tvTodayFadian);
            tvTitle = findViewById(R.id.tvTitle);
            tvType = findViewById(R.id.tvType);
            addressLabel = findViewById(R.id.addressLabel);
            ivShare = findViewById(R.id.ivShare);
            ivLink = findViewById(R.id.ivLink);
            ivWifi = findViewById(R.id.ivWifi);
            AnimationUtil.setNoStrokeButtonAnimation(getContext(), getItemView());

        }

        @Override
        public void onBindView(int position) {
            // The press animation is set again on every bind, as well as in the constructor.
            AnimationUtil.setNoStrokeButtonAnimation(getContext(), getItemView());

            PowerStationBean item = getItem(position);
            // A non-empty Photo URL is fetched with an Authorization header built from the current
            // DataCenter.accessToken. A null or empty one falls back to the bundled R.mipmap.power
            // image. Both paths use the same center-crop plus 30-pixel rounded-corner transform,
            // so rows with and without photos match.
            if (item.Photo != null && !item.Photo.isEmpty()) {
                GlideUrl glideUrl = new GlideUrl(item.Photo,
                        new LazyHeaders.Builder()
                                .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                                .build());

                Glide.with(context)
                        .load(glideUrl)
                        .transform(new MultiTransformation<>(
                                new CenterCrop(), new RoundedCorners(30)))
                        .into(ivPhoto);
            } else {
                Glide.with(context)
                        .load(R.mipmap.power)
                        .transform(new MultiTransformation<>(
                                new CenterCrop(), new RoundedCorners(30)))
                        .into(ivPhoto);
            }

            tvTitle.setText(item.getName());
            tvRongliang.setText(String.valueOf(item.getCapacity()));
            addressLabel.setText(getItem(position).Address);

            // One decimal place: for example 5 formats as "5.0" and 12.36 as "12.4".
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            // StationType 0 to 3 select stationtype1 to stationtype4; any other value leaves
            // tvType untouched, so a recycled row keeps the text it had before.
            if(getItem(position).StationType==0){
                tvType.setText(getString(R.string.stationtype1));
            }
            else if(getItem(position).StationType==1){
                tvType.setText(getString(R.string.stationtype2));
            }
            else if(getItem(position).StationType==2){
                tvType.setText(getString(R.string.stationtype3));
            }
            else if(getItem(position).StationType==3){
                tvType.setText(getString(R.string.stationtype4));
            }

            // Live figures are shown only when the station has at least one Dtus entry and a Vars
            // string that is not null, not empty and not the literal "null". Dtus must be non-null
            // for the length check.
            if(item.Dtus.length>0&& item.Vars!=null&& item.Vars.length()!=0&&!item.Vars.equals("null")){
                StationVarsBean calcBean = item.varsBean;

                // varsBean is null when parsing never set it. In that case the figures show "--"
                // while the link and Wi-Fi icons are still set below.
                if(calcBean != null){
                    tvTodayFadian.setText(decimalFormat.format(calcBean.calcMessageData.pvGenED));
                    tvGonglv.setText(decimalFormat.format(calcBean.calcMessageData.sPPTl));
                }
                else{
                    tvTodayFadian.setText("--");
                    tvGonglv.setText("--");
                }

                ivLink.setImageResource(R.mipmap.icon_link);
                ivWifi.setVisibility(View.VISIBLE);

                // Only the first Dtus entry decides the Wi-Fi icon. Its State must be non-null,
                // and any value other than exactly "online" shows the offline icon.
                if(item.Dtus[0].State.equals("online")){
                    ivWifi.setImageResource(R.mipmap.icon_online);
                }
                else{
                    ivWifi.setImageResource(R.mipmap.icon_offline);
                }
            }
            else{
                // Without live data, both figures read "--", the link icon switches to
                // icon_offlink and the Wi-Fi icon is removed from layout.
                tvTodayFadian.setText("--");
                tvGonglv.setText("--");
                ivLink.setImageResource(R.mipmap.icon_offlink);
                ivWifi.setVisibility(View.GONE);
            }

            // The share icon shows only when the first Stationtousers entry has a non-zero Right;
            // a null or empty array hides it.
            if(item.Stationtousers!=null&&item.Stationtousers.length>0) {
                if (item.Stationtousers[0].Right==0) {
                    ivShare.setVisibility(View.GONE);
                } else {
                    ivShare.setVisibility(View.VISIBLE);
                }
            }
            else{
                ivShare.setVisibility(View.GONE);
            }
        }
    }

}

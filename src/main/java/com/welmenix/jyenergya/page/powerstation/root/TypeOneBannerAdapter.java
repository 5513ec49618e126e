/*
 * Banner adapter that renders each PowerStationBean as a banner_type_one page through
 * TypeOneHolder. TypeOnePowerFragment passes it PowerStationFragment.stationList itself, and
 * updateUI re-sets it after that list is refilled. The figures come from varsBean.calcMessageData,
 * set earlier by PowerStationFragment.queryStation. The photo and share-icon rules match
 * PowerStationAdapter.
 */
package com.welmenix.jyenergya.page.powerstation.root;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.model.bean.StationVarsBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.youth.banner.adapter.BannerAdapter;

import java.text.DecimalFormat;
import java.util.List;

public class TypeOneBannerAdapter extends BannerAdapter<PowerStationBean, TypeOneHolder> {

    /**
     * Taken from the parent in onCreateHolder, which RecyclerView always calls before binding, so
     * onBindView can use it for colors, strings and Glide.
     */
    Context context;

    public TypeOneBannerAdapter(List<PowerStationBean> mDatas) {
        //设置数据，也可以调用banner提供的方法,或者自己在adapter中实现
        super(mDatas);
    }

    @Override
    public TypeOneHolder onCreateHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new TypeOneHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_type_one, parent, false));
    }

    @Override
    public void onBindView(TypeOneHolder holder, PowerStationBean data, int position, int size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");


        holder.tvStationName.setText(data.Name);

        holder.tvRongliang.setText(String.valueOf(data.Capacity));
        System.out.println(data.Vars);
        // Same live-data test as PowerStationAdapter. When it passes, varsBean is read directly,
        // so queryStation must already have set it for this station.
        if(data.Dtus.length>0&&data.Vars!=null&& data.Vars.length()!=0&&!data.Vars.equals("null")){
            holder.tvStatus.setText(R.string.online);
            holder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.blue));

            StationVarsBean varsBean = data.varsBean;

            holder.tvTodayFadian.setText(decimalFormat.format(varsBean.calcMessageData.pvGenED));
            holder.tvTodayYongdian.setText(decimalFormat.format(varsBean.calcMessageData.ldCnsmDE));

            // Today's money is pvGenED × PowerPrice. For example, 12.0 and 0.5 show "6.0", while a
            // price of 0.01 or less shows "--".
            if(data.PowerPrice>0.01){
                holder.tvTodayMoney.setText(decimalFormat.format(varsBean.calcMessageData.pvGenED * data.PowerPrice));
            }
            else{
                holder.tvTodayMoney.setText("--");
            }
            // The time line is lastUpdate followed by a space and the station's Zone.
            holder.tvTime.setText(varsBean.calcMessageData.lastUpdate+" "+data.Zone);
        }
        else{
            // Without live data, the page shows the gray inProgress status, "--" for every figure
            // and the unknown-time text.
            holder.tvStatus.setText(R.string.inProgress);
            holder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.gray));
            holder.tvTodayFadian.setText("--");
            holder.tvTodayYongdian.setText("--");
            holder.tvTodayMoney.setText("--");
            holder.tvTime.setText(context.getString(R.string.unkonwn_time));
        }
        if (data.Photo != null && !data.Photo.isEmpty()) {
            GlideUrl glideUrl = new GlideUrl(data.Photo,
                    new LazyHeaders.Builder()
                            .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                            .build());
            Glide.with(context)
                    .load(glideUrl)
                    .transform(new MultiTransformation<>(
                            new CenterCrop(), new RoundedCorners(30)))
                    .into(holder.ivBg);
        } else {
            Glide.with(context)
                    .load(R.mipmap.power)
                    .transform(new MultiTransformation<>(
                            new CenterCrop(), new RoundedCorners(30)))
                    .into(holder.ivBg);
        }

        if(data.Stationtousers!=null&&data.Stationtousers.length>0) {
            if (data.Stationtousers[0].Right == 0) {
                holder.ivShare.setVisibility(View.GONE);
            } else {
                holder.ivShare.setVisibility(View.VISIBLE);
            }
        }
        else{
            holder.ivShare.setVisibility(View.GONE);
        }


    }

}

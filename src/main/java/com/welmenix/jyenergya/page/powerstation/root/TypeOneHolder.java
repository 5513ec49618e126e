/*
 * Holds the views of one banner_type_one page, looked up once when the holder is created.
 * TypeOneBannerAdapter.onBindView then sets them on every bind without searching again. The fields
 * are public because the adapter, a separate class, writes to them directly.
 */
package com.welmenix.jyenergya.page.powerstation.root;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;

public class TypeOneHolder extends RecyclerView.ViewHolder {

    public TextView tvStatus;
    public TextView tvStationName;
    public TextView tvTodayFadian;
    public TextView tvTodayYongdian;
    public TextView tvTodayMoney;
    public TextView tvRongliang;
    public ImageView ivBg;
    public TextView tvTime;
    public ImageView ivShare;

    public TypeOneHolder(View view) {
        super(view);
        tvStatus = view.findViewById(R.id.tvStatus);
        tvStationName = view.findViewById(R.id.tvStationName);
        tvTodayFadian = view.findViewById(R.id.tvTodayFadian);
        tvTodayYongdian = view.findViewById(R.id.tvTodayYongdian);
        tvTodayMoney = view.findViewById(R.id.tvTodayMoney);
        tvRongliang = view.findViewById(R.id.tvRongliang);
        ivBg = view.findViewById(R.id.ivBg);
        tvTime = view.findViewById(R.id.tvTime);
        ivShare = view.findViewById(R.id.ivShare);
    }
}

package com.welmenix.jyenergya.page.powerstation.root;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.TitleBarFragment;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.login.LoginActivity;
import com.welmenix.jyenergya.page.powerstation.newDetail.NewDetailActivity;
import com.hjq.base.BaseAdapter;

import java.util.ArrayList;

/**
 * List view of the stations, the alternative to TypeOnePowerFragment's banner. It runs only as
 * a child of PowerStationFragment and shows the parent's stationList.
 */
public class TypeTwoPowerFragment extends TitleBarFragment<HomeActivity> implements BaseAdapter.OnItemClickListener {

    RecyclerView rvStation;

    PowerStationFragment mainFragment;

    /**
     * Null until the view exists; PowerStationFragment checks it before calling refresh.
     */
    PowerStationAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_type_two_power;
    }

    @Override
    protected boolean statusBarDarkFont() {
        return true;
    }

    @Override
    protected void initView() {
        // The adapter holds a copy of the parent's list: queryStation refills that one, then calls
        // refresh().
        mainFragment = ((PowerStationFragment) getParentFragment());
        rvStation = findViewById(R.id.rvStation);
        rvStation.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PowerStationAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(new ArrayList<>(mainFragment.stationList));
        rvStation.setAdapter(adapter);
    }

    @Override
    protected void initData() {

    }

    /**
     * Shows the parent's current stationList again after it was refilled.
     */
    public void refresh() {
        adapter.setData(new ArrayList<>(mainFragment.stationList));
    }

    /**
     * Opening a station requires a login; the row's bean goes whole to NewDetailActivity under
     * "key_for_object", as from the banner view.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        if (!DataCenter.isLogin) {
            startActivity(LoginActivity.class);
            return;
        }
        Intent intent = new Intent(getActivity(), NewDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_object", adapter.getItem(position));
        intent.putExtras(bundle);
        startActivity(intent);
    }
}

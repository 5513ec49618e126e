/*
 * Shows a fixed list of sixteen device labels in a vertical list. When a row is tapped, it toasts
 * that label and opens a bundled web page in SBTitleActivity. initData builds the entries and sets
 * up the RecyclerView with a linear layout and a BleListAdapter. It registers this activity as the
 * click listener before handing the list to the adapter, and onItemClick reads the tapped item
 * back through the adapter by position.
 */
package com.welmenix.jyenergya.page.batterylist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.hjq.base.BaseAdapter;
import com.hjq.toast.Toaster;
import com.hjq.widget.layout.WrapRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BatteryListActivity extends AppActivity implements BaseAdapter.OnItemClickListener {

    /**
     * Backing list handed to the adapter in initData; its sixteen entries cover BP00 to BP07
     * twice, so two rows can show the same text.
     */
    private List<BleItem> chooseList = new ArrayList<>();
    WrapRecyclerView listView;

    private BleListAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_battery_list;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        chooseList.add(new BleItem("设备:[BP00]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP01]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP02]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP03]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP04]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP05]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP06]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP07]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP00]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP01]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP02]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP03]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP04]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP05]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP06]:{-81db}"));
        chooseList.add(new BleItem("设备:[BP07]:{-81db}"));

        listView  = findViewById(R.id.rv_status_list);
        listView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        adapter  = new BleListAdapter(this);
        adapter.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        adapter.setData(chooseList);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // The position comes from the adapter's own click, so getItem returns the same BleItem
        // whose content that row shows; every row opens the same asset page whichever one was
        // tapped.
        Toaster.show(adapter.getItem(position).getContent());
        SBTitleActivity.start(this, "file:///android_asset/web/index.html#/pages/battery/battery");
    }
}

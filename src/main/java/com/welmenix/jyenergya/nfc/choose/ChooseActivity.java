/*
 * Shows a fixed list of device models and opens ScanActivity for the model the user taps. initView
 * sets up a vertical list whose adapter receives mList. initData then fills mList and tells the
 * adapter to redraw. Each tap passes the chosen model's name on to the scanner.
 */
package com.welmenix.jyenergya.nfc.choose;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.page.bind.scan.ScanActivity;
import com.hjq.base.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChooseActivity extends AppActivity implements BaseAdapter.OnItemClickListener {
    RecyclerView recyclerView;
    ChooseBleTypeAdapter adapter;

 private static final String  TAG      = "ChooseActivity";
    List<BleTypeItem> mList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose;
    }

    @Override
    protected void initView() {
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChooseBleTypeAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(mList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Relies on initView having run first, because it calls notifyDataSetChanged on the adapter
     * created there; running it twice would append the five entries again.
     */
    @Override
    protected void initData() {
        mList.add(new BleTypeItem(1, "HSI5500P", R.mipmap.inv));
        mList.add(new BleTypeItem(2, "GV200-60", R.mipmap.demo));
        mList.add(new BleTypeItem(3, "KE-10KL1EF", R.mipmap.k1f));
        mList.add(new BleTypeItem(3, "KE-10KLSUF", R.mipmap.k1f));
        mList.add(new BleTypeItem(4, "GV75-15", R.mipmap.demo));
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks the item up by list position, so the two entries that share id 3 are still told apart;
     * ScanActivity receives the model name as deviceType and the integer 1 as type.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        BleTypeItem data = mList.get(position);
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("deviceType", data.type);
        intent.putExtra("type", 1);
        startActivity(intent);
    }
}

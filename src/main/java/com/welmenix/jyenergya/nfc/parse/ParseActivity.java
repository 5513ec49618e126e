/*
 * Builds a two-column grid of function categories for one device and opens the matching detail
 * screen when a cell is tapped. initData takes the device type from the "deviceType" extra or,
 * failing that, from the ServiceDevice under "device_key". It loads one of five bundled JSON
 * assets for that type, then sorts each message into a per-type list and adds that type's label to
 * mList the first time the type appears. onItemClick reads the tapped label and starts the
 * monitor, control, value, time-setting, history or error screen with the list that belongs to it.
 * A non-null serviceDevice drops the monitor, history and error categories and is passed on to the
 * screens that accept it.
 */
package com.welmenix.jyenergya.nfc.parse;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.nfc.bean.DeviceWrapper;
import com.welmenix.jyenergya.nfc.bean.NFCDevice;
import com.welmenix.jyenergya.nfc.bean.NFCMessage;
import com.welmenix.jyenergya.nfc.parse.control.ControlActivity;
import com.welmenix.jyenergya.nfc.parse.error.ErrorActivity;
import com.welmenix.jyenergya.nfc.parse.history.HistoryActivity;
import com.welmenix.jyenergya.nfc.parse.monitor.MonitorActivity;
import com.welmenix.jyenergya.nfc.parse.time.TimesetActivity;
import com.welmenix.jyenergya.nfc.parse.value.ValueActivity;
import com.welmenix.jyenergya.page.mine.service.choose.ServiceDevice;
import com.welmenix.jyenergya.util.GridSpacingItemDecoration;
import com.welmenix.jyenergya.util.JsonFileReader;
import com.google.gson.Gson;
import com.hjq.base.BaseAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ParseActivity extends AppActivity
        implements BaseAdapter.OnItemClickListener {


    RecyclerView recyclerView;
    ParseAdapter adapter;


    /**
     * Grid labels in the order their message type first appears in the JSON. The contains checks
     * add each label only once, so the position given to onItemClick indexes this list directly.
     */
    List<String> mList = new ArrayList<>();
    /**
     * Messages grouped by type code. Each is declared as ArrayList, which is Serializable, because
     * onItemClick passes it whole as an Intent extra.
     */
    ArrayList<NFCMessage> monitorList = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> value1List = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> value2List = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> value3List = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> value4List = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> value5List = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> value6List = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> value7List = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> value11List = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> eventList = new ArrayList<NFCMessage>();
    ArrayList<NFCMessage> controlList = new ArrayList<NFCMessage>();


    NFCDevice mDevice;

    /**
     * Set only from the "device_key" extra. When it is present, it filters the categories and is
     * forwarded as "device_key".
     */
    ServiceDevice serviceDevice;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_parse;
    }

    @Override
    public void onLeftClick(View view) {
        super.onLeftClick(view);
    }

    @Override
    protected void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        // Two columns, the same count that is passed to GridSpacingItemDecoration below.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        int spacing = 45; // 条目之间的间隔距离
        boolean includeEdge = true; // 是否包括四周的内边距
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacing, includeEdge));
        // The adapter starts with the still-empty mList. initData fills mList and calls
        // notifyDataSetChanged on this adapter, so the adapter must exist before initData runs.
        adapter = new ParseAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(mList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        serviceDevice = (ServiceDevice) getIntent().getSerializableExtra("device_key");
        String typeName = getIntent().getStringExtra("deviceType");
        // An explicit "deviceType" extra takes priority over the service device's Type.
        if (typeName == null && serviceDevice != null) {
            typeName = serviceDevice.Type.toLowerCase();
        }
        try {
            String jsonString = "";
            // Matching ignores case because both the incoming name and each literal are
            // lower-cased. A name that matches none of the five leaves jsonString empty.
            typeName = typeName.toLowerCase();
            if (typeName.equals("HSI5500P".toLowerCase())) {
                jsonString = JsonFileReader.readJsonFileFromAssets(this, "n_hsi5500p.json");
            } else if (typeName.equals("GV200-60".toLowerCase())) {
                jsonString = JsonFileReader.readJsonFileFromAssets(this, "n_gv4860.json");
            } else if (typeName.equals("KE-10KL1EF".toLowerCase())) {
                jsonString = JsonFileReader.readJsonFileFromAssets(this, "n_10kl1ef.json");
            } else if (typeName.equals("KE-10KLSUF".toLowerCase())) {
                jsonString = JsonFileReader.readJsonFileFromAssets(this, "n_10klsuf.json");
            } else if (typeName.equals("GV75-15".toLowerCase())) {
                jsonString = JsonFileReader.readJsonFileFromAssets(this, "n_gv7515.json");
            }


            // Prints the whole asset text to standard output each time the screen opens.
            System.out.println(jsonString);

            // 解析JSON字符串到模型对象
            Gson gson = new Gson();
            // Gson maps the JSON onto DeviceWrapper, and its device.messages list is walked below.
            DeviceWrapper deviceWrapper = gson.fromJson(jsonString, DeviceWrapper.class);
            // An empty jsonString parses to null: the grid then stays empty.
            if (deviceWrapper == null) {
                return;
            }
            List<NFCMessage> messages = deviceWrapper.device.messages;
            for (NFCMessage message : messages) {
                String type = message.type;
                // Type codes are compared as strings: "0" is monitor, "2" is control, "3" to "8"
                // are the value and time-setting groups, "9" is history and "10" is error. Any
                // other code, such as "1", is dropped.
                if (type.equals("0")) {
                    // With a service device the monitor label is never listed, but type 0 messages
                    // still collect in monitorList.
                    if (!mList.contains(getString(R.string.monitor)) && serviceDevice == null) {
                        mList.add(getString(R.string.monitor));
                    }
                    monitorList.add(message);
                } else if (type.equals("2")) {
                    if (!mList.contains(getString(R.string.control))) {
                        mList.add(getString(R.string.control));
                    }
                    controlList.add(message);
                } else if (type.equals("3")) {
                    if (!mList.contains(getString(R.string.value1))) {
                        mList.add(getString(R.string.value1));
                    }
                    value1List.add(message);
                } else if (type.equals("4")) {
                    if (!mList.contains(getString(R.string.value2))) {
                        mList.add(getString(R.string.value2));
                    }
                    value2List.add(message);
                } else if (type.equals("5")) {
                    if (!mList.contains(getString(R.string.value3))) {
                        mList.add(getString(R.string.value3));
                    }
                    value3List.add(message);
                } else if (type.equals("6")) {
                    if (!mList.contains(getString(R.string.value4))) {
                        mList.add(getString(R.string.value4));
                    }
                    value2List.add(message);
                } else if (type.equals("7")) {
                    if (!mList.contains(getString(R.string.value5))) {
                        mList.add(getString(R.string.value5));
                    }
                    // Label numbers and list numbers are offset here. The value5 label holds
                    // value4List and the value6 label holds value5List, and onItemClick uses the
                    // same pairing.
                    value4List.add(message);
                } else if (type.equals("8")) {
                    if (!mList.contains(getString(R.string.value6))) {
                        mList.add(getString(R.string.value6));
                    }
                    value5List.add(message);
                } else if (type.equals("9") && serviceDevice == null) {
                    if (!mList.contains(getString(R.string.value7))) {
                        mList.add(getString(R.string.value7));
                    }
                    value6List.add(message);
                } else if (type.equals("10") && serviceDevice == null) {
                    if (!mList.contains(getString(R.string.value8))) {
                        mList.add(getString(R.string.value8));
                    }
                    value7List.add(message);
                } else if (type.equals("11")) {
                    // 类型11暂不显示
                }
            }

            // Redraws the grid once, after every label has been added.
            adapter.notifyDataSetChanged();
        } catch (IOException e) {
            // A failed asset read happens before any label is added, so it is logged and the grid
            // stays empty.
            e.printStackTrace();

        }
    }

    /**
     * {@link BaseAdapter.OnItemClickListener}
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // The label text alone decides the target screen. Example: if the first message in the
        // JSON has type 2, position 0 holds the control label and opens ControlActivity with
        // controlList.
        String info = mList.get(position);
        if (info.equals(getString(R.string.monitor))) {
            Intent intent = new Intent(this, MonitorActivity.class);
            intent.putExtra("monitorList", monitorList);
            intent.putExtra("device_key", serviceDevice);
            startActivity(intent);
        } else if (info.equals(getString(R.string.control))) {
            Intent intent = new Intent(this, ControlActivity.class);
            intent.putExtra("controlList", controlList);
            intent.putExtra("device_key", serviceDevice);
            startActivity(intent);
        } else if (info.equals(getString(R.string.value1))) {
            Intent intent = new Intent(this, ValueActivity.class);
            intent.putExtra("name", info);
            intent.putExtra("valueList", value1List);
            intent.putExtra("device_key", serviceDevice);
            startActivity(intent);
        } else if (info.equals(getString(R.string.value2)) || info.equals(getString(R.string.value4))) {
            Intent intent = new Intent(this, ValueActivity.class);
            intent.putExtra("name", info);
            intent.putExtra("valueList", value2List);
            intent.putExtra("device_key", serviceDevice);
            startActivity(intent);
        } else if (info.equals(getString(R.string.value3))) {
            Intent intent = new Intent(this, ValueActivity.class);
            intent.putExtra("name", info);
            intent.putExtra("valueList", value3List);
            intent.putExtra("device_key", serviceDevice);
            startActivity(intent);
        } else if (info.equals(getString(R.string.value5))) {
            Intent intent = new Intent(this, ValueActivity.class);
            intent.putExtra("name", info);
            intent.putExtra("valueList", value4List);
            intent.putExtra("device_key", serviceDevice);
            startActivity(intent);
        } else if (info.equals(getString(R.string.value6))) {
            // Time settings go to TimesetActivity under the key "timeList" rather than
            // "valueList".
            Intent intent = new Intent(this, TimesetActivity.class);
            intent.putExtra("name", info);
            intent.putExtra("timeList", value5List);
            intent.putExtra("device_key", serviceDevice);
            startActivity(intent);
        } else if (info.equals(getString(R.string.value7))) {
            // The history and error screens get no "device_key". Their labels exist only when
            // serviceDevice is null anyway.
            Intent intent = new Intent(this, HistoryActivity.class);
            intent.putExtra("name", info);
            intent.putExtra("historyList", value6List);
            startActivity(intent);
        } else if (info.equals(getString(R.string.value8))) {
            Intent intent = new Intent(this, ErrorActivity.class);
            intent.putExtra("name", info);
            intent.putExtra("errorList", value7List);
            startActivity(intent);
        } else if (info.equals(getString(R.string.value11))) {
            Intent intent = new Intent(this, ValueActivity.class);
            intent.putExtra("name", info);
            intent.putExtra("valueList", value11List);
            intent.putExtra("device_key", serviceDevice);
            startActivity(intent);
        }

    }


}

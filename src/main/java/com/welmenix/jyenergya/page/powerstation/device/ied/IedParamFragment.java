/*
 * Shows the latest parameter readings of one IED as a list, built from two requests made in order.
 * initData asks the server for the IED's type, whose Schema string is decoded a second time into
 * the variables kept in schemaVars. Only after that is the latest message requested, and each
 * message key that matches a variable's Name becomes a row carrying that variable's formatted
 * value. The rows replace the contents of mList on the UI thread, and the adapter shares that same
 * list. Pull-to-refresh repeats the message request, or repeats the type request while no schema
 * has loaded.
 */
package com.welmenix.jyenergya.page.powerstation.device.ied;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.app.AppFragment;
import com.welmenix.jyenergya.model.bean.DeviceDataBean;
import com.welmenix.jyenergya.model.bean.DeviceTypeBean;
import com.welmenix.jyenergya.model.bean.DtuTypeBean;
import com.welmenix.jyenergya.model.bean.IedBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.page.powerstation.device.mppt.model.MPPTBean;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.hjq.base.BaseAdapter;
import com.hjq.toast.Toaster;
import com.hjq.widget.layout.SettingBar;
import com.hjq.widget.layout.WrapRecyclerView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item clicks and the load-more gesture are wired up, but neither changes the data. Only refresh
 * triggers new requests.
 */
public class IedParamFragment extends AppFragment<AppActivity> implements BaseAdapter.OnItemClickListener, OnRefreshLoadMoreListener {

    private SmartRefreshLayout mRefreshLayout;

    private IedParamAdapter adapter;
    WrapRecyclerView paramView;
    /**
     * This is the same list object handed to the adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<DeviceDataBean> mList = new ArrayList<>();
    /**
     * The variables declared by the type schema, empty until the type request succeeds. The same
     * DeviceDataBean objects are reused for every message, so each message overwrites their value
     * fields.
     */
    private List<DeviceDataBean> schemaVars = new ArrayList<>();

    private PowerStationBean powerStationBean;
    private IedBean iedBean;

    SettingBar timeBar;

    /**
     * The system uses this one when it makes the page anew; the station and IED then come back
     * from the arguments the other constructor put them in.
     */
    public IedParamFragment() {}

    /**
     * The beans are kept in fields for immediate use and also copied into the arguments bundle, so
     * that a page rebuilt through the empty constructor can restore them in initView.
     */
    IedParamFragment(PowerStationBean bean, IedBean iedBean) {
        this.powerStationBean = bean;
        this.iedBean = iedBean;
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_station", bean);
        bundle.putSerializable("key_for_ied", iedBean);
        setArguments(bundle);
    }

    public static IedParamFragment newInstance(PowerStationBean bean, IedBean iedBean) {
        return new IedParamFragment(bean, iedBean);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_mppt_param;
    }

    @Override
    protected void initView() {
        // A null IED means the page came through the empty constructor, so both beans are read
        // back from the arguments.
        if (iedBean == null) {
            powerStationBean = (PowerStationBean) getArguments().getSerializable("key_for_station");
            iedBean = (IedBean) getArguments().getSerializable("key_for_ied");
        }
        mRefreshLayout = findViewById(R.id.rl_status_refresh);
        paramView = findViewById(R.id.paramView);
        timeBar = findViewById(R.id.timeBar);
    }

    @Override
    protected void initData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        paramView.setLayoutManager(layoutManager);

        adapter = new IedParamAdapter(getContext());
        adapter.setOnItemClickListener(this);
        // The adapter receives mList itself, so later in-place edits to mList show after
        // notifyDataSetChanged.
        adapter.setData(mList);
        paramView.setAdapter(adapter);


        mRefreshLayout.setOnRefreshLoadMoreListener(this);
        // Starts the type-then-message chain; the message request is made from inside the type
        // callback.
        queryIedType();

    }


    /**
     * Touches the adapter, so it must be called on the UI thread.
     */
    void updateUI() {
        adapter.setData(mList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // There is no paging. The footer is simply closed after one second.
        postDelayed(() -> {
            mRefreshLayout.finishLoadMore();
        }, 1000);
    }


    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        postDelayed(() -> {
            // Until the type schema has loaded there are no variables to match message keys
            // against, so the refresh asks for the schema again, which reads the message when it
            // comes.
            if (schemaVars.size() != 0) {
                queryIedMessage();

            } else {
                queryIedType();
            }
            // The refresh indicator closes as soon as the request is queued, not when its response
            // arrives.
            mRefreshLayout.finishRefresh();
        }, 1000);
    }

    private void queryIedMessage() {
        OkHttpClient client = new OkHttpClient();
        // The dialog is hidden in both callbacks, so every request that gets a response or fails
        // closes it.
        showDialog();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "ied/" + iedBean.ResourceId + "/latestMessage")
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // 处理失败情况
                hideDialog();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 处理成功返回的响应
                hideDialog();
                // The body is read before the status check, so an error body can be shown in the
                // toast below.
                String json = response.body().string();
                if (response != null && response.isSuccessful()) {
                    if (json != null && !json.isEmpty()) {
                        Gson gson = new Gson();
                        MPPTBean bean = gson.fromJson(json, MPPTBean.class);
                        // Collected in a list of their own, which replaces mList on the UI
                        // thread, so a message with no matching keys leaves the list empty.
                        List<DeviceDataBean> rows = new ArrayList<>();
                        try {
                            // A missing MessageData counts as not valid JSON.
                            JSONObject jsonObject = new JSONObject(SafetyUtils.safeGet(bean.MessageData));

                            // One decimal place. For example, 12.34 becomes "12.3" and 230 becomes
                            // "230.0".
                            DecimalFormat decimalFormat = new DecimalFormat("0.0");
                            Iterator<String> keys = jsonObject.keys();
                            // Определяем пары ключ-значение
                            while (keys.hasNext()) {
                                String key = keys.next();
                                System.out.println("Key: " + key + ", Value: " + jsonObject.get(key));
                                // Every key is compared with every schema variable. Rows therefore
                                // come in the order the message's keys are iterated, not in schema
                                // order, and two variables sharing a Name would both be added.
                                for (int i = 0; i < schemaVars.size(); i++) {
                                    DeviceDataBean data = schemaVars.get(i);
                                    if (data.Name.equals(key)) {
                                        // A JSON null is shown as "0" whatever the variable's
                                        // type.
                                        if (jsonObject.isNull(key)) {
                                            data.value = "0";
                                        } else {
                                            // Types 5 and 6 keep strings as sent and format
                                            // numbers with one decimal. DataType is parsed as an
                                            // integer each time it is tested.
                                            if (Integer.valueOf(data.DataType) > 4 && Integer.valueOf(data.DataType) < 7) {
                                                if (jsonObject.get(key) instanceof String) {
                                                    data.value = (String) jsonObject.get(key);
                                                } else {
                                                    data.value = decimalFormat.format(jsonObject.get(key));
                                                }
                                            }
                                            if (Integer.valueOf(data.DataType) > 0 && Integer.valueOf(data.DataType) < 5) {
                                                // Types 1 to 4 use the raw value's text. For
                                                // example, 17 becomes "17" and true becomes "true".
                                                data.value = String.valueOf(jsonObject.get(key));
                                            }
                                            // Types 7, 8 and 10 also use the raw text. For any
                                            // other type, the value is not set here and keeps
                                            // whatever it held before.
                                            if (Integer.valueOf(data.DataType) == 7 || Integer.valueOf(data.DataType) == 8 || Integer.valueOf(data.DataType) == 10) {
                                                data.value = String.valueOf(jsonObject.get(key));
                                            }
                                        }
                                        // A matched variable is added even when its type set no
                                        // value, so it shows its previous value.
                                        rows.add(data);
                                    }
                                }
                            }
                            // OkHttp runs this callback on a background thread, so the adapter and
                            // views must be updated on the UI thread, unless the page was left.
                            FragmentActivity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mList.clear();
                                    mList.addAll(rows);
                                    updateUI();
                                    // The time bar shows the message's Date_Time exactly as
                                    // received, after the last-update label.
                                    timeBar.setLeftText(activity.getString(R.string.last_update) + bean.Date_Time);
                                }
                            });
                        } catch (JSONException e) {
                            // MessageData that is not valid JSON leaves the rows as they were.
                            return;
                        }
                    } else {
                        Toaster.show("no data");
                    }
                } else {
                    // On a non-success status, the server's body text is shown to the user.
                    Toaster.show(SafetyUtils.safeGet(json));
                }

            }
        });
    }

    /**
     * Unlike the message request, this one shows no dialog, yet its callbacks still call
     * hideDialog.
     */
    public void queryIedType() {

        // 创建OkHttpClient实例
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "ied/" + iedBean.ResourceId + "/type")
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        Call call = client.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 处理成功返回的响应
                hideDialog();
                String json = response.body().string();
                if (response != null && response.isSuccessful()) {
                    if (json != null && !json.isEmpty()) {
                        Gson gson = new Gson();
                        // The type response carries its Schema as a JSON string, which is decoded
                        // again on the next lines.
                        DtuTypeBean bean = gson.fromJson(json, DtuTypeBean.class);
                        // With a missing or empty Schema, schemaVars stays empty and no message is
                        // requested. A later refresh then retries this type request.
                        if (bean.Schema != null && !bean.Schema.isEmpty()) {
                            DeviceTypeBean deviceItem = gson.fromJson(bean.Schema, DeviceTypeBean.class);

                            if (deviceItem != null) {
                                // Copied into a new ArrayList, replacing the previous list, so a
                                // reload of the type discards earlier values.
                                schemaVars = new ArrayList<>(Arrays.asList(deviceItem.Device.Vars));
                                // The message is requested only once the variables exist, since
                                // the rows are built by matching against them.
                                queryIedMessage();
                            }
                        }
                    } else {
                        Toaster.show("no data");
                    }
                } else {
                    Toaster.show(SafetyUtils.safeGet(json));
                }
            }
        });
    }


    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {

    }
}

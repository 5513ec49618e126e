/*
 * Shows the latest MPPT readings of one DTU as a refreshable list. Loading happens in two chained
 * GET requests: the first fetches the DTU type and unpacks its schema into the list of known
 * variables, and only on success does the second fetch the latest message, whose keys are matched
 * against those variables to build the rows. The schema list is state shared between the two
 * requests, and on refresh it decides which one to start. Rows reach the adapter on the UI thread
 * through mList, the same list object the adapter is given in initData.
 */
package com.welmenix.jyenergya.page.powerstation.device.mppt;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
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
import com.welmenix.jyenergya.model.bean.DtuBean;
import com.welmenix.jyenergya.model.bean.DtuTypeBean;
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
 * Acts as its own item-click and refresh/load-more listener; both are registered in initData.
 */
public class MpptParamFragment extends AppFragment<AppActivity> implements BaseAdapter.OnItemClickListener, OnRefreshLoadMoreListener {


    WrapRecyclerView paramView;
    SettingBar timeBar;

    private SmartRefreshLayout mRefreshLayout;

    private MpptParamAdapter adapter;
    /**
     * mList is what the adapter shows; it is cleared and refilled in place and never replaced
     * after construction.
     */
    private List<DeviceDataBean> mList ;
    /**
     * Its entries are also the row objects, so each message read overwrites their value fields,
     * and the rows on screen point at these same objects.
     */
    private List<DeviceDataBean> schemaVars ;

    private PowerStationBean powerStationBean;

    private DtuBean dtuBean;


    /**
     * The system uses this one when it makes the page anew; the station and DTU then come back
     * from the arguments the other constructor put them in.
     */
    public MpptParamFragment(){
        mList = new ArrayList<>();
        schemaVars = new ArrayList<>() ;
    }

    /**
     * Keeps the station and DTU in fields for immediate use and also in the arguments bundle, so a
     * copy restored by the system can read them back in initView.
     */
    MpptParamFragment(PowerStationBean bean, DtuBean dtuBean){
        mList = new ArrayList<>();
        schemaVars = new ArrayList<>() ;
        powerStationBean = bean ;
        this.dtuBean = dtuBean ;
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_station", bean);
        bundle.putSerializable("key_for_dtu", dtuBean);
        setArguments(bundle);
    }

    public static MpptParamFragment newInstance(PowerStationBean bean, DtuBean dtuBean) {
        return new MpptParamFragment(bean, dtuBean);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_mppt_param;
    }

    @Override
    protected void initView() {
        // A null dtuBean means the no-argument constructor was used, so both beans are read back
        // under the keys the other constructor stored them with.
        if (dtuBean == null) {
            powerStationBean = (PowerStationBean) getArguments().getSerializable("key_for_station");
            dtuBean = (DtuBean) getArguments().getSerializable("key_for_dtu");
        }
        mRefreshLayout = findViewById(R.id.rl_status_refresh) ;
        paramView = findViewById(R.id.paramView);
        timeBar = findViewById(R.id.timeBar);
    }

    @Override
    protected void initData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        paramView.setLayoutManager(layoutManager);

        adapter = new MpptParamAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(mList);
        paramView.setAdapter(adapter);

        mRefreshLayout.setOnRefreshLoadMoreListener(this);

        // Starts the two-step load; the message request only follows a successful type response.
        queryMpptType() ;
    }

    public void queryMpptType() {
        // A new client is built for every request.
        OkHttpClient client = new OkHttpClient();

        showDialog();
        // The type endpoint is keyed by the DTU's ResourceId and sends the current access token as
        // a bearer header.
        String url = AppConfig.getHostUrl() + "dtu/" + dtuBean.ResourceId + "/type";
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request only closes the dialog; schemaVars stays empty, so the next
                // refresh tries this request again.
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String responseBody = response.body().string();
                if (response != null && response.isSuccessful()){
                    if (responseBody == null || responseBody.isEmpty()){
                        Toaster.show("no data");
                        return;
                    }
                    Gson gson = new Gson() ;
                    DtuTypeBean typeBean = gson.fromJson(responseBody, DtuTypeBean.class) ;
                    if (typeBean.Schema != null && !typeBean.Schema.isEmpty()){
                        // Schema is JSON held in a string field, so it needs a second parse into
                        // the device type; a null or empty schema ends the load here with no
                        // message request.
                        DeviceTypeBean deviceBean = gson.fromJson(typeBean.Schema, DeviceTypeBean.class) ;
                        if (deviceBean != null){
                            // schemaVars holds the schema variables. It must be filled before
                            // queryDtuMessage runs, because only message keys that match one of
                            // these names are shown.
                            schemaVars = new ArrayList<>(Arrays.asList(deviceBean.Device.Vars));
                            queryDtuMessage();
                        }
                    }
                }else{
                    // On an error status the raw response body is used as the toast text.
                    Toaster.show(SafetyUtils.safeGet(responseBody));
                }
            }
        });
    }

    /**
     * Called on the UI thread after mList is refilled; it hands the list back to the adapter and
     * redraws every row.
     */
    void updateUI(){
        adapter.setData(mList);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Nothing more is loaded; after one second the load-more spinner is simply closed.
        postDelayed(() -> {
            mRefreshLayout.finishLoadMore() ;
        },1000) ;
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        postDelayed(() -> {
            // Refresh re-reads the message once the schema has loaded; until then it asks for the
            // schema again, which reads the message when it comes.
            if (schemaVars.size() != 0){
                queryDtuMessage();
            } else {
                queryMpptType();
            }
            // The refresh spinner closes as soon as the request is started, not when its response
            // arrives.
            mRefreshLayout.finishRefresh() ;
        },1000) ;
    }

    /**
     * Fetches the DTU's latest message and turns each field whose key names a schema variable into
     * a row.
     */
    private void queryDtuMessage(){
        OkHttpClient client = new OkHttpClient() ;

        showDialog();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "dtu/" + dtuBean.ResourceId + "/latestMessage")
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                hideDialog();
                String responseBody = response.body().string();
                if (response != null && response.isSuccessful()){
                    if (responseBody == null || responseBody.isEmpty()){
                        Toaster.show("no data");
                        return;
                    }
                    Gson gson = new Gson() ;
                    MPPTBean bean = gson.fromJson(responseBody, MPPTBean.class) ;
                    // The rows are collected in a list of their own here; mList takes them on the
                    // UI thread.
                    List<DeviceDataBean> rows = new ArrayList<>();

                    try {
                        // MessageData is also JSON carried as a string, so it is parsed
                        // separately. A missing one counts as not valid JSON.
                        JSONObject jsonObject = new JSONObject(SafetyUtils.safeGet(bean.MessageData)) ;
                        DecimalFormat decimalFormat = new DecimalFormat("0.0") ;
                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            System.out.println("Key: " + key + ", Value: " + jsonObject.get(key));
                            // Each key is checked against every variable, so a key matching two
                            // variables of the same name adds two rows, and keys with no matching
                            // variable are dropped; row order follows the order in which the JSON
                            // keys are iterated.
                            for (int i=0; i<schemaVars.size(); ++i){
                                DeviceDataBean varsBean = schemaVars.get(i) ;
                                if (varsBean.Name.equals(key)){
                                    if (jsonObject.isNull(key)) {
                                        // A JSON null is shown as "0".
                                        varsBean.value = "0" ;
                                    }else {
                                        // DataType 5 and 6 are the only formatted types: a number
                                        // gets one decimal place, e.g. 12.34 becomes "12.3", while
                                        // a string value is kept as sent.
                                        if (Integer.valueOf(varsBean.DataType) > 4 && Integer.valueOf(varsBean.DataType) < 7){
                                            if (jsonObject.get(key) instanceof String) {
                                                varsBean.value = (String) jsonObject.get(key) ;
                                            }else {
                                                varsBean.value = decimalFormat.format(jsonObject.get(key)) ;
                                            }
                                        }else {
                                            // Every other type is shown through String.valueOf,
                                            // e.g. an integer 230 becomes "230".
                                            varsBean.value = String.valueOf(jsonObject.get(key));
                                        }
                                    }
                                    // The row is the schema variable object itself, not a copy.
                                    rows.add(varsBean) ;
                                }
                            }
                        }

                        // OkHttp callbacks run off the main thread, so the views are only touched
                        // on the UI thread, and not at all once the page has been left.
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mList.clear();
                                mList.addAll(rows);
                                // The time text is the last-update string with the message's
                                // Date_Time appended directly after it.
                                timeBar.setLeftText(activity.getString(R.string.last_update) + bean.Date_Time);
                                updateUI() ;
                            }
                        });
                    }catch (JSONException e){
                        // MessageData that is not valid JSON leaves the rows as they were.
                        return;
                    }


                }else{
                    Toaster.show(SafetyUtils.safeGet(responseBody));
                }
            }
        });
    }

    /**
     * Taps on rows are ignored.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
    }
}

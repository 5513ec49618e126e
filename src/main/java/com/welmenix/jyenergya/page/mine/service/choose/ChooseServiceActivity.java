/*
 * Lets the user pick a device. It first loads the signed-in user's stations, then loads a
 * station's devices into that row when the row is tapped. Both requests go through OkHttp with the
 * bearer token from DataCenter, get their callbacks off the main thread, and post parsed results
 * back through a main-looper Handler. stationList is the one list shared with ChooseSeviceAdapter.
 * It and each station's children list are changed in place and then followed by updateUI, which
 * toggles the empty view and redraws. The type extra read in initView goes to the adapter, which
 * uses it to decide where a chosen device is sent.
 */
package com.welmenix.jyenergya.page.mine.service.choose;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.model.bean.DtuBean;
import com.welmenix.jyenergya.model.bean.IedBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.model.bean.TempStationBean;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.hjq.base.BaseAdapter;
import com.hjq.toast.Toaster;
import com.hjq.widget.layout.WrapRecyclerView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ChooseServiceActivity extends AppActivity implements BaseAdapter.OnItemClickListener {

    WrapRecyclerView powerView;
    LinearLayout emptyView;
    ChooseSeviceAdapter adapter;
    SmartRefreshLayout mRefreshLayout;
    public List<PowerStationBean> selectList = new ArrayList<>();

    String stationListStr = "";

    List<ChooseDeviceItem> stationList = new ArrayList<>();
    int type = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_service;
    }

    @Override
    protected void initView() {
        powerView = findViewById(R.id.powerView);
        emptyView = findViewById(R.id.emptyView);
        // A missing extra gives 0. The adapter opens the repair upload screen for 0 and the parse
        // screen for 1, and ignores taps for any other value.
        type = getIntent().getIntExtra("type", 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        powerView.setLayoutManager(layoutManager);
        adapter = new ChooseSeviceAdapter(getContext(), type);
        adapter.setOnItemClickListener(this);
        adapter.setData(stationList);
        powerView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        queryStation();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // position indexes stationList directly, which matches the adapter because both hold the
        // same list. Each tap fetches that station's devices again, even if they are already
        // loaded.
        queryIedList(stationList.get(position));
    }

    /**
     * Fetches the user's stations and turns each into a ChooseDeviceItem carrying only a name and
     * id. Devices are loaded later, one station at a time. The progress dialog is hidden in both
     * callbacks before any parsing.
     */
    public void queryStation() {
        showDialog();

        Handler handler = new Handler(Looper.getMainLooper());
        // A new client is built per call. enqueue delivers its callbacks on OkHttp's background
        // threads, which is why list and view changes go through the Handler created above.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "user/stations")
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure only hides the dialog, and the list and empty view stay as
                // they were.
                hideDialog();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                hideDialog();
                if (response != null && response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        stationListStr = responseBody.string();
                        // An empty body or the JSON literal null means no stations. A toast is
                        // shown and the current list is left untouched, so earlier rows stay
                        // visible.
                        if (stationListStr == null || stationListStr.isEmpty() || stationListStr.equals("null")) {
                            Toaster.show("no data");
                        } else {
                            List<ChooseDeviceItem> stations = new ArrayList<>();
                            Gson gson = new Gson();
                            // The body must be a JSON array. Each element becomes one row in
                            // server order, so a three-station reply gives three rows, each with
                            // the empty children list from the no-argument constructor.
                            PowerStationBean[] stationTemp = gson.fromJson(stationListStr, PowerStationBean[].class);
                            for (int i = 0; i < stationTemp.length; i++) {
                                PowerStationBean stationBean = stationTemp[i];
                                ChooseDeviceItem chooseDeviceItem = new ChooseDeviceItem();
                                chooseDeviceItem.stationName = stationBean.Name;
                                chooseDeviceItem.stationId = stationBean.ResourceId;
                                stations.add(chooseDeviceItem);
                            }
                            // The list is cleared and refilled in place rather than reassigned, so
                            // the adapter given it in initView still holds it; this happens on the
                            // main thread, where the adapter reads it.
                            handler.post(() -> {
                                stationList.clear();
                                stationList.addAll(stations);
                                updateUI();
                            });
                        }
                    }
                } else {
                    Toaster.show(stationListStr);
                }
            }
        });
    }

    /**
     * Loads one station's devices from its ieds endpoint and flattens the reply into that
     * station's children. DTUs of two categories become entries themselves, and every IED under
     * any DTU becomes an entry. For example, a DTU in the third branch with one IED yields the DTU
     * entry followed by the IED entry.
     */
    private void queryIedList(ChooseDeviceItem bean) {
        showDialog();
        Handler handler = new Handler(Looper.getMainLooper());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "station/" + bean.stationId + "/ieds")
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
                // The body is read before the success check so that its text can also be shown
                // when the request fails.
                String result = response.body().string();
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(result));
                    return;
                }
                Gson gson = new Gson();
                hideDialog();
                // Collected into a new list that replaces the station's children on the main
                // thread, so an empty or unmatched result leaves the station with no devices shown.
                List<ServiceDevice> children = new ArrayList<>();
                // Only the first element of the reply array is used, and any further elements are
                // ignored.
                TempStationBean[] stationBeans = gson.fromJson(result, TempStationBean[].class);
                if (stationBeans != null && stationBeans.length > 0) {
                    DtuBean[] dtuBeans = stationBeans[0].Dtus;
                    if (dtuBeans.length > 0) {
                        for (int j = 0; j < dtuBeans.length; j++) {
                            DtuBean dtuBean = dtuBeans[j];
                            ServiceDevice deviceBean = new ServiceDevice();

                            // A DTU in this category is listed itself, with its category copied
                            // and with dtuId and iedId both set to its own ResourceId.
                            if (dtuBean.category.equals("太阳能充放电控制器")) {
                                deviceBean.ResourceId = dtuBean.ResourceId;
                                deviceBean.Type = dtuBean.Type;
                                deviceBean.Name = dtuBean.Name;
                                deviceBean.State = dtuBean.State;
                                deviceBean.category = dtuBean.category;
                                deviceBean.dtuId = dtuBean.ResourceId;
                                deviceBean.iedId = dtuBean.ResourceId;
                                children.add(deviceBean);
                            } else if (dtuBean.category.equals("采集棒")) {
                                // the collector itself is not listed, only its ieds
                            } else if (dtuBean.category.equals("逆变器")) {
                                // Listed the same way as the first branch, except that category is
                                // not copied, so it stays null on this entry.
                                deviceBean.Name = dtuBean.Name;
                                deviceBean.ResourceId = dtuBean.ResourceId;
                                deviceBean.State = dtuBean.State;
                                deviceBean.Type = dtuBean.Type;
                                deviceBean.dtuId = dtuBean.ResourceId;
                                deviceBean.iedId = dtuBean.ResourceId;
                                children.add(deviceBean);
                            }

                            // Runs for every DTU whatever its category. A DTU of the skipped
                            // category with two IEDs therefore adds two entries and none for
                            // itself.
                            IedBean[] iedBeans = dtuBean.Ieds;
                            if (iedBeans.length > 0) {
                                for (int i = 0; i < iedBeans.length; i++) {
                                    IedBean iedBean = iedBeans[i];
                                    deviceBean = new ServiceDevice();
                                    deviceBean.ResourceId = iedBean.ResourceId;
                                    deviceBean.Type = iedBean.Type;
                                    deviceBean.Name = iedBean.Name;
                                    deviceBean.State = iedBean.State;
                                    // Each IED entry carries its parent DTU's category, and the
                                    // DTU's ResourceId as dtuId, while iedId is the IED's own
                                    // ResourceId.
                                    deviceBean.category = dtuBean.category;
                                    deviceBean.iedId = iedBean.ResourceId;
                                    deviceBean.dtuId = dtuBean.ResourceId;
                                    children.add(deviceBean);
                                }
                            }
                        }
                    }
                }
                // bean is the same object held in stationList, so refilling its children here and
                // redrawing shows the new devices under the tapped row. An empty result clears
                // that row's devices.
                handler.post(() -> {
                    bean.children.clear();
                    bean.children.addAll(children);
                    updateUI();
                });
            }
        });
    }


    /**
     * Touches views, so it runs on the main thread; both load paths call it from Handler posts.
     * The empty view follows only the number of stations, not whether any station has devices.
     */
    public void updateUI() {
        if (stationList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // A full redraw rebinds every station row, and each bind builds a fresh inner adapter over
        // that station's children.
        adapter.notifyDataSetChanged();

    }

}

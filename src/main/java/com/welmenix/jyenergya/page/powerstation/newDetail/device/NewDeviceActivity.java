/*
 * Lists a station's devices in three sections, MPPT, DTU and IED, and lets the user open or delete
 * them. initView builds the three lists, each adapter bound to its own list field; initData reads
 * the station from the intent and calls queryDevices. That GET returns a device tree whose first
 * station's DTU entries are sorted into the three lists by category, with nested IEDs flattened
 * into the IED list; on the main thread the lists are refilled and updateUI shows or hides each
 * section. A tap opens the matching detail screen, a long press confirms and calls deleteDtu, and
 * a successful delete calls queryDevices again.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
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
import com.welmenix.jyenergya.page.powerstation.device.dtu.DtuActivity;
import com.welmenix.jyenergya.page.powerstation.device.ied.IedActivity;
import com.welmenix.jyenergya.page.powerstation.device.mppt.MpptActivity;
import com.welmenix.jyenergya.page.powerstation.device.mppt.model.MPPTMessageDataBean;
import com.welmenix.jyenergya.page.powerstation.newDetail.device.adapter.NewDtuAdapter;
import com.welmenix.jyenergya.page.powerstation.newDetail.device.adapter.NewIedAdapter;
import com.welmenix.jyenergya.page.powerstation.newDetail.device.adapter.NewMpptAdapter;
import com.welmenix.jyenergya.page.ui.dialog.MessageDialog;
import com.welmenix.jyenergya.util.GridSpacingItemDecoration;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.welmenix.jyenergya.widget.MaxHeightRecyclerView;
import com.google.gson.Gson;
import com.hjq.base.BaseAdapter;
import com.hjq.base.BaseDialog;
import com.hjq.toast.Toaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Receives item clicks and long clicks from all three adapters; the recyclerView argument is what
 * tells the lists apart.
 */
public class NewDeviceActivity extends AppActivity implements BaseAdapter.OnItemClickListener, BaseAdapter.OnItemLongClickListener {

    /**
     * From the intent extra "key_for_object"; its ResourceId builds the device query URL and the
     * whole object is passed on to the detail screens.
     */
    PowerStationBean powerStationBean;

    MaxHeightRecyclerView rvDtu, rvIed, rvMppt;
    LinearLayout llDtu, llIed, llMppt;

    NewIedAdapter newIedAdapter;
    NewDtuAdapter newDtuAdapter;
    NewMpptAdapter newMpptAdapter;

    List<IedBean> iedList = new ArrayList<>();
    List<DtuBean> dtuList = new ArrayList<>();
    /**
     * MPPT devices arrive as DTU entries, so this list holds DtuBean rather than its own type.
     */
    List<DtuBean> mpptList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_device;
    }

    @Override
    protected void initView() {
        initDtu();
        initIed();
        initMppt();
    }

    @Override
    protected void initData() {
        powerStationBean = (PowerStationBean) getIntent().getSerializableExtra("key_for_object");
        queryDevices();
    }

    /**
     * Used only by the DTU list, which is laid out as a two-column vertical grid.
     */
    GridLayoutManager gridLayoutManager;

    protected void initDtu() {
        rvDtu = findViewById(R.id.rvDtu);
        llDtu = findViewById(R.id.llDtu);
        rvDtu.setMaxHeight(800);
        gridLayoutManager = new GridLayoutManager(this,2,GridLayoutManager.VERTICAL,false);
        rvDtu.setLayoutManager(gridLayoutManager);
        rvDtu.addItemDecoration(new GridSpacingItemDecoration(2,45,true));

        newDtuAdapter = new NewDtuAdapter(this);
        newDtuAdapter.setOnItemClickListener(this);
        newDtuAdapter.setOnItemLongClickListener(this);
        // Each adapter gets the list instance that queryDevices clears and refills on the main
        // thread, so a notify call is enough to redraw.
        newDtuAdapter.setData(dtuList);
        rvDtu.setAdapter(newDtuAdapter);
    }

    protected void initIed() {
        rvIed = findViewById(R.id.rvIed);
        llIed = findViewById(R.id.llIed);
        rvIed.setMaxHeight(800);
        rvIed.setLayoutManager(new LinearLayoutManager(getActivity()));
        newIedAdapter = new NewIedAdapter(getContext());
        newIedAdapter.setOnItemClickListener(this);
        newIedAdapter.setOnItemLongClickListener(this);
        // Each list field is bound once here; later loads change its contents, never the
        // reference.
        newIedAdapter.setData(iedList);
        rvIed.setAdapter(newIedAdapter);
    }

    protected void initMppt() {
        rvMppt = findViewById(R.id.rvMppt);
        llMppt = findViewById(R.id.llMppt);
        rvMppt.setMaxHeight(800);
        rvMppt.setLayoutManager(new LinearLayoutManager(getActivity()));
        newMpptAdapter = new NewMpptAdapter(this);
        newMpptAdapter.setOnItemClickListener(this);
        newMpptAdapter.setOnItemLongClickListener(this);
        rvMppt.setAdapter(newMpptAdapter);
        newMpptAdapter.setData(mpptList);
    }

    /**
     * Each call builds a new client and sends one GET for the station's devices; the answer is an
     * array of TempStationBean of which only the first element is read.
     */
    private void queryDevices() {
        showDialog();

        // Bound to the main looper, so posts run on the UI thread even when queryDevices is called
        // from deleteDtu's background callback.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "station/" + powerStationBean.ResourceId + "/ieds")
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                // The body is read once, before the status check, so the same text can feed either
                // the error toast or the parser.
                String responseData = response.body().string();
                final Gson gson = new Gson();

                hideDialog();
                // On a non-success status the body text is shown and the three shown lists stay as
                // they were.
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(responseData));
                    return;
                }
                // The rows are read into new lists; the shown ones are replaced on the main
                // thread, so a reload after a delete replaces the rows instead of appending.
                List<IedBean> ieds = new ArrayList<>();
                List<DtuBean> dtus = new ArrayList<>();
                List<DtuBean> mppts = new ArrayList<>();
                TempStationBean[] stationBeanList = gson.fromJson(responseData, TempStationBean[].class);
                // A null or empty array leaves the three new lists empty; posting them then hides
                // every section.
                if (stationBeanList != null && stationBeanList.length > 0) {
                    // Only the first station's DTU entries are read; further array elements are
                    // ignored.
                    DtuBean[] dtuBeanList = stationBeanList[0].Dtus;
                    if (dtuBeanList.length > 0) {
                        for (int i = 0; i < dtuBeanList.length; i++) {
                            DtuBean dtuBean = dtuBeanList[i];
                            // Categories are matched by exact string equality; an entry matching
                            // none of the three literals is not put in any list itself.
                            if (dtuBean.category.equals("太阳能充放电控制器")) {
                                if (dtuBean.vars != null) {
                                    // MessageData is parsed only when present and not the text
                                    // null, and calcMessageData is set only when both pvGenED and
                                    // ldCnsmDE parsed; otherwise it is left as it was.
                                    String messageData = SafetyUtils.safeGet(dtuBean.vars.MessageData);
                                    if (!messageData.isEmpty() && !messageData.equals("null")) {
                                        MPPTMessageDataBean mpptMessageDataBean = gson.fromJson(dtuBean.vars.MessageData, MPPTMessageDataBean.class);
                                        if (mpptMessageDataBean.pvGenED != null && mpptMessageDataBean.ldCnsmDE != null) {
                                            dtuBean.vars.calcMessageData = mpptMessageDataBean;
                                        }
                                    }
                                }
                                // Added whether or not its MessageData parsed, so a device without
                                // data still appears.
                                mppts.add(dtuBean);
                            } else if (dtuBean.category.equals("采集棒")) {
                                dtus.add(dtuBean);
                            } else if (dtuBean.category.equals("逆变器")) {
                                // Entries of the third category are copied into a new IedBean so
                                // the IED list holds one type; customDtuNum is the entry's own
                                // ResourceId, so deleting it from the IED list removes this DTU
                                // entry.
                                IedBean iedBean = new IedBean();
                                iedBean.Name = dtuBean.Name;
                                iedBean.ResourceId = dtuBean.ResourceId;
                                iedBean.customDtuNum = dtuBean.ResourceId;
                                iedBean.State = dtuBean.State;
                                iedBean.Type = dtuBean.Type;
                                // vars is the same object the DTU entry holds, so calcMessageData
                                // written below is visible through both beans.
                                iedBean.vars = dtuBean.vars;
                                if (iedBean.vars != null) {
                                    String messageData = SafetyUtils.safeGet(iedBean.vars.MessageData);
                                    if (!messageData.isEmpty() && !messageData.equals("null")) {
                                        MPPTMessageDataBean mpptMessageDataBean = gson.fromJson(iedBean.vars.MessageData, MPPTMessageDataBean.class);
                                        if (mpptMessageDataBean.pvGenED != null && mpptMessageDataBean.ldCnsmDE != null) {
                                            iedBean.vars.calcMessageData = mpptMessageDataBean;
                                        }
                                    }
                                }
                                ieds.add(iedBean);
                            }
                            // Nested IEDs of every DTU, whatever its category, are flattened into
                            // the IED list.
                            IedBean[] iedBeanList = dtuBean.Ieds;

                            if (iedBeanList.length > 0) {
                                for (int j = 0; j < iedBeanList.length; j++) {
                                    IedBean iedBean = iedBeanList[j];
                                    // Records the parent DTU's ResourceId; a long-press delete of
                                    // this IED calls deleteDtu with it, which removes the whole
                                    // parent DTU with cleanall=1.
                                    iedBean.customDtuNum = dtuBean.ResourceId;
                                    if (iedBean.vars != null) {
                                        String messageData = SafetyUtils.safeGet(iedBean.vars.MessageData);
                                        if (!messageData.isEmpty() && !messageData.equals("null")) {
                                            MPPTMessageDataBean mpptMessageDataBean = gson.fromJson(iedBean.vars.MessageData, MPPTMessageDataBean.class);
                                            if (mpptMessageDataBean.pvGenED != null && mpptMessageDataBean.ldCnsmDE != null) {
                                                iedBean.vars.calcMessageData = mpptMessageDataBean;
                                            }
                                        }
                                    }

                                    ieds.add(iedBean);
                                }
                            }
                        }
                    }
                }
                // The three shown lists change only here on the main thread, together with the
                // notify calls in updateUI.
                mainHandler.post(() -> {
                    iedList.clear();
                    iedList.addAll(ieds);
                    dtuList.clear();
                    dtuList.addAll(dtus);
                    mpptList.clear();
                    mpptList.addAll(mppts);
                    updateUI();
                });
            }
        });
    }

    /**
     * A section is GONE when its list is empty, so it takes no space, and VISIBLE otherwise; all
     * three adapters are then notified because all three lists were refilled.
     */
    private void updateUI() {
        if (mpptList.size() > 0) {
            llMppt.setVisibility(View.VISIBLE);
        } else {
            llMppt.setVisibility(View.GONE);
        }
        if (dtuList.size() > 0) {
            llDtu.setVisibility(View.VISIBLE);
        } else {
            llDtu.setVisibility(View.GONE);
        }

        if (iedList.size() > 0) {
            llIed.setVisibility(View.VISIBLE);
        } else {
            llIed.setVisibility(View.GONE);
        }
        newMpptAdapter.notifyDataSetChanged();
        newDtuAdapter.notifyDataSetChanged();
        newIedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Lists are told apart by reference; any view other than rvIed or rvDtu is treated as the
        // MPPT list.
        if (recyclerView == rvIed) {
            IedBean iedBean = iedList.get(position);
            Intent intent = new Intent(getActivity(), IedActivity.class);
            Bundle bundle = new Bundle();
            // Each detail screen gets the station under "key_for_station"; the device goes under
            // "key_for_ied" for IEDs and "key_for_dtu" for both DTU and MPPT rows.
            bundle.putSerializable("key_for_station", powerStationBean);
            bundle.putSerializable("key_for_ied", iedBean);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (recyclerView == rvDtu) {
            DtuBean dtuBean = dtuList.get(position);
            Intent intent = new Intent(getActivity(), DtuActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_for_station", powerStationBean);
            bundle.putSerializable("key_for_dtu", dtuBean);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            DtuBean deviceBean = mpptList.get(position);
            Intent intent = new Intent(getActivity(), MpptActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_for_station", powerStationBean);
            bundle.putSerializable("key_for_dtu", deviceBean);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, View itemView, int position) {
        // All three branches show the same confirmation; only confirm deletes, cancel does
        // nothing.
        if (recyclerView == rvIed) {
            IedBean iedBean = iedList.get(position);
            new MessageDialog.Builder(this).setMessage("Deleting this device will also delete the associated data. Do you want to continue?")
                    .setConfirm(getString(R.string.common_confirm)).setCancel(getString(R.string.common_cancel)).setListener(new MessageDialog.OnListener() {
                        @Override
                        public void onConfirm(BaseDialog dialog) {
                            // An IED is deleted through its customDtuNum, which is the ResourceId
                            // of the DTU entry it belongs to.
                            deleteDtu(iedBean.customDtuNum);
                        }

                        @Override
                        public void onCancel(BaseDialog dialog) {
                        }
                    }).show();
        } else if (recyclerView == rvDtu) {
            DtuBean dtuBean = dtuList.get(position);
            new MessageDialog.Builder(this).setMessage("Deleting this device will also delete the associated data. Do you want to continue?")
                    .setConfirm(getString(R.string.common_confirm)).setCancel(getString(R.string.common_cancel)).setListener(new MessageDialog.OnListener() {
                        @Override
                        public void onConfirm(BaseDialog dialog) {
                            deleteDtu(dtuBean.ResourceId);
                        }

                        @Override
                        public void onCancel(BaseDialog dialog) {
                        }
                    }).show();
        } else {
            DtuBean dtuBean = mpptList.get(position);
            new MessageDialog.Builder(this).setMessage("Deleting this device will also delete the associated data. Do you want to continue?")
                    .setConfirm(getString(R.string.common_confirm)).setCancel(getString(R.string.common_cancel)).setListener(new MessageDialog.OnListener() {
                        @Override
                        public void onConfirm(BaseDialog dialog) {
                            deleteDtu(dtuBean.ResourceId);
                        }

                        @Override
                        public void onCancel(BaseDialog dialog) {
                        }
                    }).show();
        }
        return true;
    }

    public void deleteIed(IedBean iedBean) {
    }

    /**
     * Sends DELETE to dtu/{dtuId} with cleanall=1 and an empty body; a body of exactly "0" counts
     * as success and any other text is shown as the message.
     */
    public void deleteDtu(String dtuId) {
        showDialog();

        OkHttpClient client;
        client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "dtu/" + dtuId).newBuilder();
        // Added as an already encoded value, like the id in the path, so neither is escaped here.
        urlBuilder.addEncodedQueryParameter("cleanall", "1");

        String url = urlBuilder.build().toString();

        // An empty body with no media type, built for the delete call.
        RequestBody body = RequestBody.create(null, new byte[0]);
        Request request = new Request.Builder().url(url).delete(body).header("Authorization", "Bearer " + DataCenter.accessToken).header("Content-Type", "application/json; charset=utf-8").build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String responseData = response.body().string();
                if (responseData.toLowerCase().equals("0")) {
                    Toaster.show("Delete success");
                    // Raises a shared flag in DataCenter that other screens can read to know the
                    // device set changed.
                    DataCenter.homePageNeedRefresh = true;
                    // Runs from the OkHttp callback thread; the reload still updates its lists
                    // through the main-looper handler.
                    queryDevices();
                } else {
                    Toaster.show(responseData);
                }
            }
        });
    }

}

/*
 * Lists the signed-in user's after-sale service orders in a pull-to-refresh screen. initData hands
 * mList to the adapter, shows the loading dialog and starts the first fetch. queryServiceOrder
 * requests the orders with the stored bearer token and flattens the nested reply on an OkHttp
 * thread. It then replaces mList's contents on the main thread, and updateUI toggles the empty
 * view. Tapping a row opens its detail by serial, and the add button opens the service chooser.
 */
package com.welmenix.jyenergya.page.mine.service.list;

import android.content.Intent;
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
import com.welmenix.jyenergya.page.mine.service.choose.ChooseServiceActivity;
import com.welmenix.jyenergya.page.mine.service.detail.ServiceDetailActivity;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.base.BaseAdapter;
import com.hjq.toast.Toaster;
import com.hjq.widget.layout.WrapRecyclerView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServiceListActivity
        extends AppActivity
        implements BaseAdapter.OnItemClickListener, OnRefreshLoadMoreListener {
    private SmartRefreshLayout mRefreshLayout;
    WrapRecyclerView alertView;
    LinearLayout emptyView;
    private ServiceAdapter adapter;
    /**
     * This list is handed to the adapter in initData and refilled in place by queryServiceOrder.
     * onItemClick reads rows from it by position.
     */
    private List<ServiceBean> mList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_service;
    }

    @Override
    protected void initView() {
        mRefreshLayout = findViewById(R.id.rl_status_refresh);
        alertView = findViewById(R.id.alertView);
        emptyView = findViewById(R.id.emptyView);
    }

    @Override
    protected void initData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        alertView.setLayoutManager(layoutManager);
        adapter = new ServiceAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(mList);
        alertView.setAdapter(adapter);
        mRefreshLayout.setOnRefreshLoadMoreListener(this);
        setOnClickListener(R.id.addButton);
        // The dialog shown here is hidden by both the failure and the response callback.
        showDialog();
        queryServiceOrder();
    }


    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // The position indexes mList, which holds the same rows the adapter shows.
        ServiceBean item = mList.get(position);
        Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
        // The detail screen receives the serial under this exact key.
        intent.putExtra("SeralID", item.getSerial());
        startActivity(intent);
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // No request is made here. After one second the footer closes and is marked out of data if
        // the adapter reports its last page.
        postDelayed(() -> {
            mRefreshLayout.finishLoadMore();
            mRefreshLayout.setNoMoreData(adapter.isLastPage());
        }, 1000);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        postDelayed(() -> {
            // The fetch runs only when logged in. The refresh spinner finishes after the
            // one-second delay whether or not the fetch has completed.
            if (DataCenter.isLogin) {
                showDialog();
                queryServiceOrder();
            }
            mRefreshLayout.finishRefresh();
        }, 1000);
    }

    /**
     * Sends a GET to host + "mnt/" + PID + "/aftersaleorder" and does not wait for the reply.
     * OkHttp delivers the callbacks off the main thread, so view and list changes are posted
     * through mainHandler.
     */
    public void queryServiceOrder() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(AppConfig.getHostUrl() + "mnt/" + AppConfig.PID + "/aftersaleorder")
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        okhttp3.Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // On a network failure only the dialog is hidden, and the list keeps its current
                // rows.
                ServiceListActivity.this.hideDialog();
            }

            @Override
            public void onResponse(okhttp3.Call call, @NonNull Response response) throws IOException {
                ServiceListActivity.this.hideDialog();
                String json = response.body().string();
                // A non-2xx reply shows its body, passed through SafetyUtils.safeGet, as a toast
                // and leaves the list unchanged.
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(json));
                    return;
                }
                // An empty body leaves the list unchanged.
                if (json.isEmpty()) {
                    Toaster.show("no data");
                    return;
                }
                Gson gson = new Gson();
                Type type = new TypeToken<List<List<ServiceBean>>>() {
                }.getType();
                // The body must be a JSON array of arrays of orders.
                List<List<ServiceBean>> groups = gson.fromJson(json, type);
                // Orders arrive grouped in nested lists; flatten them into one new list. For
                // example, [[a,b],[c]] becomes three rows: a, b, c.
                List<ServiceBean> orders = new ArrayList<>();
                for (List<ServiceBean> group : groups) {
                    for(ServiceBean bean : group) {
                        orders.add(bean);
                    }
                }

                // The shown list changes only on the main thread, where the adapter reads it.
                // Cleared first so a refresh replaces the rows rather than appending.
                mainHandler.post(() -> {
                    mList.clear();
                    mList.addAll(orders);
                    updateUI();
                });
            }
        });
    }

    public void updateUI() {
        // The empty view appears whenever no orders are held, for example after a reply of [[]].
        if (mList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        ClickUtil.disableView(view, 500);

        // The add button opens the chooser for creating a new service request.
        if (view.getId() == R.id.addButton) {
            startActivity(ChooseServiceActivity.class);
        }

    }
}

/*
 * Lists the alert events of one DTU, lets the user narrow them by kind and by time span, and
 * confirms alerts on request. initView restores the station and DTU, and initData then builds the
 * list and starts the first query. queryAlert fetches from the server on a worker thread and hands
 * the rows to the main thread, which replaces the contents of chooseList, the list the adapter
 * itself draws from. Two bottom pickers set optionType and timeType and run the query again. A
 * row's set control confirms that alert through confirmEvent, and tapping a row opens its detail
 * page. When logged out, the list is emptied and the picker labels lead to the login page.
 */
package com.welmenix.jyenergya.page.powerstation.device.mppt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.TitleBarFragment;
import com.welmenix.jyenergya.model.bean.AlertBean;
import com.welmenix.jyenergya.model.bean.DtuBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.page.alert.detail.AlertDetailActivity;
import com.welmenix.jyenergya.page.alert.root.AlertAdapter;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.login.LoginActivity;
import com.welmenix.jyenergya.page.powerstation.create.bean.TypeBean;
import com.welmenix.jyenergya.page.powerstation.newDetail.alert.StationAlertAdapter;
import com.welmenix.jyenergya.page.ui.dialog.MessageDialog;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.DateTimeExample;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.hjq.base.BaseAdapter;
import com.hjq.base.BaseDialog;
import com.hjq.toast.Toaster;
import com.hjq.widget.layout.WrapRecyclerView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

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

import org.json.JSONArray;
import org.json.JSONException;

public class MpptAlertFragment extends TitleBarFragment<HomeActivity> implements BaseAdapter.OnItemClickListener, OnRefreshLoadMoreListener {

    WrapRecyclerView alertView;
    LinearLayout emptyView;
    private StationAlertAdapter adapter;
    private SmartRefreshLayout mRefreshLayout;
    private OptionsPickerView filterOptions;
    private OptionsPickerView timeOptions;
    TextView tvFilter;
    TextView tvTime;
    /**
     * Shared with the adapter through setData in initData, so new rows appear by replacing its
     * contents and calling updateUI. Row clicks index into it by position.
     */
    private List<AlertBean> chooseList = new ArrayList<>();
    /**
     * Index chosen in the filter picker. 0 sends type "ied" and any other value sends "com"; it
     * starts at the first filter entry.
     */
    int optionType = 0;
    /**
     * Index chosen in the time picker. It selects a begin date one week, one month, three months
     * or six months back; any value above 2 means six months.
     */
    int timeType = 0;
    private List<TypeBean> timeList = new ArrayList<>();
    private List<TypeBean> filterList = new ArrayList<>();
    private PowerStationBean powerStationBean;
    private DtuBean dtuBean;
    /**
     * The system uses this one when it makes the page anew; the station and DTU then come back
     * from the arguments the other constructor put them in.
     */
    public MpptAlertFragment() {}

    /**
     * Sets the fields for use right away and also stores the same beans in the arguments, under
     * the keys that initView reads back when the fields are empty.
     */
    MpptAlertFragment(PowerStationBean alertBean, DtuBean dtuBean) {
        this.powerStationBean = alertBean;
        this.dtuBean = dtuBean;
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_station", alertBean);
        bundle.putSerializable("key_for_dtu", dtuBean);
        setArguments(bundle);
    }
    public static MpptAlertFragment newInstance(PowerStationBean alertBean, DtuBean dtuBean) {
        return new MpptAlertFragment(alertBean, dtuBean);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_mppt_alert;
    }

    @Override
    protected void initView() {
        // dtuBean is null only when the fragment was built with the no-argument constructor. In
        // that case the arguments supply both beans.
        if (dtuBean == null) {
            powerStationBean = (PowerStationBean) getArguments().getSerializable("key_for_station");
            dtuBean = (DtuBean) getArguments().getSerializable("key_for_dtu");
        }
        mRefreshLayout = findViewById(R.id.rl_status_refresh);
        alertView = findViewById(R.id.alertView);
        emptyView = findViewById(R.id.emptyView);
        tvTime = findViewById(R.id.tvTime);
        tvFilter = findViewById(R.id.tvFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!DataCenter.isLogin) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run on the main thread. It redraws the list from chooseList and shows emptyView only
     * when no row remains; otherwise emptyView is made INVISIBLE, which hides it but keeps its
     * space.
     */
    void updateUI() {
        adapter.notifyDataSetChanged();
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads alerts for dtuBean from event/dtu/{ResourceId}, from a begin date picked by timeType
     * to tomorrow, filtered by optionType. The progress dialog shown here is closed in both
     * callbacks, and results reach the screen only when a reply parses fully.
     */
    void queryAlert() {
        showDialog();

        String queryTag = "";
        if (optionType == 0) {
            queryTag = "ied";
        } else {
            queryTag = "com";
        }


        String begin = "";

        if (timeType == 0) {
            begin = DateTimeExample.getOneWeekAgoDateString();
        } else if (timeType == 1) {
            begin = DateTimeExample.getOneMonthsAgoDateString();
        } else if (timeType == 2) {
            begin = DateTimeExample.getThreeMonthsAgoDateString();
        } else {
            begin = DateTimeExample.getSixMonthsAgoDateString();
        }

        Handler uiHandler = new Handler(Looper.getMainLooper());
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "event/dtu/" + dtuBean.ResourceId).newBuilder();
        // Values are added as already encoded, so the date strings and the type tag are sent as
        // they are.
        urlBuilder.addEncodedQueryParameter("begin", begin);
        urlBuilder.addEncodedQueryParameter("end", DateTimeExample.getTomorrowDateString());
        urlBuilder.addEncodedQueryParameter("type", queryTag);
        String url = urlBuilder.build().toString();
        OkHttpClient client = new OkHttpClient();
        // A new client is made for each call. The request carries the bearer token held in
        // DataCenter.
        Request request = new Request.Builder().url(url).get().header("Authorization", "Bearer " + DataCenter.accessToken).header("Content-Type", "application/json; charset=utf-8").build();
        Call call = client.newCall(request);
        // The callbacks run on an OkHttp worker thread, which is why changes to the list are
        // posted to uiHandler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A failed connection only closes the dialog, and the list keeps the rows it
                // showed before.
                hideDialog();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                hideDialog();
                String body = response.body().string();
                if (response != null && response.isSuccessful()) {
                    if (body == null || body.isEmpty()) {
                        // An empty body on a successful reply also leaves the list as it was.
                        Toaster.show("no data");
                        return;
                    }
                    // Row clicks look up positions in chooseList, so it must hold exactly the rows
                    // shown: the reply is parsed into a list of its own here, and chooseList takes
                    // it on the main thread. A body that is not an array of arrays of alerts ends
                    // here and leaves the list as it was.
                    List<AlertBean> alerts = new ArrayList<>();
                    Gson gson = new Gson();
                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray(body);
                    } catch (JSONException e) {
                        return;
                    }
                    // The body is an array of arrays of alerts. Every inner array is flattened in
                    // order into alerts, e.g. [[a,b],[c]] gives a, b, c.
                    AlertBean[][] alertBeans = new AlertBean[jsonArray.length()][];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray row;
                        try {
                            row = jsonArray.getJSONArray(i);
                        } catch (JSONException e) {
                            return;
                        }
                        alertBeans[i] = new AlertBean[row.length()];
                        for (int j = 0; j < row.length(); j++) {
                            try {
                                // Each object is turned back into JSON text and mapped by Gson
                                // onto AlertBean by field name.
                                AlertBean alertBean = gson.fromJson(row.getJSONObject(j).toString(), AlertBean.class);
                                alerts.add(alertBean);
                            } catch (JSONException e) {
                                return;
                            }
                        }
                    }
                    // Clearing and refilling chooseList happen in one task on the main thread, so
                    // the adapter never draws a half-filled list.
                    uiHandler.post(() -> {
                        chooseList.clear();
                        chooseList.addAll(alerts);
                        updateUI();
                    });
                } else {
                    // A non-success reply shows the server's body as a toast through
                    // SafetyUtils.safeGet, and the list keeps its rows.
                    Toaster.show(SafetyUtils.safeGet(body));
                }
            }
        });
    }

    /**
     * Runs after initView, so the views exist. The adapter is bound to chooseList itself, which
     * later queries fill in place.
     */
    @Override
    protected void initData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        alertView.setLayoutManager(layoutManager);
        adapter = new StationAlertAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(chooseList);
        alertView.setAdapter(adapter);

        // 设置刷新监听
        mRefreshLayout.setOnRefreshLoadMoreListener(this);

        //loaded data
        if (!DataCenter.isLogin) {
            // When logged out, no request is made and the empty view shows instead.
            adapter.clearData();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            queryAlert();
        }
        // A row's set control confirms that alert. Rows with Level above 0 first ask in a dialog;
        // rows with Level 0 or below are confirmed at once.
        adapter.setItemClick(new AlertAdapter.Click() {
            @Override
            public void onSetClick(View view, int position) {
                // position indexes chooseList, which holds exactly the rows shown.
                AlertBean bean = chooseList.get(position);
                if (bean.Level > 0) {
                    new MessageDialog.Builder(getContext()).setMessage(String.format("Please confirm this warning message carefully")).setConfirm(getString(R.string.common_confirm)).setCancel(getString(R.string.common_cancel)).setListener(new MessageDialog.OnListener() {
                        @Override
                        public void onConfirm(BaseDialog dialog) {
                            confirmEvent(bean);
                        }

                        @Override
                        public void onCancel(BaseDialog dialog) {

                        }
                    }).show();
                } else {
                    confirmEvent(bean);
                }
            }
        });
        // Both labels are routed to onClick below, which opens the pickers built next.
        setOnClickListener(R.id.tvTime, R.id.tvFilter);
        initTimeView();
        initFilterView();
    }

    /**
     * Sends a PUT with an empty body to event/confirm, with the alert's ID and Type as query
     * values. On success the bean is changed in place, so only a redraw is needed and no new
     * query.
     */
    private void confirmEvent(AlertBean bean) {
        showDialog();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "event/confirm").newBuilder();
        urlBuilder.addEncodedQueryParameter("ids", bean.ID);
        urlBuilder.addEncodedQueryParameter("type", bean.Type);

        String url = urlBuilder.build().toString();
        // OkHttp requires a body for PUT, so an empty one with no media type is sent.
        RequestBody requestBody = RequestBody.create(null, new byte[0]);
        Request request = new Request.Builder().url(url).put(requestBody).header("Authorization", "Bearer " + DataCenter.accessToken).header("Content-Type", "application/json; charset=utf-8").build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                hideDialog();
                String body = response.body().string();
                // The alert is marked confirmed only when the server accepts the confirmation; an
                // error reply shows its body as a toast, and a network failure leaves it unchanged.
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(body));
                    return;
                }
                // This bean is the same object held in chooseList, so the redraw below shows the
                // row as confirmed.
                bean.Confirmed = "1";
                // The page may have been left before the reply came.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Builds the two-entry kind picker. Choosing an entry writes its text into tvFilter, stores
     * the index in optionType and runs the query again.
     */
    private void initFilterView() {
        filterList.clear();
        filterList.add(new TypeBean("1", getString(R.string.dev_events)));
        filterList.add(new TypeBean("2", getString(R.string.comm_events)));
        filterOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                tvFilter.setText(filterList.get(options1).getPickerViewText());
                // setPicker gives only one level, so options1 alone is meaningful and is 0 or 1
                // here.
                optionType = options1;
                queryAlert();
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        // The custom layout supplies its own buttons. Finish must call returnData
                        // to fire the select listener, while cancel closes without changing
                        // anything.
                        final TextView tvFinish = v.findViewById(R.id.tv_finish);
                        final TextView tvCancel = v.findViewById(R.id.tv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                filterOptions.returnData();
                                filterOptions.dismiss();
                            }
                        });
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                filterOptions.dismiss();
                            }
                        });
                    }
                })
                .isDialog(false)
                .setOutSideCancelable(false)
                .build();
        filterOptions.setPicker(filterList);
    }

    /**
     * Follows the same pattern as initFilterView with four time spans. The order of this list must
     * match the timeType branches in queryAlert: index 0 is one week and index 3 is six months.
     */
    private void initTimeView() {
        timeList.clear();
        //选项1
        timeList.add(new TypeBean("1", getString(R.string.time1)));
        timeList.add(new TypeBean("2", getString(R.string.time2)));
        timeList.add(new TypeBean("3", getString(R.string.time3)));
        timeList.add(new TypeBean("4", getString(R.string.time4)));
        //选项选项监听
        timeOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                tvTime.setText(timeList.get(options1).getPickerViewText());
                timeType = options1;
                queryAlert();
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvFinish = v.findViewById(R.id.tv_finish);
                        final TextView tvCancel = v.findViewById(R.id.tv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                timeOptions.returnData();
                                timeOptions.dismiss();
                            }
                        });
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                timeOptions.dismiss();
                            }
                        });
                    }
                })
                .isDialog(false)
                .setOutSideCancelable(false)
                .build();
        timeOptions.setPicker(timeList);
    }

    @Override
    public boolean isStatusBarEnabled() {
        // 使用沉浸式状态栏
        return true;
    }

    @Override
    protected boolean statusBarDarkFont() {
        // 状态栏字体深色模式，只有状态栏透明的情况下才能改变字体颜色
        return true;
    }

    /**
     * Opens the detail page for the tapped row, passing the whole bean as a Serializable under
     * "AlertBean".
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {

        AlertBean alarmInfo = chooseList.get(position);
        Intent intent = new Intent(getActivity(), AlertDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("AlertBean", alarmInfo);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * No request is made here. After one second the footer closes, and the no-more-data state
     * follows adapter.isLastPage().
     */
    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        postDelayed(() -> {
            mRefreshLayout.finishLoadMore();
            mRefreshLayout.setNoMoreData(adapter.isLastPage());
        }, 1000);
    }

    /**
     * Waits one second, then runs the query again if logged in. The pull indicator closes right
     * away, before the reply arrives, while the dialog covers the wait.
     */
    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        postDelayed(() -> {
            if (DataCenter.isLogin) {
                showDialog();
                queryAlert();
            }
            mRefreshLayout.finishRefresh();
        }, 1000);
    }
    /**
     * Each tapped label is disabled for 1000 ms so repeated taps do not open a picker twice. When
     * logged out, a tap opens the login page instead.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        ClickUtil.disableView(view, 1000L);
        if (view.getId() == R.id.tvTime) {
            if (DataCenter.isLogin) {
                timeOptions.show();
            } else {
                startActivity(LoginActivity.class);
            }
        } else if (view.getId() == R.id.tvFilter) {
            if (DataCenter.isLogin) {
                filterOptions.show();
            } else {
                startActivity(LoginActivity.class);
            }
        }
    }
}

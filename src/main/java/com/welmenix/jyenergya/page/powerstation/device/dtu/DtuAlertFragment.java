/*
 * Lists the events of one DTU, lets the user narrow them by kind and period, and lets them open an
 * event in AlertDetailActivity or confirm it. initView restores the station and DTU, and initData
 * builds the adapter and both pickers, then runs the first queryAlert when the user is logged in.
 * Each query sends a GET to event/dtu/{ResourceId} with begin, end and type. OkHttp's worker
 * thread flattens the reply, then the main thread swaps chooseList and redraws. The pickers write
 * optionType and timeType, which queryAlert reads, and re-query at once; when logged out, the list
 * is cleared and the pickers lead to the login screen.
 */
package com.welmenix.jyenergya.page.powerstation.device.dtu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.json.JSONObject;

public class DtuAlertFragment extends TitleBarFragment<HomeActivity> implements BaseAdapter.OnItemClickListener, OnRefreshLoadMoreListener {

    private SmartRefreshLayout mRefreshLayout;
    WrapRecyclerView alertView;
    LinearLayout emptyView;
    TextView tvTime;
    TextView tvFilter;

    private StationAlertAdapter adapter;

    /**
     * The alerts on screen; it is handed to the adapter in initData, replaced whole after each
     * query, and indexed by position on item and confirm clicks.
     */
    private List<AlertBean> chooseList = new ArrayList<>();
    /**
     * Picker index from initFilterView; queryAlert sends 0 as "ied" and any other value as "com".
     */
    int optionType = 0; // 0:设备告警，1：通信告警
    /**
     * Picker index from initTimeView: 0 reaches one week back, 1 one month, 2 three months, and 3
     * or any higher value six months.
     */
    int timeType = 0; // 查询周期

    private List<TypeBean> timeList = new ArrayList<>(); // 时间类型
    private List<TypeBean> filterList = new ArrayList<>(); // 过滤条件

    private PowerStationBean powerStationBean;
    private DtuBean dtuBean;

    /**
     * The system uses this one when it makes the page anew; the station and DTU then come back
     * from the arguments the other constructor put them in. queryAlert reads dtuBean.ResourceId,
     * so it must be non-null.
     */
    public DtuAlertFragment() {}

    /**
     * Both beans go into fields for immediate use and into the arguments; initView reads the
     * arguments only when the fields are empty.
     */
    DtuAlertFragment(PowerStationBean bean,DtuBean dtuBean) {
        this.powerStationBean = bean;
        this.dtuBean = dtuBean;
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_station", bean);
        bundle.putSerializable("key_for_dtu", dtuBean);
        setArguments(bundle);
    }

    public static DtuAlertFragment newInstance(PowerStationBean bean,DtuBean dtuBean) {
        return new DtuAlertFragment(bean,dtuBean);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_dtu_alert;
    }


    @Override
    protected void initView() {
        // dtuBean is null here only after the no-argument constructor; both beans then come back
        // from the arguments under the keys the other constructor wrote.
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
        // Coming back to the page while logged out drops any rows left from an earlier session and
        // shows the empty view; adapter must already exist, as built in initData.
        if (DataCenter.isLogin == false) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private OptionsPickerView timeOptions;
    private OptionsPickerView filterOptions;

    /**
     * Redraws the rows and shows the empty view when the adapter holds none; it runs on the main
     * thread from the block queryAlert posts.
     */
    void updateUI() {
        adapter.notifyDataSetChanged();
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    void queryAlert() {
        // Both callbacks hide this progress dialog first, whatever the outcome.
        showDialog();
        String type = optionType == 0 ? "ied" : "com";
        String begin = "";
        // For example, timeType 2 sets begin to the date three months back; end is always
        // tomorrow's date, so today's events fall inside the range.
        switch (timeType) {
            case 0:
                begin = DateTimeExample.getOneWeekAgoDateString();
                break;
            case 1:
                begin = DateTimeExample.getOneMonthsAgoDateString();
                break;
            case 2:
                begin = DateTimeExample.getThreeMonthsAgoDateString();
                break;
            default:
                begin = DateTimeExample.getSixMonthsAgoDateString();
                break;
        }
        // OkHttp calls back on a worker thread, so the list swap and redraw are posted to this
        // main-thread handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "event/dtu/" + dtuBean.ResourceId).newBuilder();
        // The encoded variants add the values as given, with no further percent-encoding, so
        // begin, end and type must already be URL-safe.
        urlBuilder.addEncodedQueryParameter("begin", begin);
        urlBuilder.addEncodedQueryParameter("end", DateTimeExample.getTomorrowDateString());
        urlBuilder.addEncodedQueryParameter("type", type);
        String url = urlBuilder.build().toString();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // 发送请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String responseData = response.body().string();
                if (response != null && response.isSuccessful()) {
                    // A successful reply with an empty body shows "no data" and keeps the previous
                    // rows.
                    if (responseData == null || responseData.isEmpty()) {
                        Toaster.show("no data");
                    } else {
                        // The reply is parsed into a list of its own on the worker thread; chooseList
                        // takes it in the posted redraw.
                        List<AlertBean> alerts = new ArrayList<>();
                        Gson gson = new Gson();
                        JSONArray jsonArray;
                        try {
                            // The body must be an array of arrays of alert objects, and the inner
                            // arrays are flattened in order. For example, [[a,b],[c]] gives a, b,
                            // c. Any other body ends here and leaves the list as it was.
                            jsonArray = new JSONArray(responseData);
                        } catch (JSONException e) {
                            return;
                        }
                        AlertBean[][] alertBeans = new AlertBean[jsonArray.length()][];
                        // Inner arrays are read in order, so alerts keep the server's order both
                        // across groups and within them.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONArray array;
                            try {
                                // A top-level item that is not an array, or an inner item that is
                                // not an object, stops the parse; the alerts gathered so far are
                                // dropped and chooseList keeps its old rows.
                                array = jsonArray.getJSONArray(i);
                            } catch (JSONException e) {
                                return;
                            }
                            alertBeans[i] = new AlertBean[array.length()];
                            for (int j = 0; j < array.length(); j++) {
                                try {
                                    JSONObject jsonObject = array.getJSONObject(j);
                                    AlertBean alertBean = gson.fromJson(jsonObject.toString(), AlertBean.class);
                                    alerts.add(alertBean);
                                } catch (JSONException e) {
                                    return;
                                }
                            }
                        }
                        handler.post(() -> {
                            chooseList.clear();
                            chooseList.addAll(alerts);
                            updateUI();
                        });
                    }
                } else {
                    // Error statuses show the reply body as a toast and leave the list as it was.
                    Toaster.show(SafetyUtils.safeGet(responseData));
                }
            }
        });

    }

    @Override
    protected void initData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        alertView.setLayoutManager(layoutManager);
        // The adapter is created here, so onResume and updateUI depend on initData having run
        // first.
        adapter = new StationAlertAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(chooseList);
        alertView.setAdapter(adapter);
        mRefreshLayout.setOnRefreshLoadMoreListener(this);
        // When logged out, no request is sent and the page opens on the empty view.
        if (DataCenter.isLogin == false) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            queryAlert();
        }
        adapter.setItemClick(new AlertAdapter.Click() {
            @Override
            public void onSetClick(View view, int position) {
                AlertBean bean = chooseList.get(position);
                // Alerts with a Level above 0 need a second tap in a dialog before confirmEvent
                // runs; Level 0 or below is confirmed at once.
                if (bean.Level > 0) {
                    new MessageDialog.Builder(getContext())
                            .setMessage(String.format("Please confirm this warning message carefully"))
                            .setConfirm(getString(R.string.common_confirm))
                            .setCancel(getString(R.string.common_cancel))
                            .setListener(new MessageDialog.OnListener() {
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
        setOnClickListener(R.id.tvTime, R.id.tvFilter);
        initTimeView();
        initFilterView();
    }

    /**
     * Tells the server an event is confirmed with a PUT to event/confirm, carrying the event's ID
     * as ids and its Type as type in the query.
     */
    private void confirmEvent(AlertBean bean) {
        showDialog();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "event/confirm").newBuilder();
        urlBuilder.addEncodedQueryParameter("ids", bean.ID);
        urlBuilder.addEncodedQueryParameter("type", bean.Type);
        String url = urlBuilder.build().toString();

        OkHttpClient client = new OkHttpClient();
        // put needs a request body, so a zero-length one with no media type is sent.
        RequestBody requestBody = RequestBody.create(null, new byte[0]);
        Request request = new Request.Builder()
                .url(url)
                .put(requestBody)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // 发送请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String responseData = response.body().string();
                // The row is marked confirmed only when the server accepts the confirmation, and is
                // then redrawn on the UI thread; an error reply shows its body as a toast.
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(responseData));
                    return;
                }
                // Only this bean's flag changes and the list is not fetched again; the redraw
                // below shows the row as confirmed.
                bean.Confirmed = "1";
                // The page may have been left before the reply came.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }

    /**
     * Builds the kind picker with two entries: index 0 for device events and 1 for communication
     * events. On a choice, the label goes on tvFilter, the index becomes optionType and the list
     * is fetched again.
     */
    private void initFilterView() {
        filterList.clear();
        filterList.add(new TypeBean("1", getString(R.string.dev_events)));
        filterList.add(new TypeBean("2", getString(R.string.comm_events)));

        filterOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View view) {
                tvFilter.setText(filterList.get(options1).getPickerViewText());
                // The picker index, not the TypeBean's first value, is what queryAlert reads.
                optionType = options1;
                queryAlert();
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View view) {
                        final TextView tvFinish = view.findViewById(R.id.tv_finish);
                        TextView tvCancel = view.findViewById(R.id.tv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // returnData passes the current choice to the select listener
                                // above, which re-queries; dismiss then closes the picker.
                                filterOptions.returnData();
                                filterOptions.dismiss();
                            }
                        });
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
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
     * Builds the period picker with four entries whose indexes 0 to 3 become timeType, matching
     * the switch in queryAlert; picking one relabels tvTime and re-queries.
     */
    private void initTimeView() {
        timeList.clear();
        timeList.add(new TypeBean("1", getString(R.string.time1)));
        timeList.add(new TypeBean("2", getString(R.string.time2)));
        timeList.add(new TypeBean("3", getString(R.string.time3)));
        timeList.add(new TypeBean("4", getString(R.string.time4)));

        timeOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View view) {
                tvTime.setText(timeList.get(options1).getPickerViewText());
                timeType = options1;
                queryAlert();
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View view) {
                        final TextView tvFinish = view.findViewById(R.id.tv_finish);
                        TextView tvCancel = view.findViewById(R.id.tv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming hands the choice to the select listener before the
                                // picker closes; cancel closes it with timeType unchanged.
                                timeOptions.returnData();
                                timeOptions.dismiss();
                            }
                        });
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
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
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Opens the detail page with the alert passed as a Serializable under "AlertBean";
        // position indexes chooseList, so it must match the rows the adapter shows.
        AlertBean bean = chooseList.get(position);
        Intent intent = new Intent(getActivity(), AlertDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("AlertBean", bean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        postDelayed(() -> {
            mRefreshLayout.finishLoadMore();
            mRefreshLayout.setNoMoreData(adapter.isLastPage());
        }, 1000);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // The delay comes before the query, and finishRefresh runs as soon as queryAlert has
        // enqueued the request, so the pull indicator stops while the progress dialog covers the
        // wait.
        postDelayed(() -> {
            if (DataCenter.isLogin == false) {
                mRefreshLayout.finishRefresh();
            } else {
                showDialog();
                queryAlert();
                mRefreshLayout.finishRefresh();
            }
        }, 1000);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        ClickUtil.disableView(view, 1000);
        // The pickers are shown only to a logged-in user; otherwise either tap opens LoginActivity
        // instead.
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

    @Override
    public boolean isStatusBarEnabled() {
        return true;
    }

    @Override
    protected boolean statusBarDarkFont() {
        return true;
    }
}

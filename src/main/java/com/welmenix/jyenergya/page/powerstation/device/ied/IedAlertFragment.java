/*
 * Lists the alerts raised for one IED over a chosen time window and event category, and lets the
 * user open an alert's details or confirm it on the server. initView recovers the station and IED
 * beans, and initData builds the list adapter and both pickers and, when logged in, runs the first
 * query. Each picker choice stores an index in optionType or timeType and queries again.
 * queryAlert fetches and parses off the main thread, then swaps the results into chooseList and
 * refreshes the view on the main thread. confirmEvent sends a confirmation and marks that alert in
 * place, while logged-out users see an empty list and are sent to login when they tap a picker.
 */
package com.welmenix.jyenergya.page.powerstation.device.ied;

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
import com.welmenix.jyenergya.model.bean.IedBean;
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

public class IedAlertFragment extends TitleBarFragment<HomeActivity> implements BaseAdapter.OnItemClickListener, OnRefreshLoadMoreListener {
    private SmartRefreshLayout mRefreshLayout;
    private StationAlertAdapter adapter;
    WrapRecyclerView alertView;
    LinearLayout emptyView;
    private OptionsPickerView filterOptions;
    private OptionsPickerView timeOptions;
    TextView tvFilter;
    TextView tvTime;
    /**
     * Alerts from the latest successfully parsed query, replaced whole on the main thread. Item
     * clicks and confirm clicks look up their alert here by adapter position.
     */
    private List<AlertBean> chooseList = new ArrayList<>();
    /**
     * Position picked in the filter picker. 0 asks for device events ("ied"), and any other value
     * asks for communication events ("com").
     */
    int optionType = 0;
    /**
     * Position picked in the time picker. In queryAlert, 0 means one week back, 1 one month, 2
     * three months, and anything else six months.
     */
    int timeType = 0;
    private List<TypeBean> timeList = new ArrayList<>();
    private List<TypeBean> filterList = new ArrayList<>();
    private PowerStationBean powerStationBean;
    private IedBean iedBean;

    /**
     * The system uses this one when it makes the page anew; the station and IED then come back
     * from the arguments the other constructor put them in.
     */
    public IedAlertFragment() {}

    /**
     * Stores the beans in the fields for immediate use and also in the arguments bundle under the
     * same keys initView reads back.
     */
    IedAlertFragment(PowerStationBean stationBean, IedBean iedBean) {
        powerStationBean = stationBean;
        this.iedBean = iedBean;
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_station", stationBean);
        bundle.putSerializable("key_for_ied", iedBean);
        setArguments(bundle);
    }


    public static IedAlertFragment newInstance(PowerStationBean stationBean, IedBean iedBean) {
        return new IedAlertFragment(stationBean, iedBean);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_dtu_alert;
    }

    @Override
    protected void initView() {
        // A null iedBean means the no-argument constructor made this instance, so both beans are
        // read from the arguments instead.
        if (iedBean == null) {
            powerStationBean = (PowerStationBean) getArguments().getSerializable("key_for_station");
            iedBean = (IedBean) getArguments().getSerializable("key_for_ied");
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
        // After a logout the shown alerts are cleared and the empty view appears. Nothing is
        // fetched again here when the user is logged in.
        if (!DataCenter.isLogin) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run on the main thread, since it touches views. INVISIBLE hides the empty view but
     * keeps its space in the layout.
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
        showDialog();
        String eventType = optionType == 0 ? "ied" : "com";
        String beginDate;
        // The window always ends tomorrow, so alerts from today are included. For example,
        // timeType 2 gives begin = three months ago and end = tomorrow.
        if (timeType == 0) {
            beginDate = DateTimeExample.getOneWeekAgoDateString();
        } else if (timeType == 1) {
            beginDate = DateTimeExample.getOneMonthsAgoDateString();
        } else if (timeType == 2) {
            beginDate = DateTimeExample.getThreeMonthsAgoDateString();
        } else {
            beginDate = DateTimeExample.getSixMonthsAgoDateString();
        }
        // OkHttp runs the callbacks below on a background thread, and this handler carries the
        // list swap back to the main thread, where the adapter and views may be touched.
        final Handler okHandler = new Handler(Looper.getMainLooper());
        HttpUrl.Builder builder = HttpUrl.parse(AppConfig.getHostUrl() + "event/ied/" + iedBean.ResourceId).newBuilder();
        // Encoded parameters are inserted as given, without further escaping, so the date strings
        // and the type must already be valid in a URL.
        builder.addEncodedQueryParameter("begin", beginDate);
        builder.addEncodedQueryParameter("end", DateTimeExample.getTomorrowDateString());
        builder.addEncodedQueryParameter("type", eventType);
        String url = builder.build().toString();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure only closes the progress dialog. The list stays as it was
                // and no message is shown.
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                // The body is read before the success check so that an error reply's text can be
                // shown in the toast.
                String result = response.body().string();
                if (response == null || !response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(result));
                    return;
                }
                if (result == null || result.isEmpty()) {
                    Toaster.show("no data");
                    return;
                }
                // Each query replaces the previous results instead of appending: the reply is parsed
                // into a list of its own here, and chooseList takes it on the main thread. Item
                // clicks index into chooseList. A body that is not an array of arrays of alerts
                // ends here and leaves the list as it was.
                List<AlertBean> alerts = new ArrayList<>();
                Gson gson = new Gson();
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(result);
                } catch (JSONException e) {
                    return;
                }
                // The response is an array of arrays. Every inner object is flattened into
                // alerts in order, e.g. [[a,b],[c]] gives a, b, c.
                AlertBean[][] alertBeans = new AlertBean[jsonArray.length()][];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray row;
                    try {
                        row = jsonArray.getJSONArray(i);
                    } catch (JSONException e) {
                        // One element that is not an array abandons the whole reply, so alerts
                        // parsed from earlier rows are dropped too.
                        return;
                    }
                    alertBeans[i] = new AlertBean[row.length()];
                    for (int j = 0; j < row.length(); j++) {
                        try {
                            JSONObject alertObject = row.getJSONObject(j);
                            AlertBean alertBean = gson.fromJson(alertObject.toString(), AlertBean.class);
                            alerts.add(alertBean);
                        } catch (JSONException e) {
                            return;
                        }
                    }
                }
                // Clearing and refilling on the main thread keeps the list from changing while the
                // adapter is drawing it.
                okHandler.post(() -> {
                    chooseList.clear();
                    chooseList.addAll(alerts);
                    updateUI();
                });
            }
        });
    }

    @Override
    protected void initData() {
        // The adapter is created before the first query, so updateUI always has an adapter when
        // the reply arrives.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        alertView.setLayoutManager(linearLayoutManager);
        adapter = new StationAlertAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(chooseList);
        alertView.setAdapter(adapter);
        mRefreshLayout.setOnRefreshLoadMoreListener(this);

        // When logged out, no request is sent and only the empty view shows.
        if (!DataCenter.isLogin) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            queryAlert();
        }

        adapter.setItemClick(new AlertAdapter.Click() {
            @Override
            public void onSetClick(View v, int position) {
                AlertBean bean = chooseList.get(position);
                // An alert with Level above 0 needs the user to accept a dialog before it is
                // confirmed. Level 0 or below is confirmed at once, and cancelling the dialog
                // leaves the alert unconfirmed.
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
        // Taps on the time and filter labels are routed to onClick below.
        setOnClickListener(new int[]{R.id.tvTime, R.id.tvFilter});
        // The pickers only need to exist before the user taps a label, so building them after the
        // query has started is enough.
        initTimeView();
        initFilterView();
    }

    /**
     * Sends a PUT with the alert's ID and Type as query parameters. A successful response marks
     * the bean Confirmed = "1" locally; an error response shows its body as a toast, and it and a
     * transport failure leave the bean unchanged.
     */
    private void confirmEvent(AlertBean bean) {
        showDialog();
        HttpUrl.Builder builder = HttpUrl.parse(AppConfig.getHostUrl() + "event/confirm").newBuilder();
        // Only this one alert's ID goes in ids.
        builder.addEncodedQueryParameter("ids", bean.ID);
        builder.addEncodedQueryParameter("type", bean.Type);
        String url = builder.build().toString();
        // OkHttp requires a body for PUT, so an empty one is sent and all the data travels in the
        // query string.
        RequestBody body = RequestBody.create(null, new byte[0]);
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String result = response.body().string();
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(result));
                    return;
                }
                // bean is the same object taken from chooseList, so the list row sees the new
                // value without a fresh query.
                bean.Confirmed = "1";
                // Refreshes the list on the UI thread so the row shows the new Confirmed state,
                // unless the page was left before the reply came.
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
     * Offers two entries, and the chosen position 0 or 1 becomes optionType. The TypeBean ids "1"
     * and "2" are not used in the query.
     */
    private void initFilterView() {
        filterList.clear();
        filterList.add(new TypeBean("1", getString(R.string.dev_events)));
        filterList.add(new TypeBean("2", getString(R.string.comm_events)));

        filterOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                tvFilter.setText(filterList.get(options1).getPickerViewText());
                optionType = options1;
                queryAlert();
            }
        }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                TextView tvFinish = v.findViewById(R.id.tv_finish);
                TextView tvCancel = v.findViewById(R.id.tv_cancel);
                tvFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData reports the current wheel position to onOptionsSelect, which
                        // stores it and queries again. Cancel only closes the picker, with no new
                        // query.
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
        }).isDialog(false).setOutSideCancelable(false).build();
        filterOptions.setPicker(filterList);
    }

    /**
     * Four entries whose positions 0 to 3 become timeType, matching the four windows in
     * queryAlert.
     */
    private void initTimeView() {
        timeList.clear();
        timeList.add(new TypeBean("1", getString(R.string.time1)));
        timeList.add(new TypeBean("2", getString(R.string.time2)));
        timeList.add(new TypeBean("3", getString(R.string.time3)));
        timeList.add(new TypeBean("4", getString(R.string.time4)));

        timeOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                tvTime.setText(timeList.get(options1).getPickerViewText());
                timeType = options1;
                queryAlert();
            }
        }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                TextView tvFinish = v.findViewById(R.id.tv_finish);
                TextView tvCancel = v.findViewById(R.id.tv_cancel);
                tvFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finish applies the current wheel position through onOptionsSelect before
                        // closing. Cancel keeps the previous timeType.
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
        }).isDialog(false).setOutSideCancelable(false).build();
        timeOptions.setPicker(timeList);
    }

    @Override
    public boolean isStatusBarEnabled() {
        // 使用沉浸式状态栏
        return true;
    }

    @Override
    protected boolean statusBarDarkFont() {
        // 使用深色状态栏字体
        return true;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Opens the detail page with the tapped alert passed as a Serializable extra under
        // "AlertBean".
        AlertBean itemBean = chooseList.get(position);
        Intent intent = new Intent(getActivity(), AlertDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("AlertBean", itemBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // No request is made on load-more. After one second the spinner stops, and further loading
        // is turned off when the adapter reports its last page.
        postDelayed(() -> {
            // 加载完成
            mRefreshLayout.finishLoadMore();
            mRefreshLayout.setNoMoreData(adapter.isLastPage());
        }, 1000);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // After one second the alerts are fetched again when logged in. finishRefresh runs right
        // away and does not wait for the reply, which keeps the progress dialog on screen instead.
        postDelayed(() -> {
            if (DataCenter.isLogin) {
                showDialog();
                queryAlert();
            }
            mRefreshLayout.finishRefresh();
        }, 1000);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        ClickUtil.disableView(view, 1000);

        // Logged-out users are sent to login instead of seeing the picker.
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

/*
 * Shows one power station's alert events in a refreshable list, lets the user filter them by event
 * kind and time span, and lets the user mark single events as confirmed. initData reads the
 * station from the intent, wires up the adapter, pickers and click handlers, and runs queryAlert
 * when logged in. Each picker choice stores its index in optionType or timeType and calls
 * queryAlert again. queryAlert builds the request from those two fields and replaces alertList's
 * contents on the main thread. Tapping a row's status label leads to confirmEvent, which sends the
 * confirmation and flips the bean's Confirmed flag so the row redraws; tapping the row itself
 * opens the detail screen.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.alert;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.model.bean.AlertBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.page.alert.detail.AlertDetailActivity;
import com.welmenix.jyenergya.page.alert.root.AlertAdapter;
import com.welmenix.jyenergya.page.login.LoginActivity;
import com.welmenix.jyenergya.page.powerstation.create.bean.TypeBean;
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

public class StationAlertActivity extends AppActivity
        implements BaseAdapter.OnItemClickListener, OnRefreshLoadMoreListener {



    WrapRecyclerView alertView;
    LinearLayout emptyView;
    private SmartRefreshLayout mRefreshLayout;
    private StationAlertAdapter adapter;
    /**
     * Rows of the list, handed to the adapter in initData. queryAlert refills it in place and then
     * notifies the adapter, so positions reported by the adapter index straight into it.
     */
    private List<AlertBean> alertList = new ArrayList<>();
    /**
     * Station whose events are listed, read from the "key_for_object" extra. Its ResourceId forms
     * the query path, so the request needs that extra to be present.
     */
    PowerStationBean powerStationBean;


    /**
     * 日期选择器
     */
    private OptionsPickerView timeOptions;
    /**
     * Index chosen in the event-kind picker: 0 queries type "ied" and any other value queries
     * "com". It starts at 0.
     */
    int optionType = 0;
    /**
     * Index chosen in the time picker, 0 to 3, which queryAlert maps to how far back begin lies.
     * It starts at 0, the one-week span.
     */
    int timeType = 0;
    private List<TypeBean> timeList = new ArrayList<>();

    /**
     * 事件类型
     */
    private OptionsPickerView filterOptions;
    private List<TypeBean> filterList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_station_alert;
    }

    @Override
    protected void initView() {
        mRefreshLayout = findViewById(R.id.rl_status_refresh);
        alertView = findViewById(R.id.alertView   );
        emptyView = findViewById(R.id.emptyView   );
        tvTime = findViewById(R.id.tvTime   );
        tvFilter = findViewById(R.id.tvFilter   );
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        powerStationBean = (PowerStationBean)intent.getSerializableExtra("key_for_object");
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        alertView.setLayoutManager(manager);
        adapter = new StationAlertAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(alertList);
        alertView.setAdapter(adapter);
        mRefreshLayout.setOnRefreshLoadMoreListener(this);
        // When logged out, the list is cleared, the empty view is shown and no request is sent;
        // the picker labels then open LoginActivity instead of a picker.
        if (!DataCenter.isLogin) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            queryAlert();
        }


        adapter.setItemClick(new AlertAdapter.Click() {
            @Override
            public void onSetClick(View view, int position) {
                AlertBean bean = alertList.get(position);
                // An event with Level above 0 needs a confirmation dialog before the request is
                // sent; Level 0 or below is confirmed at once.
                if (bean.Level > 0) {
                    new MessageDialog.Builder(getContext())
                            .setMessage(String.format("Please confirm this warning message carefully"))
                            // 确定按钮文本
                            .setConfirm(getString(R.string.common_confirm))
                            // 取消按钮文本
                            .setCancel(getString(R.string.common_cancel))
                            .setListener(new MessageDialog.OnListener() {

                                @Override
                                public void onConfirm(BaseDialog dialog) {
                                    confirmEvent(bean);
                                }

                                @Override
                                public void onCancel(BaseDialog dialog) {
                                }
                            })
                            .show();
                } else {
                    confirmEvent(bean);
                }
            }
        });
        // Both labels route to onClick below, which shows the pickers that initTimeView and
        // initFilterView build next.
        setOnClickListener(R.id.tvTime, R.id.tvFilter);
        initTimeView();
        initFilterView();
    }



    /**
     * Fetches the station's events for the current kind and time span and replaces the list. It
     * runs at start, on pull-to-refresh and after each picker choice. Example: optionType 1 and
     * timeType 2 give type com, begin three months ago and end tomorrow.
     */
    void queryAlert() {
        showDialog();
        String type = "";
        if (optionType == 0) {
            type = "ied";
        } else {
            type = "com";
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

        // 创建一个Handler
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The station's ResourceId goes into the path. begin, end and type are added as
        // already-encoded query values, so the date strings pass through unchanged.
        String baseUrl = AppConfig.getHostUrl() + "event/station/" + powerStationBean.ResourceId;
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        urlBuilder.addEncodedQueryParameter("begin", begin);
        urlBuilder.addEncodedQueryParameter("end", DateTimeExample.getTomorrowDateString());
        urlBuilder.addEncodedQueryParameter("type", type);
        String url = urlBuilder.build().toString();
        OkHttpClient client = new OkHttpClient();
        // The bearer token is read from DataCenter.accessToken each time a request is built.
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type","application/json; charset=utf-8")
                .build();
        // OkHttp's enqueue runs these callbacks on a worker thread, not the main thread, so the
        // list change further down is posted through mainHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only the progress dialog is hidden; the rows stay as they
                // were and no message is shown.
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String result = response.body().string();
                if (response != null && response.isSuccessful()) {
                    // A successful but empty body shows "no data" and keeps the current rows.
                    if (result == null || result.isEmpty()) {
                        Toaster.show("no data");
                        return;
                    }
                    List<AlertBean> list = new ArrayList<>();
                    Gson gson = new Gson();
                    JSONArray eventGroups = null;
                    try {
                        // The body is an array of arrays of events. They are flattened into
                        // the list in server order, so [[a,b],[c]] gives a, b, c. A body of
                        // another form ends here and leaves the shown rows as they were.
                        eventGroups = new JSONArray(result);
                    } catch (JSONException e) {
                        return;
                    }
                    AlertBean[][] array = new AlertBean[eventGroups.length()][];
                    for (int i = 0; i < eventGroups.length(); i++) {
                        JSONArray group = null;
                        try {
                            group = eventGroups.getJSONArray(i);
                        } catch (JSONException e) {
                            return;
                        }
                        array[i] = new AlertBean[group.length()];
                        for (int j = 0; j < group.length(); j++) {
                            try {
                                JSONObject object = group.getJSONObject(j);
                                // Each event object is turned back into text and parsed by Gson
                                // into an AlertBean, so the JSON field names must match the bean's
                                // fields.
                                AlertBean item = gson.fromJson(object.toString(), AlertBean.class);
                                list.add(item);
                            } catch (JSONException e) {
                                return;
                            }
                        }
                    }
                    // The shown list, the adapter and the views change on the main thread only.
                    mainHandler.post(() -> {
                        alertList.clear();
                        alertList.addAll(list);
                        updateUI();
                    });
                } else {
                    // A non-success status shows the body text, passed through
                    // SafetyUtils.safeGet, as a toast.
                    Toaster.show(SafetyUtils.safeGet(result));
                }
            }
        });
    }

    /**
     * Redraws all rows and shows the empty view when the adapter holds none. INVISIBLE, unlike
     * GONE, keeps the empty view's layout space while rows are shown.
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
     * Marks one event as confirmed on the server with a PUT to event/confirm, an empty body, the
     * bean's ID as ids and its Type as type. Example: ID 42 and Type ied give
     * event/confirm?ids=42&type=ied.
     */
    private void confirmEvent(AlertBean bean) {
        showDialog();
       String  baseUrl = AppConfig.getHostUrl() + "event/confirm";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        urlBuilder.addEncodedQueryParameter("ids", bean.ID);
        urlBuilder.addEncodedQueryParameter("type", bean.Type);
        String  url = urlBuilder.build().toString();
        RequestBody body = RequestBody.create(null, new byte[0]);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String result = response.body().string();
                if (response.isSuccessful()) {
                    // No reload follows: only the local bean changes. Because the adapter reads
                    // Confirmed, the row's label turns to Solved in grey after the notify.
                    bean.Confirmed = "1";
                    // The callback runs off the main thread, so the redraw is handed to the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Toaster.show(SafetyUtils.safeGet(result));
                }
            }
        });


    }


    /**
     * Builds the event-kind picker with two entries. The chosen entry's index, not its TypeBean
     * id, becomes optionType, so the entry order must match the ied/com mapping in queryAlert.
     */
    private void initFilterView() {
        filterList.clear();
        filterList.add(new TypeBean("1", getString(R.string.dev_events)));
        filterList.add(new TypeBean("2", getString(R.string.comm_events)));

        //事件类型选择器
        filterOptions = new OptionsPickerBuilder(getActivity(), (options1, option2, options3, v) -> {
            //返回的分别是选项一
            tvFilter.setText(filterList.get(options1).getPickerViewText());
            optionType = options1;
            queryAlert();
        }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                TextView tv_finish = v.findViewById(R.id.tv_finish);
                TextView tv_cancel = v.findViewById(R.id.tv_cancel);
                tv_finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // returnData fires the selection lambda above with the current index,
                        // which updates the label and optionType and queries again. Cancel only
                        // dismisses and leaves the filter unchanged.
                        filterOptions.returnData();
                        filterOptions.dismiss();
                    }
                });
                tv_cancel.setOnClickListener(new View.OnClickListener() {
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

        filterOptions.setPicker(filterList);//一级选择器
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Opens the matching picker when logged in, otherwise starts LoginActivity. Other view ids
        // reach only the superclass handler.
        super.onClick(v);
        ClickUtil.disableView(v, 1000);
        if (v.getId() == R.id.tvTime) {
            if (DataCenter.isLogin)
                timeOptions.show();
            else {
                startActivity(LoginActivity.class);
            }
        } else if (v.getId() == R.id.tvFilter) {
            if (DataCenter.isLogin)
                filterOptions.show();
            else {
                startActivity(LoginActivity.class);
            }
        }
    }

    TextView tvTime;
    TextView tvFilter;


    /**
     * Builds the time-span picker. The order of the four entries fixes the index stored in
     * timeType, so the third entry (index 2) selects three months in queryAlert.
     */
    private void initTimeView() {
        timeList.clear();
        timeList.add(new TypeBean("1", getString(R.string.time1)));
        timeList.add(new TypeBean("2", getString(R.string.time2)));
        timeList.add(new TypeBean("3", getString(R.string.time3)));
        timeList.add(new TypeBean("4", getString(R.string.time4)));

        //时间选择器
        timeOptions = new OptionsPickerBuilder(getActivity(), (options1, option2, options3, v) -> {
            //返回的分别是选项一
            tvTime.setText(timeList.get(options1).getPickerViewText());
            timeType = options1;
            queryAlert();
        }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        TextView tv_finish = v.findViewById(R.id.tv_finish);
                        TextView tv_cancel = v.findViewById(R.id.tv_cancel);
                        tv_finish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Confirming hands the current index to the lambda above, which
                                // updates the label and timeType and queries again.
                                timeOptions.returnData();
                                timeOptions.dismiss();
                            }
                        });
                        tv_cancel.setOnClickListener(new View.OnClickListener() {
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

        timeOptions.setPicker(timeList);//一级选择器
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Opens AlertDetailActivity with the tapped bean under the "AlertBean" key.
        AlertBean item = alertList.get(position);
        Intent intent = new Intent(getActivity(), AlertDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("AlertBean", item);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // No further pages are fetched. After 1000 ms the load-more indicator is ended and marked
        // as having no more data according to the adapter's isLastPage.
        postDelayed(() -> {
            mRefreshLayout.finishLoadMore();
            mRefreshLayout.setNoMoreData(adapter.isLastPage());
        }, 1000);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // After 1000 ms the list is reloaded when logged in. The refresh indicator is finished at
        // once, without waiting for the response.
        postDelayed(() -> {
            if (DataCenter.isLogin) {
                showDialog();
                queryAlert();
            }

            mRefreshLayout.finishRefresh();
        }, 1000);
    }

}

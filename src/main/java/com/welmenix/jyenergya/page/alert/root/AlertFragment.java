/*
 * Lists the alert events of a logged-in user in a pull-to-refresh list. The events are fetched by
 * GET from host "event" with a date window and an event type, both chosen in two bottom pickers.
 * initView finds the views. initData builds the adapter over chooseList, wires the listeners, runs
 * the first query when logged in and builds both pickers. A picker choice sets timeType or
 * optionType and queries again. Network callbacks arrive on OkHttp threads, so list replacement
 * and adapter refreshes are moved to the main thread. Tapping a row opens its detail, and tapping
 * an unsolved badge confirms it through a PUT request.
 */
package com.welmenix.jyenergya.page.alert.root;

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
import com.welmenix.jyenergya.page.alert.detail.AlertDetailActivity;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.home.HomeActivity;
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

public class AlertFragment extends TitleBarFragment<HomeActivity>
        implements BaseAdapter.OnItemClickListener, OnRefreshLoadMoreListener {

    public static AlertFragment newInstance() {
        return new AlertFragment();
    }
    private SmartRefreshLayout mRefreshLayout;
    private AlertAdapter adapter;
    /**
     * Built at the end of initData and shown from onClick, so they exist before the user can tap
     * either label.
     */
    private OptionsPickerView timeOptions, filterOptions;
    /**
     * Rows of the current query. It is replaced as a whole on the main thread by queryAlert, and
     * the row and badge click handlers index into it by adapter position.
     */
    private List<AlertBean> chooseList = new ArrayList<>();
    WrapRecyclerView alertView;
    LinearLayout emptyView;
    TextView tvFilter;
    TextView tvTime;

    int optionType = 0; // device or communications
    /**
     * Index of the time picker, 0 to 3, read by the date branch in queryAlert; any larger value
     * would fall into the six-month branch.
     */
    int timeType = 0;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_alert;
    }
    @Override
    public boolean isStatusBarEnabled() {
        return true;
    }
    @Override
    protected boolean statusBarDarkFont() {
        return true;
    }

    @Override
    protected void initView() {
        mRefreshLayout = findViewById(R.id.rl_status_refresh);
        alertView = findViewById(R.id.alertView);
        emptyView = findViewById(R.id.emptyView);
        tvTime = findViewById(R.id.tvTime);
        tvFilter = findViewById(R.id.tvFilter);
    }

    /**
     * Logged-out users go to login. Otherwise the bundled web alarm-settings page opens in
     * SBTitleActivity, with the access token put in the query of the page's hash route.
     */
    @Override
    public void onRightClick(View view) {
        if (!DataCenter.isLogin) {
            startActivity(LoginActivity.class);
            return;
        }
        SBTitleActivity.start(getActivity(),
                String.format("file:///android_asset/web/index.html#/pages/alert/alertSet/alertSet?token=%s",
                DataCenter.accessToken),
                "Alarm Settings");
    }

    /**
     * Runs on every resume, so a session that ended elsewhere leaves the list empty and the empty
     * view showing when the user comes back.
     */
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
     * Must run on the main thread after chooseList changes. INVISIBLE, not GONE, is used when rows
     * exist, so the empty view keeps its layout space.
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
     * Builds host+"event" with begin, end and type, sends it as an authorised GET and replaces
     * chooseList with the flattened result. Example: optionType 1 and timeType 2 give type=com,
     * with begin three months back and end tomorrow.
     */
    void queryAlert() {
        showDialog();
        String type = optionType == 0 ? "ied" : "com";
        String beginDate = "";
        if (timeType == 0) {
            beginDate = DateTimeExample.getOneWeekAgoDateString();
        } else if (timeType == 1) {
            beginDate = DateTimeExample.getOneMonthsAgoDateString();
        } else if (timeType == 2) {
            beginDate = DateTimeExample.getThreeMonthsAgoDateString();
        } else {
            beginDate = DateTimeExample.getSixMonthsAgoDateString();
        }
        // Bound to the main looper, so the OkHttp callback can hand the parsed list back to the UI
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl()+"event").newBuilder();
        urlBuilder.addEncodedQueryParameter("begin", beginDate);
        // End is tomorrow's date, so events dated today fall inside the window.
        urlBuilder.addEncodedQueryParameter("end", DateTimeExample.getTomorrowDateString());
        urlBuilder.addEncodedQueryParameter("type", type);
        String url = urlBuilder.build().toString();

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer "+ DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure only hides the progress dialog; the list keeps its current
                // rows and no message is shown.
                hideDialog();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                hideDialog();
                // The body is read before the status check, so an error body is still available
                // for the toast below.
                String responseData = response.body().string();
                if(response != null && response.isSuccessful()){
                    // An empty successful body shows a toast and keeps the previous rows.
                    if ( responseData == null || responseData.isEmpty()) {
                        Toaster.show("no data");
                        return;
                    }
                    // Parsed into a list of its own here; the shown list is replaced on the main
                    // thread only once a whole body has been read. Earlier exits keep the old rows.
                    List<AlertBean> alerts = new ArrayList<>();
                    Gson gson = new Gson();
                    JSONArray jsonArray;
                    try {
                        // The expected body is a JSON array of arrays of event objects. For
                        // example, [[a,b],[c]] gives alerts a, b, c in that order, with the groups
                        // flattened into one list.
                        jsonArray = new JSONArray(responseData);
                        AlertBean[][] alertBeans = new AlertBean[jsonArray.length()][];
                        JSONArray jsonSubArray;
                        AlertBean alertBean;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                jsonSubArray = jsonArray.getJSONArray(i);
                                alertBeans[i] = new AlertBean[jsonSubArray.length()];

                                for (int j = 0; j < jsonSubArray.length(); j++) {
                                    try {
                                        // Each object is turned back into text and handed to Gson,
                                        // so fields map by AlertBean's field names.
                                        alertBean = gson.fromJson(jsonSubArray.getJSONObject(j).toString(), AlertBean.class);
                                        alerts.add(alertBean);
                                    } catch (JSONException e) {
                                        // One malformed element ends the whole parse before
                                        // anything is posted, so chooseList stays as it was.
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        return;
                    }
                    // OkHttp callbacks run off the main thread, so the list and the refresh are
                    // posted to the main looper.
                    mainHandler.post(() -> {
                        // Clear plus addAll keeps the same list object that the click handlers
                        // index into.
                        chooseList.clear();
                        chooseList.addAll(alerts);
                        updateUI();
                    });
                } else {
                    // A non-success status shows the response body, passed through
                    // SafetyUtils.safeGet, as a toast.
                    Toaster.show(SafetyUtils.safeGet(responseData));
                }
            }
        });
    }
    /**
     * The adapter is created and attached before queryAlert can call updateUI, and the pickers are
     * built last.
     */
    @Override
    protected void initData() {
        alertView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AlertAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setData(chooseList);
        alertView.setAdapter(adapter);
        mRefreshLayout.setOnRefreshLoadMoreListener(this);
        if (!DataCenter.isLogin) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            queryAlert();
        }

        // A tap on an unsolved badge arrives here. position indexes chooseList. Level above 0 asks
        // for confirmation in a dialog first, while Level 0 is confirmed at once.
        adapter.setItemClick(new AlertAdapter.Click() {
            @Override
            public void onSetClick(View view, int position) {
                AlertBean bean = chooseList.get(position);
                if (bean.Level > 0) {
                    new MessageDialog.Builder(getContext())
                            .setMessage("Please confirm this warning message carefully")
                            // 确定按钮文本
                            .setConfirm(getString(R.string.common_confirm))
                            .setCancel(getString(R.string.common_cancel))
                            .setListener(new MessageDialog.OnListener() {

                                @Override
                                public void onConfirm(BaseDialog dialog) {
                                    confirmEvent(bean);
                                }

                                // Cancel leaves the alert unsolved and sends nothing.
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
        setOnClickListener(R.id.tvTime, R.id.tvFilter);
        initTimeView();
        initFilterView();
    }

    /**
     * Sends PUT host+"event/confirm" with the alert's ID and Type. A success marks the row confirmed
     * locally; an error status toasts the server's text, and it and a network failure leave it unsolved.
     */
    private void confirmEvent(AlertBean alertBean) {
        showDialog();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl()+"event/confirm").newBuilder();
        urlBuilder.addEncodedQueryParameter("ids", alertBean.ID);
        urlBuilder.addEncodedQueryParameter("type", alertBean.Type);
        String url = urlBuilder.build().toString();
        // OkHttp requires a PUT to carry a body, so a zero-length body with no media type is sent;
        // the ids and type go in the query.
        RequestBody body = RequestBody.create(null, new byte[0] );
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .header("Authorization", "Bearer "+ DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                hideDialog();
                String responseData = response.body().string();
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(responseData));
                    return;
                }
                // The bean taken from chooseList is changed in place, not fetched again, so the
                // rebind below draws it through the solved branch because Confirmed is no longer
                // "0".
                alertBean.Confirmed = "1";
                // This callback is on an OkHttp thread, so the adapter refresh is moved to the UI
                // thread; the fragment may have left its activity by now.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private OnOptionsSelectListener filterOnOptionsSelectListener = new OnOptionsSelectListener() {
        @Override
        public void onOptionsSelect(int options1, int options2, int options3, View v) {
            //返回的分别是三个级别的选中位置
            // Index 0 shows device events, 1 communication events. The index becomes optionType,
            // which picks the request type.
            if (options1 == 0) {
                tvFilter.setText(R.string.dev_events);
            } else {
                tvFilter.setText(R.string.comm_events);
            }
            optionType = options1;
            queryAlert();
        }
    };
    /**
     * The "1" and "2" ids are never sent; only the picker index decides the request type.
     */
    private List<TypeBean> filterList = new ArrayList<>();
    private void initFilterView() {
        filterList.clear();
        filterList.add(new TypeBean("1", getString(R.string.dev_events)));
        filterList.add(new TypeBean("2", getString(R.string.comm_events)));
        // Uses a custom layout: finish calls returnData, which hands the current selection to
        // filterOnOptionsSelectListener, and then closes the picker; cancel closes it without a
        // selection. Outside taps do not close it.
        filterOptions = new OptionsPickerBuilder(getActivity(), filterOnOptionsSelectListener)
                .setLayoutRes(R.layout.pickerview_custom_options, new
                        CustomListener() {
                            @Override
                            public void customLayout(View v) {
                                final TextView tvFinish = v.findViewById(R.id.tv_finish);
                                final TextView tvCancel = v.findViewById(R.id.tv_cancel);
                                tvFinish.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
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
     * The label comes from the chosen timeList entry, and the index 0 to 3 becomes timeType before
     * the list is queried again.
     */
    private OnOptionsSelectListener timeOnOptionsSelectListener = new OnOptionsSelectListener() {
        @Override
        public void onOptionsSelect(int options1, int options2, int options3, View v) {
            //返回的分别是三个级别的选中位置
            tvTime.setText(timeList.get(options1).getPickerViewText());
            timeType = options1;
            queryAlert();
        }
    };
    /**
     * Entry order must match the branches in queryAlert: index 0 reaches the one-week date, 1 one
     * month, 2 three months and 3 six months.
     */
    private List<TypeBean> timeList = new ArrayList<>();
    private void initTimeView() {
        timeList.clear();
        timeList.add(new TypeBean("1", getString(R.string.time1)));
        timeList.add(new TypeBean("2", getString(R.string.time2)));
        timeList.add(new TypeBean("3", getString(R.string.time3)));
        timeList.add(new TypeBean("4", getString(R.string.time4)));

        // Same custom layout and button wiring as the filter picker, with finish delivering the
        // choice to timeOnOptionsSelectListener.
        timeOptions = new OptionsPickerBuilder(getActivity(), timeOnOptionsSelectListener)
                .setLayoutRes(R.layout.pickerview_custom_options, new
                        CustomListener() {
                            @Override
                            public void customLayout(View v) {
                                final TextView tvFinish = v.findViewById(R.id.tv_finish);
                                final TextView tvCancel = v.findViewById(R.id.tv_cancel);
                                tvFinish.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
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

    /**
     * Logged-out users go to login. Otherwise the tapped bean is put in the Intent as a
     * Serializable under the key "AlertBean" for AlertDetailActivity.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        if (!DataCenter.isLogin) {
            startActivity(LoginActivity.class);
            return;
        }
        AlertBean bean = chooseList.get(position);
        Intent intent = new Intent(getActivity(), AlertDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("AlertBean", bean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * No request is made here. After one second the load-more spinner stops and no-more-data
     * follows adapter.isLastPage().
     */
    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        postDelayed(() -> {

            // 加载完成
            mRefreshLayout.finishLoadMore();

            mRefreshLayout.setNoMoreData(adapter.isLastPage());

        }, 1000);
    }

    /**
     * After one second a logged-in user triggers a new query. finishRefresh runs right after the
     * request is enqueued, so the pull indicator stops before the response arrives. Logged-out
     * users only see the indicator stop.
     */
    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        postDelayed(() -> {

            if (DataCenter.isLogin) {
                showDialog();
                queryAlert();
            }
            mRefreshLayout.finishRefresh();

        }, 1000);
    }

    /**
     * Both labels open their picker only when logged in and go to login otherwise. The tapped view
     * is first passed to ClickUtil.disableView with a 1000 ms span.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        ClickUtil.disableView(view, 1000);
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

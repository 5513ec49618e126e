/*
 * Shows one device's readings for a chosen day on a line chart, shows a set of statistic totals
 * for it, and opens DeviceInfoActivity with a type of 0, 1 or 2 from three buttons. initData
 * builds the list of nine selectable variables, starts two OkHttp requests keyed by
 * dtuBean.ResourceId, and builds the variable picker and the day picker. The statistics reply is
 * parsed by Gson and fills the total views through updateUI; the readings reply fills
 * realTimeBeanList, and updateChart then redraws the chart. currentIndex ties together the
 * variable picker, the request's vars value and the field that gets plotted, and choosing a new
 * variable or a new day runs queryRealTimeData again. Replies arrive on OkHttp's thread and are
 * passed to the UI thread before any view is touched.
 */
package com.welmenix.jyenergya.page.powerstation.device.mppt;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.TitleBarFragment;
import com.welmenix.jyenergya.model.bean.ChooseBean;
import com.welmenix.jyenergya.model.bean.DtuBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.model.bean.RealTimeBean;
import com.welmenix.jyenergya.model.bean.StatisticBean;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.powerstation.device.info.DeviceInfoActivity;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.DateTimeExample;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.welmenix.jyenergya.widget.MyMarkerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;
import com.hjq.toast.Toaster;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MpptStatisticsFragment extends TitleBarFragment<HomeActivity> implements OnChartValueSelectedListener {
    /**
     * Latest statistics reply, handed to DeviceInfoActivity from onClick; it starts as an empty
     * bean so a tap before any reply still sends an object, and it becomes null if Gson parses the
     * reply as null.
     */
    StatisticBean statisticBean = new StatisticBean();
    /**
     * Samples for the chosen day and variable, in reply order; changed only on the UI thread and
     * read by updateChart, whose x values are indices into it.
     */
    List<RealTimeBean> realTimeBeanList = new ArrayList<>();
    /**
     * Pairs of request variable name and chart label, filled in initData; its order must match the
     * index branches in updateChart.
     */
    List<ChooseBean> chooseBeanList = new ArrayList<>();
    /**
     * Index into chooseBeanList of the variable being shown; it starts at 0 to match the "sPPTl"
     * text put in tvFilter.
     */
    int currentIndex = 0;
    /**
     * 设备类
     */
    private PowerStationBean powerStationBean;
    /**
     * Its ResourceId forms the path of both requests; a null value in initView is taken as the
     * sign that the page was rebuilt from arguments.
     */
    private DtuBean dtuBean;
    /**
     * 底部数据项选择控件
     */
    private OptionsPickerView filterOptions;

    /**
     * 时间选择器
     */
    private TimePickerView timePicker;

    /**
     * The first seven views hold the totals filled by updateUI, each showing "--" when its value
     * is missing.
     */
    TextView tvTodayGen;
    TextView tvTodayCons;
    TextView tvPower;
    TextView tvTodayGrid;
    TextView tvTodayBuy;
    TextView tvTodayCharge;
    TextView tvTodayDisch;
    TextView tvTime;
    TextView tvFilter;
    private LineChart lineChart;

    /**
     * The system uses this one when it makes the page anew; the station and DTU then come back
     * from the arguments the other constructor put them in.
     */
    public MpptStatisticsFragment() {}

    /**
     * Keeps the beans in fields for immediate use and also in the arguments, which survive the
     * page being rebuilt; the keys must match the ones initView reads.
     */
    MpptStatisticsFragment(PowerStationBean powerStationBean, DtuBean dtuBean) {
        this.powerStationBean = powerStationBean;
        this.dtuBean = dtuBean;
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_station", powerStationBean);
        bundle.putSerializable("key_for_dtu", dtuBean);
        setArguments(bundle);
    }

    public static MpptStatisticsFragment newInstance(PowerStationBean powerStationBean, DtuBean dtuBean) {
        return new MpptStatisticsFragment(powerStationBean, dtuBean);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_atatistics_mppt;
    }

    @Override
    protected void initView() {
        // dtuBean is null only when the no-arg constructor ran, so both beans are read back from
        // the arguments under the same keys.
        if (dtuBean == null) {
            powerStationBean = (PowerStationBean) getArguments().getSerializable("key_for_station");
            dtuBean = (DtuBean) getArguments().getSerializable("key_for_dtu");
        }
        tvTodayGen = findViewById(R.id.tvTodayGen);
        tvTodayCons = findViewById(R.id.tvTodayCons);
        tvPower = findViewById(R.id.tvPower);
        tvTodayGrid = findViewById(R.id.tvTodayGrid);
        tvTodayBuy = findViewById(R.id.tvTodayBuy);
        tvTodayCharge = findViewById(R.id.tvTodayCharge);
        tvTodayDisch = findViewById(R.id.tvTodayDisch);

        tvTime = findViewById(R.id.tvTime);
        tvFilter = findViewById(R.id.tvFilter);

        lineChart = findViewById(R.id.lineChart);

        // The default-locale yyyy-MM-dd text in tvTime is later sent as the request's begin value,
        // so the first chart query covers the current day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        tvTime.setText(simpleDateFormat.format(new Date()));
        // All five ids are routed to onClick; tvFilter and tvTime open pickers that initData
        // builds.
        setOnClickListener(R.id.tvFilter, R.id.tvTime, R.id.power_info, R.id.grid_info, R.id.Battery_info);

    }

    @Override
    public void onClick(View view) {
        ClickUtil.disableView(view, 1000);

        // Built for every tap, but only the three detail branches use it; each sends the station,
        // the latest statisticBean and dtuBean, and they differ only in type: 0 for power_info, 1
        // for grid_info, 2 for Battery_info.
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_object", powerStationBean);

        if (view.getId() == R.id.tvFilter) {
            // filterOptions and timePicker exist only after initData has built them, so these two
            // branches rely on it having run.
            filterOptions.show();
        } else if (view.getId() == R.id.tvTime) {
            timePicker.show();
        } else if (view.getId() == R.id.power_info) {
            bundle.putInt("type", 0);
            bundle.putSerializable("statisticBean", statisticBean);
            bundle.putSerializable("dtuBean", dtuBean);
            Intent intent = new Intent(getActivity(), DeviceInfoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.grid_info) {
            bundle.putInt("type", 1);
            bundle.putSerializable("statisticBean", statisticBean);
            bundle.putSerializable("dtuBean", dtuBean);
            Intent intent = new Intent(getActivity(), DeviceInfoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.Battery_info) {
            bundle.putInt("type", 2);
            bundle.putSerializable("statisticBean", statisticBean);
            bundle.putSerializable("dtuBean", dtuBean);
            Intent intent = new Intent(getActivity(), DeviceInfoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected void initData() {
        // Position in this list is currentIndex: the first value of each pair is sent as vars and
        // shown in tvFilter, and the second labels the chart line. For example, index 3 sends
        // vars=bV and plots each sample's bV field under the label Battery Voltage.
        chooseBeanList.add(new ChooseBean("sPPTl", "PV Power"));
        chooseBeanList.add(new ChooseBean("spV", "PV Voltage"));
        chooseBeanList.add(new ChooseBean("spC", "PV Current"));
        chooseBeanList.add(new ChooseBean("bV", "Battery Voltage"));
        chooseBeanList.add(new ChooseBean("bC", "Battery Current"));
        chooseBeanList.add(new ChooseBean("ldC", "Load Current"));
        chooseBeanList.add(new ChooseBean("ldP", "Load Power"));
        chooseBeanList.add(new ChooseBean("bTmp","Battery Temp"));
        chooseBeanList.add(new ChooseBean("dTmp", "Device Temp"));

        // Both requests run only when the station has a non-empty Vars that is not the text "null"
        // and at least one entry in Dtus; otherwise the totals keep their layout text and the
        // chart is never filled.
        if (powerStationBean.Vars != null && powerStationBean.Vars.length() != 0 && !powerStationBean.Vars.equals("null") && powerStationBean.Dtus.length != 0) {
            queryMpptData();
            queryRealTimeData();
        }
        // Matches entry 0, where currentIndex starts, so the label agrees with the first query.
        tvFilter.setText("sPPTl");
        initFilterOptions();
        initDayTimePicker();
    }

    /**
     * Fetches the statistic totals for dtuBean.ResourceId. On failure the views are left as they
     * were, an error reply shows its body as a toast, and an empty body is ignored.
     */
    private void queryMpptData() {
        // The path is the host, statistics/, AppConfig.PID, the DTU's ResourceId and /statistic;
        // no date is sent, so later day picks do not change these totals.
        String url = AppConfig.getHostUrl() + "statistics/" + AppConfig.PID + "/" + dtuBean.ResourceId + "/statistic";
        OkHttpClient client = new OkHttpClient();
        //1、创建原始请求对象
        Request.Builder builder = new Request.Builder().url(url).get();
        //同时，指定请求头
        builder.header("Authorization", "Bearer " + DataCenter.accessToken);
        builder.header("Content-Type", "application/json; charset=utf-8");
        //2、创建Call请求对象
        Call call = client.newCall(builder.build());
        //3、执行请求，并接收返回数据
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so that an error reply's text can be
                // shown; string() consumes the body, so it is read only once.
                final String statisticJson = response.body().string();
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(statisticJson));
                    return;
                }
                // The page may have been left before the reply came.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (statisticJson != null && !statisticJson.isEmpty()) {
                            //更新UI
                            updateUI(statisticJson);
                        }
                    }
                });

            }
        });
    }

    /**
     * Runs on the UI thread from the statistics reply. Each total is shown with one decimal place,
     * so 3.14 becomes "3.1", and any null value shows "--". tvPower is set first from sPPTl; a
     * null bean then resets all seven views and returns before the other fields are read.
     */
    private void updateUI(String statisticJson) {
        Gson gson = new Gson();
        // Replaces the field that onClick hands to DeviceInfoActivity, so the detail screens get
        // the newest reply.
        statisticBean = gson.fromJson(statisticJson, StatisticBean.class);

        DecimalFormat df = new DecimalFormat("0.0");
        if (statisticBean == null || statisticBean.sPPTl == null) {
            tvPower.setText("--");
        } else {
            tvPower.setText(df.format(statisticBean.sPPTl));
        }

        if (statisticBean == null) {
            tvTodayGen.setText("--");
            tvTodayCons.setText("--");
            tvPower.setText("--");
            tvTodayGrid.setText("--");
            tvTodayBuy.setText("--");
            tvTodayCharge.setText("--");
            tvTodayDisch.setText("--");
            return;
        }

        if (statisticBean.pvGenED == null) {
            tvTodayGen.setText("--");
        } else {
            tvTodayGen.setText(df.format(statisticBean.pvGenED));
        }

        if (statisticBean.ldCnsmDE == null) {
            tvTodayCons.setText("--");
        } else {
            tvTodayCons.setText(df.format(statisticBean.ldCnsmDE));
        }

        if (statisticBean.onGrdE == null) {
            tvTodayGrid.setText("--");
        } else {
            tvTodayGrid.setText(df.format(statisticBean.onGrdE));
        }

        if (statisticBean.ldCnsmMnsTd == null) {
            tvTodayBuy.setText("--");
        } else {
            tvTodayBuy.setText(df.format(statisticBean.ldCnsmMnsTd));
        }

        if (statisticBean.bChrDAH == null) {
            tvTodayCharge.setText("--");
        } else {
            tvTodayCharge.setText(df.format(statisticBean.bChrDAH));
        }

        if (statisticBean.bDschrDAH == null) {
            tvTodayDisch.setText("--");
        } else {
            tvTodayDisch.setText(df.format(statisticBean.bDschrDAH));
        }

    }

    /**
     * 天数选择
     */
    private void initDayTimePicker() {
        timePicker = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {  //选中事件回调
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // The day is written to tvTime before queryRealTimeData runs, because that method
                // reads its begin and end dates from tvTime's text; queryMpptData is not called
                // again, so the totals do not follow the chosen day.
                tvTime.setText(simpleDateFormat.format(date));
                queryRealTimeData();
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {
                Log.i("pvTime", "onTimeSelectChanged");
            }
        }).setType(new boolean[]{true, true, true, false, false, false})// 只显示年月日
                .isDialog(true) //默认设置false ，内部实现将DecorView 作为它的parent
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("pvTime", "onCancelClickListener");
                    }
                })
                .setSubmitColor(Color.parseColor("#24AD9D"))
                .setCancelColor(Color.parseColor("#24AD9D"))
                .setItemVisibleCount(7) //若设置偶数，实际值会加1（比如设置6，则最大可见条目为7）
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .build();

        // The dialog and its window are checked for null before use; when present, the picker's
        // container is stretched to full width with no side margins, and the window slides in at
        // the bottom with a 0.3 dim behind it.
        Dialog mDialog = timePicker.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            timePicker.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);
            }
        }
    }

    private void initFilterOptions() {
        //条件选择器
        filterOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View view) {
                //返回的分别是三个级别的选中位置
                // Stored before queryRealTimeData runs, because the request's "vars" value and the
                // field updateChart plots are both taken from currentIndex.
                currentIndex = options1;
                // For example, options1 = 3 shows "bV" here; the same index then gives vars=bV in
                // the request and selects the bV branch in updateChart.
                tvFilter.setText(chooseBeanList.get(currentIndex).name);
                queryRealTimeData();
            }
        }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tvFinish = v.findViewById(R.id.tv_finish);
                final TextView tvCancel = v.findViewById(R.id.tv_cancel);
                tvFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData hands the wheel's current position to onOptionsSelect, which
                        // reloads the chart; Cancel below only dismisses, leaving currentIndex and
                        // the chart unchanged.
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
                .setOutSideCancelable(false)//点击外部不dismiss
                .build();
        filterOptions.setPicker(chooseBeanList);
    }

    private void queryRealTimeData() {
        // Shows the loading dialog; onFailure and onResponse both hide it, the latter before the
        // body is read.
        showDialog();

        // The request asks for one day of samples: begin is tvTime's text, end is what
        // DateTimeExample.getNextDay returns for that text, and vars is the name at currentIndex.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "message/" + AppConfig.PID + "/" + dtuBean.ResourceId).newBuilder();
        // addEncodedQueryParameter adds the text without percent-encoding it; the tvTime text and
        // the variable names used here are made of letters, digits and hyphens.
        urlBuilder.addEncodedQueryParameter("begin", tvTime.getText().toString());
        urlBuilder.addEncodedQueryParameter("end", DateTimeExample.getNextDay(tvTime.getText().toString()));
        urlBuilder.addEncodedQueryParameter("vars", chooseBeanList.get(currentIndex).name);
        String url = urlBuilder.build().toString();

        OkHttpClient client = new OkHttpClient();
        //1、创建原始请求对象
        Request.Builder builder = new Request.Builder().url(url).get();
        //同时，指定请求头
        builder.header("Authorization", "Bearer " + DataCenter.accessToken);
        builder.header("Content-Type", "application/json; charset=utf-8");
        //2、创建Call请求对象
        Call call = client.newCall(builder.build());
        //3、执行请求，并接收返回数据
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String realTimeStr = response.body().string();
                // An error reply shows its body as a toast and leaves the chart as it was.
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(realTimeStr));
                    return;
                }
                Gson gson = new Gson();
                // Parsed on OkHttp's thread; a JSON null gives a null array, which the UI step
                // treats as empty.
                RealTimeBean[] entries = gson.fromJson(realTimeStr, RealTimeBean[].class);

                // Not once the page has been left.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so that a null or empty response leaves the chart empty
                        // instead of redrawing the previous day's or previous variable's samples.
                        // The list changes only here, on the UI thread that draws it.
                        realTimeBeanList.clear();
                        if (entries!= null && entries.length > 0) {
                            Collections.addAll(realTimeBeanList, entries);
                        }
                        updateChart();
                    }
                });

            }
        });
    }

    /**
     * Rebuilds the chart from realTimeBeanList. X is the sample's position in the list, not its
     * time; time labels live in timeLabels at the same index. A missing or empty value is plotted
     * as 0, so gaps show as drops to zero. With an empty list the chart gets an empty data set.
     */
    public void updateChart() {
        // Entries and timeLabels are filled in the same loop, so entry i and label i describe the
        // same sample.
        List<Entry> entries = new ArrayList<>();

        String[] timeLabels = new String[realTimeBeanList.size()];
        for (int i = 0; i < realTimeBeanList.size(); i++) {
            RealTimeBean realTimeBean = realTimeBeanList.get(i);

            Entry entry = new Entry();
            entry.setX(i);

            // Each branch reads the field named by chooseBeanList at that index, so these numbers
            // must move with any change to that list's order. A non-empty string is parsed with
            // Float.valueOf, so "12.5" plots as 12.5.
            if (currentIndex == 0) {
                if (SafetyUtils.safeGet(realTimeBean.sPPTl).isEmpty()) {
                    entry.setY(0);
                } else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.sPPTl)));
                }
            } else if (currentIndex == 1) {
                if (SafetyUtils.safeGet(realTimeBean.spV).isEmpty()) {
                    entry.setY(0);
                } else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.spV)));
                }
            } else if (currentIndex == 2) {
                if (SafetyUtils.safeGet(realTimeBean.spC).isEmpty()) {
                    entry.setY(0);
                } else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.spC)));
                }
            } else if (currentIndex == 3) {
                if (SafetyUtils.safeGet(realTimeBean.bV).isEmpty()) {
                    entry.setY(0);
                } else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.bV)));
                }
            } else if (currentIndex == 4) {
                if (SafetyUtils.safeGet(realTimeBean.bC).isEmpty()) {
                    entry.setY(0);
                } else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.bC)));
                }
            } else if (currentIndex == 5) {
                if (SafetyUtils.safeGet(realTimeBean.ldC).isEmpty()) {
                    entry.setY(0);
                } else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.ldC)));
                }
            } else if (currentIndex == 6) {
                if (SafetyUtils.safeGet(realTimeBean.ldP).isEmpty()) {
                    entry.setY(0);
                } else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.ldP)));
                }
            } else if (currentIndex == 7) {
                if (SafetyUtils.safeGet(realTimeBean.bTmp).isEmpty()) {
                    entry.setY(0);
                } else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.bTmp)));
                }
            } else if (currentIndex == 8) {
                if (SafetyUtils.safeGet(realTimeBean.dTmp).isEmpty()) {
                    entry.setY(0);
                } else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.dTmp)));
                }
            }

            entries.add(entry);

            // timeLabels[i] is the label for x = i; IndexAxisValueFormatter looks labels up by that
            // index, so both arrays must stay the same length and order.
            timeLabels[i] = DateTimeExample.extractTime(realTimeBean.date_Time);
        }

        // The line's label is the display text of the chosen variable, such as "PV Power" for
        // index 0.
        ChooseBean bean = chooseBeanList.get(currentIndex);
        LineDataSet dataSet = new LineDataSet(entries, bean.content); // 添加数据集

        dataSet.setColor(Color.BLUE);

        lineChart.setBackgroundColor(Color.WHITE);
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setOnChartValueSelectedListener(this);

        // A new marker is created and attached on every redraw, replacing the one before; it draws
        // when a value is tapped.
        MyMarkerView mv = new MyMarkerView(lineChart.getContext(), R.layout.custom_marker_view);
        mv.setChartView(lineChart); // For bounds control
        lineChart.setMarker(mv); // Set the marker to the chart

        // 填充
        dataSet.setDrawFilled(true);
        dataSet.setFillDrawable(ContextCompat.getDrawable(lineChart.getContext(), R.drawable.fade_blue));
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);

        // Fills from the line down to the left axis's minimum rather than to y = 0, so the shaded
        // area reaches the chart bottom when the axis starts above or below zero.
        dataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return lineChart.getAxisLeft().getAxisMinimum(); // 填充到左侧Y轴最小值
            }
        });

        // Dashes 10 units long with gaps of 5, starting at phase 0.
        dataSet.enableDashedLine(10f, 5f, 0f);

        LineData lineData = new LineData(dataSet);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // A granularity of 1 keeps labels on whole indices, so each label maps to one entry in
        // timeLabels.
        xAxis.setGranularity(1f); // 设置粒度为1，这样可以每隔一个数据点显示一个标签
        xAxis.setCenterAxisLabels(true); // 居中轴标签
        xAxis.setValueFormatter(new IndexAxisValueFormatter(timeLabels)); // 按索引显示时间标签
        // Leaves room past the last index: with 3 samples, x runs from 0 to 2 and the axis ends at
        // 4.
        xAxis.setAxisMaximum(entries.size() + 1);

        lineChart.getAxisLeft();
        lineChart.getAxisRight().setEnabled(false); // 禁用右侧Y轴
        lineChart.animateY(1000);

        // 应用数据到图表
        lineChart.setData(lineData);
        // Forces a redraw so the data set just attached replaces whatever was drawn before.
        lineChart.invalidate();
    }

    /**
     * Tap feedback comes from the marker set in updateChart; nothing more is done on selection.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    @Override
    protected boolean statusBarDarkFont() {
        return false;
    }
}

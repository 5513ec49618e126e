/*
 * Shows the details of one alert passed in the launching Intent and charts one telemetry variable
 * of that alert's subdevice over a chosen day. initView binds the views and sets the day label to
 * today. initData fills in the alert fields, builds the variable list, creates both pickers and
 * unpacks the optional JSON memo. Choosing a variable or a day calls queryRealTimeData, which
 * sends a GET for that day and variable, replaces realTimeBeanList on the OkHttp thread, then
 * hands off to updateChart on the UI thread. currentIndex is shared by the picker, the query and
 * the chart, so chooseBeanList order must match the index branches in updateChart; no query runs
 * until the user picks something.
 */
package com.welmenix.jyenergya.page.alert.detail;

import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.model.bean.AlertBean;
import com.welmenix.jyenergya.model.bean.ChooseBean;
import com.welmenix.jyenergya.model.bean.Memo;
import com.welmenix.jyenergya.model.bean.RealTimeBean;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.DateTimeExample;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.hjq.toast.Toaster;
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
import com.hjq.widget.layout.SettingBar;

import java.io.IOException;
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

/**
 * Registers itself as the chart's selection listener in updateChart, which is why the two
 * selection callbacks at the end exist.
 */
public class AlertDetailActivity extends AppActivity implements OnChartValueSelectedListener {
    SettingBar contentBar;
    SettingBar beginBar;
    SettingBar confirmBar;
    SettingBar levelBar;
    SettingBar stationBar;
    SettingBar typeBar;
    SettingBar chargeBar;
    SettingBar vBar;
    SettingBar cBar;
    SettingBar cpBar;
    SettingBar dpBar;
    SettingBar bvBar;
    SettingBar ccBar;
    SettingBar loadStateBar;
    SettingBar loadCBar;
    SettingBar socBar;
    SettingBar dtBar;
    SettingBar btBar;
    /**
     * Read from the Intent in initData and used again in queryRealTimeData for the SubdeviceID
     * path segment.
     */
    AlertBean alertBean;
    private LineChart lineChart;
    TextView tvTime;
    TextView tvFilter;
    private TimePickerView datePicker;
    private OptionsPickerView variableOptions;
    /**
     * Index into chooseBeanList. The default 0 matches the initial tvFilter text set in initData.
     */
    int currentIndex = 0;
    /**
     * Written on the OkHttp callback thread and read by updateChart on the UI thread; each network
     * reply replaces its whole contents.
     */
    List<RealTimeBean> realTimeBeanList = new ArrayList<>();
    /**
     * Each entry's name is shown on tvFilter and sent as the vars query value; its content becomes
     * the chart data set's label.
     */
    List<ChooseBean> chooseBeanList = new ArrayList<>();
    /**
     * Holds the memo bars and is visible only when the alert carries a non-empty Memo string.
     */
    LinearLayout llMemo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alert_detail;
    }

    @Override
    protected void initView() {
        contentBar = findViewById(R.id.contentBar);
        beginBar = findViewById(R.id.beginBar);
        confirmBar = findViewById(R.id.confirmBar);
        levelBar = findViewById(R.id.levelBar);
        stationBar = findViewById(R.id.stationBar);
        typeBar = findViewById(R.id.typeBar);
        chargeBar = findViewById(R.id.chargeBar);
        vBar = findViewById(R.id.vBar);
        cBar = findViewById(R.id.cBar);
        cpBar = findViewById(R.id.cpBar);
        dpBar = findViewById(R.id.dpBar);
        bvBar = findViewById(R.id.bvBar);
        ccBar = findViewById(R.id.ccBar);
        loadStateBar = findViewById(R.id.loadStateBar);
        loadCBar = findViewById(R.id.loadCBar);
        socBar = findViewById(R.id.socBar);
        dtBar = findViewById(R.id.dtBar);
        btBar = findViewById(R.id.btBar);
        tvTime = findViewById(R.id.tvTime);
        tvFilter = findViewById(R.id.tvFilter);
        lineChart = findViewById(R.id.lineChart);
        // tvTime's text is the selected-day state: the picker rewrites it in the same yyyy-MM-dd
        // form, and queryRealTimeData sends it as the begin value.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        tvTime.setText(dateFormat.format(new Date()));
        llMemo = findViewById(R.id.llMemo);
        setOnClickListener(R.id.tvFilter, R.id.tvTime);
    }

    @Override
    public void onClick(View view) {
        ClickUtil.disableView(view,1000);
        if (view.getId() == R.id.tvFilter){
            // variableOptions and datePicker are created in initData, so these clicks rely on
            // initData having run first.
            variableOptions.show();
        } else if (view.getId() == R.id.tvTime) {
            datePicker.show();
        }
    }

    @Override
    protected void initData() {
        // The launching Intent must carry a serializable AlertBean under the key AlertBean,
        // because the following lines dereference it straight away.
        alertBean = (AlertBean) getIntent().getSerializableExtra("AlertBean");
        contentBar.setRightText(alertBean.Event);
        beginBar.setRightText(alertBean.Date_Time);
        confirmBar.setRightText(SafetyUtils.safeGet(alertBean.ConfirmTime));
        // Level 3, 2 and 1 map to Error, Alert and Remind; any other value, including 0 or a
        // negative number, falls through to Info.
        if (alertBean.Level == 3){
            levelBar.setRightText("Error");
        }else if (alertBean.Level == 2){
            levelBar.setRightText("Alert");
        }else if (alertBean.Level == 1){
            levelBar.setRightText("Remind");
        }else {
            levelBar.setRightText("Info");
        }
        stationBar.setRightText(alertBean.staName);
        // iedType wins whenever it is non-null, even if it is empty; dtuType is shown only when
        // iedType is null.
        if (alertBean.iedType != null) {
            typeBar.setRightText(alertBean.iedType);
        }else {
            typeBar.setRightText(alertBean.dtuType);
        }
        // List position is the variable index: index 0 is PV Power, and so on up to index 8,
        // Device Temp. updateChart reads the field for each index in this same order, so adding or
        // reordering entries means changing both places.
        chooseBeanList.add(new ChooseBean("sPPTl", "PV Power"));
        chooseBeanList.add(new ChooseBean("spV", "PV Voltage"));
        chooseBeanList.add(new ChooseBean("spC", "PV Current"));
        chooseBeanList.add(new ChooseBean("bV", "Battery Voltage"));
        chooseBeanList.add(new ChooseBean("bC", "Battery Current"));
        chooseBeanList.add(new ChooseBean("ldC", "Load Current"));
        chooseBeanList.add(new ChooseBean("ldP", "Load Power"));
        chooseBeanList.add(new ChooseBean("bTmp", "Battery Temp"));
        chooseBeanList.add(new ChooseBean("dTmp", "Device Temp"));
        tvFilter.setText("sPPTl");
        // Both pickers are built after the list is filled, because setPicker in
        // initVariableOptions takes chooseBeanList as its items.
        initVariableOptions();
        initDayTimePicker();
        // A null or empty memo hides the panel. Otherwise the JSON is parsed into Memo and each
        // field is copied into its bar.
        if (alertBean.Memo != null && alertBean.Memo.length() > 0){
            llMemo.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            Memo memo = gson.fromJson(alertBean.Memo, Memo.class);
            chargeBar.setRightText(memo.charge_state);
            vBar.setRightText(memo.pv_voltage);
            cBar.setRightText(memo.pv_current);
            cpBar.setRightText(memo.charge_power);
            dpBar.setRightText(memo.discharge_power);
            bvBar.setRightText(memo.battery_voltage);
            ccBar.setRightText(memo.charge_current);
            loadStateBar.setRightText(memo.load_state);
            loadCBar.setRightText(memo.load_current);
            socBar.setRightText(memo.soc);
            dtBar.setRightText(memo.device_temp);
            btBar.setRightText(memo.battery_temp);
        }else {
            llMemo.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a single-column options picker with a custom layout whose own finish and cancel
     * buttons replace the library's default header.
     */
    private void initVariableOptions() {
        variableOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Only the first column is used; options2 and options3 are ignored because the
                // picker is given one flat list.
                currentIndex = options1;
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
                    public void onClick(View view) {
                        // returnData passes the current wheel position to the
                        // OnOptionsSelectListener above, so the finish button is what triggers a
                        // new query; cancel just closes without querying.
                        variableOptions.returnData();
                        variableOptions.dismiss();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        variableOptions.dismiss();
                    }
                });
            }
        })
                .isDialog(false)
                .setOutSideCancelable(false).build();
        variableOptions.setPicker(chooseBeanList);
    }

    /**
     * Builds a year-month-day picker shown as a dialog slid up from the bottom of the screen.
     */
    private void initDayTimePicker() {
        //日期选择器
        datePicker = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
             @Override
             public void onTimeSelect(Date date, View v) {//选中事件回调
                 // Uses the same pattern as initView so the begin query value keeps the same day
                 // format after a new pick.
                 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                 tvTime.setText(dateFormat.format(date));
                 queryRealTimeData();
             }
        })
            .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                @Override
                public void onTimeSelectChanged(Date date) {
                    Log.i("pvTime", "onTimeSelectChanged");
                }
            })
            .setType(new boolean[]{true, true, true, false, false, false})
            .isDialog(true)
            .addOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("pvTime", "onCancelClickListener");
                }
            })
            .setSubmitColor(Color.parseColor("#24AD9D"))//确定按钮文字颜色
            .setCancelColor(Color.parseColor("#24AD9D"))//取消按钮文字颜色
            .setItemVisibleCount(7)
            .setLineSpacingMultiplier(2.0f)
            .isAlphaGradient(true)
            .build();

        // The dialog exists because isDialog(true) was set. The layout params stretch the picker
        // container across the full width at the bottom, matching the window gravity set below.
        Dialog dialog = datePicker.getDialog();
        if (dialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            datePicker.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                // Dims whatever lies behind the picker to 30 percent.
                dialogWindow.setDimAmount(0.3f);
            }
        }
    }

    /**
     * Shows the loading dialog and requests host + message/ + PID + / + SubdeviceID. The begin
     * value is the tvTime text, end is whatever getNextDay returns for that text, and vars is the
     * current variable's name. Both the failure and response paths close the dialog.
     */
    private void queryRealTimeData() {
        showDialog();
        // The values are added with addEncodedQueryParameter, so they go into the URL as they are,
        // without further percent-encoding.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(AppConfig.getHostUrl()+"message/"+ AppConfig.PID+"/"+alertBean.SubdeviceID).newBuilder();
        httpBuilder.addEncodedQueryParameter("begin", tvTime.getText().toString());
        httpBuilder.addEncodedQueryParameter("end", DateTimeExample.getNextDay(tvTime.getText().toString()));
        httpBuilder.addEncodedQueryParameter("vars", chooseBeanList.get(currentIndex).name);
        String httpUrl = httpBuilder.build().toString();
        // A fresh client is built on every query.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(httpUrl)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only the dialog is closed; the chart keeps showing whatever
                // it drew last.
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String result = response.body().string();
                // A non-success status shows the body text as a toast and returns before the list
                // is cleared, so the old data stays.
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(result));
                    return;
                }
                Gson gson = new Gson();
                // The list is cleared before parsing, so an empty JSON array or a null result
                // still redraws the chart with no points.
                realTimeBeanList.clear();
                RealTimeBean[] tmpArray = gson.fromJson(result, RealTimeBean[].class);
                if (tmpArray != null && tmpArray.length > 0){
                    Collections.addAll(realTimeBeanList, tmpArray);
                }
                // Chart views may only be touched on the main thread, and this callback runs on an
                // OkHttp worker thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateChart();
                    }
                });
            }
        });
    }
    /**
     * Turns realTimeBeanList into one Entry per record: the x value is the list position and the y
     * value is the field chosen by currentIndex. Each record's time string fills the label array
     * used by the x axis.
     */
    public void updateChart() {
        List<Entry> dataList = new ArrayList<>();
        String[] dateArray = new String[realTimeBeanList.size()];
        for (int i=0;i<realTimeBeanList.size();i++){
            RealTimeBean realTimeBean = realTimeBeanList.get(i);
            Entry entry = new Entry();
            entry.setX(i);
            // Each branch reads one RealTimeBean field. For example, with currentIndex 3 a record
            // whose bV is 12.6 becomes (i, 12.6), while one whose bV is empty after safeGet is
            // plotted as 0. A value that is non-empty but not numeric would make Float.valueOf
            // throw.
            if (currentIndex == 0) {
                if (SafetyUtils.safeGet(realTimeBean.sPPTl).isEmpty()) {
                    entry.setY(0.0f);
                }else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.sPPTl)));
                }
            }else if (currentIndex == 1) {
                if (SafetyUtils.safeGet(realTimeBean.spV).isEmpty()) {
                    entry.setY(0.0f);
                }else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.spV)));
                }
            }else if (currentIndex == 2) {
                if (SafetyUtils.safeGet(realTimeBean.spC).isEmpty()) {
                    entry.setY(0.0f);
                }else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.spC)));
                }
            }else if (currentIndex == 3) {
                if (SafetyUtils.safeGet(realTimeBean.bV).isEmpty()) {
                    entry.setY(0.0f);
                }else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.bV)));
                }
            }else if (currentIndex == 4) {
                if (SafetyUtils.safeGet(realTimeBean.bC).isEmpty()) {
                    entry.setY(0.0f);
                }else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.bC)));
                }
            }else if (currentIndex == 5) {
                if (SafetyUtils.safeGet(realTimeBean.ldC).isEmpty()) {
                    entry.setY(0.0f);
                }else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.ldC)));
                }
            }else if (currentIndex == 6) {
                if (SafetyUtils.safeGet(realTimeBean.ldP).isEmpty()) {
                    entry.setY(0.0f);
                }else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.ldP)));
                }
            }else if (currentIndex == 7) {
                if (SafetyUtils.safeGet(realTimeBean.bTmp).isEmpty()) {
                    entry.setY(0.0f);
                }else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.bTmp)));
                }
            }else if (currentIndex == 8) {
                if (SafetyUtils.safeGet(realTimeBean.dTmp).isEmpty()) {
                    entry.setY(0.0f);
                }else {
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(realTimeBean.dTmp)));
                }
            }
            dataList.add(entry);
            // The labels line up with the entries by position, so dateArray[i] is the label for x
            // = i.
            dateArray[i] = DateTimeExample.extractTime(realTimeBean.date_Time);
        }
        // Setup data
        ChooseBean chooseBean = chooseBeanList.get(currentIndex);
        LineDataSet dataSet = new LineDataSet(dataList, chooseBean.content);
        dataSet.setColor(Color.BLUE); // 设置线条颜色
        lineChart.setBackgroundColor(Color.WHITE);
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setOnChartValueSelectedListener(this);
        // A new marker view is created and attached on every redraw, replacing the previous one.
        MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.custom_marker_view);
        mv.setChartView(lineChart);
        lineChart.setMarker(mv);
        dataSet.setDrawFilled(true);
        dataSet.setFillDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fade_blue));
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        // The fill reaches down to the left axis minimum rather than to zero, so the shaded area
        // always meets the bottom of the plot, even when the values are negative or far above
        // zero.
        dataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return lineChart.getAxisLeft().getAxisMinimum();
            }
        });

        // The line is drawn in 10-pixel dashes with 5-pixel gaps, starting at phase 0.
        dataSet.enableDashedLine(10f, 5f, 0f); // 虚线

        // Create a LineData object with the configured dataset
        LineData lineData = new LineData(dataSet);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // A granularity of 1 keeps labels on whole x values, which is what IndexAxisValueFormatter
        // needs to index dateArray.
        xAxis.setGranularity(1f);

        xAxis.setCenterAxisLabels(true);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(dateArray));

        // The axis extends two units past the last index. For example, 24 records use x from 0 to
        // 23, and the axis ends at 25, leaving room after the final point.
        xAxis.setAxisMaximum(dataList.size() + 1);
        //关闭右侧Y轴线
        lineChart.getAxisRight().setEnabled(false);
        // The animation is set before setData; it plays when the new data is drawn by the
        // invalidate below.
        lineChart.animateY(1000);
        // Set data and refresh the chart
        lineChart.setData(lineData);

        lineChart.invalidate();
    }

    /**
     * Left empty because the marker attached in updateChart already shows the touched value.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {
        // Only logs; clearing a highlight changes no state.
        Log.i("Nothing selected", "Nothing selected.");
    }
}

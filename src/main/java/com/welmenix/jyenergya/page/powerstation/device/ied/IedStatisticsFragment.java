/*
 * Shows one IED's daily statistics and a one-day line chart of one chosen measurement. initData
 * fills the five measurement choices and, when the station has variables and DTUs, requests the
 * statistic summary. The summary's reply, whatever its status, starts the series request, and a
 * successful summary is formatted into the figure views on the UI thread. The series request reads
 * the day from tvTime and the measurement from currentIndex, so the date picker and the filter
 * picker each change one of those and request the series again. The three info buttons open
 * IedInfoActivity with the last parsed summary.
 */
package com.welmenix.jyenergya.page.powerstation.device.ied;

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
import com.welmenix.jyenergya.model.bean.IedBean;
import com.welmenix.jyenergya.model.bean.OEMRealTimeBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.model.bean.StatisticBean;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.DateTimeExample;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.welmenix.jyenergya.widget.MyMarkerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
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

//统计

public class IedStatisticsFragment extends TitleBarFragment<HomeActivity> implements  OnChartValueSelectedListener {

    TextView tvTodayGen;
    TextView tvTodayCons;
    TextView tvPower;
    TextView tvTodayGrid;
    TextView tvTodayBuy;
    TextView tvTodayCharge;
    TextView tvTodayDisch;
    /**
     * Holds the chosen day as yyyy-MM-dd text, and that text is what queryRealTimeData sends as
     * the query date, so it is state and not only display.
     */
    TextView tvTime;
    TextView tvFilter;
    private LineChart lineChart;

    /**
     * Starts as an empty bean so the info buttons have one to pass before any reply; updateUI
     * replaces it with whatever Gson parses, which is null for an empty body.
     */
    StatisticBean statisticBean = new StatisticBean();
    /**
     * Points of the current chart, one per element of the last successful series reply, in reply
     * order; it is replaced only on the UI thread.
     */
    List<OEMRealTimeBean>  realTimeBeanList = new ArrayList<>();
    /**
     * Measurement choices; a row here is what currentIndex refers to, and updateChart's branches
     * assume the order built in initData.
     */
    List<ChooseBean>  chooseBeanList = new ArrayList<>();

    private OptionsPickerView filterOptions;
    private TimePickerView timePicker;
    private PowerStationBean powerStationBean;
    private IedBean iedBean;

    /**
     * Goes through the constructor that also stores both beans in the arguments, so they can be
     * read back when the system recreates the page.
     */
    public static IedStatisticsFragment newInstance(PowerStationBean powerStationBean, IedBean iedBean) {
        return new IedStatisticsFragment(powerStationBean,iedBean);
    }


    /**
     * The system uses this one when it makes the page anew; the station and IED then come back
     * from the arguments the other constructor put them in.
     */
    public IedStatisticsFragment() {}

    IedStatisticsFragment(PowerStationBean powerStationBean,IedBean iedBean) {
        this.powerStationBean = powerStationBean;
        this.iedBean = iedBean;
        // These keys must match the ones initView reads when the fields start null.
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_station", powerStationBean);
        bundle.putSerializable("key_for_ied", iedBean);
        setArguments(bundle);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_atatistics_mppt;
    }

    @Override
    protected void initView() {
        // A null IED means the no-argument constructor ran, so both beans are read back from the
        // arguments.
        if (iedBean == null) {
            powerStationBean = (PowerStationBean) getArguments().getSerializable("key_for_station");
            iedBean = (IedBean) getArguments().getSerializable("key_for_ied");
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

        // Seeds tvTime with today in the same yyyy-MM-dd form the date picker writes, because the
        // series query sends this text unchanged as begin.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        tvTime.setText(sdf.format(new Date()));

        // Only these five views route taps to onClick.
        setOnClickListener(R.id.tvFilter, R.id.tvTime,R.id.power_info,R.id.grid_info,R.id.Battery_info);
    }

    /**
     * {@link View.OnClickListener}
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        ClickUtil.disableView(view, 1000);
        // The bundle always gets the station, but only the three info branches use it, adding a
        // type, the current summary and the IED.
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_object", powerStationBean);
        if (view.getId() == R.id.tvFilter) {
            // Relies on initData having built the picker, as both pickers are created there.
            filterOptions.show();
        } else if (view.getId() == R.id.tvTime) {
            timePicker.show();
        }else if (view.getId() == R.id.power_info) {
            // The type tells IedInfoActivity which button was tapped: 0 for power_info here, 1 for
            // grid_info and 2 for Battery_info.
            bundle.putInt("type", 0);
            bundle.putSerializable("statisticBean",statisticBean);
            bundle.putSerializable("iedBean",iedBean);
            Intent intent = new Intent(getActivity(), IedInfoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }else if (view.getId() == R.id.grid_info) {
            bundle.putInt("type", 1);
            bundle.putSerializable("statisticBean",statisticBean);
            bundle.putSerializable("iedBean",iedBean);
            Intent intent = new Intent(getActivity(), IedInfoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }else if (view.getId() == R.id.Battery_info) {
            bundle.putInt("type", 2);
            bundle.putSerializable("statisticBean",statisticBean);
            bundle.putSerializable("iedBean",iedBean);
            Intent intent = new Intent(getActivity(), IedInfoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected void initData() {
        // The order is what updateChart's branches read: index 0 reads the sPP1 field, 1 spV1, 2
        // spC1, 3 bV and 4 bC; adding or moving an entry needs a matching branch there.
        chooseBeanList.add(new ChooseBean("sPP1","Solar Panel 1 Power"));
        chooseBeanList.add(new ChooseBean("spV1","Solar Panel 1 Voltage"));
        chooseBeanList.add(new ChooseBean("spC1","Solar Panel 1 Current"));
        chooseBeanList.add(new ChooseBean("bV","Battery Voltage"));
        chooseBeanList.add(new ChooseBean("bC","Battery Current"));
        // Shows row 0, the same row currentIndex starts at.
        tvFilter.setText(chooseBeanList.get(0).name);

        // The summary request, and through its reply the first series request, runs only when Vars
        // is a non-empty text other than "null" and Dtus is non-empty; otherwise the figures and
        // chart stay empty until a picker choice requests the series.
        if (powerStationBean.Vars != null
                && powerStationBean.Vars.length() != 0
                && !powerStationBean.Vars.equals("null")
                && powerStationBean.Dtus.length != 0) {
            queryIedData();
        }

        // The pickers are built after the request is sent; the reply is handled on another thread
        // and does not use them.
        initFilterOptions();
        initDayTimePicker();

    }



    /**
     * 查询设备数据
     */
    private void queryIedData() {
        String host = AppConfig.getHostUrl();
        // The summary URL is the host, then statistics/, the PID, the IED's ResourceId and
        // /statistic, sent as a GET with the bearer token held in DataCenter.
        String url = host + "statistics/" + AppConfig.PID + "/" + iedBean.ResourceId + "/statistic";
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .get()//Get或post
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            // A failed call does nothing: no toast, and the series request is not started, so
            // figures and chart stay as they were.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so an error body can be shown; the
                // series request starts here for success and error replies alike, from OkHttp's
                // callback thread.
                final String statisticJson = response.body().string();
                queryRealTimeData();
                // An error reply shows its body as a toast and leaves the figures as they were,
                // as does a page left before the reply came.
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(statisticJson));
                    return;
                }
                // Views may only be touched on the UI thread, so updateUI, which parses and sets
                // the text, is posted to it.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI(statisticJson);

                    }
                });
            }
        });

    }

    /**
     * Parses the summary, keeps it in statisticBean for the info buttons, and sets the seven
     * figure views; it runs on the UI thread.
     */
    private void updateUI(String statisticJson){
        Gson gson = new Gson();
        statisticBean = gson.fromJson(statisticJson,StatisticBean.class);

        // One decimal place: 12.34 shows as "12.3" and 7 as "7.0".
        DecimalFormat decimalFormat = new DecimalFormat("0.0");

        // Gson returns null for an empty body, which blanks every figure with "--".
        if (statisticBean == null) {
            tvPower.setText("--");
            tvTodayGen.setText("--");
            tvTodayCons.setText("--");
            tvTodayGrid.setText("--");
            tvTodayBuy.setText("--");
            tvTodayCharge.setText("--");
            tvTodayDisch.setText("--");
        }else{
            // A figure the reply leaves out shows "--".
            tvPower.setText(statisticBean.sPPTl == null ? "--" : decimalFormat.format(statisticBean.sPPTl));
            tvTodayGen.setText(statisticBean.pvGenED == null ? "--" : decimalFormat.format(statisticBean.pvGenED));
            tvTodayCons.setText(statisticBean.ldCnsmDE == null ? "--" : decimalFormat.format(statisticBean.ldCnsmDE));
            tvTodayGrid.setText(statisticBean.onGrdE == null ? "--" : decimalFormat.format(statisticBean.onGrdE));
            tvTodayBuy.setText(statisticBean.ldCnsmMnsTd == null ? "--" : decimalFormat.format(statisticBean.ldCnsmMnsTd));
            tvTodayCharge.setText(statisticBean.bChrDAH == null ? "--" : decimalFormat.format(statisticBean.bChrDAH));
            tvTodayDisch.setText(statisticBean.bDschrDAH == null ? "--" : decimalFormat.format(statisticBean.bDschrDAH));
        }
    }


    /**
     * Builds the date picker once; a confirmed date rewrites tvTime and requests that day's
     * series, while the summary figures are not requested again.
     */
    private void initDayTimePicker(){
        //时间选择器
        timePicker = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // Must match the yyyy-MM-dd form initView uses, because tvTime's text is sent as
                // the query date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                 tvTime.setText(sdf.format(date));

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
                    public void onClick(View v) {
                        Log.i("pvTime", "onCancelClickListener");
                    }
                })

                .setSubmitColor(Color.parseColor("#24AD9D"))
                .setCancelColor(Color.parseColor("#24AD9D"))
                .setItemVisibleCount(7)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .build();
        // The null checks cover a picker without a dialog or window; when both exist, the
        // container spans the full width at the bottom with a slide animation and a 0.3 dim.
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

    /**
     * Builds the measurement picker with a custom layout whose finish and cancel views stand in
     * for the stock buttons.
     */
    private void initFilterOptions(){
        filterOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 is the row in chooseBeanList; storing it in currentIndex changes both
                // the vars parameter of the next query and which field updateChart plots.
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
                    public void onClick(View v) {
                        // returnData reports the current wheel row through onOptionsSelect above,
                        // so the finish button is what triggers the new query; cancel only
                        // dismisses.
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
       // The list must already be filled, which initData does before calling this.
       filterOptions.setPicker(chooseBeanList);
    }

    /**
     * Row of chooseBeanList in use, 0 to 4; read by queryRealTimeData for the vars parameter and
     * by updateChart for the plotted field.
     */
    int currentIndex = 0;

    private void queryRealTimeData(){


        // The loading dialog is shown here and hidden in both callbacks, before the body is read.
        showDialog();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "message/" + AppConfig.PID + "/"+ iedBean.ResourceId).newBuilder();
        // begin is tvTime's text and end is what DateTimeExample.getNextDay returns for that text;
        // these and the vars value go in as already-encoded query values.
        urlBuilder.addEncodedQueryParameter("begin", tvTime.getText().toString());
        urlBuilder.addEncodedQueryParameter("end",  DateTimeExample.getNextDay(tvTime.getText().toString()) );
        urlBuilder.addEncodedQueryParameter("vars", chooseBeanList.get(currentIndex).name);
        String urlStr = urlBuilder.build().toString();

        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(urlStr)
                .get()//Get或post
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure only hides the dialog; there is no toast and the chart keeps its
                // points.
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
                // The reply is a JSON array with one element per chart point.
                OEMRealTimeBean[] oemRealTimeBeanArr = gson.fromJson(realTimeStr,OEMRealTimeBean[].class);
                // Not once the page has been left.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first, so an empty or "[]" body redraws the chart with no points
                        // instead of keeping the previous day's data. The list changes only here,
                        // on the UI thread that draws it.
                        realTimeBeanList.clear();
                        if(oemRealTimeBeanArr != null && oemRealTimeBeanArr.length > 0){
                            Collections.addAll(realTimeBeanList,oemRealTimeBeanArr) ;
                        }
                        updateChart();
                    }
                });
            }
        });

    }

    /**
     * Rebuilds the whole chart from realTimeBeanList each call: one entry per element, y taken
     * from the field currentIndex selects and an x-axis label from the element's date_Time.
     */
    public void updateChart(){

        List<Entry> values = new ArrayList<>();

        String[] timeLabels = new String[realTimeBeanList.size()];

        // X is the point index, not a timestamp. The label for index i is stored at
        // timeLabels[i], so IndexAxisValueFormatter maps each x back to its time text.
        for(int i = 0 ;  i< realTimeBeanList.size(); i ++){
            OEMRealTimeBean oemRealTimeBean = realTimeBeanList.get(i);
            Entry entry = new Entry();
            entry.setX(i);//第一个参数是X轴 依次0.1.2.3......
            // Each branch reads one field: an empty value plots as 0, and any other text must
            // parse as a float, so "12.5" gives 12.5. A currentIndex outside 0 to 4 matches no
            // branch and leaves y as the Entry constructor set it.
            if(currentIndex == 0){
                if(SafetyUtils.safeGet(oemRealTimeBean.sPP1).isEmpty()){
                    entry.setY(0);
                }else{
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(oemRealTimeBean.sPP1)));
                }
            }else if(currentIndex == 1){
                if(SafetyUtils.safeGet(oemRealTimeBean.spV1).isEmpty()){
                    entry.setY(0);
                }else{
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(oemRealTimeBean.spV1)));
                }
            }else if(currentIndex == 2){
                if(SafetyUtils.safeGet(oemRealTimeBean.spC1).isEmpty()){
                    entry.setY(0);
                }else{
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(oemRealTimeBean.spC1)));
                }
            }else if(currentIndex == 3){
                if(SafetyUtils.safeGet(oemRealTimeBean.bV).isEmpty()){
                    entry.setY(0);
                }else{
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(oemRealTimeBean.bV)));
                }
            }else if(currentIndex == 4){
                if(SafetyUtils.safeGet(oemRealTimeBean.bC).isEmpty()){
                    entry.setY(0);
                }else{
                    entry.setY(Float.valueOf(SafetyUtils.safeGet(oemRealTimeBean.bC)));
                }
            }

            values.add(entry);

            // DateTimeExample.extractTime turns the element's date_Time into the label text for
            // this index.
            timeLabels[i] = DateTimeExample.extractTime(oemRealTimeBean.date_Time);
        }

        ChooseBean chooseBean =   chooseBeanList.get(currentIndex);
        LineDataSet set1;

        // The legend shows the chosen entry's content field.
        set1 = new LineDataSet(values, chooseBean.content);

        set1.setColor(Color.BLUE);

        lineChart.setBackgroundColor(Color.WHITE);
        Description description = lineChart.getDescription();
        description.setEnabled(false);

        // enable touch gestures

        lineChart.setTouchEnabled(true);

        // Taps on points reach onValueSelected and onNothingSelected below, and the marker view
        // set next draws the tapped point's value.
        lineChart.setOnChartValueSelectedListener(this);

        // 设置表格的标记箭头
        MyMarkerView mv = new MyMarkerView(lineChart.getContext(), R.layout.custom_marker_view);
        mv.setChartView(lineChart);
        lineChart.setMarker(mv);

        set1.setDrawFilled(true);

        set1.setFillDrawable(ContextCompat.getDrawable(lineChart.getContext(), R.drawable.fade_blue));

        set1.setDrawCircles(false);

        set1.setDrawValues(false);

        // Fills from the line down to the left axis minimum instead of to zero, so the shaded area
        // always reaches the bottom of the plotted range.
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return lineChart.getAxisLeft().getAxisMinimum();
            }
        });

        // Dashes 10 long with gaps of 5, starting at phase 0.
        set1.enableDashedLine(10f,5f,0f);

        LineData data = new LineData(set1);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1 keeps labels at whole x values, the only indices timeLabels has.
        xAxis.setGranularity(1f);

        xAxis.setCenterAxisLabels(true);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(timeLabels));
        // Two past the last index: with 3 points at x 0, 1 and 2 the axis ends at 4, leaving space
        // right of the last point.
        xAxis.setAxisMaximum(values.size() + 1);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        lineChart.animateY(1000);
        // The data set is replaced outright, so nothing from the previous measurement or day is
        // kept, and invalidate redraws with it.
        lineChart.setData(data);
        lineChart.invalidate();
    }

    /**
     * Selecting a point does nothing here beyond the marker the chart draws itself.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {
        // Only logs when a tap lands on no point.
        Log.i("Nothing selected", "Nothing selected.");
    }


    /**
     * Returning false means the status bar text is not switched to the dark form on this page.
     */
    @Override
    protected boolean statusBarDarkFont() {
        // 返回真表示黑色字体
        return false;
    }
}

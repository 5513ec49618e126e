/*
 * Shows one device's energy figures for a pair of quantities: generation and consumption, grid and
 * purchase, or charge and discharge. The intent's "type" value picks the pair. Six summary numbers
 * come from the StatisticBean in the intent. A grouped bar chart of the two series is fetched over
 * HTTP for the chosen month (daily bars) or year (monthly bars). A tab switch or a picker choice
 * calls queryNetData, which sends the first request; that reply chains the second, and handleInfo
 * draws the chart once both replies for the current query are in. The load counter lets replies of
 * superseded queries be dropped.
 */
package com.welmenix.jyenergya.page.powerstation.device.ied;

import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.model.bean.DayDataBean;
import com.welmenix.jyenergya.model.bean.IedBean;
import com.welmenix.jyenergya.model.bean.MonthDataBean;
import com.welmenix.jyenergya.model.bean.StatisticBean;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.gson.Gson;
import com.hjq.toast.Toaster;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class IedInfoActivity extends AppActivity {



    /**
     * Read from the intent in initData; its ResourceId is part of every request path, so it must
     * be set before queryNetData runs.
     */
    IedBean iedBean;
    SegmentTabLayout tabLayout;
    private BarChart chart;
    /**
     * Replaced in initData by the intent's "statisticBean" extra; updateLabels reads its month,
     * year and total fields.
     */
    StatisticBean statisticBean = new StatisticBean();
    /**
     * Picks the powertype pair that queryNetData requests, the dataset names in drawNewChart and
     * the label texts in updateLabels.
     */
    private DataType currentDataType = DataType.GENERATION_AND_CONSUMPTION; // 默认类型
    /**
     * Follows the selected tab: month for tab 0, year for tab 1.
     */
    private TimeRange currentTime = TimeRange.month;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_ied_info;
    }
    private TextView tvTime,tvInfo;
    private TimePickerView pvMonth,pvYear;

    /**
     * The six "Push"/"Pull" labels name the first and second quantity of the pair, for the month,
     * the year and in total; updateLabels sets their text.
     */
    private TextView monthPushLabel;
    private TextView monthPullLabel;
    private TextView yearPushLabel;
    private TextView yearPullLabel;
    private TextView totalPushLabel;
    private TextView totalPullLabel;
    /**
     * tv1 and tv2 show the month figures, tv3 and tv4 the year figures, tv5 and tv6 the totals,
     * with the first of each pair in the odd view.
     */
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tv5;
    private TextView tv6;

    /**
     * Only looks up views; initData and every later method use these fields, so this lookup has to
     * happen before them.
     */
    @Override
    protected void initView() {
        tvInfo =findViewById(R.id.tvInfo);
        tabLayout = findViewById(R.id.tl_1);
        chart = findViewById(R.id.chart);

        tvTime = findViewById(R.id.tvTime);

        monthPushLabel = findViewById(R.id.monthPushLabel);
        monthPullLabel = findViewById(R.id.monthPullLabel);
        yearPushLabel = findViewById(R.id.yearPushLabel);
        yearPullLabel = findViewById(R.id.yearPullLabel);
        totalPushLabel = findViewById(R.id.totalPushLabel);
        totalPullLabel = findViewById(R.id.totalPullLabel);
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tv4 = findViewById(R.id.tv4);
        tv5 = findViewById(R.id.tv5);
        tv6 = findViewById(R.id.tv6);


    }

    /**
     * firstEntries holds the series with powertype 0, 2 or 4 and secondEntries the one with 1, 3
     * or 5. Each query starts both lists anew, so the chart keeps the lists it shows; they are
     * filled on the UI thread only.
     */
    List<BarEntry> firstEntries = new ArrayList<>();
    List<BarEntry> secondEntries = new ArrayList<>();
    /**
     * Number of replies handled for the current query; handleInfo draws the chart when it reaches
     * 2 and then sets it back to 0.
     */
    int times =0;
    /** Counts the queries started; a reply of an earlier query is dropped. Read and set on the UI thread. */
    int load = 0;

    /**
     * Reads the intent, sets the date to today, fills the labels, sets up the month/year tabs,
     * starts the first query and builds both pickers.
     */
    @Override
    protected void initData(){
        iedBean = (IedBean) getIntent().getSerializableExtra("iedBean");
        int type = getIntent().getIntExtra("type",0);
        statisticBean = (StatisticBean) getIntent().getSerializableExtra("statisticBean");
        // Both strings come from the current date, so the first query asks for this month; a
        // yearly query still sends the month part in dt.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM", Locale.getDefault());

        Date currentDate = new Date();
        yearString = sdf.format(currentDate);
        monthString = sdf2.format(currentDate);

        // type 0 and 1 pick the first two pairs; any other value, including a missing extra (read
        // as 0 only when absent), falls to charge and discharge only if it is not 0 or 1.
        if(type == 0 ){
            currentDataType = DataType.GENERATION_AND_CONSUMPTION;
        }else if(type == 1){
            currentDataType = DataType.GRID_AND_PURCHASE;
        }else {
            currentDataType = DataType.CHARGE_AND_DISCHARGE;
        }

        // Needs currentDataType set just above, so this call must come after the type mapping.
        updateLabels();

        // Tab 0 is the month view and tab 1 the year view; queryNetData maps the current tab index
        // straight to the request's period.
        String[] timeArray = new String[]{getString(R.string.month),getString(R.string.year)};
        tabLayout.setTabData(timeArray);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {

                switch (position) {
                    case 0:
                        // The shown date is "yyyy-MM" for the month view and only "yyyy" for the
                        // year view.
                        currentTime = TimeRange.month;
                        tvTime.setText(yearString+"-"+monthString);
                        break;

                    case 1:
                        currentTime = TimeRange.year;
                        tvTime.setText(yearString);
                        break;

                    default:
                        break;
                }


                // Any tab change refetches both series, even though yearString and monthString are
                // unchanged.
                queryNetData();


            }

            @Override
            public void onTabReselect(int position) {
            }
        });

        // The pickers are only needed when tvTime is clicked, so they can be built after the first
        // query has been sent.
        queryNetData();
        initMonthTimePicker();
        initYearTimePicker();

    }


    /**
     * Starts one two-step fetch. The counter and both series are reset first so a previous query's
     * bars and count do not carry over, and its replies still to come are dropped; the new lists leave the shown chart's lists alone. Only the first ("push") request is sent here; the second
     * one is chained from its callback.
     */
    public void queryNetData(){
        times = 0;
        load++;
        firstEntries = new ArrayList<>();
        secondEntries = new ArrayList<>();

        showDialog();
        // Each branch passes the tab index as period and the first powertype of its pair: 0 for
        // generation, 4 for grid, 2 for charge.
        if(currentDataType == DataType.GENERATION_AND_CONSUMPTION){
            if(tabLayout.getCurrentTab() == 0){
                // The powertype passed here is the first series of each pair: 0 with 1, 4 with 5,
                // 2 with 3. queryPullInfo asks for powertype + 1.
                queryPushInfo(0,0);
            }else {
                queryPushInfo(1,0);

            }
        }else if(currentDataType == DataType.GRID_AND_PURCHASE){
            if(tabLayout.getCurrentTab() == 0){
                queryPushInfo(0,4);
            }else {
                queryPushInfo(1,4);

            }
        }else {
            //实际充电
            if(tabLayout.getCurrentTab() == 0){
                queryPushInfo(0,2);
            }else {
                queryPushInfo(1,2);

            }

        }
    }



    /**
     * Builds two BarDataSets from the current series and groups them side by side under their day
     * or month labels. It is called only from handleInfo once both replies have arrived, so
     * firstEntries and secondEntries both hold the current query's bars.
     */
    protected void drawNewChart(TimeRange timeRange, BarChart chart,DataType dataType) {

        // 1. X轴标签

        String[] xLabels = new String[firstEntries.size()] ;

        // The labels must be read before groupBars runs, because groupBars rewrites every entry's
        // X to its group position. For example, day 5 becomes label "5" here, but its entry ends
        // up at 4.5 afterwards.
        for (int i = 0; i < firstEntries.size(); i++) {
            xLabels[i] = String.format("%d",(int)firstEntries.get(i).getX());
        }



        // 2. 数据集
        BarDataSet dataSet1 = null;
        BarDataSet dataSet2 = null;
        switch (dataType) {
            case GENERATION_AND_CONSUMPTION:
                dataSet1 = new BarDataSet(firstEntries, "Generation");
                dataSet2 = new BarDataSet(secondEntries, "Consumption");
                break;
            case GRID_AND_PURCHASE:
                dataSet1 = new BarDataSet(firstEntries, "Grid");
                dataSet2 = new BarDataSet(secondEntries, "Purchase");
                break;
            case CHARGE_AND_DISCHARGE:
                dataSet1 = new BarDataSet(firstEntries, "Charge");
                dataSet2 = new BarDataSet(secondEntries, "Discharge");
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + dataType);
        }
        // The first series always gets the group-one colour and the second the group-two colour,
        // whatever the pair.
        dataSet1.setColor(getResources().getColor(R.color.charts_group_one_color));
        dataSet1.setValueTextSize(10f);



        dataSet2.setColor(getResources().getColor(R.color.charts_group_two_color));
        dataSet2.setValueTextSize(10f);

        BarData barData = new BarData(dataSet1, dataSet2);
        // The group width is (0.365 + 0.06) * 2 + 0.15 = 1 X unit, so group k sits under label k.
        barData.setBarWidth(0.365f); // 柱宽 (0~1)

        // setData has to come before groupBars below, because groupBars works on the data already
        // set on the chart.
        this.chart.setData(barData);

        // 3. X轴样式
        XAxis xAxis = this.chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        // With granularity 1 and centred labels, each label sits at the middle of its group rather
        // than at the group's left edge.
        xAxis.setCenterAxisLabels(true);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabels));
        xAxis.setAxisMinimum(0f);
        // With n bars per series the groups fill X 0 to n; the maximum n + 1 adds one empty unit
        // after them. For example, 30 daily bars give an axis from 0 to 31.
        xAxis.setAxisMaximum(firstEntries.size()+1);


        // 4. Y轴样式
        YAxis yAxis = this.chart.getAxisLeft();

        // Starting Y at 0 keeps bar heights proportional; this assumes the values are not
        // negative.
        yAxis.setAxisMinimum(0f);
        yAxis.setTextSize(14);
        this.chart.getAxisRight().setEnabled(false);

        // 5. 动画 + 刷新


        this.chart.animateY(1000);
        // 组间距离、柱间距离
        float groupSpace = 0.15f;  // 组间空隙
        float barSpace   = 0.06f;  // 组内柱子间隙
        // Starting at X 0, groupBars moves each pair to consecutive one-unit slots: pair k spans k
        // to k + 1, with its two bars side by side.
        this.chart.groupBars(0f,groupSpace, barSpace);

        this.chart.invalidate();


    }


    /**
     * One decimal place; for example 12.36 is shown as "12.4".
     */
    private DecimalFormat dec = new DecimalFormat("0.0");
    /**
     * Fills tv1 to tv6 and the six captions for currentDataType. A null figure shows as "--"
     * instead of a number.
     */
    private void updateLabels() {


        switch (currentDataType){
            case GENERATION_AND_CONSUMPTION:

                // Generation fields go to the odd views and consumption fields to the even ones,
                // in the order month, year, total.
                if(statisticBean.pvGenETotl_month == null ){
                    tv1.setText("--");
                }else {
                    tv1.setText(dec.format(statisticBean.pvGenETotl_month));
                }


                if(statisticBean.ldCnsmETotl_month == null ){
                    tv2.setText("--");
                }else {
                    tv2.setText(dec.format(statisticBean.ldCnsmETotl_month));
                }


                if(statisticBean.pvGenETotl_year == null ){
                    tv3.setText("--");
                }else {
                    tv3.setText(dec.format(statisticBean.pvGenETotl_year));
                }


                if(statisticBean.ldCnsmETotl_year == null ){
                    tv4.setText("--");
                }else {
                    tv4.setText(dec.format(statisticBean.ldCnsmETotl_year));
                }


                if(statisticBean.pvGenETotl == null ){
                    tv5.setText("--");
                }else {
                    tv5.setText(dec.format(statisticBean.pvGenETotl));
                }


                if(statisticBean.ldCnsmETotl == null ){
                    tv6.setText("--");
                }else {
                    tv6.setText(dec.format(statisticBean.ldCnsmETotl));
                }

                monthPushLabel.setText(getString(R.string.month_gen));
                monthPullLabel.setText(getString(R.string.month_con));
                yearPushLabel.setText(getString(R.string.year_gen));
                yearPullLabel.setText(getString(R.string.year_con));
                totalPushLabel.setText(getString(R.string.total_gen2));
                totalPullLabel.setText(getString(R.string.total_con2));
                tvInfo.setText(getString(R.string.power_info));

                break;
            case GRID_AND_PURCHASE:

                if(statisticBean.onGrdETotl_month == null ){
                    tv1.setText("--");
                }else {
                    tv1.setText(dec.format(statisticBean.onGrdETotl_month));
                }


                if(statisticBean.mnsToLdETotl_month == null ){
                    tv2.setText("--");
                }else {
                    tv2.setText(dec.format(statisticBean.mnsToLdETotl_month));
                }


                if(statisticBean.onGrdETotl_year == null ){
                    tv3.setText("--");
                }else {
                    tv3.setText(dec.format(statisticBean.onGrdETotl_year));
                }


                if(statisticBean.mnsToLdETotl_year == null ){
                    tv4.setText("--");
                }else {
                    tv4.setText(dec.format(statisticBean.mnsToLdETotl_year));
                }


                if(statisticBean.onGrdETotl == null ){
                    tv5.setText("--");
                }else {
                    tv5.setText(dec.format(statisticBean.onGrdETotl));
                }


                if(statisticBean.mnsToLdETotl == null ){
                    tv6.setText("--");
                }else {
                    tv6.setText(dec.format(statisticBean.mnsToLdETotl));
                }

                monthPushLabel.setText(getString(R.string.month_grid));
                monthPullLabel.setText(getString(R.string.month_buy));
                yearPushLabel.setText(getString(R.string.year_grid));
                yearPullLabel.setText(getString(R.string.year_buy));
                totalPushLabel.setText(getString(R.string.total_grid));
                totalPullLabel.setText(getString(R.string.total_buy));
                tvInfo.setText(getString(R.string.grid_info));


                break;
            case CHARGE_AND_DISCHARGE:

                if(statisticBean.bChrTotlAH_month == null ){
                    tv1.setText("--");
                }else {
                    tv1.setText(dec.format(statisticBean.bChrTotlAH_month));
                }
                if(statisticBean.bDschrTotlAH_month == null ){
                    tv2.setText("--");
                }else {
                    tv2.setText(dec.format(statisticBean.bDschrTotlAH_month));
                }
                if(statisticBean.bChrTotlAH_year == null ){
                    tv3.setText("--");
                }else {
                    tv3.setText(dec.format(statisticBean.bChrTotlAH_year));
                }

                if(statisticBean.bDschrTotlAH_year == null ){
                    tv4.setText("--");
                }else {
                    tv4.setText(dec.format(statisticBean.bDschrTotlAH_year));
                }


                if(statisticBean.bChrTotlAH == null ){
                    tv5.setText("--");
                }else {
                    tv5.setText(dec.format(statisticBean.bChrTotlAH));
                }
                if(statisticBean.bDschrTotlAH == null ){
                    tv6.setText("--");
                }else {
                    tv6.setText(dec.format(statisticBean.bDschrTotlAH));
                }

                monthPushLabel.setText(getString(R.string.month_charge));
                monthPullLabel.setText(getString(R.string.month_discharge));
                yearPushLabel.setText(getString(R.string.year_charge));
                yearPullLabel.setText(getString(R.string.year_discharge));
                totalPushLabel.setText(getString(R.string.total_charge));
                totalPullLabel.setText(getString(R.string.total_discharge));
                tvInfo.setText(getString(R.string.Batt_info));

                break;
        }

        // The click listener is set again on each call; it opens the picker that matches the
        // current tab. pvMonth and pvYear are built later in initData, so they exist by the time a
        // click can happen.
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tabLayout.getCurrentTab() == 0){
                    pvMonth.show();
                }else {
                    pvYear.show();

                }
            }
        });
    }

    /**
     * In queryNetData the values map to powertype pairs 0/1, 4/5 and 2/3.
     */
    private enum DataType {
        GENERATION_AND_CONSUMPTION,
        GRID_AND_PURCHASE,
        CHARGE_AND_DISCHARGE
    }

    /**
     * Passed to drawNewChart as the range being shown.
     */
    private enum TimeRange {
        month,
        year
    }

    /**
     * Requests the first series of a pair for the given period (0 = month, 1 = year). If it
     * succeeds, it starts the second series request.
     */
    public void queryPushInfo(int period, int powertype) {
        // Keeps the query number at send time; the UI-thread callback compares it with load to
        // tell whether a newer query has started since.
        final int thisLoad = load;
        // A new client is built for each request.
        OkHttpClient client = new OkHttpClient();

            // 使用HttpUrl.Builder构建URL
            HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() +
                    "statistics/" + AppConfig.PID + "/" + iedBean.ResourceId +
                    "/powerstatis").newBuilder();

            // 添加查询参数到URL
            urlBuilder.addEncodedQueryParameter("dt", yearString+"-"+monthString);
            // Encoded parameters are added as given, without escaping; dt holds only digits and a
            // hyphen, and the other two are integers.
            urlBuilder.addEncodedQueryParameter("period", String.valueOf(period));
            urlBuilder.addEncodedQueryParameter("powertype", String.valueOf(powertype));

            String url = urlBuilder.build().toString();

            // 创建请求
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();

            // 4. 发起请求并处理响应
            client.newCall(request).enqueue(new Callback() {
                // A failed request only hides the dialog: the second request is not sent, and the
                // chart keeps its earlier bars.
                @Override
                public void onFailure(Call call, IOException e) {
                    hideDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-success status shows the body text as a toast and ends the chain here,
                    // so no chart is drawn for this query.
                    if (response == null || !response.isSuccessful()) {
                        hideDialog();
                        Toaster.show(response.body().string());
                        return;
                    }
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String result = responseBody.string();

                        // An empty body or the literal "null" also ends the chain before the
                        // second request, so the chart is not redrawn.
                        if (result == null || result.isEmpty() || result.equals("null")) {
                            Toaster.show("no data");
                            hideDialog();
                            return; // 正确处理空数据情况
                        }
                        // 回调接口
                        //在子线程中不能更新UI
                        // The second request is sent only after the first series has been parsed.
                        // The requests run one after the other, never in parallel, on the UI
                        // thread, where the query count is read.
                        runOnUiThread(() -> {
                            // A reply from a superseded query is dropped here, so it neither adds
                            // bars nor starts a second request under the new query's number.
                            if (thisLoad != load) {
                                return;
                            }
                            handleInfo(result,period, powertype);
                            queryPullInfo(period,powertype+1);
                        });
                    }
                }
            });


    }

    /**
     * Requests the second series of the pair (powertype one above the first request's) with the
     * same dt and period. Its reply is handed to handleInfo only if no newer query has started.
     */
    public void queryPullInfo(int period, int powertype) {
        // Captured at send time; a query started later raises load, so this reply no longer
        // matches.
        final int thisLoad = load;
        OkHttpClient client = new OkHttpClient();

            HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() +
                    "statistics/" + AppConfig.PID + "/" + iedBean.ResourceId +
                    "/powerstatis").newBuilder();

            // 添加查询参数到URL
            urlBuilder.addEncodedQueryParameter("dt", yearString+"-"+monthString);
            urlBuilder.addEncodedQueryParameter("period", String.valueOf(period));
            urlBuilder.addEncodedQueryParameter("powertype", String.valueOf(powertype));

            String url = urlBuilder.build().toString();

            // 创建请求
            Request request = new Request.Builder()
                    .url(url)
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

                    // As with the first request, a failing status, an empty body or a failure
                    // leaves the chart as it was, with times stuck at 1 until the next query
                    // resets it.
                    if (response == null || !response.isSuccessful()) {
                        hideDialog();
                        Toaster.show(response.body().string());
                        return;
                    }

                    ResponseBody responseBody = response.body();

                    if (responseBody != null) {

                        String result = responseBody.string();
                        if (result == null || result.isEmpty() || result.equals("null")) {
                            Toaster.show("no data");
                            hideDialog();
                            return; // 正确处理空数据情况
                        }
                        // 回调接口
                        runOnUiThread(() -> {
                            // A stale reply is dropped silently; the newer query's own replies
                            // drive the dialog and the chart.
                            if (thisLoad == load) {
                                handleInfo(result,period, powertype);
                            }
                        });
                    }
                }
            });

    }

    /**
     * Year and month sent as dt "yyyy-MM"; set to today in initData and replaced by picker
     * choices. The year picker changes only the year, so a yearly query keeps the last month.
     */
    String yearString = "";
    String monthString = "";



    /**
     * Runs on the UI thread, for a response of the current query only. It parses one response into
     * bars of its own; they join the matching series, and the chart is drawn once both responses
     * for the query are in.
     */
    public void handleInfo(String result,int period,int powertype) {

        Gson gson = new Gson();
        List<BarEntry> first = new ArrayList<>();
        List<BarEntry> second = new ArrayList<>();

        // Period 0 replies are arrays of DayDataBean with X from Day; other periods are
        // MonthDataBean with X from Month. For example, day 5 with value 3.2 becomes the bar (5,
        // 3.2).
        if(period==0) {
            DayDataBean[] dataArray = gson.fromJson(result, DayDataBean[].class);

            for (int i = 0; i < dataArray.length; i++) {
                DayDataBean item = dataArray[i];
                // Powertypes 0, 2 and 4 are the first of each pair, so their bars go to the first
                // series; 1, 3 and 5 go to the second.
                if (powertype == 0 || powertype == 2 || powertype == 4) {
                    first.add(new BarEntry(item.Day, item.value));
                } else {
                    second.add(new BarEntry(item.Day, item.value));
                }
            }
        } else {
            MonthDataBean[] dataArray = gson.fromJson(result, MonthDataBean[].class);

            for (int i = 0; i < dataArray.length; i++) {
                MonthDataBean item = dataArray[i];

                if (powertype == 0 || powertype == 2 || powertype == 4) {
                    first.add(new BarEntry(item.Month, item.value));
                } else {
                    second.add(new BarEntry(item.Month, item.value));
                }
            }
        }

        // The series, the count and the drawing change only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The series are extended, not replaced, because each reply brings only one of the
                // two series; queryNetData supplies fresh empty lists for each query.
                firstEntries.addAll(first);
                secondEntries.addAll(second);
                times ++;
                // The second reply of a query brings times to 2; only then are both series
                // complete, and the dialog is hidden and the chart drawn.
                if (times >= 2) {
                    hideDialog();
                    times = 0;
                    drawNewChart(currentTime, chart,currentDataType);
                }
            }
        });

    }


    /**
     * Builds the month picker: a dialog with only the year and month wheels shown (the setType
     * flags run year, month, day, hour, minute, second). A choice sets both date strings and
     * requeries.
     */
    private void initMonthTimePicker(){
        pvMonth = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调



                // "yyyy" and "MM" give a four-digit year and a zero-padded month, for example
                // month 3 as "03", matching dt's "yyyy-MM" form.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                SimpleDateFormat sdf2 = new SimpleDateFormat("MM");
                yearString = sdf.format(date);
                monthString = sdf2.format(date);
                tvTime.setText(yearString+"-"+monthString);

                queryNetData();
            }
        })
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                        Log.i("pvTime", "onTimeSelectChanged");
                    }
                })
                .setType(new boolean[]{true, true, false, false, false, false})
                .isDialog(true)
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("pvTime", "onCancelClickListener");
                    }
                })
                .setSubmitColor(Color.parseColor("#24AD9D"))
                .setCancelColor(Color.parseColor("#24AD9D"))
                .setItemVisibleCount(7)
                .setLineSpacingMultiplier(2)
                .isAlphaGradient(true)
                .build();






        //修改Dialog动画背景
        Dialog mDialog = pvMonth.getDialog();
        // Anchors the picker's content at the bottom at full width and gives its window a slide
        // animation and a 0.3 dim behind it.
        if (mDialog != null) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;

            pvMonth.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);
            }
        }
    }



    /**
     * Same as the month picker, but with only the year wheel shown; a choice replaces yearString
     * and keeps monthString.
     */
    private void initYearTimePicker(){
        pvYear = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调

                // No Locale is passed, so the default locale formats the year.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                yearString = sdf.format(date);
                tvTime.setText(yearString);

                queryNetData();
            }
        })
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                        Log.i("pvTime", "onTimeSelectChanged");
                    }
                })
                .setType(new boolean[]{true, false, false, false, false, false})
                .isDialog(true)
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("pvTime", "onCancelClickListener");
                    }
                })
                .setSubmitColor(Color.parseColor("#24AD9D"))
                .setCancelColor(Color.parseColor("#24AD9D"))
                .setItemVisibleCount(7)
                .setLineSpacingMultiplier(2)
                .isAlphaGradient(true)
                .build();

        //修改Dialog动画背景
        Dialog mDialog = pvYear.getDialog();
        if (mDialog != null) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;

            pvYear.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);
            }
        }


    }

    public void showTimeDialog() {
    }


}

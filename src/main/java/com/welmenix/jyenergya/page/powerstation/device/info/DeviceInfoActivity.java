/*
 * Shows one device's energy statistics for one of three kinds of data: generation and consumption,
 * grid feed-in and purchase, or battery charge and discharge. The kind is chosen by an intent
 * extra. Six total labels are filled from a statistics object passed in the intent, and a grouped
 * bar chart is filled from two HTTP requests per load. queryNetData starts a load, queryPushInfo
 * asks for the first series and, once that reply is parsed on the main thread, queryPullInfo asks
 * for the second. handleInfo adds each reply to the shared lists and draws the chart after the
 * second. A load counter makes replies of an earlier load be dropped when the user changes tab or
 * date in between.
 */
package com.welmenix.jyenergya.page.powerstation.device.info;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.welmenix.jyenergya.model.bean.DtuBean;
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
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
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

/**
 * Relies on the base activity to inflate getLayoutId and then call initView before initData, since
 * initData uses the views that initView looks up.
 */
public class DeviceInfoActivity extends AppActivity {

    private TextView tvTime;
    private TextView yearPushLabel, yearPullLabel, monthPushLabel, monthPullLabel, totalPushLabel, totalPullLabel, tvInfo;
    private TextView tv1, tv2, tv3, tv4, tv5, tv6;
    /**
     * Pickers built at the end of initData; the time label's click handler opens one of them
     * depending on the selected tab.
     */
    private TimePickerView pvYear, pvMonth;
    SegmentTabLayout tabLayout;
    /**
     * Replaced in initData by the object from the intent extra "statisticBean"; updateLabels reads
     * only this object and never the network replies.
     */
    StatisticBean statisticBean = new StatisticBean();
    /**
     * Supplies ResourceId for the request path of both series.
     */
    DtuBean dtuBean;
    private BarChart chart;
    /**
     * Set once in initData from the "type" extra; it picks the labels, the bar set names and the
     * pair of power types requested.
     */
    private DataType currentDataType = DataType.GENERATION_AND_CONSUMPTION;
    /**
     * Follows the month/year tab and is handed to drawNewChart; the request period itself is taken
     * from the tab index.
     */
    private TimeRange currentTime = TimeRange.month;

    /**
     * Each kind maps to a pair of power types in queryNetData: 0 and 1, 4 and 5, 2 and 3.
     */
    private enum DataType {
        GENERATION_AND_CONSUMPTION,   // 发用电量
        GRID_AND_PURCHASE,           // 并网与购电
        CHARGE_AND_DISCHARGE         // 充电与放电
    }

    /**
     * Month view charts one bar pair per day of the chosen month; year view charts one pair per
     * month of the chosen year.
     */
    private enum TimeRange {
        month,
        year
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_info;
    }

    @Override
    protected void initView() {
        // Caches the views that updateLabels, the tab listener and drawNewChart write to.
        tvInfo = findViewById(R.id.tvInfo);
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

    @Override
    protected void initData() {

        // Both beans are read from the launching intent; dtuBean must be present, because every
        // request path uses its ResourceId.
        dtuBean = (DtuBean) getIntent().getSerializableExtra("dtuBean");
        // 0 selects generation and consumption, 1 grid and purchase, and any other value,
        // including a negative one, charge and discharge.
        int type = getIntent().getIntExtra("type", 0);
        statisticBean = (StatisticBean) getIntent().getSerializableExtra("statisticBean");
        // Year and month start at the current date, so the first load asks for the current month
        // with dt formatted as yyyy-MM.
        SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat formatMonth = new SimpleDateFormat("MM", Locale.getDefault());
        yearString = format.format(new Date());
        monthString = formatMonth.format(new Date());
        tvTime.setText(yearString + "-" + monthString);

        if (type == 0) {
            currentDataType = DataType.GENERATION_AND_CONSUMPTION;
        } else if (type == 1) {
            currentDataType = DataType.GRID_AND_PURCHASE;
        } else {
            currentDataType = DataType.CHARGE_AND_DISCHARGE;
        }

        // Runs after currentDataType is set, since it picks the statistic fields and label texts
        // by that type.
        updateLabels();

        // Tab 0 is month and tab 1 is year; queryNetData uses this index as the period query
        // parameter.
        String[] mTitles = {getString(R.string.month), getString(R.string.year)};
        tabLayout.setTabData(mTitles);
        // Switching tabs keeps yearString and monthString, so the year view asks for the same year
        // and only the shown text drops the month.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                switch (position) {
                    case 0:
                        currentTime = TimeRange.month;
                        tvTime.setText(yearString + "-" + monthString);
                        break;
                    case 1:
                        currentTime = TimeRange.year;
                        tvTime.setText(yearString);
                        break;
                }
                // Reloads for the new period; queryNetData starts a new load, so replies still
                // pending for the old tab are dropped.
                queryNetData();
            }

            // Re-tapping the current tab does nothing, so it does not start a second load.
            @Override
            public void onTabReselect(int position) {
            }
        });


        // First load; it shows the progress dialog, which stays until both series are drawn or a
        // request ends in failure or an empty reply.
        queryNetData();


        // Built after updateLabels set the click handler on tvTime; the handler only dereferences
        // the pickers when tapped, by which time both exist.
        initMonthTimePicker();
        initYearTimePicker();
    }

    /**
     * Starts both series anew and clears the arrival count before a new pair of requests; the new
     * lists leave the shown chart's lists alone, and the earlier pair's replies still to come are
     * dropped. The chart is drawn only after handleInfo has seen two responses.
     */
    public void queryNetData() {
        times = 0;
        load++;
        firstEntries = new ArrayList<>();
        secondEntries = new ArrayList<>();
        showDialog();
        // The push request always gets the even power type of the pair, and queryPullInfo later
        // adds one to it for the second series.
        if (currentDataType == DataType.GENERATION_AND_CONSUMPTION) {
            // Tab 0 sends period 0, which handleInfo parses as daily data; tab 1 sends period 1,
            // parsed as monthly data.
            if (tabLayout.getCurrentTab() == 0) {
                queryPushInfo(0, 0);
            } else {
                queryPushInfo(1, 0);
            }
        } else if (currentDataType == DataType.GRID_AND_PURCHASE) {

            if (tabLayout.getCurrentTab() == 0) {
                queryPushInfo(0, 4);
            } else {
                queryPushInfo(1, 4);
            }
        } else {
            if (tabLayout.getCurrentTab() == 0) {
                queryPushInfo(0, 2);
            } else {
                queryPushInfo(1, 2);
            }
        }
    }

    /**
     * Builds one bar set per series, colors them, groups each day or month into a pair of bars and
     * replaces the chart's data.
     */
    protected void drawNewChart(TimeRange timeRange, BarChart chart, DataType currentDataType) {
        List<BarEntry> firstDatas = firstEntries;
        List<BarEntry> secondDatas = secondEntries;

        // Labels come from the first series only: label i is the integer x of its i-th entry, so
        // for a month with days 1 to 30 the labels run "1" to "30" and match the groups.
        String[] xLabels = new String[firstDatas.size()];
        for (int i = 0; i < firstDatas.size(); i++) {
            int xValue = (int) firstDatas.get(i).getX();
            xLabels[i] = String.format("%d", xValue);

        }
        BarDataSet set1, set2;
        // The bar set names, shown in the legend, depend on the kind of data; the first set always
        // holds the even power type.
        switch (currentDataType) {
            case GENERATION_AND_CONSUMPTION:
                set1 = new BarDataSet(firstDatas, getString(R.string.generation));
                set2 = new BarDataSet(secondDatas, getString(R.string.consumption));
                break;
            case GRID_AND_PURCHASE:
                set1 = new BarDataSet(firstDatas, getString(R.string.grid));
                set2 = new BarDataSet(secondDatas, getString(R.string.purchase));
                break;
            case CHARGE_AND_DISCHARGE:
                set1 = new BarDataSet(firstDatas, getString(R.string.charge));
                set2 = new BarDataSet(secondDatas, getString(R.string.discharge));
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + currentDataType);
        }
        // Colors come from resources, so both series keep the same colors in every data kind.
        set1.setColor(getResources().getColor(R.color.charts_group_one_color));
        set1.setValueTextSize(10f);
        set2.setColor(getResources().getColor(R.color.charts_group_two_color));
        set2.setValueTextSize(10f);
        //将这2个dataset对象加入到dataset,组合成mutibar
        BarData data = new BarData(set1, set2);
        data.setBarWidth(0.365f);
        this.chart.setData(data);

        XAxis xAxis = this.chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //按照上面定义的字符串数值组合成的数组, 为X轴提供标示信息.
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);//设置标签居中
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabels));
        // The x range runs from 0 to one past the number of first-series entries; with 30 days
        // that is 0 to 31, one unit per group plus one unit at the end.
        xAxis.setAxisMinimum(0);
        xAxis.setAxisMaximum(firstDatas.size() + 1);

        YAxis leftAxis = this.chart.getAxisLeft();
        // Bars start at zero.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextSize(14);

        YAxis rightAxis = this.chart.getAxisRight();
        rightAxis.setEnabled(false);

        this.chart.animateY(1000);

        // Groups start at x = 0. Each group is 2 × (0.365 bar + 0.06 bar space) + 0.15 group space
        // = 1 wide, so group k begins at k, under label k, and holds its two bars side by side.
        this.chart.groupBars(0, 0.15f, 0.06f);
        // Horizontal zoom stays between the full view and five times it.
        this.chart.getViewPortHandler().setMinimumScaleX(1.0f);
        this.chart.getViewPortHandler().setMaximumScaleX(5.0f);
        this.chart.setDoubleTapToZoomEnabled(true);
        this.chart.invalidate();


        // A new listener replaces the earlier one on each draw; only the double tap does anything.
        this.chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // 手势开始
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // 手势结束
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
                // 长按事件
            }

            // Calls fitScreen to return to the unzoomed view after a zoom.
            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                // 双击事件重置缩放
                DeviceInfoActivity.this.chart.fitScreen(); // 自动适应
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                // 单击事件
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                // 快速滑动
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // 缩放
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                // 平移
            }
        });
    }

    /**
     * Fills the six totals and their captions for the current data kind and wires tvTime to open
     * the picker that fits the tab; it reads only statisticBean, so changing tab or date does not
     * change these totals.
     */
    private void updateLabels() {
        // Shows one decimal place, so 1234.56 becomes "1234.6" and 0 becomes "0.0".
        DecimalFormat format = new DecimalFormat("0.0");
        switch (currentDataType) {
            case GENERATION_AND_CONSUMPTION:

                // Each value that is null is shown as "--". Within each kind, tv1 and tv2 are
                // month totals, tv3 and tv4 year totals, and tv5 and tv6 all-time totals.
                if (statisticBean.pvGenETotl_month == null) {

                    tv1.setText("--");
                } else {

                    tv1.setText(format.format(statisticBean.pvGenETotl_month));
                }

                if (statisticBean.ldCnsmETotl_month == null) {

                    tv2.setText("--");
                } else {

                    tv2.setText(format.format(statisticBean.ldCnsmETotl_month));
                }

                if (statisticBean.pvGenETotl_year == null) {

                    tv3.setText("--");
                } else {

                    tv3.setText(format.format(statisticBean.pvGenETotl_year));
                }

                if (statisticBean.ldCnsmETotl_year == null) {

                    tv4.setText("--");
                } else {

                    tv4.setText(format.format(statisticBean.ldCnsmETotl_year));
                }

                if (statisticBean.pvGenETotl == null) {

                    tv5.setText("--");
                } else {

                    tv5.setText(format.format(statisticBean.pvGenETotl));
                }

                if (statisticBean.ldCnsmETotl == null) {

                    tv6.setText("--");
                } else {

                    tv6.setText(format.format(statisticBean.ldCnsmETotl));
                }

                // The push captions sit beside the odd-numbered values and the pull captions
                // beside the even-numbered ones.
                monthPushLabel.setText(getString(R.string.month_gen));
                monthPullLabel.setText(getString(R.string.month_con));
                yearPushLabel.setText(getString(R.string.year_gen));
                yearPullLabel.setText(getString(R.string.year_con));
                totalPushLabel.setText(getString(R.string.total_gen2));
                totalPullLabel.setText(getString(R.string.total_con2));
                tvInfo.setText(getString(R.string.power_info));
                break;
            case GRID_AND_PURCHASE:

                // Grid feed-in goes to the push labels and mains-to-load purchase goes to the pull
                // labels.
                if (statisticBean.onGrdETotl_month == null) {

                    tv1.setText("--");
                } else {

                    tv1.setText(format.format(statisticBean.onGrdETotl_month));
                }

                if (statisticBean.mnsToLdETotl_month == null) {

                    tv2.setText("--");
                } else {

                    tv2.setText(format.format(statisticBean.mnsToLdETotl_month));
                }

                if (statisticBean.onGrdETotl_year == null) {

                    tv3.setText("--");
                } else {

                    tv3.setText(format.format(statisticBean.onGrdETotl_year));
                }

                if (statisticBean.mnsToLdETotl_year == null) {

                    tv4.setText("--");
                } else {

                    tv4.setText(format.format(statisticBean.mnsToLdETotl_year));
                }

                if (statisticBean.onGrdETotl == null) {

                    tv5.setText("--");
                } else {

                    tv5.setText(format.format(statisticBean.onGrdETotl));
                }

                if (statisticBean.mnsToLdETotl == null) {

                    tv6.setText("--");
                } else {

                    tv6.setText(format.format(statisticBean.mnsToLdETotl));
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

                // Battery charge and discharge totals, the fields named with AH.
                if (statisticBean.bChrTotlAH_month == null) {

                    tv1.setText("--");
                } else {

                    tv1.setText(format.format(statisticBean.bChrTotlAH_month));
                }

                if (statisticBean.bDschrTotlAH_month == null) {

                    tv2.setText("--");
                } else {

                    tv2.setText(format.format(statisticBean.bDschrTotlAH_month));
                }

                if (statisticBean.bChrTotlAH_year == null) {

                    tv3.setText("--");
                } else {

                    tv3.setText(format.format(statisticBean.bChrTotlAH_year));
                }

                if (statisticBean.bDschrTotlAH_year == null) {

                    tv4.setText("--");
                } else {

                    tv4.setText(format.format(statisticBean.bDschrTotlAH_year));
                }

                if (statisticBean.bChrTotlAH == null) {

                    tv5.setText("--");
                } else {

                    tv5.setText(format.format(statisticBean.bChrTotlAH));
                }

                if (statisticBean.bDschrTotlAH == null) {

                    tv6.setText("--");
                } else {

                    tv6.setText(format.format(statisticBean.bDschrTotlAH));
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
        // Set again on every call; it reads the tab at click time, so it opens the month picker in
        // month view and the year picker in year view.
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabLayout.getCurrentTab() == 0) {
                    pvMonth.show();
                } else {
                    pvYear.show();
                }
            }
        });
    }


    /**
     * Requests the first series of a load and, once that reply is handled on the main thread,
     * chains the second request with powertype + 1.
     */
    public void queryPushInfo(int period, int powertype) {
        // The reply arrives on an OkHttp worker thread; this handler moves the parsing and the
        // load check onto the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Records the load this request belongs to, so a reply that arrives after a newer
        // queryNetData can be recognised.
        final int thisLoad = load;
        // A new client is made for each request.
        OkHttpClient client = new OkHttpClient();
        // The path is built from the host, AppConfig.PID and the device's ResourceId, and ends in
        // powerstatis.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "statistics/" + AppConfig.PID + "/" + dtuBean.ResourceId + "/powerstatis")
                .newBuilder();

        // The query values are added without encoding; they are digits and a dash. dt always
        // carries year and month, even in year view.
        urlBuilder.addEncodedQueryParameter("dt", yearString + "-" + monthString);
        urlBuilder.addEncodedQueryParameter("period", String.valueOf(period));
        urlBuilder.addEncodedQueryParameter("powertype", String.valueOf(powertype));

        String url = urlBuilder.build().toString();
        // GET with the bearer token from DataCenter; the same header set is used for the second
        // series.
        Request request = new Request.Builder().url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Success means an HTTP status in the 2xx range.
                if (response != null && response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // The body is read once, here on the worker thread, before the result is
                        // handed to the main thread.
                        String result = body.string();
                        // An empty reply or the literal "null" ends the load with a toast, so the
                        // second series is never requested.
                        if (result == null || result.isEmpty() || result.equals("null")) {
                            Toaster.show("no data");
                            hideDialog();
                        } else {
                            // Both run on the main thread, where the pair count is read.
                            handler.post(() -> {
                                if (thisLoad != load) {
                                    return;
                                }
                                handleInfo(result, period, powertype);
                                queryPullInfo(period, powertype + 1);
                            });

                        }
                    }

                } else {
                    // For a non-success status the body text is shown as a toast.
                    hideDialog();
                    Toaster.show(response.body().string());
                }

            }
        });
    }

    /**
     * Requests the second series of a load; its reply is handled only if no newer load has started
     * since queryPushInfo called this method.
     */
    public void queryPullInfo(int period, int powertype) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Called on the main thread right after the first series was handled, so this equals the
        // current load unless the user changes tab or date before the reply comes.
        final int thisLoad = load;
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "statistics/" + AppConfig.PID + "/" + dtuBean.ResourceId + "/powerstatis")
                .newBuilder();

        // Same date and period as the first request; only the power type differs, being one
        // higher.
        urlBuilder.addEncodedQueryParameter("dt", yearString + "-" + monthString);
        urlBuilder.addEncodedQueryParameter("period", String.valueOf(period));
        urlBuilder.addEncodedQueryParameter("powertype", String.valueOf(powertype));

        String url = urlBuilder.build().toString();

        Request request = new Request.Builder().url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String result = body.string();
                        if (result == null || result.isEmpty() || result.equals("null")) {
                            Toaster.show("no data");
                            hideDialog();
                        } else {

                            // A stale reply is dropped here, and the pair count of the new load is
                            // left alone.
                            handler.post(() -> {
                                if (thisLoad == load) {
                                    handleInfo(result, period, powertype);
                                }
                            });
                        }
                    }

                } else {
                    hideDialog();
                    Toaster.show(response.body().string());
                }

            }
        });
    }

    /**
     * Bar series filled by handleInfo on the UI thread and read by drawNewChart. The first holds
     * even power types and the second holds odd ones.
     */
    List<BarEntry> firstEntries = new ArrayList<>();
    List<BarEntry> secondEntries = new ArrayList<>();
    /**
     * Number of series that have arrived in the current load. If the second request fails, this
     * stays at 1 until queryNetData resets it for the next load.
     */
    int times = 0;
    /** Counts the pairs of requests started; a reply of an earlier pair is dropped. Read and set on the main thread. */
    int load = 0;

    /**
     * Parses one JSON reply, an array of daily or monthly values, into bar entries and adds them
     * to the series that matches its power type.
     */
    public void handleInfo(String result, int period, int powertype) {
        // Each call adds one series. The first request sends the second only after its own
        // response is parsed, so the count reaches 2 once both series are in the lists. The count
        // is reset here and in queryNetData so the next pair starts from zero. It runs on the UI
        // thread for a reply of the current pair only, and parses it into bars of its own.
        Gson gson = new Gson();
        List<BarEntry> first = new ArrayList<>();
        List<BarEntry> second = new ArrayList<>();
        // Period 0 replies are parsed as day records with x = Day, and other periods as month
        // records with x = Month.
        if (period == 0) {
            DayDataBean[] datas = gson.fromJson(result, DayDataBean[].class);
            for (int i = 0; i < datas.length; i++) {
                DayDataBean bean = datas[i];
                // Even power types 0, 2 and 4 are the first series of their pair and the odd ones
                // are the second; an empty array adds no bars but still counts as an arrival.
                if (powertype == 0 || powertype == 2 || powertype == 4) {
                    first.add(new BarEntry(bean.Day, bean.value));
                } else {
                    second.add(new BarEntry(bean.Day, bean.value));
                }
            }

        } else {
            MonthDataBean[] datas = gson.fromJson(result, MonthDataBean[].class);
            for (int i = 0; i < datas.length; i++) {
                MonthDataBean bean = datas[i];
                if (powertype == 0 || powertype == 2 || powertype == 4) {
                    first.add(new BarEntry(bean.Month, bean.value));
                } else {
                    second.add(new BarEntry(bean.Month, bean.value));
                }
            }
        }
        // The series are filled and the chart is drawn on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firstEntries.addAll(first);
                secondEntries.addAll(second);
                times++;
                // Both the first and the second series have arrived
                if (times >= 2) {
                    hideDialog();
                    // Reset so that a duplicate call cannot draw again on the next single reply.
                    times = 0;
                    drawNewChart(currentTime, chart, currentDataType);
                }
            }
        });
    }

    /**
     * Set in initData before any request and changed only by the pickers; each request reads them
     * for its dt parameter.
     */
    String yearString = "", monthString = "";

    public void showTimeDialog() {
    }

    /**
     * Builds the dialog picker with year and month wheels; a confirmed choice sets both strings,
     * updates the shown time and reloads.
     */
    private void initMonthTimePicker() {
        pvMonth = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {

                // A chosen date gives four year digits and two month digits, so the shown text and
                // dt match the form used in initData.
                SimpleDateFormat format = new SimpleDateFormat("yyyy");
                SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
                yearString = format.format(date);
                monthString = formatMonth.format(date);
                tvTime.setText(yearString + "-" + monthString);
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

        // The dialog exists because isDialog(true) was set; its content is laid out full width and
        // placed at the bottom.
        Dialog mDialog = pvMonth.getDialog();
        if (mDialog != null) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            pvMonth.getDialogContainerLayout().setLayoutParams(params);

            // Window tweaks: slide animation, bottom placement and a 30 percent dim behind the
            // picker.
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);
            }
        }
    }

    /**
     * Builds the dialog picker with only a year wheel; confirming reloads for that year.
     */
    private void initYearTimePicker() {
        pvYear = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {

                SimpleDateFormat format = new SimpleDateFormat("yyyy");
                // Only the year changes, so monthString keeps its last value and the next
                // request's dt still carries that month.
                yearString = format.format(date);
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

        Dialog mDialog = pvYear.getDialog();
        if (mDialog != null) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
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
}

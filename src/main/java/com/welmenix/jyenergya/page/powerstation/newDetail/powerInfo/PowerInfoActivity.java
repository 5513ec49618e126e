/*
 * Shows energy statistics for one power station: six totals taken from an intent extra, and a
 * two-series bar chart loaded over HTTP. initData picks one of three data kinds from the "type"
 * extra, fills the totals through updateLabels and starts a load. A month/year tab and two date
 * pickers change the period or date, and each change starts a new load. In each load, queryNetData
 * calls queryPushInfo, whose parsed reply triggers queryPullInfo for the paired power type;
 * handleInfo appends each reply to firstEntries or secondEntries and, once both are in,
 * drawNewChart renders them. The load counter lets replies from an older load be dropped.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.powerInfo;

import android.annotation.SuppressLint;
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
import com.welmenix.jyenergya.model.bean.MonthDataBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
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
 * Its fields hold view references, the selected data kind and time range, the selected date
 * strings and the two chart series, all shared by the load, parse and draw steps.
 */
public class PowerInfoActivity extends AppActivity{

    /**
     * Read from the "key_for_object" extra in initData; its ResourceId goes into every statistics
     * request URL.
     */
    PowerStationBean powerStationBean;
    /**
     * Shows the selected date as yearString-monthString on the month tab or yearString alone on
     * the year tab; clicking it opens the matching picker.
     */
    private TextView tvTime;
    /**
     * Captions for the six totals; updateLabels rewrites them for the current data kind.
     */
    private TextView monthPushLabel;
    private TextView monthPullLabel;
    private TextView yearPushLabel;
    private TextView yearPullLabel;
    private TextView totalPushLabel;
    private TextView totalPullLabel;
    /**
     * Title text, set by updateLabels per data kind.
     */
    private TextView tvInfo;

    /**
     * Two tabs, month at position 0 and year at position 1; its current tab decides the period
     * sent by queryNetData and which picker tvTime opens.
     */
    SegmentTabLayout tabLayout_1;
    private BarChart chart;

    /**
     * Values for the six totals in caption order: month first and second series, year first and
     * second, total first and second.
     */
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tv5;
    private TextView tv6;


    /**
     * Replaced in initData by the "statisticBean" extra; its nullable fields feed tv1 to tv6.
     */
    StatisticBean statisticBean =new StatisticBean();

    /**
     * Each kind maps to a pair of powertype codes in queryNetData (0 and 1, 4 and 5, 2 and 3) and
     * to a pair of legend names in drawNewChart.
     */
    private enum DataType {
        GENERATION_AND_CONSUMPTION,
        GRID_AND_PURCHASE,
        CHARGE_AND_DISCHARGE
    }
    /**
     * Mirrors the selected tab: month gives daily bars, year gives monthly bars.
     */
    private enum TimeRange {
        month,
        year
    }
    /**
     * initData overwrites this from the "type" extra before the first load.
     */
    private DataType currentDataType = DataType.GENERATION_AND_CONSUMPTION;
    /**
     * Set by the tab listener and passed to drawNewChart.
     */
    private TimeRange currentTime = TimeRange.month;



    @Override
    protected int getLayoutId() {
        return R.layout.activity_power_info;
    }

    /**
     * Binds every view field used by initData, updateLabels and the chart code.
     */
    @Override
    protected void initView() {
        tvInfo = findViewById(R.id.tvInfo);
        tabLayout_1 = findViewById(R.id.tl_1);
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

    @SuppressLint("SetTextI18n")
    @Override
    protected void initData() {

        // Station and totals come from serializable intent extras; the totals object replaces the
        // one created at the field.
        powerStationBean = (PowerStationBean) getIntent().getSerializableExtra("key_for_object");

        int type = getIntent().getIntExtra("type", 0);

        statisticBean= (StatisticBean) getIntent().getSerializableExtra("statisticBean");

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat formatter2 = new SimpleDateFormat("MM", Locale.getDefault());
        // Both date strings start at the current year and month, so the first load asks for the
        // current month; "MM" pads to two digits, e.g. month 3 becomes "03".
        yearString = formatter.format(new Date());
        monthString = formatter2.format(new Date());
        tvTime.setText(yearString + "-" + monthString);


        // 0 selects generation and consumption, 1 grid and purchase, and any other value charge
        // and discharge.
        if (type==0){
            currentDataType= DataType.GENERATION_AND_CONSUMPTION;

        }else if (type==1){
            currentDataType= DataType.GRID_AND_PURCHASE;

        }else {
            currentDataType= DataType.CHARGE_AND_DISCHARGE;
        }

        // Fills totals and captions before any load starts, and also installs the tvTime click
        // handler.
        updateLabels();

        String[] mTitles = {  //获取Resource资源
                getString(R.string.month),
                getString(R.string.year)
        };
        // Tab titles come from string resources in month, year order, matching the positions
        // checked below.
        tabLayout_1.setTabData(mTitles);
        tabLayout_1.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Switching tabs keeps both date strings; only the text shown and the period sent
                // change.
                if (position == 0) {
                    currentTime = TimeRange.month;
                    tvTime.setText(yearString + "-"+monthString);
                } else if (position == 1) {
                    currentTime = TimeRange.year;
                    tvTime.setText(yearString );
                }
                // Every tab change discards the current series and reloads.
                queryNetData();
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        // First load for the date and kind chosen above.
        queryNetData();


        // The pickers are built after updateLabels installed the tvTime handler; that works
        // because the handler reads pvMonth and pvYear only when clicked.
        initMonthTimePicker();
        initYearTimePicker();

    }

    //查询  的次数
    int times = 0;
    /** Counts the loads started; a reply of an earlier load is dropped. Read and set on the main thread. */
    int load = 0;

    /**
     * Starts one load: chooses the first powertype of the pair for the data kind and the period
     * from the tab (0 on the month tab for daily data, 1 on the year tab for monthly data), then
     * queryPushInfo chains the second request. The loading dialog stays up until both replies are
     * handled or a request ends early.
     */
    public void queryNetData() {
        // Resets the response counter and both series so a new load never mixes with the previous
        // one, whose replies still to come are dropped.
        times = 0;
        load++;
        firstEntries.clear();
        secondEntries.clear();
        showDialog();

        // Pairs are generation 0 then 1, grid 4 then 5, charge 2 then 3; queryPushInfo derives the
        // second code by adding one.
        if (currentDataType == DataType.GENERATION_AND_CONSUMPTION) {
            if (tabLayout_1.getCurrentTab() == 0) {
                //当前 是日数据
                queryPushInfo(0, 0);
            } else {
                //当前是  月数据
                queryPushInfo(1, 0);
            }
        } else if (currentDataType == DataType.GRID_AND_PURCHASE) {
            if (tabLayout_1.getCurrentTab() == 0) {
                //当前 是日数据
                queryPushInfo(0, 4);
            } else {
                //当前是  月数据
                queryPushInfo(1, 4);
            }
        } else {
            if (tabLayout_1.getCurrentTab() == 0) {
                //当前 是日数据
                queryPushInfo(0, 2);
            } else {
                //当前是  月数据
                queryPushInfo(1, 2);
            }
        }
    }


    /**
     * Series for the first and second powertype; handleInfo fills them on the main thread,
     * queryNetData clears them at each load, drawNewChart reads them.
     */
    List<BarEntry> firstEntries = new ArrayList<>();
    List<BarEntry> secondEntries = new ArrayList<>();

    @SuppressLint({"UseCompatLoadingForColorStateLists", "ClickableViewAccessibility"})
    protected void drawNewChart(TimeRange currentTimeRange, BarChart chart, DataType dataType) {
        String[] labelNames = new String[firstEntries.size()];
        for (int i = 0; i < firstEntries.size(); i++) {
            // The int cast drops any fraction: x values 1 to 31 from a month of days become labels
            // "1" to "31".
            labelNames[i] = String.format("%d", (int) firstEntries.get(i).getX());
        }
        BarDataSet firstBarDataSet;
        BarDataSet secondBarDataSet;

        // Legend names follow the data kind, first series then second.
        switch (dataType) {
            case GENERATION_AND_CONSUMPTION:
                firstBarDataSet = new BarDataSet(firstEntries, "Generation");
                secondBarDataSet = new BarDataSet(secondEntries, "Consumption");
                break;
            case GRID_AND_PURCHASE:
                firstBarDataSet = new BarDataSet(firstEntries, "Grid");
                secondBarDataSet = new BarDataSet(secondEntries, "Purchase");
                break;
            case CHARGE_AND_DISCHARGE:
                firstBarDataSet = new BarDataSet(firstEntries, "Charge");
                secondBarDataSet = new BarDataSet(secondEntries, "Discharge");
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + dataType);
        }

        // Each series gets its own colour resource so the two bars in a group can be told apart.
        firstBarDataSet.setColor(getResources().getColor(R.color.charts_group_one_color));
        secondBarDataSet.setColor(getResources().getColor(R.color.charts_group_two_color));

        BarData barData = new BarData(firstBarDataSet, secondBarDataSet);
        // Bar width must match the widths used in the groupBars arithmetic below.
        barData.setBarWidth(0.365f);
        chart.setData(barData);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f); // 设置X轴刻度的间隔
        xAxis.setCenterAxisLabels(true); // 启用中心标签
        // IndexAxisValueFormatter maps axis value i to labelNames[i]; centred labels place each
        // one in the middle of its group.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labelNames));

        // 设置X轴的可视范围
        xAxis.setAxisMinimum(0f);
        // With 31 entries the axis runs from 0 to 32: the groups fill 0 to 31 and one unit is left
        // empty at the right.
        xAxis.setAxisMaximum(firstEntries.size() + 1);

        // 设置Y轴属性
        YAxis leftAxis = chart.getAxisLeft();
        // Bars grow from zero even when every value is large.
        leftAxis.setAxisMinimum(0f); // 设置Y轴的最小值为0

        // 禁用右Y轴
        YAxis rightAxis = chart.getAxisRight();
        // Only the left axis shows values.
        rightAxis.setEnabled(false);

        // 设置动画
        chart.animateY(1);

        // 设置条形图组的宽度和间距
        float groupSpace = 0.15f; // 组间距
        float barSpace = 0.06f; // 条形图间的间距
        // Must follow setData because it regroups the data already set. Each group spans (0.365 +
        // 0.06) * 2 + 0.15 = 1 x unit, starting at x = 0, so group i lies under label i.
        chart.groupBars(0f, groupSpace, barSpace);

        // 不绘制条形阴影
        chart.setDrawBarShadow(false);
        // 数值标签显示在条形上方
        chart.setDrawValueAboveBar(true);

        // The chart's description text is turned off.
        chart.getDescription().setEnabled(false);

        // 限制X轴缩放范围
        chart.getViewPortHandler().setMinimumScaleX(1f);
        // Zoom along x stays between the unzoomed view (1x) and 5x.
        chart.getViewPortHandler().setMaximumScaleX(5f);
        chart.setDoubleTapToZoomEnabled(true);

        // 刷新图表
        chart.invalidate();

        // Each redraw installs a new listener in place of the previous one; only the double-tap
        // callback acts.
        chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                // fitScreen resets zoom and pan to the full chart.
                chart.fitScreen();
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });

    }

    @SuppressLint("SetTextI18n")
    private void updateLabels() {

        DecimalFormat decimalFormat = new DecimalFormat("0.0");

        switch (currentDataType) {
            // Generation uses the pvGen fields and consumption the ldCnsm fields, in month, year,
            // total order.
            case GENERATION_AND_CONSUMPTION:
                if (statisticBean.pvGenETotl_month == null) {
                    tv1.setText("--");
                } else {
                    tv1.setText(decimalFormat.format(statisticBean.pvGenETotl_month));
                }

                if (statisticBean.ldCnsmETotl_month == null) {
                    tv2.setText("--");
                } else {
                    tv2.setText(decimalFormat.format(statisticBean.ldCnsmETotl_month));
                }

                if (statisticBean.pvGenETotl_year == null) {
                    tv3.setText("--");
                } else {
                    tv3.setText(decimalFormat.format(statisticBean.pvGenETotl_year));
                }

                if (statisticBean.ldCnsmETotl_year == null) {
                    tv4.setText("--");
                } else {
                    tv4.setText(decimalFormat.format(statisticBean.ldCnsmETotl_year));
                }

                if (statisticBean.pvGenETotl == null) {
                    tv5.setText("--");
                } else {
                    tv5.setText(decimalFormat.format(statisticBean.pvGenETotl));
                }

                if (statisticBean.ldCnsmETotl == null) {
                    tv6.setText("--");
                } else {
                    tv6.setText(decimalFormat.format(statisticBean.ldCnsmETotl));
                }

                monthPushLabel.setText(getString(R.string.month_gen));
                monthPullLabel.setText(getString(R.string.month_con));
                yearPushLabel.setText(getString(R.string.year_gen));
                yearPullLabel.setText( getString(R.string.year_con));
                totalPushLabel.setText(getString(R.string.total_gen2));
                totalPullLabel.setText(getString( R.string.total_con2));

                tvInfo.setText(getString( R.string.power_info));

                break;

            // Grid uses the onGrd fields and purchase the mnsToLd fields.
            case GRID_AND_PURCHASE:

                if (statisticBean.onGrdETotl_month == null) {
                    tv1.setText("--");
                } else {
                    tv1.setText(decimalFormat.format(statisticBean.onGrdETotl_month));
                }

                if (statisticBean.mnsToLdETotl_month == null) {
                    tv2.setText("--");
                } else {
                    tv2.setText(decimalFormat.format(statisticBean.mnsToLdETotl_month));
                }

                if (statisticBean.onGrdETotl_year == null) {
                    tv3.setText("--");
                } else {
                    tv3.setText(decimalFormat.format(statisticBean.onGrdETotl_year));
                }

                if (statisticBean.mnsToLdETotl_year == null) {
                    tv4.setText("--");
                } else {
                    tv4.setText(decimalFormat.format(statisticBean.mnsToLdETotl_year));
                }

                if (statisticBean.onGrdETotl == null) {
                    tv5.setText("--");
                } else {
                    tv5.setText(decimalFormat.format(statisticBean.onGrdETotl));
                }

                if (statisticBean.mnsToLdETotl == null) {
                    tv6.setText("--");
                } else {
                    tv6.setText(decimalFormat.format(statisticBean.mnsToLdETotl));
                }

                monthPushLabel.setText(getString(R.string.month_grid));
                monthPullLabel.setText(getString(R.string.month_buy));
                yearPushLabel.setText(getString(R.string.year_grid));
                yearPullLabel.setText(getString(R.string.year_buy));
                totalPushLabel.setText(getString(R.string.total_grid));
                totalPullLabel.setText(getString(R.string.total_buy));

                tvInfo.setText(getString(R.string.grid_info));

                break;

            // Charge and discharge use the AH fields for battery charge and discharge.
            case CHARGE_AND_DISCHARGE:

                if (statisticBean.bChrTotlAH_month == null) {
                    tv1.setText("--");
                } else {
                    tv1.setText(decimalFormat.format(statisticBean.bChrTotlAH_month));
                }

                if (statisticBean.bDschrTotlAH_month == null) {
                    tv2.setText("--");
                } else {
                    tv2.setText( decimalFormat.format(statisticBean.bDschrTotlAH_month));
                }

                if (statisticBean.bChrTotlAH_year == null) {
                    tv3.setText("--");
                } else {
                    tv3.setText(  decimalFormat.format(statisticBean.bChrTotlAH_year));
                }

                if (statisticBean.bDschrTotlAH_year == null) {
                    tv4.setText("--");
                } else {
                    tv4.setText(  decimalFormat.format(statisticBean.bDschrTotlAH_year));
                }

                if (statisticBean.bChrTotlAH == null) {
                    tv5.setText("--");
                } else {
                    tv5.setText(decimalFormat.format(statisticBean.bChrTotlAH));
                }

                if (statisticBean.bDschrTotlAH == null) {
                    tv6.setText("--");
                } else {
                    tv6.setText(decimalFormat.format(statisticBean.bDschrTotlAH));
                }

                monthPushLabel.setText(getString(R.string.month_charge));
                monthPullLabel.setText(getString(R.string.month_discharge));
                yearPushLabel.setText(getString(R.string.year_charge));
                yearPullLabel.setText( getString(R.string.year_discharge));
                totalPushLabel.setText(getString(R.string.total_charge));
                totalPullLabel.setText(getString(R.string.total_discharge));

                tvInfo.setText(getString( R.string.Batt_info));

                break;
        }

        // Opens the month picker on tab 0 and the year picker otherwise; the choice is made at
        // click time, so the picker follows the current tab.
        tvTime.setOnClickListener(v -> {
            if (tabLayout_1.getCurrentTab() == 0) {
                //当前 是日数据
                pvMonth.show();
            } else {
                //当前是  月数据
                pvYear.show();
            }
        });
    }

    // 年月选择器

    String yearString = "",monthString = "";

    /**
     * Built once in initData; their submit callbacks change the date strings and reload.
     */
    private TimePickerView pvYear,pvMonth;

    public void showTimeDialog() {
    }

    /**
     * 初始化 选择 分析日期
     */
    private void initMonthTimePicker() {


        pvMonth = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调

                // "MM" pads to two digits, e.g. month 3 becomes "03", matching the dt value built
                // in the query methods.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM");
                yearString = simpleDateFormat.format(date);
                monthString = simpleDateFormat2.format(date);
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
                .isDialog(true) //以对话框形式显示
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("pvTime", "onCancelClickListener");
                    }
                })
                .setSubmitColor(Color.parseColor("#24AD9D"))//确定按钮文字颜色
                .setCancelColor(Color.parseColor("#24AD9D"))//取消按钮文字颜色
                .setItemVisibleCount(7) //可见条目数
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .build();

        // The layout is adjusted only when the builder created a dialog; the container is
        // stretched to full width and pinned to the bottom.
        Dialog mDialog = pvMonth.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pvMonth.getDialogContainerLayout().setLayoutParams(params);
            // The window slides in, sits at the bottom and dims the screen behind it by 0.3.
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);//设置背景遮盖，可设为0表示无
            }
        }
    }

    /**
     * 初始化 选择 分析日期
     */
    private void initYearTimePicker() {


        // Same bottom dialog with only the year wheel; submitting changes yearString and keeps
        // monthString, so dt still carries the month picked earlier.
        pvYear = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
                yearString = simpleDateFormat.format(date);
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
                .isDialog(true) //以对话框形式显示
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("pvTime", "onCancelClickListener");
                    }
                })
                .setSubmitColor(Color.parseColor("#24AD9D"))//确定按钮文字颜色
                .setCancelColor(Color.parseColor("#24AD9D"))//取消按钮文字颜色
                .setItemVisibleCount(7) //可见条目数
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
                dialogWindow.setDimAmount(0.3f);//设置背景遮盖，可设为0表示无
            }
        }
    }

    /**
     * Requests the first series for a period and powertype. A usable reply is parsed on the main
     * thread and then triggers the second series request with powertype + 1. A failed,
     * unsuccessful or empty reply closes the dialog, and the second request is not sent.
     */
    public void queryPushInfo(int period, int powertype) {

        Handler handler = new Handler(Looper.getMainLooper());
        // Captured as the request starts; queryNetData increments load, so a reply whose captured
        // value differs belongs to an older load.
        final int thisLoad = load;

        String url = "";
        // 创建 OkHttpClient 实例
        OkHttpClient client = new OkHttpClient();

        // Path is host, statistics, PID, the station's ResourceId, then powerstatis.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "statistics/" + AppConfig.PID + "/" + powerStationBean.ResourceId + "/powerstatis").newBuilder();
        // 添加查询参数
        urlBuilder.addEncodedQueryParameter("dt", yearString + "-" + monthString);
        // Encoded parameters are added without escaping; dt is yearString-monthString on both
        // tabs, and period tells the server daily or monthly.
        urlBuilder.addEncodedQueryParameter("period", String.valueOf(period));
        urlBuilder.addEncodedQueryParameter("powertype", String.valueOf(powertype));

        url = urlBuilder.build().toString();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // enqueue runs these callbacks on an OkHttp worker thread, so hideDialog and Toaster are
        // called off the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String jsonData = responseBody.string();
                        // An empty body or the literal text "null" counts as no data and ends the
                        // load.
                        if (jsonData == null || jsonData.isEmpty() || jsonData.equals("null")) {
                            Toaster.show("no data");
                            hideDialog();
                            return;
                        }

                        // The second series is requested only after the first has been parsed,
                        // which keeps the two requests in order. Both run on the main thread, as
                        // the series and the counter are read and reset there.
                        handler.post(() -> {
                            if (thisLoad != load) {
                                return;
                            }
                            handleInfo(jsonData, period, powertype);
                            queryPullInfo(period,powertype+1);
                        });

                    }
                } else {
                    hideDialog();
                    // On an HTTP error the body text is shown as a toast.
                    Toaster.show(response.body().string());

                }
            }
        });
    }

    /**
     * Requests the second series with the same URL and checks as queryPushInfo, but ends the
     * chain: its reply, if it is still for the current load, is the second input handleInfo needs
     * before drawing.
     */
    public void queryPullInfo(int period, int powertype) {

        Handler handler = new Handler(Looper.getMainLooper());
        // Same stale-reply guard as in queryPushInfo, compared on the main thread before parsing.
        final int thisLoad = load;

        String url = "";
        // 创建 OkHttpClient 实例
        OkHttpClient client = new OkHttpClient();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "statistics/" + AppConfig.PID + "/" + powerStationBean.ResourceId + "/powerstatis").newBuilder();
        // 添加查询参数
        urlBuilder.addEncodedQueryParameter("dt", yearString + "-" + monthString);
        urlBuilder.addEncodedQueryParameter("period", String.valueOf(period));
        urlBuilder.addEncodedQueryParameter("powertype", String.valueOf(powertype));

        url = urlBuilder.build().toString();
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
                if (response != null && response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String jsonData = responseBody.string();
                        if (jsonData == null || jsonData.isEmpty() || jsonData.equals("null")) {
                            Toaster.show("no data");
                            hideDialog();
                            return;
                        }

                        handler.post(() -> {
                            if (thisLoad == load) {
                                handleInfo(jsonData, period, powertype);
                            }
                        });

                    }
                } else {
                    hideDialog();
                    Toaster.show(response.body().string());

                }
            }
        });
    }

    /**
     * Parses one reply as an array of day or month values and appends them to a series; times
     * counts replies in the current load, and the second reply draws the chart. It runs on the
     * main thread, the same thread on which queryNetData clears the series.
     */
    public void handleInfo(String jsonData, int period, int powertype) {
        times += 1;
        Gson gson = new Gson();



        // Period 0 gives daily values keyed by Day, otherwise monthly values keyed by Month.
        if (period == 0) {

            //日能量数据
            DayDataBean[] dayData = gson.fromJson(jsonData, DayDataBean[].class);

            for (int i = 0; i < dayData.length; i++) {
                DayDataBean d = dayData[i];
                // Codes 0, 2 and 4 are the first of each pair and go to the first series; 1, 3 and
                // 5 go to the second.
                if (powertype == 0 || powertype == 2 || powertype == 4) {
                    firstEntries.add(new BarEntry(d.Day, d.value));
                } else {
                    secondEntries.add(new BarEntry(d.Day, d.value));
                }
            }

        } else {
            //月能量数据
            MonthDataBean[] monthData = gson.fromJson(jsonData, MonthDataBean[].class);

            for (int i = 0; i < monthData.length; i++) {
                MonthDataBean d = monthData[i];
                if (powertype == 0 || powertype == 2 || powertype == 4) {
                    firstEntries.add(new BarEntry(d.Month, d.value));
                } else {
                    secondEntries.add(new BarEntry(d.Month, d.value));
                }
            }

        }

        // times is reset here and in queryNetData, so each load counts its replies from zero.
        if (times >= 2) {
            hideDialog();
            times = 0;

            // The chart is a view; handleInfo already runs on the UI thread, where this draws at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawNewChart(currentTime, chart, currentDataType);
                }
            });


        }


    }

}

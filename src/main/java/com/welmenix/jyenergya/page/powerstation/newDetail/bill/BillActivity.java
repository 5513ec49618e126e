/*
 * Shows a power station's per-month statistics for one of three selectable years, with consumption
 * and cost per month. initData reads the station from the intent, gets date strings from
 * DateTimeExample, labels the three tabs from them, binds the adapter to billList and loads the
 * first entry. A tab click marks that tab and calls queryInfo with its date string. queryInfo
 * sends an async GET and parses the rows, stamping each with the queried string and the station
 * price and sorting them by Month in descending order. It then refills billList on the main
 * thread, because billList is the one list instance the adapter reads.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.bill;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.model.bean.MonthDataBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.DateTimeExample;
import com.google.gson.Gson;
import com.hjq.toast.Toaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BillActivity extends AppActivity {

    /**
     * Read from the intent extra "key_for_object"; queryInfo reads its ResourceId for the URL path
     * and its PowerPrice for every row, so the activity needs that extra.
     */
    PowerStationBean powerStationBean;
    private RecyclerView recyclerView;
    /**
     * The same instance is handed to BillAdapter and is never reassigned, only cleared and
     * refilled.
     */
    private List<MonthDataBean> billList = new ArrayList<>();
    private BillAdapter billAdapter;

    /**
     * The field names carry years, but their text is set at runtime from dates, so a tab can show
     * another year than its name.
     */
    TextView year_2024;
    TextView year_2023;
    TextView year_2022;

    LinearLayout emptyView;

    /**
     * Needs at least three entries; indexes 0, 1 and 2 belong to the first, second and third tab,
     * both for labels and for queries.
     */
    String[] dates;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bill;
    }

    @Override
    protected void initView() {
        recyclerView = findViewById(R.id.recycler_view);
        year_2024 = findViewById(R.id.year_2024);
        year_2023 = findViewById(R.id.year_2023);
        year_2022 = findViewById(R.id.year_2022);
        emptyView = findViewById(R.id.emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // All three tabs share the onClick handler below.
        setOnClickListener(new int[]{R.id.year_2024, R.id.year_2023, R.id.year_2022});
    }

    @Override
    protected void initData() {
        powerStationBean = (PowerStationBean) getIntent().getSerializableExtra("key_for_object");


        dates = DateTimeExample.getCurrentAndPreviousYearsMonth();

        // Only the first four characters go into the label, so an entry beginning with 2024 labels
        // the tab 2024; the full string is still what queryInfo sends.
        year_2024.setText(dates[0].substring(0, 4));
        year_2023.setText(dates[1].substring(0, 4));
        year_2022.setText(dates[2].substring(0, 4));



        // The adapter is set before the first query so the callback's notify has a bound adapter
        // to refresh.
        billAdapter = new BillAdapter(billList);
        recyclerView.setAdapter(billAdapter);

        // Start state: first tab selected and its rows requested.
        tabSelected(year_2024);
        queryInfo(dates[0]);
    }

    @Override
    public void onClick(View view) {
        ClickUtil.disableView(view, 500);
        if (view.getId() == R.id.year_2024) {
            tabSelected(year_2024);
            queryInfo(dates[0]);
        }else if (view.getId() == R.id.year_2023) {
            tabSelected(year_2023);
            queryInfo(dates[1]);
        }else if (view.getId() == R.id.year_2022) {
            tabSelected(year_2022);
            queryInfo(dates[2]);
        }
    }

    /**
     * Clears all three tabs before selecting one, so exactly one tab is marked at a time.
     */
    private void tabSelected(TextView textView) {
        year_2024.setSelected(false);
        year_2023.setSelected(false);
        year_2022.setSelected(false);
        textView.setSelected(true);
    }

    /**
     * The month string goes out unchanged as the dt query value, with fixed period 1 and powertype
     * 0. Because it is added as an already encoded parameter, it must not contain characters that
     * need URL encoding.
     */
    public void queryInfo(String month) {
        showDialog();
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "statistics/" + AppConfig.PID + "/" + powerStationBean.ResourceId + "/powerstatis").newBuilder();
        urlBuilder.addEncodedQueryParameter("dt", month);
        urlBuilder.addEncodedQueryParameter("period", "1");
        urlBuilder.addEncodedQueryParameter("powertype", "0");
        String url = urlBuilder.build().toString();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        // The callbacks run on an OkHttp background thread, which is why the list update below is
        // posted to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only the dialog is hidden; the list keeps the rows of the
                // previously shown year.
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                if (response != null && response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String responseData = body.string();
                        // An empty body or the literal text null shows a toast and leaves the
                        // current rows untouched.
                        if (responseData == null || responseData.isEmpty() || responseData.equals("null")) {
                            Toaster.show("no data");
                            return;
                        }
                        List<MonthDataBean> rows = new ArrayList<>();
                        MonthDataBean[] monthDataBeanList = new Gson().fromJson(responseData, MonthDataBean[].class);

                        for (int i = 0; i < monthDataBeanList.length; i++) {
                            MonthDataBean monthDataBean = monthDataBeanList[i];
                            // Year gets the full queried string; BillAdapter later parses its
                            // first four characters as the year for the month label.
                            monthDataBean.Year = month;
                            // Every row gets the station's price so the adapter can compute cost
                            // as price times value.
                            monthDataBean.price = powerStationBean.PowerPrice;
                            rows.add(monthDataBean);
                        }

                        // 根据 Month 字段进行排序
                        Collections.sort(rows, Comparator.comparing(MonthDataBean::getMonth).reversed());

                        // The shown list changes on the main thread, together with the notify.
                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              // Clear and refill the same instance; replacing the
                                              // reference would detach it from the adapter.
                                              billList.clear();
                                              billList.addAll(rows);
                                              billAdapter.notifyDataSetChanged();
                                              // The empty view shows only when the parsed array
                                              // had no rows; INVISIBLE hides it but keeps its
                                              // layout space.
                                              if(billList.size() == 0){
                                                  emptyView.setVisibility(View.VISIBLE);
                                              }else {
                                                  emptyView.setVisibility(View.INVISIBLE);
                                              }
                                          }
                                      }
                        );



                    }
                } else {
                    // For a non-success status the response body text itself is shown as the
                    // toast.
                    hideDialog();
                    Toaster.show( response.body().string());
                }
            }
        });
    }

}

/*
 * Lets the user confirm a DTU serial number and bind it to a station. The serial and station id
 * arrive as intent extras. Pressing the bind button runs queryDtu, which GETs the DTU record. A
 * successful, non-empty record with no Station goes on to bindStation's PUT, and a record that
 * already has a Station only shows an alert. An empty body or a failed status hands the same
 * extras to BindBluetoothActivity. Both requests run asynchronously on OkHttp callbacks and carry
 * DataCenter.accessToken as a Bearer token.
 */
package com.welmenix.jyenergya.page.bind.checkInfo;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.model.bean.DtuBean;
import com.welmenix.jyenergya.page.bind.bindBluetooth.BindBluetoothActivity;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.hjq.toast.Toaster;
import com.hjq.widget.view.ClearEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CheckInfoActivity extends AppActivity {

    Button btnBind;
    ClearEditText et_SN;
    private String powerId;
    private String sn;
    private String zone="";
    private String addr="";
    private String location="";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_info;
    }

    @Override
    protected void initView() {

        // Extras are read once here. An absent extra makes getStringExtra return null, which
        // replaces the empty-string defaults of zone, addr and location. Those values are
        // forwarded unchanged to BindBluetoothActivity.
        powerId = getIntent().getStringExtra("powerId");
        sn = getIntent().getStringExtra("sn");
        zone = getIntent().getStringExtra("zone");
        addr = getIntent().getStringExtra("addr");
        location = getIntent().getStringExtra("location");

        btnBind = findViewById(R.id.btnBind);

        et_SN  =findViewById(R.id.et_SN);
        // Shown for the user to see only; both requests build their URLs from the sn field, not
        // from this box's current text.
        et_SN.setText(sn);

        setOnClickListener(R.id.btnBind);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnBind){

            queryDtu();

        }
    }

    public void bindStation(){

        // For sn "ABC" and powerId "42" this builds host + "dtu/ABC/bind?stationid=42". The
        // station id is added as an already-encoded query value, so it is not escaped.
        String url = AppConfig.getHostUrl()+"dtu/"+ sn+"/bind";
        HttpUrl httpUrl = HttpUrl.parse(url);
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        urlBuilder.addEncodedQueryParameter("stationid",powerId);


        // OkHttp requires a body for PUT, so an empty one is sent; the bind target is carried
        // entirely by the path and query.
        RequestBody body = RequestBody.create(null, new byte[0]);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlBuilder.build().toString())
                .put(body)
                .header("Authorization", "Bearer "+ DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String number = response.body().string();
                System.out.println(number);
                // Only a body of exactly "0" counts as success. It flags the home page for a
                // reload and opens HomeActivity; any other answer leaves this screen as it is.
                if(number.equals("0")){

                    Toaster.show(R.string.bind_success);

                    DataCenter.homePageNeedRefresh = true;
                    startActivity(HomeActivity.class);

                }
            }
        });
    }

    private void queryDtu(){
        // The progress dialog is hidden in both callbacks, before the body is read, so it closes
        // whichever way the request ends.
        showDialog();

        String url =AppConfig.getHostUrl()+"dtu/"+ sn;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer "+ DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();

                 String resp = response.body().string();

                // There are three outcomes. A successful non-empty body is parsed as a DtuBean,
                // and its Station decides between binding and an alert. A successful empty body
                // and any unsuccessful status both open BindBluetoothActivity with the same
                // extras.
                if (response != null && response.isSuccessful()) {
                    if(resp != null && !resp.isEmpty()) {

                        DtuBean dtuBean = new Gson().fromJson(resp, DtuBean.class);
                        String Station = SafetyUtils.safeGet(dtuBean.Station);
                        // An empty Station after SafetyUtils.safeGet leads to the PUT. Otherwise
                        // only bind_alert_1 is shown and nothing is sent.
                        if (Station.isEmpty()) {
                            bindStation();
                        } else {
                            Toaster.show(R.string.bind_alert_1);
                        }
                    }else {

                        Intent mIntent = new Intent(CheckInfoActivity.this, BindBluetoothActivity.class);
                        mIntent.putExtra("sn",sn);
                        mIntent.putExtra("powerId",powerId);
                        mIntent.putExtra("zone",zone);
                        mIntent.putExtra("addr",addr);
                        mIntent.putExtra("location",location);
                        startActivity(mIntent);
                    }
                }else {

                    Intent mIntent = new Intent(CheckInfoActivity.this, BindBluetoothActivity.class);
                    mIntent.putExtra("sn",sn);
                    mIntent.putExtra("powerId",powerId);
                    mIntent.putExtra("zone",zone);
                    mIntent.putExtra("addr",addr);
                    mIntent.putExtra("location",location);
                    startActivity(mIntent);


                }
            }
        });
    }
}

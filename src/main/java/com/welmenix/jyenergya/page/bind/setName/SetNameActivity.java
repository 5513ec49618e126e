/*
 * Last step of binding: the user names the device identified by sn, and it is registered and then
 * bound to a station. addDTU posts the device record to the host's "dtu" endpoint. The record
 * combines the intent extras, the entered name and the static BleManager fields dtuType, iedSN and
 * iedType. When the reply text is found inside sn and powerId is non-empty, bindStation sends a
 * PUT to dtu/{sn}/bind with stationid set to powerId. Both requests are asynchronous OkHttp calls
 * authorised with DataCenter.accessToken as a bearer token.
 */
package com.welmenix.jyenergya.page.bind.setName;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.BleManager;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hjq.toast.Toaster;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SetNameActivity extends AppActivity {
    private EditText etName;
    private Button nextBtn;
    private ImageView ivDevice;
    private String powerId;
    private String sn;
    private String zone = "";
    private String addr = "";
    private String location = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_name;
    }

    /**
     * The empty body replaces the default Back behaviour, so pressing Back does nothing on this
     * screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void initData() {
        // Missing extras come back as null and replace the "" defaults.
        powerId = getIntent().getStringExtra("powerId");
        sn = getIntent().getStringExtra("sn");
        zone = getIntent().getStringExtra("zone");
        addr = getIntent().getStringExtra("addr");
        location = getIntent().getStringExtra("location");
    }

    @Override
    protected void initView() {
        etName = findViewById(R.id.editTextText);
        nextBtn = findViewById(R.id.nextBtn);
        ivDevice = findViewById(R.id.ivDevice);
        InputTextManager.with(this).addView(etName).setMain(nextBtn).build();

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDTU();
            }
        });
        // Only an exact match of "GV4860" shows the demo image. Any other dtuType shows inv.
        if (BleManager.dtuType.equals("GV4860")) {
            ivDevice.setImageResource(R.mipmap.demo);
        }else {
            ivDevice.setImageResource(R.mipmap.inv);
        }
    }

    private void addDTU(){
        showDialog();
        OkHttpClient client = new OkHttpClient();
        JsonObject params = new JsonObject();
        params.addProperty("rid",sn);
        // For example, dtuType "GV4860" with the input "Roof" produces the name "GV4860-Roof",
        // while iedname below gets just "Roof".
        params.addProperty("name",BleManager.dtuType + "-" + etName.getText().toString());
        params.addProperty("type",BleManager.dtuType);
        params.addProperty("addr",addr);
        params.addProperty("zone",zone);
        params.addProperty("iedname",etName.getText().toString());
        params.addProperty("location",location);
        params.addProperty("sid",BleManager.iedSN);
        params.addProperty("iedtype",BleManager.iedType);

        // The JsonObject is turned into JSON text by Gson and sent as a UTF-8 JSON body.
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), new Gson().toJson(params));

        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl()+"dtu")
                .post(body)
                .header("Authorization","Bearer "+DataCenter.accessToken)
                .header("Content-Type","application/json; charset=utf-8")
                .build();

        // enqueue returns at once, and both callbacks run later on an OkHttp worker thread rather
        // than the UI thread. hideDialog is called first in each callback, so the progress dialog
        // opened by showDialog is closed on every outcome.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
                Toaster.show(R.string.http_network_error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                // The body is read once, before the status check, so that the same text can be
                // shown as a toast on both the success and failure paths.
                String str = response.body().string();
                if (response != null && response.isSuccessful()){
                    if (str == null || str.isEmpty()){
                        Toaster.show("no data");
                        return;
                    }
                    // On this endpoint a reply of "0" counts as a failure and is reported as a
                    // general error.
                    if (str.equals("0")){
                        Toaster.show("其他异常");
                        return;
                    }
                    // Registration counts as successful when the reply is part of sn. For example,
                    // sn "AB12345" with reply "AB12345" goes on to binding, while any other
                    // message is shown to the user.
                    if (sn.contains(str)){
                        // With an empty powerId the flow stops here, with the dialog already
                        // hidden and no message shown.
                        if (!powerId.isEmpty()) {
                            bindStation();
                        }
                    }else{
                        Toaster.show(str);
                    }
                }else {
                    Toaster.show(str);
                }
            }
        });
    }

    public void bindStation(){
        // The serial is placed straight into the path. powerId is added as an already-encoded
        // query value, so it is not percent-escaped again.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl()+"dtu/"+sn+"/bind").newBuilder();
        urlBuilder.addEncodedQueryParameter("stationid",powerId);
        String url = urlBuilder.build().toString();
        // OkHttp rejects a PUT without a body, so an empty byte array with no media type is
        // supplied.
        RequestBody body = RequestBody.create(null,new byte[0]);
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                if (response != null && response.isSuccessful()){
                    // Here "0" means the bind succeeded, the opposite of its meaning for the dtu
                    // call. The refresh flag is set before Home opens, and the BLE state is
                    // cleared afterwards. Non-success responses and failures are shown.
                    if (str.equals("0")){
                        DataCenter.homePageNeedRefresh = true;
                        startActivity(HomeActivity.class);
                        BleManager.clear();
                        Toaster.show(R.string.bind_alert_3);
                    }else{
                        Toaster.show(str);
                    }
                }else {
                    Toaster.show(str);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Only transport errors land here, and no dialog needs hiding because bindStation
                // never opens one.
                Toaster.show(R.string.http_network_error);
            }
        });
    }
}

/*
 * Phone-number change screen. The user picks a region code through a bundled web page, types a new
 * number, requests a verification code, then submits the number and code. sendCode and
 * changeMobile both build the phone as the region text without "+", followed by the typed number,
 * and send it as query parameters to host endpoints. Only changeMobile adds the bearer token. When
 * the change request replies "0", queryUserInfo fetches the user record again, saves it through
 * DataCenter and redraws the current number on the UI thread.
 */
package com.welmenix.jyenergya.page.mine.set.mobile;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.model.output.UserInfo;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.browser.model.RegionBean;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.hjq.toast.Toaster;
import com.hjq.widget.view.ClearEditText;
import com.hjq.widget.view.CountdownView;
import com.hjq.widget.view.RegexEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChangeMobileActivity extends AppActivity {


    RegexEditText veryfyCodeInput;
    CountdownView mCountdownView;
    ClearEditText verifyPhoneInput;
    TextView tvRegion,tvCurrentPhone;
    Button okButton;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_mobile;
    }

    @Override
    protected void initView() {
        veryfyCodeInput = findViewById(R.id.veryfyCodeInput);
        mCountdownView = findViewById(R.id.mCountdownView);
        verifyPhoneInput = findViewById(R.id.verifyPhoneInput);
        tvRegion = findViewById(R.id.tvRegion);
        tvCurrentPhone = findViewById(R.id.textView14);
        okButton = findViewById(R.id.okButton);

        setOnClickListener(R.id.mCountdownView,R.id.tvRegion,R.id.okButton);
        InputTextManager.with(this)
                .addView(veryfyCodeInput)
                .addView(verifyPhoneInput)
                .setMain(okButton).build();
    }

    @Override
    protected void initData() {
        // Shows the number held in the cached user record; updateUI repeats this after a
        // successful change.
        String phone = DataCenter.userInfo.Phone;
        tvCurrentPhone.setText(phone);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        ClickUtil.disableView(v,1000);
        if(v.getId() == R.id.tvRegion) {
            // Region picking happens in a web page loaded from the app's assets; the result comes
            // back as JSON in the "region" extra.
            Intent intent = new Intent(getActivity(), SBTitleActivity.class);
            intent.putExtra("url", "file:///android_asset/web/index.html#/pages/login/region/region");
            startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String jsonString = data.getStringExtra("region");
                        Gson gson = new Gson();
                        RegionBean regionBean = gson.fromJson(jsonString, RegionBean.class);
                        // Only the parsed code is kept; tvRegion's text later becomes the prefix
                        // of the phone sent by sendCode and changeMobile.
                        tvRegion.setText(regionBean.code);
                    }
                }
            });
        }else if(v.getId() == R.id.okButton){
            changeMobile();
        }else if(v.getId() == R.id.mCountdownView){
            String phone = verifyPhoneInput.getText().toString().trim();
            // An empty or blank number sends nothing and leaves the countdown idle.
            if(phone.length()<=0)
                return;

            sendCode();
        }
    }

    private void changeMobile(){
        hideKeyboard(veryfyCodeInput);
        hideKeyboard(verifyPhoneInput);
        // The region text is trimmed and stripped of "+", then the untrimmed typed number is
        // appended; e.g. "+86" and "13800000000" give "8613800000000".
        String phone = tvRegion.getText().toString().trim().replace("+","") + verifyPhoneInput.getText().toString();

        String baseUrl = AppConfig.getHostUrl() + "user/setphone";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        // Values go in through the encoded form, so any percent escapes already in the inputs are
        // kept as they are.
        urlBuilder.addEncodedQueryParameter("phone", phone);
        urlBuilder.addEncodedQueryParameter("code", veryfyCodeInput.getText().toString());
        String url = urlBuilder.build().toString();

        // OkHttp refuses a PUT without a body, so an empty byte array is sent; the number and code
        // travel only in the query string.
        RequestBody requestBody = RequestBody.create(null,new byte[0]);
        OkHttpClient client = new OkHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.url(url).put(requestBody);
        builder.header("Authorization", "Bearer " + DataCenter.accessToken);
        builder.header("Content-Type", "application/json; charset=utf-8");
        Request request = builder.build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String txt = response.body().string();

                // Lower-casing lets "FALSE" or "False" reach the failure branch; "0" means
                // success, and any other body is shown to the user unchanged.
                if(txt.toLowerCase().equals("0")){
                    Toaster.show("手机号修改成功");
                    // Fetching the user again makes both DataCenter and the screen show the new
                    // number.
                    queryUserInfo();
                }else if(txt.toLowerCase().equals("false")){
                    Toaster.show("手机号修改失败");
                }else{
                    Toaster.show(txt);
                }
            }
        });
    }

    /**
     * Fetches the current user with the bearer token, stores it through DataCenter.saveUserInfo,
     * then redraws the number.
     */
    private void queryUserInfo(){
        OkHttpClient client = new OkHttpClient();

        String url = AppConfig.getHostUrl() + "user";

        showDialog();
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
                hideDialog();

                // The body is read before the status check so an error body can be passed through
                // SafetyUtils.safeGet and shown.
                String result = response.body().string();
                if (response == null || !response.isSuccessful()) {
                    String msg = SafetyUtils.safeGet(result);
                    Toaster.show(msg);
                    return;
                }

                if (result == null || result.isEmpty()) {
                    Toaster.show("no data");
                    return;
                }

                Gson gson = new Gson();
                UserInfo userInfo = gson.fromJson(result, UserInfo.class);
                DataCenter.saveUserInfo(userInfo);
                // OkHttp delivers this callback off the main thread, so the view update is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateUI();
                    }
                });
            }
        });
    }

    public void updateUI(){
        String phone = DataCenter.userInfo.Phone;
        tvCurrentPhone.setText(phone);
    }

    private void sendCode(){
        String phone = tvRegion.getText().toString().trim().replace("+","") + verifyPhoneInput.getText().toString();

        String baseUrl = AppConfig.getHostUrl() + "user/sendverifycode";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        urlBuilder.addEncodedQueryParameter("phone", phone);
        urlBuilder.addEncodedQueryParameter("type", "2");
        String url = urlBuilder.build().toString();
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(null,new byte[0]);
        // The code request is a POST with an empty body and, unlike the other two calls, carries
        // no Authorization header.
        Request request = new Request.Builder().url(url).post(requestBody).build();
        showDialog();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is hidden before the body is checked, so it closes on every reply.
                hideDialog();

                String result = response.body().string();
                if (response == null || !response.isSuccessful()) {
                    String msg = SafetyUtils.safeGet(result);
                    Toaster.show(msg);
                    return;
                }

                if (result == null || result.isEmpty()) {
                    Toaster.show("no data");
                    return;
                }

                // Only "0" starts the countdown, on the UI thread. Any other body is shown as a
                // message and the countdown stays idle, so a new code can be requested at once.
                if(result.equals("0")){
                    runOnUiThread(() -> mCountdownView.start());
                    Toaster.show(R.string.common_code_send_hint);
                }else{
                    String msg = SafetyUtils.safeGet(result);
                    Toaster.show(msg);
                }
            }
        });
    }
}

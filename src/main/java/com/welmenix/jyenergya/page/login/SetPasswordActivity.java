/*
 * Final step of password setting. The verification code, local phone and region arrive as intent
 * extras in initData. The button joins region (without '+') and phone, builds a Passwrod with that
 * number, the code and the trimmed new password, and serializes it to JSON. The JSON is encrypted
 * by AESUtil, wrapped as {"info": ...} and sent with PUT to "user/setpassword". A plain "0" reply
 * opens LoginActivity; any other reply is shown as a toast.
 */
package com.welmenix.jyenergya.page.login;

import android.view.View;
import android.widget.Button;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.model.input.Passwrod;
import com.welmenix.jyenergya.util.AESUtil;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hjq.toast.Toaster;
import com.hjq.widget.view.PasswordEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 设置密码页面
 */
public class SetPasswordActivity extends AppActivity {

    PasswordEditText et_login_password;
    Button btnPhone;
    /**
     * phone, region and code are filled only in initData, from the intent extras, and onClick
     * reads all three.
     */
    String phone;
    String region;
    String code;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_password;
    }

    @Override
    protected void initView() {
        et_login_password = findViewById(R.id.et_login_password);
        btnPhone = findViewById(R.id.btnPhone);

        // The button's state follows the single password field.
        InputTextManager.with(this)
                .addView(et_login_password)
                .setMain(btnPhone)
                .build();

        setOnClickListener(R.id.btnPhone);
    }

    @Override
    protected void initData() {
        // Extras are read by name, and getStringExtra yields null for any name the caller did not
        // put.
        code = getIntent().getStringExtra("verifyCode");
        phone = getIntent().getStringExtra("phone");
        region = getIntent().getStringExtra("region");
    }

    @Override
    public void onClick(View v) {
        // Disables the button for 1000 ms, so one tap sends one request.
        ClickUtil.disableView(v, 1000);
        int id = v.getId();
        if(id == R.id.btnPhone) {

            // For example, a region of "+44" and a phone of "7700900000" give "447700900000".
            String fullphone = region.trim().replace("+", "") + phone;

            Passwrod passwrod = new Passwrod();
            passwrod.setPhone(fullphone);
            passwrod.setCode(code);
            // The password is trimmed, so leading and trailing spaces are not part of what is
            // sent.
            passwrod.setPassword(et_login_password.getText().toString().trim());

            Gson gson = new Gson();
            String json = gson.toJson(passwrod);

            //创建OkHttpClient客户端
            OkHttpClient client = new OkHttpClient();

            // Any exception from encryption is rethrown unchecked out of onClick before the dialog
            // opens, so no request is sent in that case.
            String encrypt = null;
            try {
                encrypt = AESUtil.encryptAES(json);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            showDialog();

            // 构造请求数据
            JsonObject jsonObject = new JsonObject();
            // The server receives only the ciphertext, under the single key "info".
            jsonObject.addProperty("info", encrypt);

            RequestBody requestBody =
                    RequestBody.create(MediaType.get("application/json; charset=utf-8"),new Gson().toJson(jsonObject));

            String requestUrl = AppConfig.getHostUrl() + "user/setpassword"; // 设置密码请求

            // No query parameters are added, so the builder only parses and rebuilds requestUrl.
            HttpUrl.Builder httpBuilder = HttpUrl.parse(requestUrl).newBuilder();
            final String url = httpBuilder.build().toString();

            // The new password is sent with PUT rather than POST, carrying the JSON body.
            client.newCall(new Request.Builder().url(url).put(requestBody).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A transport failure only closes the dialog; no message is shown.
                    hideDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideDialog();
                    // The body is read once and used by both the success and the error branch.
                    String result = response.body().string();
                    if (response != null && response.isSuccessful()) {
                        // 正常返回数据
                        if (result == null || result.isEmpty()) {
                            Toaster.show("no data");
                        } else {
                            //返回结果不为空
                            //0 成功
                            if(result.equals("0")) {
                                // 跳转登录
                                startActivity(LoginActivity.class);

                            } else {
                                // Any 2xx reply other than "0" is shown as raw text, and the
                                // screen stays open.
                                Toaster.show(result);
                            }
                        }
                    } else {
                        // 错误返回
                        Toaster.show(SafetyUtils.safeGet(result));
                    }
                }
            });
        }
    }
}

/*
 * Logs in with region code, phone number and password. The username is the tvRegion text, trimmed
 * and without '+', followed by the phone field; it is sent with the password as JSON to the
 * "requestToken" endpoint. A successful, non-empty reply parsed as UserInfo saves the login with
 * those credentials, closes activities through ActivityManager and opens HomeActivity. The region
 * code comes from the same bundled web picker used in registration.
 */
package com.welmenix.jyenergya.page.login;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.ActivityManager;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.model.output.UserInfo;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.browser.model.RegionBean;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hjq.toast.Toaster;
import com.hjq.widget.view.ClearEditText;
import com.hjq.widget.view.PasswordEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CodeLoginActivity extends AppActivity {
    private static String TAG = "CodeLoginActivity";
    ClearEditText etLogin;
    PasswordEditText etPassword;
    Button btnLogin;
    TextView tvRegion;
    /**
     * The combined username is kept in a field, so the async callback saves the same value that
     * was sent.
     */
    String phone;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_code_login;
    }

    @Override
    protected void initView() {
        etLogin = findViewById(R.id.et_login_phone);
        etPassword = findViewById(R.id.et_login_password);
        btnLogin = findViewById(R.id.btnLogin);
        tvRegion = findViewById(R.id.tvRegion);

        // InputTextManager watches both inputs for btnLogin.
        InputTextManager.with(this)
                .addView(etLogin)
                .addView(etPassword)
                .setMain(btnLogin)
                .build();

        setOnClickListener(R.id.btnLogin,R.id.tvRegion);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View view) {
        // The tapped view is disabled for 1000 ms, so a double tap does not send two requests.
        ClickUtil.disableView(view, 1000);
        int id = view.getId();
        if (id == R.id.btnLogin) {//登录按钮验证

            OkHttpClient client = new OkHttpClient();
            JsonObject pojo = new JsonObject();
             // "+44" and "7700900000" give username "447700900000"; only the region text is
             // trimmed, not the phone field.
             phone = tvRegion.getText().toString().trim().replace("+","") + etLogin.getText().toString();
            pojo.addProperty("username", phone);
            pojo.addProperty("password", etPassword.getText().toString());

            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, new Gson().toJson(pojo));
            Request request = new Request.Builder()
                    .url(AppConfig.getHostUrl() + "requestToken")
                    .post(requestBody)
                    .build();
            showDialog();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    hideDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    hideDialog();
                    // This runs on OkHttp's background thread, and the body is read once before
                    // the status is checked.
                    String jsonString = response.body().string();
                    if (response != null && response.isSuccessful()) {
                        // 请求成功，处理响应数据

                        if (jsonString != null && !jsonString.isEmpty()) {
                            // 使用Gson解析json
                            Gson gson = new Gson();
                            UserInfo userInfo = gson.fromJson(jsonString, UserInfo.class);
                            if (userInfo != null) {
                                // The password is read again from the field on this callback
                                // thread, after the request has gone out.
                                DataCenter.saveLoginInfo(userInfo,phone, etPassword.getText().toString());
                                ActivityManager.getInstance().finishAllActivities(CodeLoginActivity.class);
                                Intent intent = new Intent(CodeLoginActivity.this, HomeActivity.class);
                                // FLAG_ACTIVITY_NEW_TASK lets HomeActivity start cleanly after
                                // ActivityManager has closed the other activities.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//加入标记
                                startActivity(intent);
                                finishWithoutAnimation();
                            } else {

                                // Reached only when the body parses to null, such as the JSON
                                // literal null.
                                Toaster.show( R.string.userpassworderror);
                            }
                        } else {
                            Toaster.show("no data");
                        }
                    } else {
                        // 请求失败，显示错误信息
                        Toaster.show(SafetyUtils.safeGet(jsonString));
                    }
                }
            });

        }
        else  if (id == R.id.tvRegion) {
            // Same region picker as in registration: on RESULT_OK the chosen code replaces the
            // tvRegion text, and its '+' is stripped when the username is built.
            Intent intent = new Intent(getActivity(), SBTitleActivity.class);
            intent.putExtra("url", "file:///android_asset/web/index.html#/pages/login/region/region");
            startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == RESULT_OK && data!=null) {

                    RegionBean regionBean = new Gson().fromJson(data.getStringExtra("region"), RegionBean.class);
                    tvRegion.setText(regionBean.code);

                }
            });
        }
    }
}

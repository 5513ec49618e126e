/*
 * Signs a user in with a name, phone or email plus a password. The two fields are posted as JSON
 * to the host's "requestToken" endpoint, and a successful reply is parsed into UserInfo. On
 * success it saves the user and credentials in DataCenter, finishes the other activities, starts
 * HomeActivity in a new task, and closes this screen. The remaining links open the
 * forgot-password, sign-up and code-login screens.
 */
package com.welmenix.jyenergya.page.login;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.ActivityManager;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.model.output.UserInfo;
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

public class LoginActivity extends AppActivity {

    private static String TAG = "LoginActivity";

    ClearEditText etLogin;
    PasswordEditText etPassword;
    Button btnLogin;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        etLogin = findViewById(R.id.et_login_phone); // 用户名／手机／邮箱登录
        etPassword = findViewById(R.id.et_login_password);
        btnLogin = findViewById(R.id.btnLogin);

        // Both inputs are registered, so btnLogin's state depends on the account field and the
        // password together.
        InputTextManager.with(this)
                .addView(etLogin)
                .addView(etPassword)
                .setMain(btnLogin)
                .build();

        setOnClickListener(R.id.btnLogin, R.id.tvForget, R.id.tvRegister, R.id.tvPhone);
    }

    @Override
    protected void initData() {

    }


    @Override
    public void onClick(View v) {
        // Disables the tapped view for 1000 ms, so a double tap cannot send two login requests.
        ClickUtil.disableView(v, 1000);
        int id = v.getId();
        if(id == R.id.btnLogin) {
            // The dialog opens before the request is built, and both callbacks close it.
            showDialog();
            OkHttpClient client = new OkHttpClient();
            // The values are sent exactly as typed, untrimmed, so surrounding spaces become part
            // of the username or password.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("username", etLogin.getText().toString());
            jsonObject.addProperty("password", etPassword.getText().toString());

            // Gson turns the object into a body such as {"username":"...","password":"..."} with a
            // UTF-8 JSON media type.
            RequestBody requestBody =
                    RequestBody.create(MediaType.get("application/json; charset=utf-8"),new Gson().toJson(jsonObject));

            String requestUrl = AppConfig.getHostUrl() + "requestToken";
            client.newCall(new Request.Builder().url(requestUrl).post(requestBody).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A transport failure only closes the dialog; no message is shown.
                    hideDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideDialog();
                    // The body is read once here and used for both the success and the error
                    // branch.
                    String loginInfo = response.body().string();
                    if (response != null && response.isSuccessful()) {
                        if (loginInfo == null || loginInfo.isEmpty()) {
                            Toaster.show("no data");
                        } else {
                            //用户解析
                            UserInfo userInfo = new Gson().fromJson(loginInfo, UserInfo.class);
                            // Any non-empty 2xx body that Gson maps to an object counts as a
                            // login; a JSON "null" body yields null and shows the
                            // wrong-credentials message.
                            if (userInfo != null) {
                                // The fields are read again at response time, and DataCenter
                                // stores these values together with the parsed user.
                                DataCenter.saveLoginInfo(userInfo, etLogin.getText().toString(), etPassword.getText().toString());
                                // LoginActivity is passed as the class to keep, so this screen
                                // survives until finishWithoutAnimation closes it after Home
                                // starts.
                                ActivityManager.getInstance().finishAllActivities(LoginActivity.class);
                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                // NEW_TASK starts Home in its own task, and closing this screen
                                // afterwards leaves Home as the visible screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finishWithoutAnimation();
                            } else {
                                Toaster.show(R.string.userpassworderror);
                            }
                        }
                    } else {
                        // A non-2xx body is passed through safeGet before it is toasted.
                        Toaster.show(SafetyUtils.safeGet(loginInfo));
                    }
                }
            });
        } else if(id == R.id.tvForget) {
            startActivity(ForgetActivity.class);
        } else if(id == R.id.tvRegister) {
            startActivity(RegisterActivity.class);
        } else if(id == R.id.tvPhone) {
            startActivity(CodeLoginActivity.class);
        }
    }
}

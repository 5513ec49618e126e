/*
 * Final registration step. It collects name, nickname, password twice and company, plus whichever
 * of email or phone the earlier step did not supply, and posts them to the server's "user/regist"
 * endpoint. The intent's "type" picks the mode. With 0, phone and region come from the intent and
 * email is typed here; with 3, email comes in, and phone and region code are entered here, the
 * code picked on a bundled web page. The Person is turned into JSON, encrypted by AESUtil and sent
 * in an "info" field. A reply carrying a phone number counts as success and opens
 * RegisterFinishActivity; otherwise its result code becomes a toast.
 */
package com.welmenix.jyenergya.page.login;

import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.ActivityManager;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.model.input.Person;
import com.welmenix.jyenergya.model.output.RegisterError;
import com.welmenix.jyenergya.model.output.UserInfo;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.browser.model.RegionBean;
import com.welmenix.jyenergya.util.AESUtil;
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
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AddInformationActivity extends AppActivity  {
    private static String TAG = "AddInformationActivity";
    ClearEditText et_Name, et_NickName, et_email, et_phone, et_Company;
    PasswordEditText et_Password, et_Again;
    Button btnUpload;
    /**
     * Values handed in by the intent; which of phone, region and email get set depends on type,
     * while code, the verification code, is always read.
     */
    String phone, email, region, code;
    int type;
    TextView tvRegion, tvPhone, tvEmail;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_information;
    }

    @Override
    protected void initView() {
        et_Name = findViewById(R.id.et_Name);
        et_NickName = findViewById(R.id.et_NickName);
        et_Password = findViewById(R.id.et_Password);
        et_Again = findViewById(R.id.et_Again);

        et_email = findViewById(R.id.et_email);
        et_phone = findViewById(R.id.et_phone);
        et_Company = findViewById(R.id.et_Company);
        btnUpload = findViewById(R.id.btnUpload);
        tvRegion = findViewById(R.id.tvRegion);
        tvPhone = findViewById(R.id.tvPhone);
        tvEmail = findViewById(R.id.tvEmail);

        setOnClickListener(R.id.btnUpload, R.id.tvRegion);
        // A missing "type" means 0. Any value other than 0 or 3 leaves every field visible and no
        // InputTextManager set up, and onClick then builds the request as for 3.
        type = getIntent().getIntExtra("type", 0);
        code = getIntent().getStringExtra("verifyCode");

        if (type == 0) {
            phone = getIntent().getStringExtra("phone");
            region = getIntent().getStringExtra("region");

            // Lists the inputs InputTextManager watches for btnUpload; email and company are not
            // listed, so they may be blank.
            InputTextManager.with(this)
                    .addView(et_NickName)
                    .addView(et_Name)
                    .addView(et_Password)
                    .addView(et_Again)

                    .setMain(btnUpload)
                    .build();
            et_phone.setVisibility(View.GONE);
            tvRegion.setVisibility(View.GONE);
            tvPhone.setVisibility(View.GONE);
        } else if (type == 3) {
            email = getIntent().getStringExtra("email");

            InputTextManager.with(this)
                    .addView(et_NickName)
                    .addView(et_Name)
                    .addView(et_phone)
                    .addView(et_Password)
                    .addView(et_Again)
                    .setMain(btnUpload)
                    .build();
            et_email.setVisibility(View.GONE);
            tvEmail.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View view) {
        ClickUtil.disableView(view, 1000);
        int id = view.getId();
        if (id == R.id.btnUpload) {

            // A mismatch stops here, before anything is encrypted or sent.
            if (!et_Password.getText().toString().equals(et_Again.getText().toString())) {
                Toaster.show(R.string.password_differ);
                return;
            }
            Person person = new Person();
            person.name = et_Name.getText().toString();
            person.code = code;
            if (type == 0) {
                // Region "+86 " and phone "13800000000" give phone "8613800000000", while zone
                // keeps the region exactly as passed in, "+86 ".
                person.phone = region.trim().replace("+", "") + phone;
                person.zone = region;
                person.email = et_email.getText().toString();
            } else {
                // tvRegion "+1" and phone "5550100" give phone "15550100" and zone "1", the code
                // with its '+' removed.
                person.phone = tvRegion.getText().toString().trim().replace("+", "") + et_phone.getText().toString().trim();
                person.email = email;
                person.zone = tvRegion.getText().toString().trim().replace("+", "");
            }

            person.nickname = et_NickName.getText().toString();
            person.password = et_Password.getText().toString();
            person.company = et_Company.getText().toString();

            // 1. 初始化数据
            String jsonData = new Gson().toJson(person);
            // 2. 创建OkHttpClient对象
            OkHttpClient client = new OkHttpClient();

            String encryptedData = null;
            try {
                // A failed encryption is rethrown as a RuntimeException, so no request is sent.
                encryptedData = AESUtil.encryptAES(jsonData);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            JsonObject pojo = new JsonObject();
            // The body sent is {"info": "<encrypted Person JSON>"}.
            pojo.addProperty("info", encryptedData);

            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, new Gson().toJson(pojo));

            // AppConfig.getHostUrl() must be a valid http or https URL ending in '/', or
            // HttpUrl.parse returns null and newBuilder throws.
            HttpUrl.Builder builder = HttpUrl.parse(AppConfig.getHostUrl() + "user/regist").newBuilder();
            String url = builder.build().toString();
            // The progress dialog is hidden in both callbacks, whatever the outcome.
            showDialog();
            client.newCall(new Request.Builder().url(url).post(requestBody).build())

                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                            Log.d(TAG, "onFailure: ");
                            hideDialog();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            hideDialog();
                            String jsonString = response.body().string();
                            if (response != null && response.isSuccessful()) {
                                // 请求成功，处理响应数据

                                if (jsonString != null && !jsonString.isEmpty()) {
                                    Gson gson = new Gson();
                                    UserInfo userInfo = gson.fromJson(jsonString, UserInfo.class);
                                    if (userInfo != null) {
                                        String msg = "";
                                        // A reply without Phone is not a user, so it is read again
                                        // as a RegisterError: result 1, 2 and 3 get their own
                                        // messages and anything else gives "Other Error".
                                        if (userInfo.Phone == null) {
                                            RegisterError error = gson.fromJson(jsonString, RegisterError.class);
                                            if (error.result == 1) {
                                                msg = "The verification code is incorrect or has expired";
                                                Toaster.show(msg);
                                            } else if (error.result == 2) {
                                                msg = "Duplicate Username or phone";
                                                Toaster.show(msg);

                                            } else if (error.result == 3) {
                                                msg = "Phone has been registered";
                                                Toaster.show(msg);

                                            } else {
                                                msg = "Other Error";
                                                Toaster.show(msg);
                                            }

                                        } else {
                                            // Saves the login with the typed name and password and
                                            // closes activities through ActivityManager, passing
                                            // this class. Because RegisterFinishActivity is
                                            // started from the Application context, not an
                                            // activity, it needs FLAG_ACTIVITY_NEW_TASK.
                                            DataCenter.saveLoginInfo(userInfo,person.name, person.password);
                                            ActivityManager.getInstance().finishAllActivities(AddInformationActivity.class);
                                            Application application = ActivityManager.getInstance().getApplication();
                                            Intent intent = new Intent(application, RegisterFinishActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//加入标记
                                            application.startActivity(intent);
                                            // 关闭当前界面
                                            finishWithoutAnimation();
                                        }
                                    } else {
                                        // Gson yields null here only when the body is the JSON
                                        // literal null, and then the raw body is shown.
                                        Toaster.show(jsonString);
                                    }
                                } else {
                                    Toaster.show("no data");
                                }
                            } else {
                                // A non-2xx reply shows its body through SafetyUtils.safeGet.
                                Toaster.show(SafetyUtils.safeGet(jsonString));
                            }


                        }
                    });

        } else if (id == R.id.tvRegion) {
            // Opens the bundled region page in SBTitleActivity. On RESULT_OK its "region" extra is
            // RegionBean JSON, and the code goes into tvRegion, to be stripped of '+' on submit.
            Intent intent = new Intent(getActivity(), SBTitleActivity.class);
            intent.putExtra("url", "file:///android_asset/web/index.html#/pages/login/region/region");
            startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == RESULT_OK && data != null) {

                    RegionBean regionBean = new Gson().fromJson(data.getStringExtra("region"), RegionBean.class);
                    tvRegion.setText(regionBean.code);

                }
            });
        }

    }
}

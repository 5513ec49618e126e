/*
 * Starts password recovery by phone. The region code from tvRegion, with '+' removed, is joined to
 * the typed number, and the server is asked whether that number is registered. Only a "true" reply
 * moves on to VerifyActivity with verify type 1, passing the number and region separately. Tapping
 * the region label opens a bundled picker page and writes the chosen code into tvRegion, which
 * later lookups read.
 */
package com.welmenix.jyenergya.page.login;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.browser.model.RegionBean;
import com.welmenix.jyenergya.util.ClickUtil;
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
import okhttp3.Response;

public class ForgetActivity extends AppActivity {

    /**
     * This tag is used only by the failure log in the lookup callback.
     */
    public static String TAG = "ForgetActivity";

    ClearEditText etPhone;
    Button btnPhone;
    TextView tvRegion;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget;
    }

    @Override
    protected void initView() {
        etPhone = findViewById(R.id.et_login_phone);
        btnPhone = findViewById(R.id.btnPhone);
        tvRegion = findViewById(R.id.tvRegion);

        InputTextManager.with(this)
                .addView(etPhone)
                .setMain(btnPhone)
                .build();

        // Only the send button and the region label are wired to onClick.
        setOnClickListener(R.id.btnPhone, R.id.tvRegion);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        // Disables the tapped view for 1000 ms, so a double tap cannot fire two lookups or open
        // two pickers.
        ClickUtil.disableView(v, 1000);
        int id = v.getId();
        if(id == R.id.btnPhone) {
            // For example, a label of "+86" and an input of "13800000000" give "8613800000000";
            // the number part is not trimmed here.
            String phone = tvRegion.getText().toString().trim().replace("+", "") + etPhone.getText().toString();

            // This is the same lookup endpoint used by phone sign-up, but here a registered number
            // is what lets the flow continue.
            HttpUrl.Builder httpBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "user/phoneregistered").newBuilder();
            httpBuilder.addQueryParameter("phone", phone);
            String requestUrl = httpBuilder.build().toString();

            // The dialog is shown before enqueue, and both callbacks below hide it.
            showDialog();
            OkHttpClient client = new OkHttpClient();
            Request request = null;
            request = new Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A transport failure is only logged, and the dialog is closed without a
                    // message.
                    Log.d(TAG, "onFailure: ");
                    hideDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideDialog();
                    // The body is read once, before the status check, and reused by every branch.
                    String result = response.body().string();
                    if (response != null && response.isSuccessful()) {
                        if (result == null || result.isEmpty()) {
                            Toaster.show("no data");
                        } else {
                            // "true" 表示手机号已注册
                            if(result.equals("false")) {
                                // "false" means the number is unknown, so there is no account to
                                // reset.
                                Toaster.show(R.string.no_register);
                            } else if(result.equals("true")) {
                                // 直接跳转
                                Intent intent = new Intent(ForgetActivity.this, VerifyActivity.class);
                                // The local number and the region label are sent separately;
                                // SetPasswordActivity reads extras under these names and joins
                                // them the same way.
                                intent.putExtra("phone", etPhone.getText().toString().trim());
                                intent.putExtra("region", tvRegion.getText().toString().trim());
                                // Verify type 1 marks the reset flow for VerifyActivity.
                                intent.putExtra("verifyType", 1);
                                startActivityForResult(intent, (resultCode, data) -> {
                                });
                            } else {
                                // Unexpected text is passed through safeGet before it is shown.
                                Toaster.show(SafetyUtils.safeGet(result));
                            }
                        }
                    } else {
                        Toaster.show(SafetyUtils.safeGet(result));
                    }
                }
            });
        } else if(id == R.id.tvRegion) {
            // The region picker is a bundled web page opened in SBTitleActivity through a "url"
            // extra.
            Intent intent = new Intent(getActivity(), SBTitleActivity.class);
            intent.putExtra("url", "file:///android_asset/web/index.html#/pages/login/region/region");
            startActivityForResult(intent, (resultCode, data) -> {
                // A cancel, or a result with no data, leaves the region label unchanged.
                if(resultCode == RESULT_OK && data != null) {
                    // The picker returns JSON under "region"; Gson maps it to RegionBean, and only
                    // its code is shown. Any leading '+' is stripped later at send time.
                    String regionstr = data.getStringExtra("region");
                    Gson gson = new Gson();
                    RegionBean region = gson.fromJson(regionstr, RegionBean.class);
                    tvRegion.setText(region.code);
                }
            });
        }
    }
}

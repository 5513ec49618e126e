/*
 * Handles phone sign-up. It requires the agreement toggle and a non-blank number, joins the region
 * code (without '+') to the number, and asks the server whether that phone is registered. A
 * "false" reply opens VerifyActivity with the number, the region label and verify type 0; a "true"
 * reply says the phone is taken. The region label is filled from a bundled picker page and read at
 * send time. The title bar's right action switches to email sign-up, and the agreement links pick
 * a Chinese or English asset page by locale.
 */
package com.welmenix.jyenergya.page.login;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.browser.model.RegionBean;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.welmenix.jyenergya.util.Utils;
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

public class RegisterActivity extends AppActivity {

    /**
     * This log tag is used only by the failure log of the lookup.
     */
    private static String TAG = "RegisterActivity";

    TextView tvRegion;
    ClearEditText etPhone;
    Button btnPhone;
    ImageView ivCheck;
    TextView tvAlert;

    /**
     * The agree flag starts false and flips on each tap of ivCheck; register() returns early while
     * it is false.
     */
    private Boolean agree = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView() {
        etPhone = findViewById(R.id.et_login_phone);
        btnPhone = findViewById(R.id.btnPhone);
        tvRegion = findViewById(R.id.tvRegion);
        tvAlert = findViewById(R.id.tvAlert);
        ivCheck = findViewById(R.id.ivCheck);

        // The send button is tied to the phone field alone; the region label is not part of the
        // input check.
        InputTextManager.with(this)
                .addView(etPhone)
                .setMain(btnPhone)
                .build();

        // Five ids are routed into onClick; each branch below handles one of them.
        setOnClickListener(R.id.btnPhone, R.id.tvRegion, R.id.ivCheck, R.id.tvPrivacy, R.id.tvService);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        startActivity(EmailRegisterActivity.class); // 切换到邮箱注册
    }

    @Override
    public void onClick(View v) {
        // Disables the tapped view for 1000 ms to absorb double taps on any of the wired views.
        ClickUtil.disableView(v, 1000);
        int id = v.getId();
        if(id == R.id.ivCheck) {
            // The flag is flipped before the icon is chosen, so the image always reflects the new
            // value.
            agree = !agree;
            if(agree) {
                ivCheck.setImageResource(R.mipmap.new_login_check_yes);
            } else {
                ivCheck.setImageResource(R.mipmap.new_login_check_no);
            }
        } else if(id == R.id.btnPhone) {
            register();
        } else if(id == R.id.tvRegion) {
            // The region picker page opens in SBTitleActivity through a "url" extra, and its
            // result comes back through the callback below.
            Intent intent = new Intent(getActivity(), SBTitleActivity.class);
            intent.putExtra("url", "file:///android_asset/web/index.html#/pages/login/region/region");
            startActivityForResult(intent, (resultCode, data) -> {
                // A cancelled pick, or one without data, keeps the current region label.
                if(resultCode == RESULT_OK && data != null) {
                    // The picker returns JSON under "region", and only RegionBean.code is shown,
                    // which register() later joins to the number.
                    String regionstr = data.getStringExtra("region");
                    Gson gson = new Gson();
                    RegionBean region = gson.fromJson(regionstr, RegionBean.class);
                    tvRegion.setText(region.code);
                }
            });
        } else if(id == R.id.tvPrivacy) {
            // 判断语言并跳转
            if(Utils.isSimplifiedChinese()) {
                // A Simplified Chinese locale gets the plain page and any other locale gets the
                // _en variant; the title comes from resources either way.
                SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/private", getString(R.string.privacy_agreement));
            } else {
                SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/private_en", getString(R.string.privacy_agreement));
            }
        } else if(id == R.id.tvService) {
            // 判断语言并跳转
            if(Utils.isSimplifiedChinese()) {
                // The service agreement uses the same locale choice between the Chinese page and
                // its _en variant.
                SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/agreement", getString(R.string.service_agreement));
            } else {
                SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/agreement_en", getString(R.string.service_agreement));
            }
        } else if(id == R.id.tvRegister) {
            // 切换到邮箱注册
            startActivity(EmailRegisterActivity.class);
        }
    }

    public void register() {
        // The keyboard is hidden before the checks, so it closes even when validation returns
        // early.
        hideKeyboard(getCurrentFocus());
        // 校验按钮
        if(!agree) {
            // The agreement is checked first, so an unticked box is reported even when the number
            // is also blank.
            Toaster.show(R.string.please_agree);
            return;
        }
        // Because the text is trimmed, whitespace-only input counts as empty.
        if(etPhone.getText().toString().trim().length() == 0) {
            Toaster.show(R.string.common_phone_input_hint);
            return;
        }
        // For example, a label of "+1" and an input of "5551234" give "15551234"; the number part
        // itself is not trimmed here.
        String phone = tvRegion.getText().toString().trim().replace("+", "") + etPhone.getText().toString();

        // The full number goes in as a query parameter on host url plus "user/phoneregistered".
        HttpUrl.Builder httpBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "user/phoneregistered").newBuilder();
        httpBuilder.addQueryParameter("phone", phone);
        String requestUrl = httpBuilder.build().toString();

        // The dialog is shown before enqueue, and both callbacks hide it.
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
                // A transport failure is only logged; the user sees the dialog close without a
                // message.
                Log.d(TAG, "onFailure: ");
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                // The body is read once here and reused by every branch below.
                String result = response.body().string();
                if (response != null && response.isSuccessful()) {
                    if (result == null || result.isEmpty()) {
                        Toaster.show("no data");
                    } else {
                        // "false" 表示手机号未注册
                        if(result.equals("false")) {
                            // 直接跳转
                            Intent intent = new Intent(RegisterActivity.this, VerifyActivity.class);
                            // The trimmed local number and the region label as displayed are sent
                            // separately, and verify type 0 marks phone sign-up.
                            intent.putExtra("phone", etPhone.getText().toString().trim());
                            intent.putExtra("region", tvRegion.getText().toString().trim());
                            intent.putExtra("verifyType", 0);
                            // The result callback is empty, so returning from VerifyActivity does
                            // nothing here.
                            startActivityForResult(intent, (resultCode, data) -> {
                            });

                        } else if(result.equals("true")) {
                            Toaster.show(R.string.phone_registerd);
                        } else {
                            // Any reply other than "true" or "false" is toasted as raw text.
                            Toaster.show(result);
                        }
                    }
                } else {
                    // A non-2xx body is passed through safeGet before it is shown.
                    Toaster.show(SafetyUtils.safeGet(result));
                }
            }
        });
    }
}

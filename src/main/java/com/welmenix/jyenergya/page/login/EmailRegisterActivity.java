/*
 * Handles the first step of email sign-up. It requires the agreement toggle to be on and a
 * non-blank email, then asks the server whether that address is already registered. A "false"
 * reply opens VerifyActivity with the email and verify type 3. The agree flag is the only state
 * shared between onClick and register(). The email field is read again when the response arrives,
 * so the value passed on is whatever the field holds at that moment.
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
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.hjq.toast.Toaster;
import com.hjq.widget.view.ClearEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EmailRegisterActivity extends AppActivity {

    /**
     * This log tag reads "RegisterActivity", so log lines from this screen share a tag with the
     * phone sign-up screen.
     */
    private static String TAG = "RegisterActivity";

    ClearEditText etEmail;
    Button btnPhone;
    TextView tvAlert;
    ImageView ivCheck;

    /**
     * The agreement toggle starts false and flips on each tap of ivCheck; register() sends nothing
     * unless it is true.
     */
    private Boolean agree = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_email;
    }

    @Override
    protected void initView() {
        etEmail = findViewById(R.id.et_login_email);
        btnPhone = findViewById(R.id.btnPhone);
        tvAlert = findViewById(R.id.tvAlert);
        ivCheck = findViewById(R.id.ivCheck);

        // InputTextManager ties the send button to the email field, so the button's state follows
        // that single input.
        InputTextManager.with(this)
                .addView(etEmail)
                .setMain(btnPhone)
                .build();

        // Four clickable ids are routed into onClick; the branches there decide what each tap
        // does.
        setOnClickListener(R.id.btnPhone, R.id.ivCheck, R.id.tvPrivacy, R.id.tvService);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        // Disables the tapped view for 1000 ms, so a quick double tap on the send button starts
        // only one lookup.
        ClickUtil.disableView(v, 1000);
        int id = v.getId();
        if(id == R.id.ivCheck) {
            // The flag is flipped first and the icon is picked from the new value, so the image
            // always matches agree.
            agree = !agree;
            if(agree) {
                ivCheck.setImageResource(R.mipmap.new_login_check_yes);
            } else {
                ivCheck.setImageResource(R.mipmap.new_login_check_no);
            }
        } else if(id == R.id.btnPhone) {
            register();
        } else if(id == R.id.tvPrivacy) {
            // Both agreement links load a route inside the app's bundled web index page, titled
            // from string resources.
            SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/private", getString(R.string.privacy_agreement));
        } else if(id == R.id.tvService) {
            SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/agreement", getString(R.string.service_agreement));
        }
    }

    public void register() {
        // The keyboard is hidden before validation, so it closes even when a check fails and
        // returns early.
        hideKeyboard(getCurrentFocus());
        // 校验按钮
        if(!agree) {
            Toaster.show(R.string.please_agree);
            return;
        }
        // Because the text is trimmed, an input of only spaces counts as empty.
        if(etEmail.getText().toString().trim().length() == 0) {
            Toaster.show(R.string.common_email_input_hint);
            return;
        }

        // The email goes in as a query parameter on host url plus "user/emailregistered"; the
        // builder percent-encodes characters that are special in a query.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "user/emailregistered").newBuilder();
        httpBuilder.addQueryParameter("email", etEmail.getText().toString().trim());
        String requestUrl = httpBuilder.build().toString();

        // The dialog is shown before enqueue, and both callbacks hide it, so every outcome closes
        // it.
        showDialog();
        OkHttpClient client = new OkHttpClient();
        Request request = null;
        request = new Request.Builder()
                .url(requestUrl)
                .get()
                .build();
        // enqueue runs the call on OkHttp's dispatcher thread, so the callbacks below run off the
        // main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure only logs and hides the dialog; the user gets no toast.
                Log.d(TAG, "onFailure: ");
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                // The body is read once here, and that string is used by every branch below.
                String result = response.body().string();
                if (response != null && response.isSuccessful()) {
                    // The reply is plain text: "false" means the email is free, "true" means it is
                    // taken, and any other text is shown raw.
                    if (result == null || result.isEmpty()) {
                        Toaster.show("no data");
                    } else {
                        // "false" 表示邮箱未注册
                        if(result.equals("false")) {
                            // 直接跳转
                            Intent intent = new Intent(EmailRegisterActivity.this, VerifyActivity.class);
                            intent.putExtra("email", etEmail.getText().toString().trim());
                            // Type 3 separates this email flow from the phone sign-up (0) and
                            // reset (1) flows, which open the same VerifyActivity.
                            intent.putExtra("verifyType", 3);
                            // The result callback is empty, so nothing happens here when
                            // VerifyActivity returns.
                            startActivityForResult(intent, (resultCode, data) -> {
                            });

                        } else if(result.equals("true")) {
                            Toaster.show(R.string.email_registerd);
                        } else {
                            Toaster.show(result);
                        }
                    }
                } else {
                    // A non-2xx body is passed through SafetyUtils.safeGet before it is toasted.
                    Toaster.show(SafetyUtils.safeGet(result));
                }
            }
        });
    }
}

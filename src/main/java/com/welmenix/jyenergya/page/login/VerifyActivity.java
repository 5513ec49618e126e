/*
 * Collects the six-digit verification code sent to a phone number or email address and passes it
 * on to the next step of sign-up or password setup. initView reads the phone, region, email and
 * verifyType extras from the launching intent and shows where the code went. initData then
 * requests a code at once through sendCode. sendCode posts to user/sendverifycode, and a reply of
 * "0" starts the resend countdown. onClick sends types 0 and 3 to AddInformationActivity and type
 * 1 to SetPasswordActivity, and a tap on the countdown view requests a new code.
 */
package com.welmenix.jyenergya.page.login;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.hjq.toast.Toaster;
import com.hjq.widget.view.CountdownView;
import com.songsenior.verifyedittext.VerifyEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class VerifyActivity extends AppActivity {
    VerifyEditText vet3;
    Button btnNext;
    TextView tvPhone;
    CountdownView mCountdownView;
    private String phone;
    private String region;
    private String email;
    /**
     * Taken from the "verifyType" extra, defaulting to 0; 3 selects the email flow, and 0 or 1
     * select a phone flow and decide which screen onClick opens.
     */
    int type = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verify;
    }

    @Override
    protected void initView() {
        btnNext = findViewById(R.id.btnNext);
        tvPhone = findViewById(R.id.tvPhone);
        mCountdownView = findViewById(R.id.cv_phone_reset_countdown);
        vet3 = findViewById(R.id.vet3);
        phone = getIntent().getStringExtra("phone");
        region = getIntent().getStringExtra("region");
        type = getIntent().getIntExtra("verifyType",0);
        email = getIntent().getStringExtra("email");
        // In the email flow only the address is shown; otherwise the region prefix is joined
        // directly to the number, so region "+44" and phone "7700" show "+447700".
        if(type == 3){
            tvPhone.setText(email);
        }else{
            tvPhone.setText(region + phone);
        }
        setOnClickListener(R.id.btnNext,R.id.cv_phone_reset_countdown);
    }

    @Override
    protected void initData() {
        sendCode();
    }

    private void sendCode() {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(AppConfig.getHostUrl()+"user/sendverifycode").newBuilder();
        // A local copy lets the email case send type 0 to the server while the field keeps 3,
        // which onClick still needs to route to the email branch.
        int type = this.type;
        if(type == 3) {
            httpBuilder.addQueryParameter("email", email);
            type = 0;
        }else{
            // Trims the region and drops every "+", then appends the number, so region " +44" and
            // phone "7700" send phone=447700; the encoded variant adds the value without further
            // escaping.
            httpBuilder.addEncodedQueryParameter("phone", region.trim().replace("+","") + phone);
        }
        httpBuilder.addEncodedQueryParameter("type", String.valueOf(type));

        String url = httpBuilder.build().toString();
        OkHttpClient client = new OkHttpClient();
        // The POST carries an empty body; all parameters travel in the query string.
        RequestBody body = RequestBody.create(null, new byte[0]);
        //构造Request
        Request request = new Request.Builder().url(url).post(body).build();
        // The dialog is hidden in both callbacks, so it closes whether the request fails or
        // answers.
        showDialog();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String result = response.body().string();
                if (response != null && response.isSuccessful()) {
                    if(result == null || result.isEmpty()){
                        Toaster.show("no data");
                        return;
                    }
                    // A body of exactly "0" means the code was sent, and only then does the
                    // countdown start, on the UI thread. Any other body is shown as the message.
                    if(result.equals("0")){
                        runOnUiThread(() -> mCountdownView.start());
                        Toaster.show(R.string.common_code_send_hint);
                        return;
                    }
                    Toaster.show(SafetyUtils.safeGet(result));
                }else{
                    // Non-success replies also show the body text as the message.
                    Toaster.show(SafetyUtils.safeGet(result));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Blocks the tapped view for 1000 ms so a double tap cannot send two code requests or open
        // the next screen twice.
        ClickUtil.disableView(view, 1000L);
        int id = view.getId();
        if (id == R.id.btnNext) {
            // The code must be exactly six characters; anything shorter or longer only shows the
            // input hint.
            if(vet3.getContent().length() == 6){
                // The countdown is stopped before leaving so it does not keep running behind the
                // next screen.
                mCountdownView.stop();
                if(type == 0) {
                    Intent intent = new Intent(VerifyActivity.this, AddInformationActivity.class);
                    intent.putExtra("verifyCode",vet3.getContent());
                    intent.putExtra("phone", phone);
                    intent.putExtra("region", region);
                    // The phone sign-up path forwards type 0; the email path below forwards the
                    // email and type 3 instead of a phone number.
                    intent.putExtra("type",type);
                    startActivity(intent);
                }
                else if(type == 1) {
                    Intent intent = new Intent(VerifyActivity.this, SetPasswordActivity.class);
                    intent.putExtra("verifyCode",vet3.getContent());
                    intent.putExtra("phone", phone);
                    intent.putExtra("region", region);
                    startActivity(intent);
                }
                else if(type == 3) {
                    Intent intent = new Intent(VerifyActivity.this, AddInformationActivity.class);
                    intent.putExtra("verifyCode",vet3.getContent());
                    intent.putExtra("email", email);
                    intent.putExtra("region", region);
                    intent.putExtra("type",3);
                    startActivity(intent);
                }
            }else {
                Toaster.show(R.string.please_input_code);
            }
        }else if(id == R.id.cv_phone_reset_countdown){
            // The countdown view doubles as the resend button; it restarts only when the server
            // answers "0" again.
            sendCode();
        }
    }
}

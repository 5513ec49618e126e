/*
 * Looks up a user by the text typed into the input field, shows the first match on a card, and
 * opens CertigierActivity for that user when the card is tapped. A search starts from the
 * right-hand action and sends a GET to user/finduser with the access token. OkHttp's worker thread
 * parses the reply into UserBean entries, then the main thread swaps the list and redraws the
 * card. list is the state the card and the tap share, and only its first entry is ever shown or
 * passed on.
 */
package com.welmenix.jyenergya.page.powerstation.detail.query;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.model.bean.UserBean;
import com.welmenix.jyenergya.page.powerstation.detail.certigier.CertigierActivity;
import com.welmenix.jyenergya.util.KeyboardUtils;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.Gson;
import com.hjq.toast.Toaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class QueryUserActivity extends AppActivity {
    EditText input;
    ConstraintLayout clOne;
    TextView tvName1;
    TextView tvName2;
    ImageView ivheader1;
    private String powerId = "";
    private String powerOwner = "";
    /**
     * Holds the users from the latest search; updateUI and onClick read only index 0.
     */
    private List<UserBean> list = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_query_user;
    }

    @Override
    protected void initView() {
        input = findViewById(R.id.input);
        clOne = findViewById(R.id.clOne);
        tvName1 = findViewById(R.id.tvName1);
        tvName2 = findViewById(R.id.tvName2);
        ivheader1 = findViewById(R.id.ivheader1);
        setOnClickListener(R.id.clOne);
        // powerId is forwarded to CertigierActivity when the card is tapped.
        powerId = getIntent().getStringExtra("powerId");
        powerOwner = getIntent().getStringExtra("powerOwner");
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        KeyboardUtils.hideKeyboard(input);
        // The text is trimmed before both the check and the query, so a field holding only spaces
        // counts as empty and shows the hint toast instead of sending a request.
        if (input.getText().toString().trim().isEmpty()) {
            Toaster.show(R.string.please_input_agent_name);
        } else {
            queryUserInfo(input.getText().toString().trim());
        }
    }

    /**
     * Shows the card only when the search found someone; an empty list hides it with INVISIBLE,
     * which keeps its space in the layout. Name, company and photo all come from the first user
     * alone.
     */
    private void updateUI() {
        if (!list.isEmpty()) {
            clOne.setVisibility(View.VISIBLE);
            tvName1.setText(list.get(0).Name);
            tvName2.setText(list.get(0).Company);
            // A Photo that safeGet reduces to an empty string falls back to the bundled default
            // icon with the same crop and corner rounding.
            if (SafetyUtils.safeGet(list.get(0).Photo).isEmpty()) {
                Glide.with(this).load(R.mipmap.icon_default).transform(new MultiTransformation(new CenterCrop()
                        , new RoundedCorners(30))).into(ivheader1);
            } else {
                // The photo URL is wrapped in a GlideUrl so the image request carries the same
                // bearer token as the API calls.
                LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                        .build();
                GlideUrl glideUrl = new GlideUrl(list.get(0).Photo, headers);
                Glide.with(this).load(glideUrl).transform(new MultiTransformation(new CenterCrop()
                        , new RoundedCorners(30))).into(ivheader1);
            }
        } else {
            clOne.setVisibility(View.INVISIBLE);
        }
    }

    private void queryUserInfo(String login) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Uri.encode percent-encodes the login, so a search for "a b" is sent as user=a%20b and a
        // character such as & cannot start another parameter.
        String url = AppConfig.getHostUrl() + "user/finduser?user=" + Uri.encode(login);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // 发送请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                // An error status shows the raw reply body as a toast and leaves the current card
                // as it was.
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(responseData));
                    return;
                }
                List<UserBean> found = new ArrayList<>();
                Gson gson = new Gson();
                UserBean[] users = gson.fromJson(responseData, UserBean[].class);
                // Gson yields null for an empty body. A null or empty array leaves list empty, so
                // updateUI hides the card. The list the card and a tap read changes on the main thread.
                if (users != null && users.length > 0) {
                    Collections.addAll(found, users);
                }
                handler.post(() -> {
                    list.clear();
                    list.addAll(found);
                    updateUI();
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The card is the only registered click target; it passes the station's powerId, "right"
        // set to 0 and the phone of the first found user.
        if (view.getId() == R.id.clOne) {
            Intent intent = new Intent(this, CertigierActivity.class);
            intent.putExtra("powerId", powerId);
            intent.putExtra("right", 0);
            intent.putExtra("phone", list.get(0).Phone);
            // This page closes itself only when CertigierActivity returns RESULT_OK with the extra
            // "certigier" equal to "success"; any other result keeps the search page open.
            startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String result = data.getStringExtra("certigier");
                    if (result.equals("success")) {
                        finish();
                    }
                }
            });
        }
    }
}

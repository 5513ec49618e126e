/*
 * Opens a picture named by a url extra full screen: start puts the url into the intent, initData
 * loads it with Glide into the single ImageView, and a click on that view ends the activity.
 */
package com.welmenix.jyenergya.page.prew;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * Full-screen preview of one picture (the user's avatar). A tap anywhere closes it.
 */
public class PrewActivity extends AppActivity {

    private static final String INTENT_KEY_IN_URL = "url";

    ImageView ivPrew;

    /**
     * An empty url shows the default avatar.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, PrewActivity.class);
        intent.putExtra(INTENT_KEY_IN_URL, url);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs a new task; from an Activity the preview joins the caller's task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_prew;
    }

    @Override
    protected void initView() {
        ivPrew = findViewById(R.id.ivPrew);
        setOnClickListener(R.id.ivPrew);
    }

    @Override
    protected void initData() {
        String url = getIntent().getStringExtra(INTENT_KEY_IN_URL);
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, so neither
        // reaches the authorised load below.
        if (TextUtils.isEmpty(url)) {
            Glide.with(this).load(R.mipmap.icon_default).into(ivPrew);
            return;
        }
        // The server serves pictures only with the access token, like every other image load.
        GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                .build());
        // A failed download or a refused request falls back to the same default picture as an
        // empty url.
        Glide.with(this)
                .load(glideUrl)
                .error(R.mipmap.icon_default)
                .into(ivPrew);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivPrew) {
            finish();
        }
    }
}

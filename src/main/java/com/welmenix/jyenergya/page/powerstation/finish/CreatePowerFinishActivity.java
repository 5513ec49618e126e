/*
 * Shows the page reached after a power station is created and passes the station's id, zone,
 * address and location on to whichever next step the user picks. initData copies those four intent
 * extras into fields, and onClick forwards them: the scan option sends all four to ScanActivity,
 * and the shop option sends only the id to QueryUserActivity. The back button and the right title
 * action both set the home-refresh flag before opening HomeActivity.
 */
package com.welmenix.jyenergya.page.powerstation.finish;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.page.bind.scan.ScanActivity;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.powerstation.detail.query.QueryUserActivity;

public class CreatePowerFinishActivity extends AppActivity {

    /**
     * These start as empty strings, but initData overwrites them with getStringExtra, which gives
     * null for an absent extra, and that null is then forwarded unchanged.
     */
    private String powerId = "";
    private String zone = "";
    private String addr = "";
    private String location = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_create_power_finish;
    }

    ConstraintLayout clScan;
    ConstraintLayout clShop;
    Button backBtn;
    @Override
    protected void initView() {
        clScan = findViewById(R.id.clScan);
        clShop = findViewById(R.id.clShop);
        backBtn = findViewById(R.id.backBtn);

        AnimationUtil.setNoStrokeButtonAnimation(getContext(),clScan);
        AnimationUtil.setNoStrokeButtonAnimation(getContext(),clShop);
    }

    @Override
    protected void initData() {

        Intent intent = getIntent();
        powerId = intent.getStringExtra("powerId");
        zone = intent.getStringExtra("zone");
        addr = intent.getStringExtra("addr");
        location = intent.getStringExtra("location");

        // Only these three ids reach onClick, and each maps to one of its branches.
        setOnClickListener(R.id.clScan, R.id.clShop, R.id.backBtn);
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        // 强制刷新首页
        DataCenter.homePageNeedRefresh = true;
        startActivity(HomeActivity.class);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int id = view.getId();
        if (id == R.id.clScan) {
            intent = new Intent(this, ScanActivity.class);
            intent.putExtra("powerId",powerId);
            intent.putExtra("zone",zone);
            intent.putExtra("addr",addr);
            intent.putExtra("location",location);
            startActivity(intent);
        } else if (id == R.id.clShop) {

            intent = new Intent(this, QueryUserActivity.class);
            intent.putExtra("powerId",powerId);
            // The owner extra is sent as an empty string rather than being left out.
            intent.putExtra("powerOwner","");
            startActivity(intent);
        } else if (id == R.id.backBtn) {
            // This follows the same flag-then-navigate order as onRightClick, so both exits set
            // the refresh flag before HomeActivity starts.
            DataCenter.homePageNeedRefresh = true;
            startActivity(HomeActivity.class);
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this page
    }
}

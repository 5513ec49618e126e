/*
 * First of PowerStationFragment's two child views: a non-looping banner of stations, plus a blank
 * panel with an add button for when there are none. It must be added as a child of
 * PowerStationFragment, since initView casts getParentFragment and gives that fragment's
 * stationList to the banner adapter. The parent's updateUI later toggles clBlank and re-sets the
 * adapter. Tapping a page or the add button first requires login.
 */
package com.welmenix.jyenergya.page.powerstation.root;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.TitleBarFragment;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.login.LoginActivity;
import com.welmenix.jyenergya.page.powerstation.create.CreatePowerStationActivity;
import com.welmenix.jyenergya.page.powerstation.newDetail.NewDetailActivity;
import com.youth.banner.Banner;
import com.youth.banner.transformer.AlphaPageTransformer;
import com.youth.banner.util.LogUtils;

public class TypeOnePowerFragment extends TitleBarFragment<HomeActivity> {

    Banner banner;
    /**
     * Public so the parent's updateUI can show it when stationList is empty and hide it otherwise.
     */
    public ConstraintLayout clBlank;

    PowerStationFragment mainFragment;

    TypeOneBannerAdapter typeOneBannerAdapter;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_type_one_power;
    }

    @Override
    protected boolean statusBarDarkFont() {
        return true;
    }

    @Override
    public void onLeftClick(View view) {
        super.onLeftClick(view);
    }

    @Override
    protected void initView() {
        mainFragment = ((PowerStationFragment) getParentFragment());
        clBlank = findViewById(R.id.clBlank);
        banner = findViewById(R.id.banner);

        // The adapter gets the parent's list object itself, so the parent refills it in place and
        // re-sets this adapter to show the change.
        typeOneBannerAdapter = new TypeOneBannerAdapter(mainFragment.stationList);
        banner.setAdapter(typeOneBannerAdapter);
        banner.setBannerGalleryEffect(20, 10);
        banner.addPageTransformer(new AlphaPageTransformer());

        banner.setOnBannerListener((data, position) -> {
            LogUtils.d("position：" + position);

            if (!DataCenter.isLogin) {
                startActivity(LoginActivity.class);
                return;
            }
            Intent intent = new Intent(getActivity(), NewDetailActivity.class);
            Bundle bundle = new Bundle();
            // The tapped station is passed whole under "key_for_object"; putSerializable accepts
            // it only because PowerStationBean is Serializable.
            bundle.putSerializable("key_for_object", (PowerStationBean) data);
            intent.putExtras(bundle);
            startActivity(intent);
        });
        banner.isAutoLoop(false);
        setOnClickListener(R.id.btnAdd);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View view) {
        if (!DataCenter.isLogin) {
            startActivity(LoginActivity.class);
            return;
        }
        if (view.getId() == R.id.btnAdd) {
            startActivity(CreatePowerStationActivity.class);
        }
    }

    /**
     * Forwards to the parent; the null check covers a call made before initView has set
     * mainFragment.
     */
    public void changeTypeTwo(){
        if(mainFragment != null){
            mainFragment.changeTypeTwo();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        //开始轮播
        banner.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        //结束轮播
        banner.stop();
    }
}

/*
 * Profile tab of the home screen, showing the user's name, company, avatar and a card of plant
 * totals, masking these for visitors and routing taps to settings, feedback, editing and service
 * pages. Every onResume redraws the view from the static DataCenter and CalcCenter state, restarts
 * the banner and runs the version check, which stops asking once the server has answered. initData
 * reads the installed versionCode and sets up a vertical, auto-looping banner of guide entries.
 * onClick opens the bundled PDF manual for anyone, while every other entry sends a visitor to
 * LoginActivity.
 */
package com.welmenix.jyenergya.page.mine;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.CalcCenter;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.adapter.TopLineAdapter;
import com.welmenix.jyenergya.app.TitleBarFragment;
import com.welmenix.jyenergya.model.bean.DataBean;
import com.welmenix.jyenergya.model.bean.UpdateBean;
import com.welmenix.jyenergya.network.NetworkCallback;
import com.welmenix.jyenergya.network.NetworkClient;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.login.LoginActivity;
import com.welmenix.jyenergya.page.mine.about.AboutmeActivity;
import com.welmenix.jyenergya.page.mine.edit.EditActivity;
import com.welmenix.jyenergya.page.mine.service.list.ServiceListActivity;
import com.welmenix.jyenergya.page.mine.set.SetActivity;
import com.welmenix.jyenergya.page.mine.update.UpdateActivity;
import com.welmenix.jyenergya.page.prew.PrewActivity;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.FileUtils;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.Gson;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.transformer.ZoomOutPageTransformer;

import java.io.File;

/**
 * 我的fragment
 */
public class MineFragment extends TitleBarFragment<HomeActivity> {
    /**
     * Plain factory; no arguments bundle is attached.
     */
    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    Banner banner;
    ImageView ivHead, ivCertify, ivScan, ivCollect, ivMap, eye_icon;
    TextView tvName,company_name,newImageView;

    TextView asset_value,diamond_value,coupon_value,bank_card_value;
    TextView total_assets_label;
    @Override
    protected void initView() {
        banner = findViewById(R.id.banner);
        ivHead = findViewById(R.id.profile_image);
        tvName = findViewById(R.id.tvName);
        company_name = findViewById(R.id.company_name);
        newImageView = findViewById(R.id.newImageView);
        ivCertify = findViewById(R.id.ivCertify);
        eye_icon = findViewById(R.id.eye_icon);
        asset_value = findViewById(R.id.asset_value);
        diamond_value = findViewById(R.id.diamond_value);
        coupon_value = findViewById(R.id.coupon_value);
        bank_card_value = findViewById(R.id.bank_card_value);
        total_assets_label = findViewById(R.id.total_assets_label);
        setOnClickListener(R.id.sb_setting_manual, R.id.sb_setting_feedback,
                R.id.sb_setting_about,R.id.tvSet, R.id.tvEdit,
                R.id.profile_image,R.id.tvName,
                R.id.banner,R.id.sb_service,R.id.company_name);

        AnimationUtil.setNoStrokeButtonAnimation(getContext(),ivScan);
        AnimationUtil.setNoStrokeButtonAnimation(getContext(),ivCollect);
        AnimationUtil.setNoStrokeButtonAnimation(getContext(),ivMap);
    }
    // 在需要更新UI的地方调用这个方法
    public void updateUI() {
        updateCard();

        if(DataCenter.isLogin){
            if(DataCenter.userInfo.Company != null && !DataCenter.userInfo.Company.isEmpty()){
                company_name.setText(DataCenter.userInfo.Company);
                ivCertify.setVisibility(View.VISIBLE);
            }else{
                company_name.setText(R.string.no_company);
                ivCertify.setVisibility(View.INVISIBLE);
            }
            tvName.setText(DataCenter.userInfo.NickName);
            // An empty photo value falls back to the bundled default icon with the same crop and
            // 30-pixel rounded corners as a real avatar.
            if(SafetyUtils.safeGet(DataCenter.userInfo.Photo).isEmpty()) {
                Glide.with(MineFragment.this)
                        .load(R.mipmap.icon_default)
                        .transform(new MultiTransformation(new CenterCrop(),new RoundedCorners(30))).into(ivHead);
            }else{
                // 在 Glide 加载图片时添加自定义请求头
                GlideUrl glideUrl = new GlideUrl(DataCenter.userInfo.Photo, new LazyHeaders.Builder()
                        .addHeader("Authorization", "Bearer "+DataCenter.accessToken)
                        .build());
                Glide.with(MineFragment.this)
                        .load(glideUrl)
                        .transform(new MultiTransformation(new CenterCrop(),new RoundedCorners(30)))
                        .into(ivHead);
            }
        }else{
            tvName.setText(R.string.visitor);
            ivCertify.setVisibility(View.INVISIBLE);
            company_name.setText(R.string.no_company);
            Glide.with(MineFragment.this)
                    .load(R.mipmap.icon_default)
                    .transform(new MultiTransformation(new CenterCrop(),new RoundedCorners(30))).into(ivHead);
        }
    }

    /**
     * Figures are shown only when logged in and the amount is above 0.01: an amount of 1234.5
     * shows "1234.50", capacity and generation get one decimal, and the label takes
     * CalcCenter.currency. Otherwise, including an amount of exactly 0.01, asterisks replace every
     * value and the label uses "NGN". String.format uses the device's default locale, so the
     * decimal separator follows it.
     */
    private void updateCard(){
        if(DataCenter.isLogin) {
            if (CalcCenter.amount > 0.01) {
                eye_icon.setImageResource(R.mipmap.openeyes);
                asset_value.setText(String.format("%.2f", CalcCenter.amount));
                diamond_value.setText(String.format("%d", CalcCenter.numberOfPlant));
                coupon_value.setText(String.format("%.1f", CalcCenter.capacity));
                bank_card_value.setText(String.format("%.1f", CalcCenter.pvGenETotl));
                total_assets_label.setText(String.format(getString(R.string.total_revenue), CalcCenter.currency));
            } else {
                eye_icon.setImageResource(R.mipmap.closeeyes);
                asset_value.setText("******");
                diamond_value.setText("****");
                coupon_value.setText("****");
                bank_card_value.setText("****");
                total_assets_label.setText(String.format(getString(R.string.total_revenue), "NGN"));
            }
        }else{
            eye_icon.setImageResource(R.mipmap.closeeyes);
            asset_value.setText("******");
            diamond_value.setText("****");
            coupon_value.setText("****");
            bank_card_value.setText("****");
            total_assets_label.setText(String.format(getString(R.string.total_revenue), "NGN"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order on each resume: restart the banner stopped in onStop, redraw from current data,
        // then check for an update.
        banner.start();
        updateUI();
        checkUpdate();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Stops the banner while the fragment is not visible.
        banner.stop();
    }

    @Override
    protected void initData() {
        // Reads this package's versionCode; if the lookup fails, the error is logged and
        // versionCode stays 0, so any server Code above 0 counts as newer.
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo("com.welmenix.jyenergya", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("",e.getMessage());
        }
        // Guide items are shown vertically with a zoom-out transition between pages.
        banner.setAdapter(new TopLineAdapter(DataBean.getGuideData(getContext())))
                .setOrientation(Banner.VERTICAL)
                .setPageTransformer(new ZoomOutPageTransformer())
                .setOnBannerListener((data, position) -> {
                });
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(Object data, int position) {
                // Positions 0 and 1 open the guide with type 1 and type 2, titled from the
                // matching guide item. Other positions do nothing.
                if (position == 0) {
                    SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/powerstation/guide??type=1",DataBean.getGuideData(getContext()).get(0).title);
                } else if (position == 1) {
                    SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/powerstation/guide??type=2",DataBean.getGuideData(getContext()).get(1).title);
                }
            }
        });
        // Looping is enabled before start; later restarts come from onResume.
        banner.isAutoLoop(true);
        banner.start();
    }

    @Override
    public void onClick(View view) {
        // Each tapped view is disabled for 1000 ms to stop repeated launches.
        ClickUtil.disableView(view,1000L);
        int id = view.getId();
        if (id == R.id.sb_setting_manual) {
            // 从assets中复制文件到内部存储
            File file = FileUtils.copyAssetToInternalStorage(getActivity(), "manual.pdf");
            if (file != null && file.exists()) {
                // 使用FileProvider获取URI
                Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.welmenix.jyenergya.provider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/pdf");
                // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets the
                // external PDF app open the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            // Returning here keeps the manual available without logging in.
            return;
        }
        // Every other entry requires a login.
        if(!DataCenter.isLogin){
            startActivity(LoginActivity.class);
        }else {
            if (id == R.id.sb_setting_feedback) {
                SBTitleActivity.start(getActivity(),"file:///android_asset/web/index.html#/pages/me/feedback/feedback");
            }else if (id == R.id.sb_setting_about) {
                startActivity(AboutmeActivity.class);
            } else if (id == R.id.tvSet) {
                startActivity(SetActivity.class);
            } else if (id == R.id.tvEdit || id == R.id.company_name) {
                startActivity(EditActivity.class);
            }else if (id == R.id.profile_image) {
                // Tapping the avatar previews the photo.
                PrewActivity.start(getActivity(),SafetyUtils.safeGet(DataCenter.userInfo.Photo));
            }else if (id == R.id.sb_service) {
                startActivity(ServiceListActivity.class);
            }
        }
    }
    /**
     * Stays 0 until initData reads the installed version.
     */
    private int versionCode;
    /**
     * Set only when the server answers, so a failed check is repeated on the next onResume.
     */
    boolean checkUpdateFinish = false;

    /**
     * Asks the server for the newest version until it has answered once; a newer one than this
     * app is kept in DataCenter.updateBean and opens the update screen.
     */
    private void checkUpdate() {
        if (checkUpdateFinish) {
            return;
        }
        NetworkClient.getInstance().checkVersion(new NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                // The flag is set before parsing, so one reply ends checking even if it holds no
                // newer version. With versionCode 12, a Code of 13 stores the bean and opens
                // UpdateActivity, while 12 does nothing.
                checkUpdateFinish = true;
                UpdateBean updateBean = new Gson().fromJson(response, UpdateBean.class);
                if (updateBean != null && updateBean.Code > versionCode) {
                    DataCenter.updateBean = updateBean;
                    // startActivity is posted rather than called directly inside the network
                    // callback.
                    post(() -> startActivity(UpdateActivity.class));
                }
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }
    @Override
    protected boolean statusBarDarkFont() {
        return false;
    }

    @Override
    protected boolean isStatusBarDarkFont() {
        return true;
    }

    @Override
    public boolean isStatusBarEnabled() {
        // 使用沉浸式状态栏
        return !super.isStatusBarEnabled();
    }

}

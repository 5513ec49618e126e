/*
 * Main screen that puts PowerStationFragment, AlertFragment and MineFragment in a ViewPager2 with
 * swiping turned off; three bottom tabs switch between them. On simplified-Chinese systems
 * initView also shows an agreement dialog with the text of asset yszc.txt until the user confirms
 * it, a flag kept in the "UserInfo" preferences. initData replaces all WorkManager work with a
 * 15-minute TokenRefreshWorker and, when not logged in, logs in again with the stored credentials;
 * on success this activity is restarted. Leaving needs two back presses.
 */
package com.welmenix.jyenergya.page.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.welmenix.jyenergya.Constants;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.app.AppFragment;
import com.welmenix.jyenergya.manager.ActivityManager;
import com.welmenix.jyenergya.model.output.UserInfo;
import com.welmenix.jyenergya.network.NetworkCallback;
import com.welmenix.jyenergya.network.NetworkClient;
import com.welmenix.jyenergya.other.DoubleClickHelper;
import com.welmenix.jyenergya.page.alert.root.AlertFragment;
import com.welmenix.jyenergya.page.mine.MineFragment;
import com.welmenix.jyenergya.page.powerstation.root.PowerStationFragment;
import com.welmenix.jyenergya.page.ui.dialog.AgreementDialog;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.TokenRefreshWorker;
import com.welmenix.jyenergya.util.Utils;
import com.google.gson.Gson;
import com.hjq.base.BaseDialog;
import com.hjq.toast.Toaster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomeActivity extends AppActivity  {

    private AgreementDialog.Builder mBuilder;
    /**
     * Exactly one of these tabs is selected at a time, set by tabSelected.
     */
    LinearLayout ll_monitor,ll_alert,ll_mine;
    ViewPager2 viewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void initView() {
        initBaiduSDK();

        ll_monitor = findViewById(R.id.ll_monitor);
        ll_alert = findViewById(R.id.ll_alert);
        ll_mine = findViewById(R.id.ll_mine);
        viewPager = findViewById(R.id.viewPager);

        setOnClickListener(R.id.ll_monitor,R.id.ll_alert, R.id.ll_mine);

        initFragment();

        // The dialog shows only in simplified Chinese and only until confirmed; closing it any
        // other way leaves the flag false, so it shows again next time.
        if(Utils.isSimplifiedChinese()) {
            SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            if (!sp.getBoolean(Constants.SP_ReadAgreement, false)) {
                mBuilder = new AgreementDialog.Builder(getContext())
                        .setContent(readAsset("yszc.txt"));
                mBuilder.setListener(new AgreementDialog.OnListener() {

                    @Override
                    public void onConfirm(BaseDialog dialog, String content) {

                        SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean(Constants.SP_ReadAgreement, true);
                        // commit writes synchronously, so the flag is on disk before the listener
                        // returns.
                        editor.commit();
                    }
                });

                mBuilder.show();
            }
        }
    }

    @Override
    protected void initData() {
        setupPeriodicWork();
        logInSilently();
    }

    /**
     * With a user name and password saved by an earlier login, logs in again without asking and
     * then opens the home screen afresh as that user, as the login screen does.
     */
    private void logInSilently() {
        // Skips when already logged in or when either stored credential is empty;
        // DataCenter.username and password must not be null here, or isEmpty throws.
        if (DataCenter.isLogin || DataCenter.username.isEmpty() || DataCenter.password.isEmpty()) {
            return;
        }
        NetworkClient.getInstance().login(DataCenter.username, DataCenter.password, new NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                UserInfo userInfo = new Gson().fromJson(response, UserInfo.class);
                if (userInfo != null) {
                    DataCenter.saveLoginInfo(userInfo);
                    // Success finishes every activity, this one included, and starts a fresh
                    // HomeActivity that opens in the logged-in state; a null parse or a failure
                    // changes nothing.
                    ActivityManager.getInstance().finishAllActivities();
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    private void initBaiduSDK() {

    }

    /**
     * The order here fixes pager positions 0, 1 and 2, which onClick and switchFragment rely on.
     */
    final List<AppFragment> list = new ArrayList();

    @Override
    public void onClick(View view) {
        // The tapped tab is disabled for 500 ms, so rapid repeat taps are ignored.
        ClickUtil.disableView(view, 500);
        int id = view.getId();
        if (id == R.id.ll_monitor) {// 监控
            switchFragment(0);
            tabSelected(ll_monitor);
        } else if (id == R.id.ll_alert) {// 报警
            switchFragment(1);
            tabSelected(ll_alert);
        } else if (id == R.id.ll_mine) {// 我的
            switchFragment(2);
            tabSelected(ll_mine);
        }
    }

    private void initFragment() {

        list.add(new PowerStationFragment());
        list.add(new AlertFragment());
        list.add(new MineFragment());

        // A limit of size - 1, which is 2, keeps all three pages alive off screen, so switching
        // tabs does not recreate them.
        viewPager.setOffscreenPageLimit(list.size() - 1);
        viewPager.setUserInputEnabled(false);

        FragmentStateAdapter adapter = new FragmentStateAdapter(this) {

            @Override
            public Fragment createFragment(int position) {
                // Positions map straight onto list, so createFragment hands back the instances
                // built above.
                return list.get(position);
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        };

        viewPager.setAdapter(adapter);
        tabSelected(ll_monitor);

    }

    /**
     * Returns null if the asset cannot be opened, and the agreement dialog then gets null as its
     * content.
     */
    public String readAsset(String path) {
        String text = null;//数据

        try {
            text = readText(getAssets().open(path));
        } catch (IOException e) {
            e.printStackTrace();
        }


        return text;
    }

    /**
     * Decodes the stream as UTF-8 and adds "\n" after each line, so "a\r\nb" becomes "a\nb\n"; if
     * a read fails, the text read so far is returned.
     */
    public String readText(InputStream is) {
        InputStreamReader inputStreamReader = null;
        //获取输入流的同时，指定编码格式为UTF-8
        try {
            inputStreamReader = new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * All three tabs are cleared first, so the one passed in ends as the only selected tab.
     */
    private void tabSelected(LinearLayout tab) {
        ll_monitor.setSelected(false);
        ll_alert.setSelected(false);
        ll_mine.setSelected(false);
        tab.setSelected(true);

    }

    /**
     * Positions 0 to 2 jump without animation; -1 and any other value leave the page as it is.
     */
    private void switchFragment(int position) {
        if (position == -1) {
            return;
        }

        if (position == 0) {

            viewPager.setCurrentItem(0, false);

        } else if (position == 1) {

            viewPager.setCurrentItem(1, false);

        } else if (position == 2) {

            viewPager.setCurrentItem(2, false);

        }
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a hint, and a second press that DoubleClickHelper counts as a
        // double click leaves the app.
        if (DoubleClickHelper.isOnDoubleClick()) {
            moveTaskToBack(false);
            // After the task moves to the back, this waits 300 ms, then cancels all WorkManager
            // work, token refresh included, and finishes every activity.
            postDelayed(() -> {

                WorkManager.getInstance(HomeActivity.this).cancelAllWork();
                ActivityManager.getInstance().finishAllActivities();


            }, 300);
            super.onBackPressed();
        } else {
            Toaster.show(R.string.home_exit_hint);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * All work is cancelled and isFirstRun is set before enqueuing, so the new worker starts from
     * its first run; 15 minutes is WorkManager's shortest periodic interval, and REPLACE keeps
     * only one "TokenRefreshWork".
     */
    private void setupPeriodicWork() {
        WorkManager.getInstance(this).cancelAllWork();
        TokenRefreshWorker.isFirstRun = true;

        PeriodicWorkRequest periodicWorkRequest =
                new PeriodicWorkRequest.Builder(TokenRefreshWorker.class, 15, TimeUnit.MINUTES)
                        .build();

        WorkManager.getInstance(this)
                .enqueueUniquePeriodicWork(
                        "TokenRefreshWork",
                        ExistingPeriodicWorkPolicy.REPLACE,
                        periodicWorkRequest
                );
    }

}

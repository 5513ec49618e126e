/*
 * Hosts the power-station home tab: it owns the station list, fetches it from the server and
 * switches between two child views. initView adds TypeOnePowerFragment, a banner, and
 * TypeTwoPowerFragment into one container. initData, and onResume when flagged, call queryStation.
 * queryStation GETs user/stations, parses each station's Vars JSON, recomputes the CalcCenter
 * totals and then refills stationList on the main thread before updateUI refreshes both children.
 * TypeOnePowerFragment hands stationList itself to its banner adapter, so the list is cleared and
 * refilled in place rather than replaced.
 */
package com.welmenix.jyenergya.page.powerstation.root;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import cn.com.heaton.blelibrary.ble.Ble;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.BleManager;
import com.welmenix.jyenergya.CalcCenter;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.TitleBarFragment;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.model.bean.StationMessageDataBean;
import com.welmenix.jyenergya.model.bean.StationVarsBean;
import com.welmenix.jyenergya.nfc.choose.ChooseActivity;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.login.LoginActivity;
import com.welmenix.jyenergya.page.mine.service.choose.ChooseServiceActivity;
import com.welmenix.jyenergya.page.powerstation.create.CreatePowerStationActivity;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.hjq.bar.TitleBar;
import com.hjq.toast.Toaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PowerStationFragment extends TitleBarFragment<HomeActivity> {
    public static PowerStationFragment newInstance() {
        return new PowerStationFragment();
    }

    /**
     * Both children are created with the parent, so addFragment, the switch methods and updateUI
     * all act on these same instances.
     */
    TypeOnePowerFragment typeOneFragment = new TypeOnePowerFragment();

    TypeTwoPowerFragment typeTwoFragment = new TypeTwoPowerFragment();

    TitleBar commonTitleBar;
    FrameLayout container;
    ImageView ivAdd,ivBle,ivChange,ivMap,ivOta;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_powerstation;
    }

    @Override
    protected boolean statusBarDarkFont() {
        return true;
    }

    /**
     * The same object backs TypeOneBannerAdapter. It is changed only on the main thread, in
     * onResume and in the task queryStation posts.
     */
    List<PowerStationBean> stationList = new ArrayList<>();

    /**
     * Holds the raw body of the latest response read in queryStation.
     */
    String stationListStr = "";

    @Override
    protected void initView() {
        commonTitleBar = findViewById(R.id.commonTitleBar);
        container = findViewById(R.id.container);
        ivAdd = findViewById(R.id.ivAdd);
        ivBle = findViewById(R.id.ivBle);
        ivChange = findViewById(R.id.ivChange);
        ivMap = findViewById(R.id.ivMap);
        ivOta = findViewById(R.id.ivOta);
        AnimationUtil.setNoStrokeButtonAnimation(getContext(), ivAdd);
        AnimationUtil.setNoStrokeButtonAnimation(getContext(), ivBle);
        AnimationUtil.setNoStrokeButtonAnimation(getContext(), ivChange);
        AnimationUtil.setNoStrokeButtonAnimation(getContext(), ivMap);
        AnimationUtil.setNoStrokeButtonAnimation(getContext(), ivOta);

        // updateUI reaches into typeOneFragment's views, which exist only after this transaction
        // has run and the child's initView has set clBlank.
        addFragment();

        setOnClickListener(R.id.ivAdd, R.id.ivBle, R.id.ivChange, R.id.ivMap, R.id.ivOta);
    }

    @Override
    protected void initData() {
        // When logged out, nothing is fetched and stationList stays empty.
        if (DataCenter.isLogin) {
            queryStation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged out, emptying the list and calling updateUI shows the blank panel. Logged in, a
        // refetch happens only when another screen set DataCenter.homePageNeedRefresh. The flag is
        // cleared as soon as the request is queued, not when it finishes.
        if (!DataCenter.isLogin) {
            stationList.clear();
            updateUI();
        } else {
            if (DataCenter.homePageNeedRefresh) {
                queryStation();
                DataCenter.homePageNeedRefresh = false;
            }
        }

        // Runs on every resume, so a device left in BleManager.mDevice by another screen is let go
        // here.
        clearBle();
    }

    private void clearBle() {
        // A device still connecting has its attempt cancelled, and a connected one is
        // disconnected. The reference is then dropped either way.
        if (BleManager.mDevice != null) {
            Ble ble = Ble.getInstance();
            if (BleManager.mDevice.isConnecting()) {
                ble.cancelConnecting(BleManager.mDevice);
            } else if (BleManager.mDevice.isConnected()) {
                ble.disconnect(BleManager.mDevice);
            }
            BleManager.mDevice = null;
        }
    }


    @Override
    public boolean isStatusBarEnabled() {
        // 使用不带控件的沉浸式状态栏
        return !super.isStatusBarEnabled();
    }


    /**
     * Must run on the main thread, after the children's initView, since it touches clBlank and
     * banner directly. Setting the same adapter back on the banner's ViewPager2 makes it rebind
     * every page from the refilled list. The second child refreshes only once its adapter exists.
     */
    public void updateUI() {
        if (stationList.size() == 0) {

            typeOneFragment.clBlank.setVisibility(View.VISIBLE);
        } else {

            typeOneFragment.clBlank.setVisibility(View.GONE);
        }
        if (typeOneFragment.typeOneBannerAdapter != null) {
            typeOneFragment.banner.getViewPager2().setAdapter(typeOneFragment.typeOneBannerAdapter);
        }
        if (typeTwoFragment.adapter != null) {
            typeTwoFragment.refresh();
        }
    }

    @Override
    public void onClick(View view) {
        // Every button first requires login; a logged-out tap only opens LoginActivity.
        if (!DataCenter.isLogin) {
            startActivity(LoginActivity.class);
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.ivAdd) {
            startActivity(CreatePowerStationActivity.class);
        } else if (viewId == R.id.ivChange) {
            // ivChange toggles: if the banner child is hidden it is shown, otherwise the second
            // child is shown.
            if (typeOneFragment.isHidden()) {
                changeTypeOne();
            } else {
                changeTypeTwo();
            }
        } else if (viewId == R.id.ivMap) {
            // The loop stops at the first station with a non-empty Location. If i reaches the list
            // size, none has one and no_location_info is shown; an empty list shows
            // please_create_station instead.
            if (stationList.size() != 0) {
                int i = 0;
                for (; i < stationList.size(); i++) {
                    PowerStationBean bean = stationList.get(i);
                    if (bean.Location != null && !bean.Location.equals("")) {
                        break;
                    }
                }
                if (i == stationList.size()) {
                    Toaster.show(R.string.no_location_info);
                }
            } else {
                Toaster.show(R.string.please_create_station);
            }

        } else if (viewId == R.id.ivBle) {
            startActivity(new Intent(getContext(), ChooseActivity.class));
        } else if (viewId == R.id.ivOta) {
            Intent intent = new Intent(getActivity(), ChooseServiceActivity.class);
            intent.putExtra("type", 1);
            startActivity(intent);
        }
    }

    /**
     * Both children go into the same container in one transaction, with typeTwoFragment hidden.
     * typeOneFragment is therefore the first view, and later switches are only hide/show, which keeps
     * each child alive.
     */
    private void addFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.container, typeOneFragment, "fragment1");
        ft.add(R.id.container, typeTwoFragment, "fragment2");
        // 做完这两步之后，fragmentone和fragmenttwo其实已经添加(add)到容器里了。

        ft.hide(typeTwoFragment);   //首先隐藏掉第二个fragment


        // commit is asynchronous, so the children's views are created after addFragment returns,
        // not during it.
        ft.commit();

    }


    /**
     * enqueue runs the request and its callback off the main thread. That is why the list and view
     * updates below are posted through mainHandler. A new OkHttpClient is built for each call.
     */
    public void queryStation() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        String urlPath = "";
        OkHttpClient client = new OkHttpClient();

        urlPath = AppConfig.getHostUrl() + "user/stations";
        Request req = new Request.Builder()
                .url(urlPath)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = client.newCall(req);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                if (response != null && response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        stationListStr = responseBody.string();
                        // A null, empty or literal "null" body toasts "no data" and returns before
                        // the totals are reset, so stationList and CalcCenter keep their previous
                        // values.
                        if (stationListStr == null || stationListStr.isEmpty() || stationListStr.equals("null")) {
                            Toaster.show("no data");
                            return;
                        }

                        // The stations are read into a new list; the shown one is refilled from it
                        // on the main thread.
                        List<PowerStationBean> list = new ArrayList<>();

                        Gson gson = new Gson();
                        // The body must be a JSON array of stations.
                        PowerStationBean[] stationArray = gson.fromJson(stationListStr, PowerStationBean[].class);

                        // All the totals are reset before the loop.
                        CalcCenter.numberOfPlant = 0;
                        CalcCenter.capacity = 0.0F;
                        CalcCenter.pvGenETotl = CalcCenter.amount = 0.0F;
                        CalcCenter.onlyCurrency = true;
                        for (int i = 0; i < stationArray.length; i++) {
                            PowerStationBean model = stationArray[i];
                            String varsJson = SafetyUtils.safeGet(model.Vars);


                            // The first station's Currency becomes the reference currency for
                            // CalcCenter.amount.
                            if(i == 0){
                                CalcCenter.currency = model.Currency;
                            }

                            // Vars is a JSON string whose MessageData field is itself JSON, so it
                            // is parsed twice. The result is stored on model.varsBean, which both
                            // adapters read when binding.
                            if(!varsJson.isEmpty() && !varsJson.equals("null")){
                                StationVarsBean varsBean =  gson.fromJson(varsJson, StationVarsBean.class);

                                StationMessageDataBean messageData =  gson.fromJson(varsBean.MessageData, StationMessageDataBean.class);

                                varsBean.calcMessageData = messageData;

                                model.varsBean = varsBean;

                                //累计
                                if(model.Stationtousers != null && model.Stationtousers.length>0 && model.Stationtousers[0].Right == 0){
                                    // Only stations with parsed Vars whose first Stationtousers
                                    // entry has Right == 0 add to the totals. Those with a
                                    // non-zero Right, which show the share icon in the adapters,
                                    // are listed but not counted.
                                    CalcCenter.numberOfPlant ++;
                                    CalcCenter.capacity += model.getCapacity();
                                    CalcCenter.pvGenETotl += messageData.pvGenETotl;

                                    // amount counts only stations in the reference currency with a
                                    // PowerPrice above 0.01. For example, a price of 0.5 and a
                                    // pvGenETotl of 200 add 100.0. A station in another currency
                                    // still adds to pvGenETotl but not to amount.
                                    if(model.Currency.equals(CalcCenter.currency)){
                                        if(model.PowerPrice > 0.01){
                                            CalcCenter.amount += model.PowerPrice * messageData.pvGenETotl;
                                        }
                                    }
                                }
                            }

                            // Every station is listed, whether or not its Vars parsed or it
                            // counted toward the totals.
                            list.add(model);
                        }

                        // The shared list and the views change on the main thread, once the whole
                        // list is built.
                        mainHandler.post(() -> {
                            stationList.clear();
                            stationList.addAll(list);
                            updateUI();
                        });
                    }


                }
                else {
                    Toaster.show(stationListStr);
                }
            }
        });
    }

    /**
     * The transaction is committed only when the second child is hidden, so repeated taps commit
     * nothing extra. The title bar turns white either way.
     */
    public void changeTypeTwo(){
        if (typeTwoFragment.isHidden()) {
            FragmentTransaction fmTransaction = getChildFragmentManager().beginTransaction();
            fmTransaction.hide(typeOneFragment);
            fmTransaction.show(typeTwoFragment);
            fmTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fmTransaction.commit();
        }
        commonTitleBar.setBackgroundResource(R.color.white);
    }

    /**
     * Mirrors changeTypeTwo: it shows the banner child only if hidden and restores the bgColor
     * title bar.
     */
    public void changeTypeOne(){
        if(typeOneFragment.isHidden()){
            FragmentTransaction fmTransaction = getChildFragmentManager().beginTransaction();
            fmTransaction.hide(typeTwoFragment);
            fmTransaction.show(typeOneFragment);
            fmTransaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_in);
            fmTransaction.commit();
        }
        commonTitleBar.setBackgroundResource(R.color.bgColor);
    }
}

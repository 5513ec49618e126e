/*
 * Shows a station's detail dashboard for the PowerStationBean passed under "key_for_object",
 * filled by three asynchronous HTTP calls and one local pass. initData starts the member query,
 * and its reply then starts the alert query; the statistics query runs only when the station has
 * Vars text and at least one Dtu; the device block is computed at once from the Dtu states in the
 * bean. The member reply sets right, which decides whether the page stays open and which of the
 * add, edit and delete menu items appear. The statistics kept in statisticBean gate the info and
 * bill tiles in onClick.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.model.bean.AlertBean;
import com.welmenix.jyenergya.model.bean.MemberBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.model.bean.StatisticBean;
import com.welmenix.jyenergya.page.bind.scan.ScanActivity;
import com.welmenix.jyenergya.page.powerstation.edit.EditStationActivity;
import com.welmenix.jyenergya.page.powerstation.newDetail.alert.StationAlertActivity;
import com.welmenix.jyenergya.page.powerstation.newDetail.bill.BillActivity;
import com.welmenix.jyenergya.page.powerstation.newDetail.device.NewDeviceActivity;
import com.welmenix.jyenergya.page.powerstation.newDetail.mem.MemberActivity;
import com.welmenix.jyenergya.page.powerstation.newDetail.powerInfo.PowerInfoActivity;
import com.welmenix.jyenergya.page.ui.dialog.MessageDialog;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.DateTimeExample;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.welmenix.jyenergya.widget.CustomMenu;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.hjq.base.BaseDialog;
import com.hjq.toast.Toaster;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class NewDetailActivity extends AppActivity {
    private CustomMenu customMenu;
    ImageView ivModel;
    ImageView ivDevice;
    ImageView ivRoot;
    TextView tvUnRead;
    TextView tvTodayGen;
    TextView tvTodayCons;
    TextView tvPower;
    TextView tvTodayMoney;
    TextView tvTotalMoney;
    TextView tvTodayGrid;
    TextView tvTodayBuy;
    TextView tvTodayCharge;
    TextView tvTodayDisch;
    TextView tvDeviceStatus;
    TextView tvDeviceStatusInfo;
    TextView tvMember;
    LinearLayout grid_info;

    /**
     * This is the current user's rights level on this station, taken from the member whose Phone
     * equals DataCenter.userInfo.Phone; -1 means no match and makes updateMember close the page. A
     * value of 0 gets all three menu items, 1 gets only edit, and any other value gets an empty
     * menu.
     */
    int right = -1;
    /**
     * It is written on the OkHttp callback thread in queryAlert and read inside the runnable
     * posted to the main looper.
     */
    int alertCount = 0;
    PowerStationBean powerStationBean;
    /**
     * These are the popup labels in display order; handleMenuItemClick maps a tapped position back
     * to an action through this list, so positions shift with the user's right.
     */
    private List<String> menuItems = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_detail;
    }

    @Override
    protected void initView() {
        ivModel = findViewById(R.id.ivModel);
        ivDevice = findViewById(R.id.ivDevice);
        ivRoot = findViewById(R.id.ivRoot);
        tvUnRead = findViewById(R.id.tvUnRead);
        tvTodayGen = findViewById(R.id.tvTodayGen);
        tvTodayCons = findViewById(R.id.tvTodayCons);
        tvPower = findViewById(R.id.tvPower);
        tvTodayMoney = findViewById(R.id.tvTodayMoney);
        tvTotalMoney = findViewById(R.id.tvTotalMoney);
        tvTodayGrid = findViewById(R.id.tvTodayGrid);
        tvTodayBuy = findViewById(R.id.tvTodayBuy);
        tvTodayCharge = findViewById(R.id.tvTodayCharge);
        tvTodayDisch = findViewById(R.id.tvTodayDisch);
        tvDeviceStatus = findViewById(R.id.tvDeviceStatus);
        tvDeviceStatusInfo = findViewById(R.id.tvDeviceStatusInfo);
        tvMember = findViewById(R.id.tvMember);
        grid_info = findViewById(R.id.grid_info);

        setOnClickListener(R.id.unread_messages, R.id.power_info, R.id.grid_info, R.id.Battery_info, R.id.clDevice, R.id.clMember, R.id.clBill);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // The bean must be present, because setTitle and every query below dereference it.
        powerStationBean = (PowerStationBean) intent.getSerializableExtra("key_for_object");
        setTitle(powerStationBean.Name);

        // queryMember also starts queryAlert from its reply, so the unread count is only fetched
        // through this call.
        queryMember();
        // Statistics are requested only when Vars is non-null, non-empty and not the literal text
        // "null", and Dtus is non-empty; otherwise statisticBean keeps its empty default and the
        // figures keep their layout text.
        if(powerStationBean.Vars != null && powerStationBean.Vars.length() != 0 && !powerStationBean.Vars.equals("null") && powerStationBean.Dtus.length != 0)
            queryStationData();
        queryWifiStatus();
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        ClickUtil.disableView(view,1000);
        // customMenu is built in updateMember, so it exists only after the member list has loaded;
        // a tap before then does nothing.
        if (customMenu != null) {
            customMenu.showMenu(view);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        ClickUtil.disableView(view,1000);
        // One bundle holding the station bean is built per click and shared by every branch; the
        // power_info, grid_info and Battery_info branches add "type" 0, 1 or 2 plus the statistics
        // for PowerInfoActivity.
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_for_object", powerStationBean);

        if (view.getId() == R.id.unread_messages) {
            Intent intent = new Intent(getActivity(), StationAlertActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.power_info) {
            // statisticBean becomes null only after a statistics reply that parsed to nothing; the
            // empty default instance still passes this check.
            if(statisticBean == null)
                return;

            bundle.putInt("type", 0);
            bundle.putSerializable("statisticBean", statisticBean);
            Intent intent = new Intent(getActivity(), PowerInfoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.grid_info) {
            if(statisticBean == null)
                return;

            bundle.putInt("type", 1);
            bundle.putSerializable("statisticBean", statisticBean);
            Intent intent = new Intent(getActivity(), PowerInfoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.Battery_info) {
            if(statisticBean == null)
                return;

            bundle.putInt("type", 2);
            bundle.putSerializable("statisticBean", statisticBean);
            Intent intent = new Intent(getActivity(), PowerInfoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.clDevice) {
            Intent intent = new Intent(getActivity(), NewDeviceActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.clMember){
            Intent intent = new Intent(getActivity(), MemberActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.clBill){
            // The bill page needs the lifetime generation total, so it stays closed until a
            // statistics reply has filled pvGenETotl.
            if(statisticBean == null || statisticBean.pvGenETotl == null)
                return;

            Intent intent = new Intent(getActivity(), BillActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    boolean anyDeviceOnline = false;
    /**
     * This starts as an empty instance rather than null; updateUI replaces it with the Gson
     * result, which is null for an empty body.
     */
    StatisticBean statisticBean = new StatisticBean();
    /**
     * Runs on the main thread with the statistics body and fills each figure with one decimal
     * place, showing "--" for every missing field.
     */
    private void updateUI(String statisticsJson)
    {
        Gson gson = new Gson();
        statisticBean = gson.fromJson(statisticsJson, StatisticBean.class);
        // In this case all nine text fields are set to "--", and the method returns before the
        // model image and grid visibility are touched.
        if (statisticBean == null)
        {
            tvTodayMoney.setText("--");
            tvTotalMoney.setText("--");
            tvPower.setText("--");
            tvTodayGen.setText("--");
            tvTodayCons.setText("--");
            tvTodayGrid.setText("--");
            tvTodayBuy.setText("--");
            tvTodayCharge.setText("--");
            tvTodayDisch.setText("--");

            return;
        }

        // The pattern "0.0" keeps exactly one decimal and at least one integer digit, so 3 prints
        // as "3.0" and 0.04 as "0.0".
        DecimalFormat decimalFormatOne = new DecimalFormat("0.0");
        // Money is generation times PowerPrice, shown only when the price exceeds 0.01 and both
        // generation totals exist; for example, pvGenED 12.34 at price 0.5 gives 6.17, shown as
        // "6.2".
        if(powerStationBean.PowerPrice > 0.01 && statisticBean.pvGenED != null && statisticBean.pvGenETotl != null) {
            tvTodayMoney.setText(decimalFormatOne.format(statisticBean.pvGenED.doubleValue() * powerStationBean.PowerPrice));
            tvTotalMoney.setText(decimalFormatOne.format(statisticBean.pvGenETotl.doubleValue() * powerStationBean.PowerPrice));
        }
        else{
            tvTodayMoney.setText("--");
            tvTotalMoney.setText("--");
        }

        if (statisticBean.sPPTl == null)
            tvPower.setText("--");
        else
            tvPower.setText(decimalFormatOne.format(statisticBean.sPPTl));

        if (statisticBean.pvGenED == null)
            tvTodayGen.setText("--");
        else
            tvTodayGen.setText(decimalFormatOne.format(statisticBean.pvGenED));

        if (statisticBean.ldCnsmDE == null)
            tvTodayCons.setText("--");
        else
            tvTodayCons.setText(decimalFormatOne.format(statisticBean.ldCnsmDE));

        if (statisticBean.onGrdE == null)
            tvTodayGrid.setText("--");
        else
            tvTodayGrid.setText(decimalFormatOne.format(statisticBean.onGrdE));

        if (statisticBean.ldCnsmMnsTd == null)
            tvTodayBuy.setText("--");
        else
            tvTodayBuy.setText(decimalFormatOne.format(statisticBean.ldCnsmMnsTd));

        if (statisticBean.bChrDAH == null)
            tvTodayCharge.setText("--");
        else
            tvTodayCharge.setText(decimalFormatOne.format(statisticBean.bChrDAH));

        if (statisticBean.bDschrDAH == null)
            tvTodayDisch.setText("--");
        else
            tvTodayDisch.setText(decimalFormatOne.format(statisticBean.bDschrDAH));

        // Station Type 0, 1 and 2 select the type1 to type3 animations, and every other value
        // falls back to type4.
        int typeGif = 0;
        if(powerStationBean.Type == 0)
            typeGif = R.mipmap.type1;
        else if(powerStationBean.Type == 1)
            typeGif = R.mipmap.type2;
        else if(powerStationBean.Type == 2)
            typeGif = R.mipmap.type3;
        else
            typeGif = R.mipmap.type4;

        Glide.with(this)
                .asGif()
                .load(typeGif)
                .into(ivModel);

        // Type 2 hides the grid tile, so its click branch cannot be reached for such stations.
        if(powerStationBean.Type == 2)
            grid_info.setVisibility(View.GONE);
        else
            grid_info.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the member array, finds the current user by phone to set right and the avatar, and
     * writes the member count. It then either closes the page or builds the popup menu for that
     * right.
     */
    private void updateMember(String membersJson)
    {
        Gson gson = new Gson();
        MemberBean[] data = gson.fromJson(membersJson, MemberBean[].class);

        if(data != null) {
            for (int i = 0; i < data.length; i++){
                MemberBean bean = data[i];
                // If several members match, the last one sets both right and the avatar.
                if(bean.Phone.equals(DataCenter.userInfo.Phone)) {
                    right = bean.Right;
                    // An empty or absent photo loads the bundled default icon; otherwise the photo
                    // URL is fetched with the bearer token header. Both are center-cropped with 30
                    // px rounded corners.
                    if(SafetyUtils.safeGet(bean.Photo).isEmpty())    {
                        Glide.with(this).load(R.mipmap.icon_default).transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(30))).into(ivRoot);
                    }
                    else{
                        GlideUrl glideUrl = new GlideUrl(bean.Photo, new LazyHeaders.Builder()
                                .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                                .build());
                        Glide.with(this).load(glideUrl).transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(30))).into(ivRoot);
                    }
                }
            }

            // Exactly one member uses the singular label; zero or several use the plural, for
            // example "3 " plus the members text.
            if(data.length == 1)
                tvMember.setText("1 "+getString(R.string.member1));
            else
                tvMember.setText(String.format("%d ", data.length)+ getString(R.string.members));
        }

        // This is also reached when the body parsed to null, since right still holds its starting
        // -1: a no-rights toast is shown and the page finishes.
        if (right == -1)
        {
            Toaster.show(R.string.no_right_check_station);
            finish();
            return;
        }

        // menuItems and iconItems are filled in step so that each label index matches its icon
        // index; for example, right 1 gives only the edit entry at position 0.
        menuItems.clear();
        List<Integer>iconItems = new ArrayList<>();
        if (right == 0)
        {
            menuItems.add(getString(R.string.addDtu));
            iconItems.add(R.mipmap.add);
        }

        if (right == 0 || right == 1)   {
            menuItems.add(getString(R.string.edit_station));
            iconItems.add(R.mipmap.edit);
        }

        if (right == 0)
        {
            menuItems.add(getString(R.string.delete_station));
            iconItems.add(R.mipmap.nqa);
        }

        String[] items = menuItems.toArray(new String[0]);
        int[] icons = new int[iconItems.size()];
        for (int i = 0; i < iconItems.size();i++)
            icons[i] = iconItems.get(i);

        // Building the menu here is what makes onRightClick show anything.
        customMenu = new CustomMenu(this, items, icons, new CustomMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position) {
                handleMenuItemClick(position);
            }
        });
    }

    private void handleMenuItemClick(int position) {
        // Matching by label text rather than by fixed position keeps each action correct whichever
        // subset the right produced.
        String selectedItem = menuItems.get(position);
        if(selectedItem.equals(getString(R.string.addDtu))){
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("powerId",powerStationBean.ResourceId);
            intent.putExtra("zone",powerStationBean.Zone);
            intent.putExtra("addr",powerStationBean.Address);
            intent.putExtra("location",powerStationBean.Location);
            startActivity(intent);
        }
        else if(selectedItem.equals(getString(R.string.edit_station))){
            Intent intent = new Intent(this, EditStationActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("key_for_object",powerStationBean);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if(selectedItem.equals(getString(R.string.delete_station))){
            // Deletion runs only after the user confirms; cancel does nothing.
            final MessageDialog.Builder dialog = new MessageDialog.Builder(this)
                    .setMessage(R.string.alert_delete_station)
                    .setConfirm(getString(R.string.common_confirm))
                    .setCancel(getString(R.string.common_cancel))
                    .setListener(new MessageDialog.OnListener() {
                        @Override
                        public void onConfirm(BaseDialog dialog) {
                            deleteStation();
                        }

                        @Override
                        public void onCancel(BaseDialog dialog) {
                        }
                    });
            dialog.show();
        }
    }

    private void deleteStation(){
        // Any bound Dtu blocks deletion with a toast before a request is made.
        if (powerStationBean.Dtus.length > 0)
        {
            Toaster.show("The plant can only be deleted after all euipments have been unbound");
            return;
        }

        showDialog();
        OkHttpClient okHttpClient = new OkHttpClient();
        // This sends a DELETE to station/ResourceId. A reply body of exactly "0" counts as
        // success, sets the home-refresh flag and closes this page; any other body leaves the page
        // open without a message.
        String url = AppConfig.getHostUrl() + "station/"+powerStationBean.ResourceId;
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .header("Authorization", "Bearer "+DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String body = response.body().string();

                if(body.equals("0"))   {
                    DataCenter.homePageNeedRefresh = true;
                    finish();
                }
            }
        });
    }

    private void queryStationData()  {
        showDialog();
        OkHttpClient okHttpClient = new OkHttpClient();
        // The statistics path combines AppConfig.PID with the station's ResourceId.
        String url = AppConfig.getHostUrl() + "statistics/" +  AppConfig.PID + "/" +  powerStationBean.ResourceId + "/statistic";
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer "+ DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so that a failing reply's text can be
                // shown as a toast.
                String statisticsJson = response.body().string();

                if (response.isSuccessful()) {
                    // updateUI changes views, so the body is handed to the main thread instead of
                    // being parsed here.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI(statisticsJson);
                                }
                            });
                        }
                    });
                } else {
                    Toaster.show(SafetyUtils.safeGet(statisticsJson));
                }
            }
        });
    }

    private void queryMember()  {
        showDialog();
        OkHttpClient okHttpClient = new OkHttpClient();
        String url = AppConfig.getHostUrl() + "station/"+powerStationBean.ResourceId+"/users";
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer "+ DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();

                String membersJson = response.body().string();
                // queryAlert starts after every HTTP reply, successful or not; only a network
                // failure skips the alert count.
                queryAlert();
                if (response.isSuccessful()) {
                    // updateMember changes views and may finish the activity, so it runs on the
                    // main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateMember(membersJson);
                        }
                    });
                } else {
                    Toaster.show(SafetyUtils.safeGet(membersJson));
                }
            }
        });
    }

    /**
     * Fills the device block from the bean's Dtus without a request: a Dtu counts when its State
     * is exactly "online". For example, states online, offline, online give "2 " plus the device
     * label and the on icon.
     */
    private void queryWifiStatus() {
        if (powerStationBean.Dtus.length != 0) {
            anyDeviceOnline = false;
            int onlineDeviceCount = 0;
            for (int i = 0; i < powerStationBean.Dtus.length; i++) {
                if (powerStationBean.Dtus[i].State.equals("online")) {
                    anyDeviceOnline = true;
                    onlineDeviceCount++;
                }
            }

            if (anyDeviceOnline) {
                tvDeviceStatus.setText(getString(R.string.device_online));
                tvDeviceStatusInfo.setText(onlineDeviceCount+" "+getString(R.string.device));
                Glide.with(this).load(R.mipmap.station_on).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivDevice);
            } else {
                tvDeviceStatus.setText(getString(R.string.device_offline));
                tvDeviceStatusInfo.setText(getString(R.string.check_wifi));
                Glide.with(this).load(R.mipmap.station_off).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivDevice);
            }
        } else {
            // With no Dtus, it shows the no-device text and the offline icon.
            tvDeviceStatus.setText(getString(R.string.noDevice));
            tvDeviceStatusInfo.setText(getString(R.string.bind_alert_2));
            Glide.with(this).load(R.mipmap.station_off).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivDevice);
        }
    }

    /**
     * Counts events of type "ied" for this station between the getOneWeekAgoDateString and
     * getTomorrowDateString dates, then posts the total to tvUnRead.
     */
    void queryAlert()  {
        String startDate = DateTimeExample.getOneWeekAgoDateString();
        String endDate = DateTimeExample.getTomorrowDateString();

        OkHttpClient okHttpClient = new OkHttpClient();
        // OkHttp runs the callback off the main thread, so this main-looper handler carries the
        // text update.
        Handler handler = new Handler(Looper.getMainLooper());
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl()+"event/station/"+powerStationBean.ResourceId).newBuilder();
        // The encoded variant adds each date string as given, with no further escaping.
        urlBuilder.addEncodedQueryParameter("begin", startDate); // 添加 begin 参数
        urlBuilder.addEncodedQueryParameter("end", endDate); // 添加 end 参数
        urlBuilder.addEncodedQueryParameter("type", "ied"); // 添加 type 参数

        String url = urlBuilder.build().toString();
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer "+ DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String alertsJson = response.body().string();

                if (response != null && response.isSuccessful()) {
                    // An empty success body shows a "no data" toast and leaves the unread text
                    // unchanged.
                    if(alertsJson == null || alertsJson.isEmpty()){
                        Toaster.show("no data");
                    }
                    else{
                        // The count is reset before counting so that the total reflects only this
                        // reply.
                        alertCount = 0;
                        JSONArray alert_array;
                        try {
                            alert_array = new JSONArray(alertsJson);
                        } catch (JSONException e) {
                            // The body must be a JSON array of arrays. Anything else ends here and
                            // leaves the unread count as shown.
                            return;
                        }
                        // The reply is read as an array of arrays and the total is the sum of the
                        // inner lengths; for example, [[a,b],[c]] gives 3.
                        AlertBean[][] alerts = new AlertBean[alert_array.length()][];
                        for (int i = 0; i < alert_array.length(); i++) {
                            // 获取内层数组
                            JSONArray alert;
                            try {
                                alert = alert_array.getJSONArray(i);
                            } catch (JSONException e) {
                                // An element that is not an array stops the whole count, leaving
                                // the earlier text shown.
                                return;
                            }

                            // 创建对应的内层数组
                            alerts[i] = new AlertBean[alert.length()];
                            for (int j = 0; j < alert.length(); j++) {
                                alertCount++;
                            }
                        }
                        handler.post(() -> {
                            // Zero uses a literal "0 " and any other count goes through
                            // String.format, each followed by the unread label.
                            if (alertCount == 0)
                                tvUnRead.setText("0 "+getString(R.string.unread));
                            else
                                tvUnRead.setText(String.format("%d ", alertCount)+getString(R.string.unread));
                        });
                    }
                } else {
                    Toaster.show(SafetyUtils.safeGet(alertsJson));
                }
            }
        });
    }
}

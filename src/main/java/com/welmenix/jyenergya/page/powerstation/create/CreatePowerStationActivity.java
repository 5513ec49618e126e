/*
 * Collects the details of a new power station and posts them as JSON to the server's station
 * endpoint, then opens the finish screen with the id the server returns. initView binds the views
 * and starts GPS updates, which fill locationStr and, through reverse geocoding, the address
 * field. initData builds the two option pickers, whose chosen row indexes become type and
 * stationType. Tapping the cover asks for camera and media permissions, opens a cropped
 * single-image picker, compresses the result with Luban and uploads it as multipart, setting
 * photoUrl. Region and currency come back from in-app web pages as activity results, and plain
 * fields hold all of this until submit reads them.
 */
package com.welmenix.jyenergya.page.powerstation.create;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.browser.model.RegionBean;
import com.welmenix.jyenergya.page.powerstation.create.bean.TypeBean;
import com.welmenix.jyenergya.page.powerstation.finish.CreatePowerFinishActivity;
import com.welmenix.jyenergya.permissions.PermissionInterceptor;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.KeyboardUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.Toaster;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 创建电站
 */
public class CreatePowerStationActivity extends AppActivity {
    /**
     * Request code handed to ImageSelector; onActivityResult only handles results that carry this
     * code.
     */
    private static final int REQUEST_CODE = 0x11;
    EditText nameET;
    EditText addressET;

    EditText capacityET;
    EditText systemET;
    EditText stationTypeET;
    EditText areaET;
    EditText moneyET;
    EditText priceET;
    EditText orgNameET;

    EditText phoneET;

    EditText campanyET;

    ImageView coverImageView;
    Button uploadButton;

    /**
     * Public URL of the cover image, built in upload from the host and the compressed file name.
     * It stays empty until an image is compressed, and the empty string is then what submit sends
     * as "photo".
     */
    String photoUrl = "";

    private OptionsPickerView typeOptions;
    /**
     * Row order here is the order shown in the picker, and the chosen row's index is what ends up
     * in type.
     */
    private List<TypeBean> typeList = new ArrayList();
    private OptionsPickerView stationTypeOptions;
    private List<TypeBean> stationTypeList = new ArrayList();

    ImageView zhezhaoView;
    ImageView tvPlace;

    /**
     * Region code taken from the region web page's result; empty until a region is picked, and
     * sent to the server and the finish screen as is.
     */
    String zone = "";
    File mFile;

    /**
     * Longitude first, then latitude, each with six decimals, e.g. "121.473700,31.230400"; empty
     * if no GPS fix arrived before submit.
     */
    String locationStr = "";
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Zero-based picker row indexes, not the TypeBean ids, so 0 is submitted when nothing was
     * picked, the same as choosing the first row.
     */
    int type = 0;
    int stationType = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_create_power_station;
    }

    @Override
    protected void initView() {
        nameET = findViewById(R.id.nameET);
        addressET = findViewById(R.id.addressET);
        capacityET = findViewById(R.id.capacityET);
        systemET = findViewById(R.id.systemET);
        areaET = findViewById(R.id.areaET);
        moneyET = findViewById(R.id.moneyET);
        priceET = findViewById(R.id.priceET);
        orgNameET = findViewById(R.id.orgNameET);
        phoneET = findViewById(R.id.phoneET);
        campanyET = findViewById(R.id.campanyET);
        coverImageView = findViewById(R.id.coverImageView);
        stationTypeET = findViewById(R.id.stationTypeET);
        uploadButton = findViewById(R.id.uploadButton);
        zhezhaoView = findViewById(R.id.zhezhaoView);

        // 必填项
        InputTextManager.with(this)
                .addView(nameET)
                .addView(addressET)
                .setMain(capacityET)
                .addView(systemET)
                .addView(stationTypeET)
                .addView(areaET)
                .addView(moneyET)
                .addView(priceET)
                .setMain(uploadButton)
                .build();

        // The default cover gets the same center-crop and 30-pixel rounded corners as the
        // compressed image shown later, so both look the same in coverImageView.
        Glide.with(this)
                .load(R.mipmap.power)
                .transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(30)))
                .into(coverImageView);

        // These ids are dispatched in onClick; the submit button is wired separately in initData.
        setOnClickListener(R.id.areaView, R.id.moneyView,R.id.systemView,R.id.stationTypeView, R.id.coverImageView);

// 获取 LocationManager 对象
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

// 创建 LocationListener 对象
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                // Replaced on every fix, so submit sends the latest position received.
                locationStr = String.format("%.6f,%.6f", longitude, latitude);

                // Locale.ENGLISH makes the returned address line English whatever the device
                // language; getFromLocation does network I/O on the listener's thread, and an
                // IOException is only printed, leaving addressET unchanged.
                Geocoder geocoder = new Geocoder(CreatePowerStationActivity.this, Locale.ENGLISH);
                try {
                    // At most one result is asked for, and its first address line overwrites
                    // whatever is in addressET on each fix.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        String addressName = address.getAddressLine(0);
                        System.out.println("Address: " + addressName);
                        addressET.setText(addressName);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        // 请求定位权限 (Android 6.0 及更高版本需要动态请求权限)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            // Without fine location, initView stops here. Location updates are registered in
            // onRequestPermissionsResult once the user grants it.
            return; // 在权限被授予前，无法获取位置信息
        }
        // Only reached when fine location is already granted; this request adds coarse location
        // through the interceptor, and its empty callback means the updates below start whatever
        // the outcome.
        XXPermissions.with(this)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {

            @Override
            public void onGranted(List<String> permissions, boolean all) {
            }
        });

        // GPS provider only, with zero time and distance limits, so every fix is delivered to
        // locationListener until onDestroy removes it.
        String locationProvider = LocationManager.GPS_PROVIDER; // 使用GPS位置提供者
        long minTimeMillis = 0; // 位置更新的最小时间间隔，单位：毫秒
        float minDistanceMeters = 0; // 位置更新的最小距离间隔，单位：米
        locationManager.requestLocationUpdates(locationProvider, minTimeMillis, minDistanceMeters, locationListener);
    }

    @Override
    protected void initData() {

        setOnClickListener(R.id.uploadButton);
        initTypeView();
        initStationTypeView();
    }

    /**
     * Four fixed options from string resources feed a picker with a custom layout, where Finish
     * delivers the selection and Cancel just closes it; outside taps don't dismiss it.
     */
    protected void initTypeView() {
        typeList.add(new TypeBean("1", getString(R.string.type1)));
        typeList.add(new TypeBean("2", getString(R.string.type2)));
        typeList.add(new TypeBean("3", getString(R.string.type3)));
        typeList.add(new TypeBean("4", getString(R.string.type4)));

        // 创建 Option Picker
        typeOptions = new OptionsPickerBuilder(CreatePowerStationActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                TypeBean picked = typeList.get(options1);
                String typeStr = picked.getPickerViewText();
                systemET.setText(typeStr);
                // The row index is stored, not the bean id: picking the third row sets type to 2,
                // while that bean's id is "3".
                type = options1;
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        TextView tvFinish = v.findViewById(R.id.tv_finish);
                        TextView tvCancel = v.findViewById(R.id.tv_cancel);

                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // returnData must run before dismiss so the current wheel position
                                // reaches onOptionsSelect; Cancel skips it and leaves systemET and
                                // type unchanged.
                                typeOptions.returnData();
                                typeOptions.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                typeOptions.dismiss();
                            }
                        });
                    }
                })
                .isDialog(false)
                .setOutSideCancelable(false)
                .build();

        typeOptions.setPicker(typeList);
    }

    /**
     * Same picker setup as initTypeView, but for the station type list, writing stationTypeET and
     * stationType.
     */
    protected void initStationTypeView() {
        stationTypeList.add(new TypeBean("1", getString(R.string.stationtype1)));
        stationTypeList.add(new TypeBean("2", getString(R.string.stationtype2)));
        stationTypeList.add(new TypeBean("3", getString(R.string.stationtype3)));
        stationTypeList.add(new TypeBean("4", getString(R.string.stationtype4)));

        // 创建 Option Picker
        stationTypeOptions = new OptionsPickerBuilder(CreatePowerStationActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String typeStr = stationTypeList.get(options1).getPickerViewText();
                stationTypeET.setText(typeStr);
                // Stored as the zero-based row index, e.g. the first row gives 0.
                stationType = options1;
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        TextView tvFinish = v.findViewById(R.id.tv_finish);
                        TextView tvCancel = v.findViewById(R.id.tv_cancel);

                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stationTypeOptions.returnData();
                                stationTypeOptions.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stationTypeOptions.dismiss();
                            }
                        });
                    }
                })
                .isDialog(false)
                .setOutSideCancelable(false)
                .build();

        stationTypeOptions.setPicker(stationTypeList);
    }

    /**
     * Camera, external storage and media image permissions are asked for together; the image
     * selector opens only when all of them are granted.
     */
    public void openPhotos() {
        XXPermissions.with(this)
                .permission(Manifest.permission.CAMERA)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .permission(Manifest.permission.READ_MEDIA_IMAGES)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // A partial grant returns here quietly, with no selector and no message.
                if (!all) {
                    return;
                }
                ImageSelector.builder()
                        .useCamera(true) // 设置是否使用拍照
                        .setCrop(true)  // 设置是否使用图片剪切功能。
                        .setCropRatio(0.5f)  // 图片剪切的宽高比
                        .setSingle(true)  //设置是否单选
                        .canPreview(false)
                        .start(CreatePowerStationActivity.this, REQUEST_CODE); // 打开相册
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code and a non-null intent are checked; the selected paths are then
        // passed straight to compression.
        if (requestCode == REQUEST_CODE && data != null) {
            ArrayList<String> images = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT);

            // 使用鲁班压缩
            compressAndUpload(images);
        }
    }

    /*进行鲁班压缩，然后上传并显示压缩好的图片*/
    private void compressAndUpload(ArrayList<String> arrayList) {
        // Luban leaves images of 500 KB or less uncompressed, and with single selection onSuccess
        // runs for the one picked file.
        Luban.with(getContext())
                .load(arrayList)
                .ignoreBy(500)       //忽略不压缩图片的大小
                .setCompressListener(new OnCompressListener() { //设置回调
                    @Override
                    public void onStart() {
                        //开始压缩图片
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The upload starts first, and the image is shown and zhezhaoView hidden
                        // without waiting for the upload's result.
                        upload(file);

                        // 使用Glide加载显示压缩后的图片
                        Glide.with(CreatePowerStationActivity.this)
                                .load(file)
                                .transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(30)))
                                .into(coverImageView);

                        zhezhaoView.setVisibility(View.GONE);
                    }

                    // On failure nothing is uploaded, so the cover, zhezhaoView and photoUrl keep
                    // their earlier state.
                    @Override
                    public void onError(Throwable e) {
                        //压缩失败
                    }
                }).launch();    //启动压缩
    }

    public void upload(File file) {
        // For a compressed file named abc.jpg this gives host + "StaticFiles/images/abc.jpg",
        // matching the "images" dir field sent below; it is set before the request is sent.
        photoUrl = AppConfig.getHostUrl() + "StaticFiles/images/" + file.getName();

        OkHttpClient client = new OkHttpClient();
        // Form with a "dir" field and one "file" part typed image/jpeg, sent with the bearer token
        // from DataCenter.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("dir", "images")
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();

        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "file/upload")
                .post(requestBody)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        Call call = client.newCall(request);
        // Asynchronous; OkHttp runs these callbacks on a background thread, and a successful body
        // is only logged.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Toaster.show(R.string.update_fail);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    Timber.d(responseData);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // 防止快速连续点击（每 n 毫秒内屏蔽重复点击事件）
        ClickUtil.disableView(v, 1000L);

        int viewId = v.getId();
        if (viewId == R.id.coverImageView) {
            openPhotos();
        }  else if (viewId == R.id.uploadButton) {
            // Progress dialog shown before the request; both callbacks close it.
            showDialog();

            OkHttpClient client = new OkHttpClient();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("name", nameET.getText().toString());
            jsonObject.addProperty("photo", photoUrl);
            jsonObject.addProperty("addr", addressET.getText().toString());
            jsonObject.addProperty("location", locationStr);
            jsonObject.addProperty("capacity", capacityET.getText().toString());
            // type and stationType go out as numbers; all other values are the raw text of their
            // fields or shared string fields.
            jsonObject.addProperty("type", type);
            jsonObject.addProperty("stationtype", stationType);
            jsonObject.addProperty("zone", zone);
            jsonObject.addProperty("currency", moneyET.getText().toString());
            jsonObject.addProperty("price", priceET.getText().toString());

            jsonObject.addProperty("owner", orgNameET.getText().toString());
            jsonObject.addProperty("contact", phoneET.getText().toString());
            jsonObject.addProperty("organ", campanyET.getText().toString());

            // Gson turns the JsonObject into the JSON text of the POST body.
            RequestBody requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), new Gson().toJson(jsonObject));
            Request request = new Request.Builder()
                    .url(AppConfig.getHostUrl() + "station")
                    .post(requestBody)
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    hideDialog();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Runs on OkHttp's background thread; the dialog is closed first so it goes
                    // away for success and error alike.
                    hideDialog();

                    // 判断请求是否成功
                    String responseData = response.body().string();
                    // The body is read before this check, so on a failed status its text becomes
                    // the toast message.
                    if (response != null && response.isSuccessful()) {
                        if(null != responseData && !responseData.isEmpty()){
                            // The toast depends on a non-empty body, but navigation below happens
                            // for any successful status.
                            Toaster.show(R.string.built_success);
                        }
                        // 跳转到 创建完成 页面
                        Intent intent = new Intent(CreatePowerStationActivity.this, CreatePowerFinishActivity.class);
                        // The raw response body is passed as the station id, along with the zone,
                        // address text and coordinates the form used.
                        intent.putExtra("powerId", responseData);
                        intent.putExtra("zone", zone);
                        intent.putExtra("addr", addressET.getText().toString());
                        intent.putExtra("location",locationStr);
                        startActivity(intent);
                    } else {
                        Toaster.show(responseData);
                    }
                }
            });
        } else if (viewId == R.id.areaView) {
            // Region picker is a local web page in SBTitleActivity; its "zone" extra is JSON
            // parsed into RegionBean, whose country is shown and whose code becomes zone.
            Intent intent = new Intent(getActivity(), SBTitleActivity.class);
            intent.putExtra("url", "file:///android_asset/web/index.html#/pages/powerstation/zone");
            startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        RegionBean regionBean = new Gson().fromJson(data.getStringExtra("zone"), RegionBean.class);
                        areaET.setText(regionBean.country);
                        zone = regionBean.code;
                    }
                }
            });
        } else if (viewId == R.id.moneyView) {
            // Currency page; the returned string goes into moneyET, which submit sends as
            // "currency".
            Intent intent = new Intent(getActivity(), SBTitleActivity.class);
            intent.putExtra("url", "file:///android_asset/web/index.html#/pages/powerstation/money");
            startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String money = data.getStringExtra("money");
                        System.out.println(money);
                        moneyET.setText(money);
                    }
                }
            });
        } else if (viewId == R.id.systemView) {
            // The keyboard is hidden first so it does not cover the picker; the null check covers
            // taps before initData has built it.
            KeyboardUtils.hideKeyboard(getCurrentFocus());

            if (typeOptions != null) {
                typeOptions.show();
            }
        } else if (viewId == R.id.stationTypeView) {
            KeyboardUtils.hideKeyboard(getCurrentFocus());

            if (stationTypeOptions != null) {
                stationTypeOptions.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fine location asked for in initView was granted: GPS fixes are requested as there.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops GPS delivery so the listener no longer writes into this activity's views after it
        // is destroyed.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

}

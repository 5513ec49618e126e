/*
 * Edits an existing power station: initView binds the form and reads the PowerStationBean from the
 * "key_for_object" extra, and initData fills every field from that bean and builds the system-type
 * and station-type pickers. Form state lives partly in the views and partly in fields (photoUrl,
 * locationStr, type, stationType, zone). The pickers, the web region page and the photo flow
 * update those fields. Tapping the cover runs permissions, image selection, compression and an
 * immediate multipart upload. The save button gathers everything into one JSON PUT to
 * station/{ResourceId} and opens HomeActivity on success.
 */
package com.welmenix.jyenergya.page.powerstation.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.browser.model.RegionBean;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.powerstation.create.bean.TypeBean;
import com.welmenix.jyenergya.permissions.PermissionInterceptor;
import com.welmenix.jyenergya.util.KeyboardUtils;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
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

public class EditStationActivity extends AppActivity {

    /**
     * Ties the image selector started in openPhotos to the result branch in onActivityResult; both
     * must use this same value.
     */
    private static final int REQUEST_CODE = 0x11;
    EditText nameET;
    EditText addressET;
    EditText capacityET;

    EditText systemET;
    EditText areaET;
    EditText moneyET;
    EditText priceET;

    EditText orgNameET;
    EditText phoneET;
    EditText campanyET;
    ImageView coverImageView;
    Button uploadButton;
    /**
     * Overlay that is visible only while the cover shows the placeholder; it is hidden once a
     * stored or newly chosen photo is shown.
     */
    ImageView zhezhaoView;


    /**
     * Sent as "photo" on save: the station's stored photo, or the one upload() sets when a new
     * picture is chosen on this screen.
     */
    String photoUrl = "";
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    ImageView tvPlace;

    /**
     * Picker data in display order. A pick stores its list position, not the TypeBean id, so
     * picking the first entry sends 0 although its id is "1".
     */
    private List<TypeBean> typeList = new ArrayList<>();
    private List<TypeBean> stationTypeList = new ArrayList<>();
    EditText stationTypeET;
    /**
     * Sent as "zone" on save: the station's stored bean.Zone, which the field shows, until a region
     * is picked on the area page; then that region's code.
     */
    String zone = "";
    /**
     * Copied from bean.Location in initData and sent back unchanged as "location"; nothing on this
     * screen edits it.
     */
    String locationStr = "";
    PowerStationBean bean;
    /**
     * Zero-based system type: seeded from bean.Type, replaced by the picker position, and sent as
     * "type". Values 0 to 3 map to the labels type1 to type4.
     */
    int type = 0;
    /**
     * Zero-based station type: seeded from bean.StationType, replaced by the picker position, and
     * sent as "stationtype".
     */
    int stationType = 0;
    File mFile;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_station;
    }

    /**
     * The lookups here must succeed before initData and onClick touch these fields; an id missing
     * from activity_edit_station leaves its field null.
     */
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


        // Only the name, address, system, station-type and currency inputs are added here, with
        // capacityET and uploadButton passed to setMain; area, price, owner, contact and company
        // are not added.
        InputTextManager.with(this)
                .addView(nameET)
                .addView(addressET).setMain(capacityET)
                .addView(systemET)
                .addView(stationTypeET)
                .addView(moneyET)
                .setMain(uploadButton).build();
        // These five ids, plus uploadButton registered in initData, are the six ids that onClick
        // handles.
        setOnClickListener(R.id.areaView, R.id.moneyView, R.id.systemView,R.id.stationTypeView, R.id.coverImageView);

        // Every form field, and the ResourceId in the save URL, comes from this bean.
        bean = (PowerStationBean) getIntent().getSerializableExtra("key_for_object");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initData() {

        setOnClickListener(R.id.uploadButton);
        // The pickers are built here, before any click on the system or station-type rows can show
        // them.
        initTypeView();
        initStationTypeView();

        // Re-reads the same extra and dereferences it with no null check, so the activity must be
        // started with a PowerStationBean under "key_for_object".
        bean = (PowerStationBean) getIntent().getSerializableExtra("key_for_object");

        nameET.setText(bean.Name);
        addressET.setText(bean.Address);
        locationStr = bean.Location;
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 12.34
        // becomes "12.3". The save sends this text back as shown or as edited.
        capacityET.setText(String.format(Locale.US, "%.1f", bean.Capacity));
        type = bean.Type;
        // type1 is also the fallback label, so a bean.Type outside 0 to 3 shows type1 while type
        // keeps the raw value; that raw value is sent unless the picker is used.
        String typeString = getString(R.string.type1);
        if (type == 0) {
            typeString = getString(R.string.type1);
        } else if (type == 1) {
            typeString = getString(R.string.type2);
        } else if (type == 2) {
            typeString = getString(R.string.type3);
        } else if (type == 3) {
            typeString = getString(R.string.type4);
        }
        systemET.setText(typeString);

        stationType = bean.StationType;
        // Here any value other than 0, 1 or 2 falls to stationtype4. For example, 7 shows
        // stationtype4 but is still sent as 7 until a pick replaces it.
        if (stationType == 0) {
            stationTypeET.setText(getString(R.string.stationtype1));
        } else if (stationType == 1) {
            stationTypeET.setText(getString(R.string.stationtype2));
        } else if (stationType == 2) {
            stationTypeET.setText(getString(R.string.stationtype3));
        } else {
            stationTypeET.setText(getString(R.string.stationtype4));
        }

        moneyET.setText(bean.Currency);
        areaET.setText(bean.Zone);
        zone = SafetyUtils.safeGet(bean.Zone);
        // Two decimals with Locale.US, so 0.5 shows as "0.50".
        priceET.setText(String.format(Locale.US, "%.2f", bean.PowerPrice));

        orgNameET.setText(bean.Owner);
        phoneET.setText(bean.Contact);
        campanyET.setText(bean.Organization);
        photoUrl = SafetyUtils.safeGet(bean.Photo);
        // With no stored photo, a bundled placeholder is shown and the overlay is visible;
        // otherwise the stored photo is loaded and the overlay is hidden.
        if (SafetyUtils.safeGet(bean.Photo).isEmpty()) {
            // CenterCrop runs before RoundedCorners(30), so the image fills the view first and
            // then its corners are rounded by 30 pixels.
            Glide.with(this)
                    .load(R.mipmap.power)
                    .transform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(30)))
                    .into(coverImageView);
            zhezhaoView.setVisibility(View.VISIBLE);
        } else {
            // The stored photo is fetched with the same Bearer token as the API calls, added as a
            // request header through GlideUrl.
            GlideUrl glideUrl = new GlideUrl(bean.Photo, new LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                    .build());

            Glide.with(this)
                    .load(glideUrl)
                    .transform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(30)))
                    .into(coverImageView);
            zhezhaoView.setVisibility(View.GONE);
        }

    }

    private OptionsPickerView typeOptions;

    /**
     * Appends four entries to typeList in display order; the picker position n later sets type to
     * n.
     */
    protected void initTypeView() {
        typeList.add(new TypeBean("1", getString(R.string.type1)));
        typeList.add(new TypeBean("2", getString(R.string.type2)));
        typeList.add(new TypeBean("3", getString(R.string.type3)));
        typeList.add(new TypeBean("4", getString(R.string.type4)));

        // Built as an in-activity sheet that outside taps do not close, so only the custom finish
        // and cancel buttons end it.
        typeOptions = new OptionsPickerBuilder(this,
                new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        // options1 is the position in typeList, so it both indexes the list and
                        // becomes type directly.
                        TypeBean picked = typeList.get(options1);
                        String text = picked.getPickerViewText();
                        systemET.setText(text);
                        type = options1;
                    }
                })
                .setLayoutRes(R.layout.pickerview_custom_options,
                        new CustomListener() {
                            @Override
                            public void customLayout(View v) {
                                TextView tvConfirm = v.findViewById(R.id.tv_finish);
                                TextView tvCancel = v.findViewById(R.id.tv_cancel);
                                tvConfirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // returnData delivers the current position to
                                        // onOptionsSelect, and then the sheet closes; cancel
                                        // closes without touching systemET or type.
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
        // Each TypeBean is shown through its getPickerViewText label.
        typeOptions.setPicker(typeList);
    }

    private OptionsPickerView stationTypeOptions;

    /**
     * Same setup as initTypeView, except that selections write stationTypeET and stationType.
     */
    protected void initStationTypeView() {
        stationTypeList.add(new TypeBean("1", getString(R.string.stationtype1)));
        stationTypeList.add(new TypeBean("2", getString(R.string.stationtype2)));
        stationTypeList.add(new TypeBean("3", getString(R.string.stationtype3)));
        stationTypeList.add(new TypeBean("4", getString(R.string.stationtype4)));

        stationTypeOptions = new OptionsPickerBuilder(this,
                new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        TypeBean picked = stationTypeList.get(options1);
                        String text = picked.getPickerViewText();
                        stationTypeET.setText(text);
                        // The position, 0 to 3, is stored as it is and sent as stationtype.
                        stationType = options1;

                    }
                })
                .setLayoutRes(R.layout.pickerview_custom_options,
                        new CustomListener() {
                            @Override
                            public void customLayout(View v) {
                                TextView tvConfirm = v.findViewById(R.id.tv_finish);
                                TextView tvCancel = v.findViewById(R.id.tv_cancel);
                                tvConfirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Confirm hands the current position to onOptionsSelect
                                        // before closing; cancel closes without changes.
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
     * All three permissions are required. With a partial grant, onGranted returns without opening
     * the selector and the cover stays as it was.
     */
    public void openPhotos() {
        XXPermissions.with(this)
                .permission("android.permission.CAMERA")
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .permission("android.permission.READ_MEDIA_IMAGES")
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (!allGranted) {
                            return;
                        }
                        // The chosen path comes back to onActivityResult under REQUEST_CODE, in
                        // the "select_result" extra.
                        ImageSelector.builder()
                                .useCamera(true) // 设置是否使用拍照
                                .setCrop(true)  // 设置是否使用图片剪切功能。
                                .setCropRatio(0.5f)  // 图片剪切的宽高比例。
                                .setSingle(true)  //设置是否单选
                                .canPreview(false) //是否可以预览图片
                                .start(EditStationActivity.this, REQUEST_CODE); // 打开相册

                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes get only the superclass call above.
        if (requestCode == REQUEST_CODE) {
            // A result without an intent is ignored, and the current photo and photoUrl stay.
            if (data == null) {
                return;
            }
            ArrayList<String> filelist = data.getStringArrayListExtra("select_result");
            // With single selection the list holds one path, which goes straight to compression.
            compressAndUpload(filelist);

        }
    }

    /**
     * Luban leaves files under 500 KB uncompressed and reports each output file to onSuccess. Each
     * success uploads that file and shows it locally without waiting for the upload.
     */
    private void compressAndUpload(ArrayList<String> filelist) {
        Luban.with(getContext())
                .load(filelist) // 传人要压缩的图片列表
                .ignoreBy(500)   // 忽略不压缩图片的大小
                .setCompressListener(new OnCompressListener() { //设置回调

                    @Override
                    public void onStart() {
                        // TODO 压缩开始前调用，可以在方法内启动 loading UI
                    }

                    @Override
                    public void onSuccess(File file) {
                        // upload sets photoUrl before its request is even sent, so photoUrl and
                        // the cover both switch to the new file even if that request then fails.
                        upload(file);
                        Glide.with(EditStationActivity.this).load(file).into(coverImageView);
                        zhezhaoView.setVisibility(View.GONE);
                    }

                    // If compression fails, photoUrl and the cover keep their previous values.
                    @Override
                    public void onError(Throwable e) {
                        // TODO 当压缩过程出现问题时调用

                    }
                }).launch();    //启动压缩
    }

    // 上传文件
    public void upload(File file){
        // The public URL is built from the local file name: a compressed file abc.jpg gives host +
        // "StaticFiles/images/abc.jpg". The save sends this path whether or not the upload below
        // succeeds.
        photoUrl = AppConfig.getHostUrl() + "StaticFiles/images/" + file.getName();

        OkHttpClient client = new OkHttpClient();
        // The form parts are "dir" set to images, and "file" carrying the file under its own name
        // with type image/jpeg.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("dir", "images")
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), file));
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "file/upload")
                .post(body)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // enqueue returns at once; the callbacks run later on an OkHttp worker thread.
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only shows update_fail, while photoUrl already points at the
                // file that was not sent.
                Toaster.show(R.string.update_fail);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status is neither shown nor logged; a successful response only has
                // its body logged.
                if (response.isSuccessful()) {
                    Timber.d( response.body().string());
                    Timber.d("上传成功处理");
                }
            }
        });

    }

    /**
     * Dispatches on the view id; the save branch is the only one here that calls the server
     * itself.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.coverImageView) {
            openPhotos();
        } else if (id == R.id.uploadButton) {
            // The progress dialog shown here is hidden in both network callbacks, so it closes on
            // a failure and on any response.
            showDialog();
            OkHttpClient client = new OkHttpClient();
            // Capacity and price go as the raw text of their fields, and type and stationtype as
            // numbers. Photo, location and zone come from the held fields rather than from the
            // views.
            JsonObject json = new JsonObject();
            json.addProperty("name", nameET.getText().toString());
            json.addProperty("photo", photoUrl);
            json.addProperty("addr", addressET.getText().toString());
            json.addProperty("location", locationStr);
            json.addProperty("capacity", capacityET.getText().toString());
            json.addProperty("type", type);
            json.addProperty("stationtype", stationType);
            json.addProperty("zone", zone);
            json.addProperty("currency", moneyET.getText().toString());
            json.addProperty("price", priceET.getText().toString());
            json.addProperty("owner", orgNameET.getText().toString());
            json.addProperty("contact", phoneET.getText().toString());
            json.addProperty("organ", campanyET.getText().toString());

            RequestBody body = RequestBody.create(
                    MediaType.get("application/json; charset=utf-8"), new Gson().toJson(json)
            );
            // The PUT to station/{ResourceId} updates the station the bean came from, using the
            // same Bearer token as the upload.
            Request request = new Request.Builder()
                    .url(AppConfig.getHostUrl() + "station/" + bean.ResourceId)
                    .put(body)
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only hides the dialog; the form stays filled for another
                    // try.
                    hideDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideDialog();
                    // The body is read once, before the status check, so the server's text can be
                    // shown in either branch.
                    String text = response.body().string();
                    if (response != null && response.isSuccessful()) { // 访问成功
                        if (text != null && !text.isEmpty()) {
                            Toaster.show(text);
                        }
                        // The refresh flag is set before HomeActivity starts, so it is already
                        // true when that screen opens.
                        DataCenter.homePageNeedRefresh = true;
                        startActivity(HomeActivity.class);

                    } else {
                        // On a failed status, the raw body text is shown as the message.
                        Toaster.show(text);
                    }
                }
            });
        } else if (id == R.id.areaView) {
            // The zone page in SBTitleActivity returns a RegionBean as JSON in the "zone" extra.
            // The field then shows its country, while zone takes its code.
            Intent it = new Intent(getActivity(), SBTitleActivity.class);
            it.putExtra("url", "file:///android_asset/web/index.html#/pages/powerstation/zone");
            startActivityForResult(it, (resultCode, data) -> {
                // A cancelled page or a missing intent leaves both areaET and zone as they were.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String zoneStr = data.getStringExtra("zone");
                    RegionBean region = new Gson().fromJson(zoneStr, RegionBean.class);
                    areaET.setText(region.country);
                    zone = region.code;
                }
            });
        } else if (id == R.id.moneyView) {
            // The currency page returns plain text in "money". It only fills moneyET, which the
            // save reads as currency.
            Intent it = new Intent(getActivity(), SBTitleActivity.class);
            it.putExtra("url", "file:///android_asset/web/index.html#/pages/powerstation/money");
            startActivityForResult(it, (resultCode, data) -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String moneyStr = data.getStringExtra("money");
                    System.out.println(moneyStr);
                    moneyET.setText(moneyStr);

                }
            });
        } else if (id == R.id.systemView) {
            // The keyboard is closed before the sheet opens. The null check only guards a click
            // arriving before initData has built the picker.
            KeyboardUtils.hideKeyboard(getCurrentFocus());
            if (typeOptions != null) {
                typeOptions.show();
            }
        } else if (id == R.id.stationTypeView) {
            KeyboardUtils.hideKeyboard(getCurrentFocus());
            if (stationTypeOptions != null) {
                stationTypeOptions.show();
            }
        }
    }


}

/*
 * Lets the user edit profile fields and the avatar, keeping the server and DataCenter.userInfo in
 * step. Tapping save starts a chain of OkHttp calls, each started from the previous callback:
 * changeCompany, then changeEmail, then changeNickNameAndPhoto, which on a true reply calls
 * queryUserInfo, whose result is stored in DataCenter and redrawn by updateUI. Picking an avatar
 * runs a permission request, the image selector, Luban compression and a multipart upload whose
 * returned name becomes photoUrl. The new photo reaches the profile only when the nickname call
 * later sends photoUrl, and phone edits are handed to ChangeMobileActivity.
 */
package com.welmenix.jyenergya.page.mine.edit;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.model.output.UserInfo;
import com.welmenix.jyenergya.page.mine.set.mobile.ChangeMobileActivity;
import com.welmenix.jyenergya.permissions.PermissionInterceptor;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.KeyboardUtils;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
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
import com.hjq.widget.view.ClearEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class EditActivity extends AppActivity{


    Button saveButton;
    ImageView ivHead;
    ClearEditText et_NickName;
    ClearEditText et_email;
    ClearEditText et_phone;
    ClearEditText et_Company;
    ConstraintLayout clPhone;
    /**
     * Request code given to the image selector and matched in onActivityResult to recognise its
     * result.
     */
    private static final int REQUEST_CODE = 17;
    private Uri mAvatarUrl;
    /**
     * Photo address sent with the nickname update; seeded from the stored profile in initView and
     * replaced after a successful upload, so an unchanged avatar is resent as it was.
     */
    String photoUrl = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    protected void initView() {

        ivHead = findViewById(R.id.ivHead);
        et_NickName = findViewById(R.id.et_NickName);
        et_email = findViewById(R.id.et_email);
        et_phone = findViewById(R.id.et_phone);
        et_Company= findViewById(R.id.et_Company);
        saveButton = findViewById(R.id.saveButton);

        // Only et_NickName is registered with InputTextManager against saveButton; the email and
        // company fields are not.
        InputTextManager.with(this)
                .addView(et_NickName)
                .setMain(saveButton )
                .build();

        // Shows the default icon, centre-cropped with 30-pixel rounded corners, until updateUI
        // picks the real avatar source.
        RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                .load(R.mipmap.icon_default)
                .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(30))); // 自定义圆角
        requestBuilder.into(ivHead);


        setOnClickListener(R.id.ivHead, R.id.phoneView, R.id.saveButton);

        // safeGet guards the read of Photo, so photoUrl starts from the stored photo and the
        // nickname request sends this value unless an upload replaces it.
        photoUrl = SafetyUtils.safeGet( DataCenter.userInfo.Photo);

    }

    @Override
    protected void initData() {

        // The form is filled from the profile already held in DataCenter; no request is made here.
        updateUI();

    }

    /**
     * Reloads the profile with an authorised GET to user. OkHttp runs the callback off the main
     * thread, so the UI refresh is posted with runOnUiThread.
     */
    private void queryUserInfo() {

        OkHttpClient httpClient = new OkHttpClient();
        // 构建请求
        showDialog();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "user")
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                // 获取响应体
                String responseString = response.body().string();
                // The body is read before the status check so that an error reply's text can be
                // shown in the toast; an empty successful reply is reported as no data instead of
                // being parsed.
                if (response != null && response.isSuccessful()) {
                    if (responseString != null && !responseString.isEmpty()) {
                        // 处理返回的字符串
                        Gson gson = new Gson();
                        // Gson maps the JSON onto UserInfo, and DataCenter.saveUserInfo stores it
                        // before updateUI reads DataCenter.userInfo back.
                        DataCenter.saveUserInfo(gson.fromJson(responseString, UserInfo.class));
                        // 更新 UI
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                              updateUI();

                            }
                        });
                    } else {
                        Toaster.show("no data");
                    }
                } else {
                    Toaster.show(SafetyUtils.safeGet(responseString));
                }
            }
        });
    }

    /**
     * Copies each text field from DataCenter.userInfo and picks the avatar source: an empty or
     * missing Photo shows the default icon, anything else is loaded as a URL.
     */
    public void updateUI() {

        et_NickName.setText(DataCenter.userInfo.NickName);
        et_email.setText(DataCenter.userInfo.Email);
        et_phone.setText(DataCenter.userInfo.Phone);
        et_Company.setText(DataCenter.userInfo.Company);
        if (SafetyUtils.safeGet(DataCenter.userInfo.Photo).isEmpty()) {
            RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                    .load(R.mipmap.icon_default)
                    .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(30))); // 自定义圆角
            requestBuilder.into(ivHead);
        } else {
            // The avatar request carries the same bearer token as the API calls, attached as a
            // header on the GlideUrl.
            String imageUrl = DataCenter.userInfo.Photo;

            // 添加请求头
            GlideUrl glideUrlWithHeaders = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                    .build());


            RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                    .load(glideUrlWithHeaders)
                    .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(30))); // 自定义圆角

            requestBuilder.into(ivHead);
        }

    }

    /**
     * Last step of the save chain: sends a JSON body such as {"nickname":"abc","photo":photoUrl}
     * as a PUT to user.
     */
    private void changeNickNameAndPhoto(){



        hideKeyboard(et_NickName);
        hideKeyboard(et_email);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("nickname", et_NickName.getText().toString());
        jsonObject.addProperty("photo", photoUrl);

        MediaType JSON = MediaType.get("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(jsonObject));
        OkHttpClient httpClient = new OkHttpClient();
// 构建请求
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "user")
                .put(body)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                // The reply is plain text compared case-insensitively, so True or TRUE count as
                // success; only that case calls queryUserInfo to reload the saved profile, and any
                // reply other than true or false is shown raw.
                if (responseString.toLowerCase().equals("true")) {

                    queryUserInfo();
                    Toaster.show(R.string.change_success);

                } else if (responseString.toLowerCase().equals("false")) {

                    Toaster.show(R.string.change_fail);

                } else {
                    Toaster.show(responseString);
                }
            }
        });

    }




    /**
     * Middle step of the save chain: sends the email as a query parameter on an empty-bodied PUT
     * to user/setemail.
     */
    private void changeEmail(){
        hideKeyboard(et_NickName);
        hideKeyboard(et_email);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "user/setemail").newBuilder();
        // OkHttp escapes the value, so characters such as '&' or '+' in the email reach the server
        // as typed.
        urlBuilder.addQueryParameter("email", et_email.getText().toString());
        String url = urlBuilder.build().toString();
        RequestBody body = RequestBody.create(null, new byte[0]);

        OkHttpClient httpClient = new OkHttpClient();
// 构建请求
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {

            // A transport failure ends the save chain here, since the next step is started only
            // from onResponse.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();


                // True and false replies are silent here and any other text is toasted; whatever
                // the reply, changeNickNameAndPhoto runs next, so a rejected email does not stop
                // the nickname and photo update.
                if (responseString.toLowerCase().equals("true")) {

                }else if (responseString.toLowerCase().equals("false")) {

                } else {
                    Toaster.show(responseString);

                }
                changeNickNameAndPhoto();
            }
        });
    }

    /**
     * First step of the save chain started by saveButton: sends the company as a query parameter
     * on an empty-bodied PUT to user/setcompany.
     */
    private void changeCompany(){

        KeyboardUtils.hideKeyboard(et_NickName);
        KeyboardUtils.hideKeyboard(et_email);
        KeyboardUtils.hideKeyboard(et_Company);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(AppConfig.getHostUrl() + "user/setcompany").newBuilder();
        urlBuilder.addQueryParameter("company", et_Company.getText().toString());
        String url = urlBuilder.build().toString();
        RequestBody body = RequestBody.create(null, new byte[0]);

        OkHttpClient httpClient = new OkHttpClient();
// 构建请求
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                // 获取响应体

                if (responseString.toLowerCase().equals("true")) {


                } else if (responseString.toLowerCase().equals("false")) {

                } else {
                    Toaster.show(responseString);
                }
                // Continues to changeEmail whatever the reply, so each save reaches all three
                // update calls unless one fails at the transport level.
                changeEmail();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The 1000 ms passed to ClickUtil.disableView applies to every branch, including
        // saveButton, which starts the save chain.
        ClickUtil.disableView(v, 1000); // 禁用按钮
        if (v.getId() == R.id.ivHead) {

            openPhotos();

        }else if (v.getId() == R.id.phoneView) {

            startActivity(ChangeMobileActivity.class);

        }else if (v.getId() == R.id.saveButton) {

            changeCompany();

        }

    }



    /**
     * Asks for camera, storage-write and media-image permissions through XXPermissions with
     * PermissionInterceptor attached.
     */
    public void openPhotos(){
        XXPermissions.with(this)
                // 申请多个权限
                .permission("android.permission.CAMERA")
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                        .permission("android.permission.READ_MEDIA_IMAGES")
                // 设置权限请求拦截器（局部设置）
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        // The selector opens only when every requested permission is granted; a
                        // partial grant returns without action. It is set to single selection with
                        // camera use and a 1:1 crop, so the result is a square image.
                        if (!allGranted) {
                            return;
                        }
                        // Image selector
                        ImageSelector.builder()
                                .useCamera(true) // Set whether use camera
                                .setCrop(true)
                                .setCropRatio(1)
                                .setSingle(true) // Set whether single mode is supported   Set whether use single selection mode
                                .canPreview(false) //Set whether to support preview
                                .start(EditActivity.this, REQUEST_CODE); // Open the selector to select pictures
                    }
                });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CODE is handled; if no Intent comes back, nothing is compressed or
        // uploaded.
        switch (requestCode) {

            case REQUEST_CODE:
                if (data != null) {
                    ArrayList<String> images = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT);

                    compressAndUpload(images);
                }
                break;
        }
    }

    private void compressAndUpload(ArrayList<String> images) {
        // Luban leaves files under 500 KB uncompressed (ignoreBy 500) and hands the resulting file
        // to onSuccess.
        Luban.with(getContext())
                .load(images)
                .ignoreBy(500)
                .setCompressListener(new OnCompressListener() {
                    @Override public void onStart() {
                    }

                    @Override public void onSuccess(File file) {

                        // The upload and the local preview start together, so ivHead shows the
                        // picked image before the server replies, using the same 30-pixel rounded
                        // crop as updateUI.
                        upload(file);
                        RequestBuilder<Drawable> builder = Glide.with(EditActivity.this).load(file).transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(30)));
                        builder.into(ivHead);
                    }

                    @Override public void onError(Throwable e) {
                    }
                }).launch();

    }

    /**
     * Posts the file as multipart form data to file/upload, with dir=images and a file part typed
     * image/jpeg.
     */
    public void upload(File file) {
        Timber.d("图片的名字" + file.getName());
        OkHttpClient httpClient = new OkHttpClient();

        RequestBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("dir", "images")
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();


        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + "file/upload").post(multipartBody)
                .header("Authorization", "Bearer "+DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Timber.d("上传失败");


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 获取响应体
                String responseString = response.body().string();
                if(response.isSuccessful()) {
                    Timber.d("上传成功处理");
                    if (responseString != null && !responseString.isEmpty()) {
                        // The reply body is the stored file name, turned into a full address: a
                        // reply of a.jpg gives the host URL followed by StaticFiles/images/a.jpg.
                        // Both photoUrl and DataCenter.userInfo.Photo take it, but the server
                        // profile changes only when the next save sends photoUrl.
                        photoUrl = AppConfig.getHostUrl()+"StaticFiles/images/" + responseString;
                        DataCenter.userInfo.Photo = AppConfig.getHostUrl()+"StaticFiles/images/" + responseString;
                    } else {
                        Toaster.show( "no data");
                    }

                }

            }
        });


    }



}

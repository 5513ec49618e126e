/*
 * Gathers a repair request for one device handed over in the launching intent and posts it to the
 * server as JSON. The user picks a problem category from a two-level list parsed from a bundled
 * JSON asset: the first picker's choice fills the second, and the second's choice is kept in
 * mQuestionNode. Chosen photos are compressed and uploaded one by one to the file endpoint, and
 * each returned name is appended to imgs and shown in the grid. On submit, imgs and a video link
 * from the URL field are joined into one comma-separated field, and a successful reply opens the
 * service list screen.
 */
package com.welmenix.jyenergya.page.mine.service.upload;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.page.mine.service.bean.QuestionNode;
import com.welmenix.jyenergya.page.mine.service.choose.ServiceDevice;
import com.welmenix.jyenergya.page.mine.service.list.ServiceListActivity;
import com.welmenix.jyenergya.page.ui.activity.VideoPlayActivity;
import com.welmenix.jyenergya.page.ui.activity.VideoSelectActivity;
import com.welmenix.jyenergya.permissions.PermissionInterceptor;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.GridSpacingItemDecoration;
import com.welmenix.jyenergya.util.LanguageUtils;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hjq.base.BaseAdapter;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.Toaster;
import com.hjq.widget.layout.SettingBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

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

public class UpLoadRepairActivity extends AppActivity implements BaseAdapter.OnItemClickListener {


    /**
     * Request codes passed to the image selector and the video picker; onActivityResult tells the
     * two results apart by them, so they must stay different.
     */
    private static final int REQUEST_CODE = 17;
    private static final int REQUEST_CODE_PICK_VIDEO = 34;

    // 初始化控件
    RecyclerView recyclerView;

    /**
     * spanCount is the grid's column count, given both to GridLayoutManager and to the spacing
     * decoration in initGridList.
     */
    int spanCount = 3;
    /**
     * spacing and includeEdge are passed unchanged, together with spanCount, to
     * GridSpacingItemDecoration in initGridList.
     */
    int spacing = 30;
    boolean includeEdge = false;
    /***
     * 输入框内容
     */
    EditText etUrl;
    EditText etSN;
    EditText etDeviceName;
    EditText etContactName;
    EditText etContactPhone;
    EditText etContactAddress;
    EditText etContactEmail;
    EditText etOrderId;

    private UploadImageAdapter mAdapter;
    /**
     * Holds the name returned by the upload endpoint for each compressed photo, in the order
     * responses arrive. The grid adapter shows it and submit joins it into the "images" field.
     * Nothing here removes entries.
     */
    List<String> imgs = new ArrayList<>(); // 图片
    /**
     * Holds at most one entry. uploadMovie clears it before adding the returned name, and submit
     * clears it again and refills it only from the URL field.
     */
    List<String> movies = new ArrayList<>(); // 视频

    TextView tvNums;

    EditText etDesc;
    //提交按钮
    Button uploadButton;

    private OptionsPickerView secondOptions;
    private OptionsPickerView firstOptions;

    SettingBar questionTypeBar;
    /**
     * Starts as a fresh node. Submit is refused while its value is null, and the second picker
     * replaces it with the chosen sub-category.
     */
    private QuestionNode mQuestionNode = new QuestionNode();

    private ConstraintLayout vedioLL;  // 视频显示面板

    /**
     * Set only after a picked video's content Uri resolves to a file path; the ivMovie click
     * builds the file to play from it.
     */
    private String mFilePath;
    private VideoSelectActivity.VideoBean mVideoBean;

    /**
     * Replaced by the list parsed from question.json. secondList is replaced by the children of
     * whichever top-level node the first picker returns.
     */
    List<QuestionNode> firstList = new ArrayList<>();  //异常问题第一主列表
    List<QuestionNode> secondList = new ArrayList<>();  //第二列表
    ServiceDevice serviceDevice;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_up_load_repair;
    }

    @Override
    protected void initView() {
        etUrl = findViewById(R.id.urlEditText);
        tvNums = findViewById(R.id.tvNums);
        questionTypeBar = findViewById(R.id.questionTypeBar);
        etContactEmail = findViewById(R.id.etContactEmail);
        etContactAddress = findViewById(R.id.etContactAddress);
        etContactPhone = findViewById(R.id.etContactPhone);
        etContactName = findViewById(R.id.etContactName);
        etDeviceName = findViewById(R.id.etDeviceName);
        etSN = findViewById(R.id.etSN);
        etOrderId = findViewById(R.id.etOrderId);

        etDesc = findViewById(R.id.etDesc);
        uploadButton = findViewById(R.id.uploadButton);
        vedioLL = findViewById(R.id.vedioLL);
        // Builds both pickers as well. If reading or parsing the asset throws, firstOptions stays
        // null, which the questionTypeBar click checks for.
        loadQuestion();  // 将数据进行加载
        // The device chosen on the previous screen. initData fills the name and SN fields from it,
        // and submit sends its Type and ResourceId.
        serviceDevice = (ServiceDevice) getIntent().getSerializableExtra("device_key");
        initGridList();
        setOnClickListener(R.id.tvChoosePhoto, R.id.ivMovie, R.id.uploadButton, R.id.questionTypeBar);


    }

    @Override
    protected void initData() {
        // Contact fields are prefilled from the stored user profile, and the address starts empty.
        // This reads serviceDevice, so initView must already have run.
        etContactName.setText(DataCenter.userInfo.NickName);

        etContactAddress.setText("");
        etContactPhone.setText(DataCenter.userInfo.Phone);
        etContactEmail.setText(DataCenter.userInfo.Email);
        etDeviceName.setText(serviceDevice.Name);
        etSN.setText(serviceDevice.ResourceId);

        InputTextManager.with(this)
                .addView(etDesc)
                .addView(etDeviceName).setMain(etSN)
                .addView(etContactName)
                .addView(etContactPhone).addView(etContactEmail)
                .setMain(uploadButton)
                .build();

        etDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 每次文本变化时调用
                tvNums.setText(String.format("%d/1000", s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Parses the bundled question.json into the top-level category list with Gson, then builds the
     * two pickers. Any exception is printed and swallowed, leaving firstList as it was.
     */
    void loadQuestion() {
        try {
            // 打开 assets 目录下的 JSON 文件
            InputStream inputStream = getAssets().open("question.json");
            InputStreamReader reader = new InputStreamReader(inputStream);
            // 创建 Gson 对象
            Gson gson = new Gson();
            // 定义一个 TypeToken 对象来描述要反序列化的类型
            Type type = new TypeToken<List<QuestionNode>>() {
            }.getType();
            // 使用 Gson 的 fromJson 方法将 JSON 转换为 List<QuestionNode> 对象
            firstList = gson.fromJson(reader, type);
            // Both pickers are built before any selection can happen, because the first picker's
            // listener loads and shows secondOptions.
            initFirstView();
            initSecondView();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the top-level picker over firstList. On confirm, the selected index picks the node
     * whose children become secondList, and the second picker is loaded with them and opened; for
     * example, choosing the third entry gives options1 = 2 and shows firstList.get(2).children.
     */
    protected void initFirstView() {
        // 初始化问题类型选择器
        firstOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
               secondList = firstList.get(options1).children;

               secondOptions.setPicker(secondList);
               secondOptions.show();

            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        TextView tvFinish = v.findViewById(R.id.tv_finish);
                        TextView tvCancel = v.findViewById(R.id.tv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                firstOptions.returnData();
                                firstOptions.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                firstOptions.dismiss();
                            }
                        });
                    }
                })
                .isDialog(false)
                .setOutSideCancelable(false)
                .build();

        // 将问题数据添加到选择器中
        firstOptions.setPicker(firstList);
    }



    /**
     * Builds the sub-category picker. It starts with an empty secondList and gets its real items
     * from the first picker. On confirm, it labels questionTypeBar with the chosen node's Chinese
     * or English text, depending on the current language, and keeps that node in mQuestionNode for
     * submit.
     */
    protected void initSecondView() {
        // 初始化问题子类型选择器

        secondOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                if(LanguageUtils.isCurrentLanguageChinese(getContext()))
                    questionTypeBar.setRightText(secondList.get(options1).text.zh);
                else
                    questionTypeBar.setRightText(secondList.get(options1).text.en);
                mQuestionNode = secondList.get(options1); //记录当前选中问题

            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        TextView tvFinish = v.findViewById(R.id.tv_finish);
                        TextView tvCancel = v.findViewById(R.id.tv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // returnData delivers the selection to the onOptionsSelect
                                // listener above before the picker is dismissed.
                                secondOptions.returnData();
                                secondOptions.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                secondOptions.dismiss();
                            }
                        });
                    }
                })
                .isDialog(false)
                .setOutSideCancelable(false)
                .build();

        // 将问题数据添加到选择器中
        secondOptions.setPicker(secondList);
    }


    /**
     * Puts image names first, then videos, separated by commas; for example, ["a", "b"] and ["m"]
     * give "a,b,m", and two empty lists give an empty string.
     */
    public String combineLists(List<String> imgs, List<String> movies) {
        // 创建一个新的列表，包含所有元素
        List<String> combinedList = new ArrayList<>();
        combinedList.addAll(imgs);
        combinedList.addAll(movies);

        // 使用String.join()将列表中的元素合并为一个字符串
        return String.join(",", combinedList);
    }


    @Override
    public void onClick(View view) {
        //防连点
        super.onClick(view);
        ClickUtil.disableView(view, 500);
        // The category row opens the first picker only if loadQuestion managed to build it.
        if (view.getId() == R.id.questionTypeBar) {
            if (firstOptions != null) {
                firstOptions.show();
            }

        } else if (view.getId() == R.id.uploadButton) {


            // A request without a chosen sub-category is not sent.
            if (mQuestionNode.value == null) {
                Toaster.show(R.string.choose_question_alert);
                return;
            }
            // Rebuilds movies from the URL field alone. The trimmed text is kept only when it
            // contains "https:", so any other text is dropped without a message.
            movies.clear();
            if (!etUrl.getText().toString().isEmpty()) {
                if (etUrl.getText().toString().contains("https:")) {
                    movies.add(etUrl.getText().toString().trim());
                }
            }

            // The progress dialog opens before the request, and both network callbacks close it.
            showDialog();
            // 提交售后工单
            String attachments = combineLists(imgs, movies);
            System.out.println(attachments);
            OkHttpClient client = new OkHttpClient();
            JsonObject json = new JsonObject();
            json.addProperty("userName", etContactName.getText().toString());
            json.addProperty("userPhone", etContactPhone.getText().toString());
            json.addProperty("userAddr", etContactAddress.getText().toString());
            json.addProperty("userEmail", etContactEmail.getText().toString());
            // category carries the chosen node's value. name and resourceId come from
            // serviceDevice as passed in the intent.
            json.addProperty("category", mQuestionNode.value);
            json.addProperty("name", serviceDevice.Type);
            json.addProperty("resourceId", serviceDevice.ResourceId);
            json.addProperty("orderId", etOrderId.getText().toString());
            json.addProperty("images", attachments);
            json.addProperty("desc", etDesc.getText().toString());

            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), new Gson().toJson(json));
            // Endpoint is the host URL, then "mnt/", the product id and "/aftersaleorder",
            // authorised with the bearer token held in DataCenter.
            Request request = new Request.Builder()
                    .url(AppConfig.getHostUrl()+"mnt/" + AppConfig.PID + "/aftersaleorder")
                    .post(body)
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();
            // OkHttp runs these callbacks on its own background thread. A failed call only closes
            // the dialog.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hideDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideDialog();
                    // The body is read before the status check. On success, the toast appears only
                    // for a non-empty body, but the service list opens either way. Otherwise, the
                    // raw body text is shown as the message.
                    String result = response.body().string();
                    if (response != null && response.isSuccessful()) {
                        if (result != null && !result.isEmpty()) {
                            Toaster.show(R.string.upload_success);
                        }
                        Intent intent = new Intent(UpLoadRepairActivity.this, ServiceListActivity.class);
                        startActivity(intent);

                    } else {
                        Toaster.show(result);
                    }
                }
            });

        } else if (view.getId() == R.id.tvChoosePhoto) {
            // Camera, storage-write and media-image permissions are requested together, and the
            // picker opens only when every one is granted.
            XXPermissions.with(this)
                    //申请摄像头权限
                    .permission(Manifest.permission.CAMERA)
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .permission(Manifest.permission.READ_MEDIA_IMAGES)
                    // 设置权限请求拦截器（局部设置）
                    .interceptor(new PermissionInterceptor())
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (!all) {
                                return;
                            }
                            // Photos are capped at 9, and the selector allows only the remainder;
                            // for example, with 4 uploaded, up to 5 more can be picked. imgs grows
                            // only as each upload response arrives, so uploads still in progress
                            // are not counted.
                            if (imgs.size() < 9) {
                                ImageSelector.builder()
                                        .useCamera(true) // 设置是否使用拍照
                                        .setSingle(false)  //设置是否单选
                                        .canPreview(true) //是否可以预览图片，默认为true
                                        .setMaxSelectCount(9 - imgs.size()) // 图片的最大选择数量，小于等于0时，不限数量。
                                        .start(UpLoadRepairActivity.this, REQUEST_CODE); // 打开相册
                            } else {
                                Toaster.show("You can upload a maximum of 9 images");
                            }

                        }
                    });
        } else if (view.getId() == R.id.ivMovie) {
            // Plays the locally picked video file from mFilePath in landscape.
            new VideoPlayActivity.Builder()
                    .setVideoTitle("")
                    .setVideoSource(new File(mFilePath))
                    .setActivityOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    .start(getActivity());
        }
    }


    /**
     * 文件列表
     */
    public void initGridList() {

        // Lays uploaded photos out in a spanCount-column grid. The adapter is bound to imgs, and
        // item taps go to onItemClick.
        recyclerView = findViewById(R.id.rv_main);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        //创建GridLayoutManager实例，绑定Activiy的上下文
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

        mAdapter = new UploadImageAdapter(this);
        mAdapter.setOnItemClickListener(this);

        recyclerView.setAdapter(mAdapter);

        // updateUI sets imgs on the adapter again and refreshes it after each upload.
        mAdapter.setData(imgs);

    }


    public void updateUI() {
        mAdapter.setData(imgs);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping a photo in the grid does nothing.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Photo result: the selected paths are compressed and uploaded, and the grid is made
        // visible. resultCode is not checked; only a missing Intent stops processing.
        if (requestCode == REQUEST_CODE && data != null) {
            // 压缩选中的图片后上传
            compressAndUpload(data.getStringArrayListExtra(ImageSelector.SELECT_RESULT));
            recyclerView.setVisibility(View.VISIBLE);

        } else if (requestCode == REQUEST_CODE_PICK_VIDEO && data != null) {
            // Get the Uri of the selected file
            Uri uri = data.getData();

            // Ensure the video file is selected
            if (uri != null) {

                // Video result: the content Uri is turned into a file path. Only when a path is
                // found is it kept in mFilePath and uploaded.
                String filePath = getPathFromUri(uri);

                // Now we have the file path, we can upload it
                if (filePath != null) {
                    mFilePath = filePath;
                    File videoFile = new File(filePath);
                    uploadMovie(videoFile);
                }

            }
        }


    }

    /**
     * Queries MediaStore's DATA column for the Uri and returns the value from the first row. It
     * returns null when the query gives no cursor or no rows. The cursor is closed in the finally
     * block even if reading throws, and getColumnIndexOrThrow throws when the column is absent.
     */
    private String getPathFromUri(Uri uri) {
        String[] projection = {MediaStore.Video.Media.DATA};
        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        String filePath = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    filePath = cursor.getString(index);
                }
            } finally {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Luban compresses each selected image, passing files of 1000 KB or less through unchanged.
     * Each file it reports successfully is uploaded as its own request. Compression errors are
     * ignored, so a failed image simply never appears in the grid.
     */
    private void compressAndUpload(ArrayList<String> selected) {
        Luban.with(getContext())
                .load(selected)
                .ignoreBy(1000)/* 设置忽略压缩图片的大小 单位KB */
                .setCompressListener(new OnCompressListener() {
                    //监听回调
                    @Override
                    public void onStart() {
                        // 压缩开始前调用
                    }

                    @Override
                    public void onSuccess(File file) {
                        // 压缩成功后调用，上传压缩后的图片文件
                        upload(file);

                    }

                    @Override
                    public void onError(Throwable e) {
                        // 当压缩过程出现问题时调用
                    }
                }).launch();    //启动压缩
    }


    /**
     * Sends one image as a multipart form, with dir set to "images" and the file part typed
     * image/jpeg, to the host's file/upload endpoint with the bearer token. The response body is
     * taken as the stored file name. Failures and unsuccessful statuses are only logged or
     * ignored.
     */
    public void upload(File file) {
        // Create a Handler associated with the main thread's Looper
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        Timber.d("图片的名字" + file.getName());

        // Create OkHttpClient instance
        OkHttpClient client = new OkHttpClient();

        // Build the request body
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("dir", "images")
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();

        // Build the request
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl()+"file/upload")
                .post(requestBody)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // Enqueue the request
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Handle failures (e.g., no network connection)
                Timber.d("上传失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Handle the response
                String result = response.body().string();
                if (response.isSuccessful()) {
                    // Handle a successful response
                    Timber.d("上传成功处理");
                    if (result != null && !result.isEmpty()) {
                        // This string is later appended to the static-images base in
                        // UploadImageAdapter and sent in the "images" field. It is added on the
                        // main thread, where the adapter reads the list, with the UI update.
                        mainHandler.post(() -> {
                            imgs.add(result);
                            updateUI();
                        });

                    } else {
                        Toaster.show("no data");
                    }
                }
            }
        });
    }


    /**
     * 上传视频
     */
    public void uploadMovie(File file) {
        // Create a Handler associated with the main thread's Looper
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        Timber.d("视频的名字: " + file.getName());

        // Create OkHttpClient instance
        OkHttpClient client = new OkHttpClient();

        // Build the request body
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("dir", "images")
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("video/mp4"), file))
                .build();

        // Build the request
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl()+"file/upload")
                .post(requestBody)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // Enqueue the request
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Handle failures (e.g., no network connection)
                Timber.d("上传失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Handle the response
                String result = response.body().string();
                if (response.isSuccessful()) {
                    // Handle a successful response
                    Timber.d("上传成功处理");
                    if (result != null && !result.isEmpty()) {
                        // Kept and shown on the main thread, where submit reads the list
                        mainHandler.post(() -> {
                            movies.clear();
                            movies.add(result);
                            updateMovieUI();
                        });
                    } else {
                        Toaster.show("no data");
                    }
                } else {
                    // Handle the unsuccessful response
                    Timber.d("上传失败: " + response.message());
                }
            }
        });
    }

    /**
     * Shows the video panel when movies holds exactly one entry; nothing here hides it again.
     */
    public void updateMovieUI() {
        if (movies.size() == 1) {
            vedioLL.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Opens the system picker for any video type. The chosen item comes back to onActivityResult
     * under REQUEST_CODE_PICK_VIDEO.
     */
    public void addVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        // Start the activity with the intent
        startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
    }


}

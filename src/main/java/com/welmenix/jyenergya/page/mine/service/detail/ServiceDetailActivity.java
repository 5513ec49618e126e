/*
 * Shows one after-sales service order, looked up by the serial passed in the launching intent's
 * "SeralID" extra. initView binds the views and click targets; initData sets the four progress
 * steps and the image grid, then calls queryDetail. queryDetail runs a GET filtered by that
 * serial, flattens the nested reply into mList on the main thread, and calls updateUI, which fills
 * the screen only when exactly one order came back. The close and reopen buttons send a PUT that
 * changes the status of the first loaded order, and they move the step view when the server
 * reports success. Every request carries DataCenter.accessToken as a bearer token.
 */
package com.welmenix.jyenergya.page.mine.service.detail;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.mine.service.list.ServiceBean;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.GridSpacingItemDecoration;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.base.BaseAdapter;
import com.hjq.toast.Toaster;
import com.hjq.widget.layout.SettingBar;
import com.shuhart.stepview.StepView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

public class ServiceDetailActivity extends AppActivity implements BaseAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private ImageView ivMovie;
    private StepView stepView;
    /**
     * clVedio and vedioLL are always shown or hidden together, depending on whether updateUI found
     * any video link.
     */
    private ConstraintLayout clVedio,vedioLL;
    /**
     * tvLog shows the order's log, one line per inner log array; tvClose and tvReOpen send the
     * status changes.
     */
    private TextView tvClose,tvReOpen,tvLog;
    private TextView nameLabel,subTypeLabel,detailLabel,tvDesc;
    private ServiceDetailAdapter mAdapter;
    private SettingBar deviceName,deviceSN,deviceOrderId,contactUs,contactPhone,contactAddress,contactEmail;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_service_detail;
    }
    int spanCount = 3; //列数
    int spacing = 30;  //间隔
    boolean includeEdge = false; //是否包含边距
    /**
     * imgs is handed to the adapter in initGridList; updateUI appends image names here and then
     * notifies the adapter.
     */
    List<String> imgs = new ArrayList<>();
    /**
     * movies holds the https links that are not image files; the play image opens a link only when
     * there is exactly one.
     */
    List<String> movies = new ArrayList<>();


    @Override
    protected void initView() {
        stepView = findViewById(R.id.step_view);
        ivMovie = findViewById(R.id.ivMovie);
        clVedio = findViewById(R.id.clVedio);
        tvLog = findViewById(R.id.tvLog);
        nameLabel= findViewById(R.id.nameLabel);
        subTypeLabel = findViewById(R.id.subTypeLabel);
        detailLabel=findViewById(R.id.detailLabel);
        tvDesc = findViewById(R.id.tvDesc);
        vedioLL=findViewById(R.id.vedioLL);
        deviceName = findViewById(R.id.deviceName);
        deviceSN = findViewById(R.id.deviceSN);
        deviceOrderId=  findViewById(R.id.deviceOrderId);
        contactUs = findViewById(R.id.contactUs);
        contactPhone=  findViewById(R.id.contactPhone);
        contactAddress = findViewById(R.id.contactAddress);
        contactEmail = findViewById(R.id.contactEmail);
        tvClose = findViewById(R.id.tvClose);
        tvReOpen = findViewById(R.id.tvReOpen);
        // Registers the play image and both status buttons so that their taps reach onClick.
        setOnClickListener(R.id.ivMovie,R.id.tvClose,R.id.tvReOpen);



    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        ClickUtil.disableView(view,500);
        if (view.getId() == R.id.ivMovie){
            // With zero or several video links the tap does nothing; a single link is opened with
            // an empty title argument.
            if (movies.size()==1){
                SBTitleActivity.start(getActivity(),movies.get(0),"");
            }
        }
        else if (view.getId() == R.id.tvClose && !mList.isEmpty()){
            // Acts on the first order that queryDetail loaded into mList; before that a tap does
            // nothing.
            ServiceBean order = mList.get(0);
            String url;
            // For serial "A1" this gives host + "mnt/" + PID + "/aftersaleorder/A1/set_status",
            // and the next lines append "?status=3".
            url = AppConfig.getHostUrl()+"mnt/" + AppConfig.PID + "/aftersaleorder/"+order.getSerial()+"/set_status";

            HttpUrl httpurl = HttpUrl.parse(url);
            HttpUrl.Builder builder = httpurl.newBuilder();
            // The status number doubles as a step index, as updateUI's
            // stepView.go(order.getStatus()) shows; 3 is the fourth step, the closing label, which
            // is the step shown on success.
            builder.addEncodedQueryParameter("status","3");
            url = builder.build().toString();
            // The PUT carries an empty body, so the requested change is expressed only by the
            // status query parameter.
            RequestBody requestBody = RequestBody.create(null, new byte[0]);
            OkHttpClient client = new OkHttpClient();
            Request request;
            request = new Request.Builder()
                    .url(url)
                    .put(requestBody)
                    .header("Authorization","Bearer "+ DataCenter.accessToken)
                    .header("Content-Type","application/json; charset=utf-8")
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so its text is captured here on OkHttp's
                    // callback thread and then used inside the UI runnable.
                    String result = response.body().string();

                    // The callback runs off the main thread, so the step view and the toast are
                    // touched only inside runOnUiThread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // onResponse fires for any HTTP status the server returns, so the
                            // step moves only on a success; an error shows the server's text.
                            if (response.isSuccessful()) {
                                stepView.go(3,true);
                                Toaster.show("modify successfully");
                            } else {
                                Toaster.show(SafetyUtils.safeGet(result));
                            }


                        }
                    });

                }
            });

        }
        else if (view.getId() == R.id.tvReOpen && !mList.isEmpty()){
            // Mirrors the close branch, except that it sends status 1 and moves the step view to
            // index 1, the processing label.
            ServiceBean order = mList.get(0);
            String url;
            url = AppConfig.getHostUrl()+"mnt/" + AppConfig.PID + "/aftersaleorder/"+order.getSerial()+"/set_status";

            HttpUrl httpurl = HttpUrl.parse(url);
            HttpUrl.Builder builder = httpurl.newBuilder();
            // Status 1 matches step index 1, the second label set in initData.
            builder.addEncodedQueryParameter("status","1");
            url = builder.build().toString();
            RequestBody requestBody = RequestBody.create(null, new byte[0]);
            OkHttpClient client = new OkHttpClient();
            Request request;
            request = new Request.Builder()
                    .url(url)
                    .put(requestBody)
                    .header("Authorization","Bearer "+ DataCenter.accessToken)
                    .header("Content-Type","application/json; charset=utf-8")
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccessful()) {
                                Toaster.show("modify successfully");
                                stepView.go(1,true);
                            } else {
                                Toaster.show(SafetyUtils.safeGet(result));
                            }
                        }
                    });
                }
            });

        }

    }

    @Override
    protected void initData() {

        // The list order fixes the step indexes: 0 submitted, 1 processing, 2 resolved, 3 closing;
        // these are the values passed to stepView.go.
        steps.add(getString(R.string.submitted));
        steps.add(getString(R.string.processing));
        steps.add(getString(R.string.resolved));
        steps.add(getString(R.string.closing));
        stepView.setSteps(steps);

        // The steps and the adapter must exist before queryDetail runs, because updateUI calls
        // stepView.go and mAdapter.notifyDataSetChanged.
        initGridList();
        queryDetail();
    }

    private int START_STEP = 0;
    /**
     * Filled once in initData with the four step labels.
     */
    private List<String> steps = new ArrayList<>();
    public void initGridList(){
        recyclerView = findViewById(R.id.rv_main);
        //设置布局管理器
        //借用GridLayoutManager实现
        GridLayoutManager layoutManager=new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        //设置分割线
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount,spacing,includeEdge));
        //设置Adapter
        mAdapter = new ServiceDetailAdapter(this);
        mAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(mAdapter);
        // The grid starts with the still-empty imgs list; entries appear after updateUI appends to
        // it.
        mAdapter.setData(imgs);
    }



    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
    }

    private List<ServiceBean> mList = new ArrayList<>();
    /**
     * Wraps the serial in a one-element filter array and percent-encodes it; serial "ABC" gives
     * base + "?filter=%5B%7B%22k%22%3A%22serial%22..." ending in "%22ABC%22%7D%5D".
     */
    public static String buildUrl(String base, String serial) {
        String filterJson = "[{\"k\":\"serial\",\"c\":\"=\",\"v\":\"" + serial + "\"}]";
        return base + "?filter=" + Uri.encode(filterJson);
    }

    private void queryDetail(){
        showDialog();
        String url;
        url = AppConfig.getHostUrl()+"mnt/" + AppConfig.PID + "/aftersaleorder";
        // The serial comes from the intent extra keyed "SeralID", spelled exactly as the launching
        // code must use it.
        String newUrl = buildUrl(url, getIntent().getStringExtra("SeralID"));

        // The handler lets the parsed orders be applied on the main thread, where mList and the
        // views are read.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // 构建请求
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(newUrl)
                .get()
                .header("Authorization","Bearer "+ DataCenter.accessToken)
                .header("Content-Type","application/json; charset=utf-8")
                .build();

        // 发起异步请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
               // The dialog opened by showDialog is dismissed on failure as well as on a response.
               hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideDialog();
                String responseText = response.body().string();
                // A non-2xx reply shows the server's text and leaves mList and the screen
                // unchanged.
                if (!response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(responseText));
                    return;
                }
                // An empty 2xx body is reported as "no data" before Gson ever sees it.
                if (responseText.isEmpty()) {
                    Toaster.show("no data");
                    return;
                }
                Gson gson = new Gson();
                // The reply is a list of lists of orders. It is flattened into a new list, which
                // replaces mList on the main thread, where the screen reads it.
                Type type = new TypeToken<List<List<ServiceBean>>>(){}.getType();
                List<List<ServiceBean>> groups = gson.fromJson(responseText, type);
                List<ServiceBean> orders = new ArrayList<>();
                for (List<ServiceBean> group : groups) {
                    for (ServiceBean order : group) {
                        orders.add(order);
                    }
                }
                mainHandler.post(()->{
                    // mList is replaced whole rather than appended to, so a repeated query does
                    // not stack old orders.
                    mList.clear();
                    mList.addAll(orders);
                    updateUI();
                });
            }
        });

    }


    public void updateUI(){
        // Zero orders, or more than one match for the serial, leave every field unfilled.
        if (mList.size()==1){
            ServiceBean order = mList.get(0);

            String images = order.getImages();

            // 图片文件名进图片列表，其余 https 链接视为视频
            for (String c : images.split(",")) {
                if (c.trim().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$")){
                    imgs.add(c.trim());
                }else if (c.trim().toLowerCase().contains("https:")){
                    movies.add(c.trim());
                }
            }
            // The adapter is notified after the appends, so the grid picks up the new image names.
            mAdapter.notifyDataSetChanged();
            nameLabel.setText(order.getName());
            subTypeLabel.setText("Serial:"+order.getSerial());
            detailLabel.setText(order.getCreateTime());
            // The order's status is used directly as the step index, so 0–3 maps onto the four
            // labels set in initData.
            stepView.go(order.getStatus(),true);
            tvDesc.setText(order.getDesc());
            if (movies.size()==0){
                clVedio.setVisibility(View.GONE);
                vedioLL.setVisibility(View.GONE);
            }else {
                clVedio.setVisibility(View.VISIBLE);
                vedioLL.setVisibility(View.VISIBLE);
            }
            // With no image names the grid is hidden rather than left as an empty area.
            if (imgs.size()==0){
                recyclerView.setVisibility(View.GONE);
            }else {
                recyclerView.setVisibility(View.VISIBLE);
            }
            deviceName.setRightText(order.getName());
            deviceSN.setRightText(order.getResourceId());
            deviceOrderId.setRightText(order.getOrderId());

            contactUs.setRightText(order.getUserName());
            contactPhone.setRightText(order.getUserPhone());
            contactAddress.setRightText(order.getUserAddr());
            contactEmail.setRightText(order.getUserEmail());

            // A blank log shows the shared "no more data" text instead of being parsed.
            if (order.getLog().trim().length()==0){
                tvLog.setText(R.string.common_no_more_data);
            }else {
                try {
                    // The log is a JSON array of arrays; for [["a","b"],["c"]], join quotes each
                    // string, and stripping the quotes gives "a, b", then "c" on a new line.
                    JSONArray array = new JSONArray(order.getLog().trim());

                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray inner = array.getJSONArray(i);
                        // The replace removes every double quote, including any inside a logged
                        // value.
                        String joined = inner.join(", ").replace("\"","");
                        sb.append(joined);
                        if (i < array.length() - 1) {
                            sb.append("\n");
                        }
                    }
                    tvLog.setText(sb.toString());
                } catch (Exception e ){
                    e.printStackTrace();
                }
            }


        }
    }
}

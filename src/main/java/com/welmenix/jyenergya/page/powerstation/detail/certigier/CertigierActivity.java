/*
 * Lets the user give one of two roles, manager or ordinary member, to a phone number on a station,
 * and sends that choice to the server. initView reads the station id, phone and current role from
 * the launching intent. initData builds the two rows, preselected from that role, and hands them
 * to CertigierAdapter. onItemClick keeps one row selected and updates right, and onRightClick
 * posts it through authorize. On a server reply of "0" the page closes with RESULT_OK.
 */
package com.welmenix.jyenergya.page.powerstation.detail.certigier;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.util.DividerItemDecoration;
import com.hjq.base.BaseAdapter;
import com.hjq.toast.Toaster;
import com.hjq.widget.layout.WrapRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CertigierActivity extends AppActivity implements BaseAdapter.OnItemClickListener {

    private CertigierAdapter adapter;
    /**
     * The two rows in fixed order: index 0 is manager and index 1 is member; onItemClick turns the
     * clicked index back into right.
     */
    private List<CertigierItem> chooseList = new ArrayList<>();

    WrapRecyclerView recyclerView;

    private String powerId = "";
    private String phone = "";
    // 0 , 默认没有选中， 1 管理员，2 普通成员
    private int right = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_certigier;
    }

    @Override
    protected void initView() {
        powerId = getIntent().getStringExtra("powerId");
        phone = getIntent().getStringExtra("phone");
        // A missing extra gives 0, meaning no role is chosen yet, and onRightClick then refuses to
        // send.
        right = getIntent().getIntExtra("right", 0 );
        recyclerView = findViewById(R.id.recyclerView);
    }

    @Override
    protected void initData() {
        // 根据传入的 right 设置默认的选中
        Boolean managerChosen = false;
        // memberChosen starts true so case 2 needs no change, while every other case clears it;
        // e.g. right 1 gives manager true and member false, and right 0 or 7 leaves both rows
        // unselected.
        Boolean memberChosen = true;
        switch (right) {
            case 0:
                memberChosen = false;
                break;
            case 1:
                managerChosen = true;
                memberChosen = false;
                break;
            case 2:
                break;
            default:
                memberChosen = false;
                break;
        }
        // The manager row must be added first, because onItemClick maps position 0 to right 1 and
        // any other position to right 2.
        chooseList.add(new CertigierItem(getString(R.string.manager), getString(R.string.manager_alert), managerChosen));
        chooseList.add(new CertigierItem(getString(R.string.member), getString(R.string.member_alert), memberChosen));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL, R.drawable.divider_dots));
        adapter = new CertigierAdapter(this);
        adapter.setOnItemClickListener(this);
        adapter.setData(chooseList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        // Stops the request until a row has been picked; right stays 0 only while no row is
        // selected.
        if (right == 0 ) {
            Toaster.show(R.string.please_choose_right);
            return;
        }

        authorize();
    }

    private void authorize() {
        // Station id, phone and role all travel in the query string, so the POST itself carries no
        // data.
        String url = AppConfig.getHostUrl() + "station/authorize?staid=" + powerId + "&userphone=" + phone + "&right=" + right;
        // An empty body, since everything the server needs is already in the URL.
        RequestBody requestBody = RequestBody.create(null, new byte[0]);

        // OkHttp runs enqueue callbacks on a background thread, so this main-thread handler is
        // used to finish the activity.
        Handler handler = new Handler(Looper.getMainLooper());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url)
                .post(requestBody)
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reply body is a bare code: "0" means authorized, "1" means the current user
                // lacks the right, and anything else is shown as a general error.
                String responseStr = response.body().string();
                if (responseStr.equals("0")) {
                    Toaster.show(R.string.certigier_success);
                    handler.post(() -> {
                        finishWithSuccess();
                    });
                } else if (responseStr.equals("1")) {
                    Toaster.show(R.string.user_no_right);
                } else {
                    Toaster.show(R.string.other_error);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    private void finishWithSuccess() {
        // 返回授权成功的结果并关闭页面
        setResult(RESULT_OK, new Intent().putExtra("certigier", "success"));
        finish();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Selects only the clicked row and clears the other; e.g. clicking position 1 leaves row 0
        // unselected and row 1 selected, and sets right to 2.
        for (int i = 0; i < chooseList.size(); i++) {
            CertigierItem item = chooseList.get(i);
            if (i == position) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }

            if (position == 0) {
                right = 1;
            } else {
                right = 2;
            }
        }
        // Both rows are redrawn because the previously selected one must hide its tag as well.
        adapter.notifyDataSetChanged();
    }
}

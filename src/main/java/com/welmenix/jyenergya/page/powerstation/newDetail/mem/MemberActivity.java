/*
 * Shows who belongs to one power station: the owner in a header card, and administrators and
 * ordinary members in two separate lists. initView finds the views and puts a default rounded
 * avatar in the header. initData reads the station from the intent and gives each list its own
 * MemberAdapter. Every onResume fetches the station's users from the server, and updateUI sorts
 * them by Right on the main thread and refreshes both lists. The owner's phone from that reply
 * gates the add button and row taps, so they only act when the signed-in user is the owner.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.mem;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.model.bean.MemberBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.page.powerstation.detail.certigier.CertigierActivity;
import com.welmenix.jyenergya.page.powerstation.detail.query.QueryUserActivity;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.hjq.toast.Toaster;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.Gson;
import com.hjq.base.BaseAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MemberActivity extends AppActivity implements BaseAdapter.OnItemClickListener {
    Button addButton;
    RecyclerView rvManager;
    RecyclerView rvMember;

    ImageView ivheader;
    TextView tvName1;
    TextView tvName2;
    CardView cardViewMan;
    CardView   cardViewMem;

    /**
     * Read from the intent in initData; queryMember and both click handlers read its ResourceId,
     * so a missing extra makes them throw.
     */
    PowerStationBean powerStationBean;

    private MemberAdapter manAdapter;
    private MemberAdapter memAdapter;

    /**
     * updateUI clears and refills these lists in place and then notifies the adapters that were
     * given them in initData.
     */
    private List<MemberBean> managerItems = new ArrayList<>();  //管理员
    private List<MemberBean> memberItems = new ArrayList<>();   //普通成员
    /**
     * Stays empty until a reply contains a member with Right 0, so until then taps are ignored.
     * updateUI never resets it, so a later reply with no owner keeps the previous phone.
     */
    String ownerPhone = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member;
    }

    @Override
    protected void initView() {
        addButton = findViewById(R.id.addButton);
        rvManager = findViewById(R.id.rvManager);
        rvMember = findViewById(R.id.rvMember);

        ivheader = findViewById(R.id.ivheader);
        tvName1 = findViewById(R.id.tvName1);
        tvName2 = findViewById(R.id.tvName2);
        cardViewMan = findViewById(R.id.cardViewMan);
        cardViewMem = findViewById(R.id.cardviewMem);

        // Shows the default icon, center-cropped with 30 px rounded corners, until a reply
        // supplies the owner's photo.
        Glide.with(this)
                .load(R.mipmap.icon_default)  //代码里动态改
                .transform(new MultiTransformation<>(
                        new CenterCrop(),
                        new RoundedCorners(30)))   //设置圆角为30px
                .into(ivheader);

        setOnClickListener(R.id.addButton);
    }

    @Override
    protected void initData() {
        // A missing extra yields null; an extra of another type makes the cast throw.
        powerStationBean = (PowerStationBean) getIntent().getSerializableExtra("key_for_object");

        //管理列表
        manAdapter = new MemberAdapter(getActivity());
        // The activity listens to both lists, and onItemClick tells them apart by the RecyclerView
        // that was tapped.
        manAdapter.setOnItemClickListener(this);
        rvManager.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvManager.setAdapter(manAdapter);
        manAdapter.setData(managerItems);

        //普通用户列表
        memAdapter = new MemberAdapter(getActivity());
        memAdapter.setOnItemClickListener(this);
        rvMember.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMember.setAdapter(memAdapter);
        memAdapter.setData(memberItems);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume means a change made in CertigierActivity or QueryUserActivity
        // shows up when the user returns.
        queryMember();
    }

    private void queryMember() {
        // For a station id of 42 this requests "<host>station/42/users".
        String url = AppConfig.getHostUrl() + "station/" + powerStationBean.ResourceId + "/users";

        // A new client is built for every query.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            // Network failures are ignored: the lists keep their previous contents and no message
            // is shown.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's background thread before the status check, so an
                // error body can be shown as the toast text below. It can only be read once.
                final String membersJson = response.body().string();
                if (response.isSuccessful()) {
                    // View changes must happen on the main thread, so the parsed update is posted
                    // there.
                    MemberActivity.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A screen left before the reply came has nothing to show it on.
                            if (isDestroyed()) {
                                return;
                            }
                            updateUI(membersJson);
                        }
                    });
                } else {
                    // For any non-2xx status, the server's response text is shown as a toast.
                    Toaster.show(SafetyUtils.safeGet(membersJson));
                }
            }
        });
    }

    //从网络获取数据后，更新UI
    private void updateUI(String membersJson) {
        Gson gson = new Gson();
        // The reply is expected to be a JSON array of members. An empty body gives null, which the
        // check below handles, but malformed JSON throws on the main thread.
        MemberBean[] memberBeans = gson.fromJson(membersJson, MemberBean[].class);

        // Clearing first stops repeated resumes from adding the same members twice.
        managerItems.clear();
        memberItems.clear();

        if (memberBeans != null) {
            for (int i = 0; i < memberBeans.length; i++) {
                MemberBean member = memberBeans[i];
                // Right 0 is the owner, 1 an administrator and 2 an ordinary member; other values
                // are dropped. If several members have Right 0, the last one fills the header.
                if (member.Right == 0) {
                    //所有者
                    tvName1.setText(member.NickName);
                    tvName2.setText(member.Company);
                    ownerPhone = member.Phone;
                    String photo = SafetyUtils.safeGet(member.Photo);

                    if (photo.isEmpty()) {
                        Glide.with(this)
                                .load(R.mipmap.icon_default)  //代码里动态改
                                .transform(new MultiTransformation<>(
                                        new CenterCrop(),
                                        new RoundedCorners(30)))   //设置圆角为30px
                                .into(ivheader);
                    } else {
                        // The photo URL is requested with the current access token as a bearer
                        // Authorization header.
                        GlideUrl photoUrl = new GlideUrl(
                                member.Photo,
                                new LazyHeaders.Builder()
                                        .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                                        .build()
                        );
                        Glide.with(this)
                                .load(photoUrl)  //代码里动态改
                                .transform(new MultiTransformation<>(
                                        new CenterCrop(),
                                        new RoundedCorners(30)))   //设置圆角为30px
                                .into(ivheader);
                    }
                } else if (member.Right == 1) {
                    //管理员
                    managerItems.add(member);
                } else if (member.Right == 2) {
                    //普通用户
                    memberItems.add(member);
                }
            }
        }

        // Each card is hidden when its list is empty and shown again once a later reply fills it.
        if (managerItems.isEmpty()) {
            cardViewMan.setVisibility(View.GONE);
        } else {
            cardViewMan.setVisibility(View.VISIBLE);
        }

        if (memberItems.isEmpty()) {
            cardViewMem.setVisibility(View.GONE);
        } else {
            cardViewMem.setVisibility(View.VISIBLE);
        }

        // Both adapters are refreshed because both lists were cleared above.
        memAdapter.notifyDataSetChanged();
        manAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Only the owner can open a member's permission screen; for anyone else the tap does
        // nothing. A null userInfo would throw here.
        if(ownerPhone.equals(DataCenter.userInfo.Phone)){
            MemberBean memberBean;
            // The position indexes the list behind whichever RecyclerView was tapped.
            if (recyclerView == rvManager) {
                memberBean = managerItems.get(position);
            } else {
                memberBean = memberItems.get(position);
            }

            // The permission screen gets the station id and the member's current Right and phone.
            Intent intent = new Intent(getActivity(), CertigierActivity.class);
            intent.putExtra("powerId", powerStationBean.ResourceId);
            intent.putExtra("right", memberBean.Right);
            intent.putExtra("phone", memberBean.Phone);
            // The result is ignored because onResume refetches the members anyway.
            startActivityForResult(intent, (resultCode, data) -> {
            });
        }

    }

    @Override
    public void onClick(View view) {

        ClickUtil.disableView(view, 1000);

        // The add screen opens only for the owner, and it is given the station id and the owner
        // name shown in the header.
        if (view.getId() == R.id.addButton) {
            if(ownerPhone.equals(DataCenter.userInfo.Phone)){
                Intent intent = new Intent(getActivity(), QueryUserActivity.class);
                intent.putExtra("powerId", powerStationBean.ResourceId);
                intent.putExtra("powerOwner", tvName1.getText().toString());
                startActivity(intent);
            }
        }
    }
}

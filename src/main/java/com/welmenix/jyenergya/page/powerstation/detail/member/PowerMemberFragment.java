/*
 * Shows the people of one station in two lists, managers and ordinary members, each backed by its
 * own MemberAdapter. Callers build the fragment through newInstance, which stores the station both
 * in a field and in the arguments. The system recreates the fragment through the empty
 * constructor, and initData then reads the station back from the arguments. The managerItems and
 * memberItems lists are handed to the adapters as their data.
 */
package com.welmenix.jyenergya.page.powerstation.detail.member;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppFragment;
import com.welmenix.jyenergya.model.bean.MemberBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.powerstation.newDetail.mem.MemberAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.List;

public class PowerMemberFragment extends AppFragment<HomeActivity>{

    Button addButton;
    RecyclerView rvManager;
    RecyclerView rvMember;
    ImageView ivheader;
    TextView tvName1;
    TextView tvName2;
    CardView cardViewMan;
    CardView cardViewMem;

    private MemberAdapter manAdapter;
    private MemberAdapter memAdapter;
    // 管理成员数据
    private List<MemberBean> managerItems = new ArrayList<>();
    // 普通成员数据
    private List<MemberBean> memberItems = new ArrayList<>();

    PowerStationBean powerStationBean;
    String ownerPhone = "";
    /**
     * The station this page shows; it is null after a system recreation until initData reads it
     * from the arguments.
     */
    PowerStationBean bean;

    /**
     * The system makes the fragment anew (rotation, process restore) with this constructor; the
     * station then comes back from the arguments in initData.
     */
    public PowerMemberFragment() {
    }

    /**
     * The station is passed in through the constructor, and kept in the arguments too; callers go
     * through newInstance.
     */
    PowerMemberFragment(PowerStationBean bean) {
        this.bean = bean;
        Bundle args = new Bundle();
        // This key must match the one initData reads, or a recreated fragment would have no
        // station.
        args.putSerializable("key_for_object", bean);
        setArguments(args);
    }

    public static PowerMemberFragment newInstance(PowerStationBean bean) {
        return new PowerMemberFragment(bean);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_power_member;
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
        // Loads the default avatar, center-cropped first and then given rounded corners of 30 px.
        // Because of that order, the corners are cut on the already-cropped image.
        Glide.with(this).load(R.mipmap.icon_default).transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(30))).into(ivheader);
        // Registers the add button so its taps reach the fragment's click callback.
        setOnClickListener(R.id.addButton );
    }

    @Override
    protected void initData() {
        // Only the arguments are read here when the constructor did not already set the field.
        if (bean == null && getArguments() != null) {
            bean = (PowerStationBean) getArguments().getSerializable("key_for_object");
        }
        // Each list gets its own adapter, so managers and ordinary members are drawn and updated
        // separately.
        manAdapter = new MemberAdapter(getActivity());
        rvManager.setAdapter(manAdapter);
        manAdapter.setData(managerItems);

        memAdapter = new MemberAdapter(getActivity());
        rvMember.setAdapter(memAdapter);
        memAdapter.setData(memberItems);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Shows one DTU device of a power station as three tab pages: parameters, statistics and alerts.
 * The station and DTU beans come from the launching intent. initView builds the fragments and the
 * pager adapter, and initData then links tab taps to the pager. Swiping is off, so the tabs are
 * the only way to change page.
 */
package com.welmenix.jyenergya.page.powerstation.device.mppt;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.app.AppFragment;
import com.welmenix.jyenergya.model.bean.DtuBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

public class MpptActivity extends AppActivity {
    /**
     * Holds the three page fragments in tab order. The adapter hands out these same instances, so
     * index i here matches tab i of mTitles.
     */
    final List<AppFragment> list = new ArrayList<>();
    private DtuBean dtuBean;
    private PowerStationBean powerStationBean;
    SegmentTabLayout tabLayout;
    ViewPager2 viewPager;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_mppt;
    }


    @Override
    protected void initView() {
        tabLayout = findViewById(R.id.tl_1);
        viewPager = findViewById(R.id.viewPager);

        // Precondition: the launcher puts both beans in the intent under these keys, because
        // dtuBean.Name is read right after.
        powerStationBean = (PowerStationBean) getIntent().getSerializableExtra("key_for_station");
        dtuBean = (DtuBean) getIntent().getSerializableExtra("key_for_dtu");

        setTitle(dtuBean.Name);
        String[] mTitles = {getString(R.string.device_param), getString(R.string.statistics), getString(R.string.alert1)};
        tabLayout.setTabData(mTitles);
        list.add(MpptParamFragment.newInstance(powerStationBean, dtuBean));
        list.add(MpptStatisticsFragment.newInstance(powerStationBean, dtuBean));
        list.add(MpptAlertFragment.newInstance(powerStationBean, dtuBean));
        // With three pages the limit is 2, so all pages stay attached whichever tab is shown.
        viewPager.setOffscreenPageLimit(list.size() - 1);
        // Swiping is off so the pager cannot drift away from the selected tab. Paging happens only
        // through the tab listener set in initData.
        viewPager.setUserInputEnabled(false);
        FragmentStateAdapter fragmentStateAdapter = new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Returns the prebuilt instance rather than a new fragment, so the arguments set
                // by each newInstance go with it.
                return list.get(position);
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        };
        viewPager.setAdapter(fragmentStateAdapter);

    }

    @Override
    protected void initData() {
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Passing false skips the slide animation and jumps straight to the tab's page.
                viewPager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }
}

/*
 * Shows one IED's details as three tabbed pages (device parameters, statistics and alerts) held in
 * a ViewPager2 that the segment tab bar drives. initView reads the station and IED beans from the
 * launching intent, titles the screen with the IED name and builds the three fragments once, each
 * given both beans. initData then ties tab selection to the page shown. Swiping is turned off, so
 * the tabs are the only way to change pages.
 */
package com.welmenix.jyenergya.page.powerstation.device.ied;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.app.AppFragment;
import com.welmenix.jyenergya.model.bean.IedBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

public class IedActivity extends AppActivity {
    SegmentTabLayout tabLayout;
    ViewPager2 viewPager;
    /**
     * Filled once in initView. The adapter hands out these same instances, so positions 0, 1 and 2
     * line up with the tab order of mTitles.
     */
    final List<AppFragment> list = new ArrayList<AppFragment>();
    private PowerStationBean powerStationBean;
    private IedBean iedBean;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ied;
    }

    @Override
    protected void initView() {
        tabLayout = findViewById(R.id.tl_1);
        viewPager = findViewById(R.id.viewPager);
        // Both extras are required, because the beans are dereferenced below with no null check.
        powerStationBean = (PowerStationBean) getIntent().getSerializableExtra("key_for_station");
        iedBean = (IedBean) getIntent().getSerializableExtra("key_for_ied");
        String[] mTitles = {getString(R.string.device_param), getString(R.string.statistics), getString(R.string.alert1)};
        tabLayout.setTabData(mTitles);
        String sUrl = String.format("file:///android_asset/web/index.html#/pages/ied/ied_data?stationId=%s&token=%s&ied=%s&dtu=%s",
                powerStationBean.ResourceId,
                DataCenter.accessToken,
                iedBean.ResourceId,
                iedBean.customDtuNum
        );
        String chartUrl = String.format("file:///android_asset/web/index.html#/pages/ied/ied_link?stationId=%s&token=%s&ied=%s&dtu=%s",
                powerStationBean.ResourceId,
                DataCenter.accessToken,
                iedBean.ResourceId,
                iedBean.customDtuNum
        );
        setTitle(iedBean.Name);
        list.add(IedParamFragment.newInstance(powerStationBean, iedBean));
        list.add(IedStatisticsFragment.newInstance(powerStationBean, iedBean));
        list.add(IedAlertFragment.newInstance(powerStationBean, iedBean));
        // With three pages the limit is 2, which keeps all three pages alive around any current
        // page, so switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(list.size() - 1);
        viewPager.setUserInputEnabled(false);
        // createFragment returns the prebuilt fragment at the same index rather than a new one,
        // and getItemCount is the list size, here 3.
        FragmentStateAdapter adapter = new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                return list.get(position);
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        };
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Passing false jumps straight to the page without the scroll animation.
                // Reselecting the current tab does nothing.
                viewPager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
    }
}

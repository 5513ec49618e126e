/*
 * Shows one DTU device on three tabbed pages: device parameters and link information as bundled
 * web pages, with an alert list between them. The station and DTU arrive in the intent. Their
 * ResourceIds and the access token go into the web page URLs, and both beans are handed to
 * DtuAlertFragment. Swiping is turned off, so tab taps are the only way to change pages.
 */
package com.welmenix.jyenergya.page.powerstation.device.dtu;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.app.AppFragment;
import com.welmenix.jyenergya.model.bean.DtuBean;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.page.browser.fragment.SBBrowserFragment;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

public class DtuActivity extends AppActivity {

    SegmentTabLayout tabLayout;
    ViewPager2 viewPager;
    private PowerStationBean powerStationBean;
    private DtuBean dtuBean;
    /**
     * Pages in tab order; indexes 0, 1 and 2 match the three titles set on tabLayout.
     */
    final List<AppFragment> list = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dtu;
    }

    @Override
    protected void initView() {
        tabLayout = findViewById(R.id.tl_1);
        viewPager = findViewById(R.id.viewPager);
        powerStationBean = (PowerStationBean) getIntent().getSerializableExtra("key_for_station");
        dtuBean = (DtuBean) getIntent().getSerializableExtra("key_for_dtu");
        String[] titles = {getString(R.string.device_param)
                ,getString(R.string.alert1)
                , getString(R.string.link_info)};
        tabLayout.setTabData(titles);
        // The DTU's Type string becomes the page title, so the intent must carry a DtuBean under
        // "key_for_dtu".
        setTitle(dtuBean.Type);

        // Both web pages get the station ID, the token and the DTU ID as query values after the #
        // of the bundled index.html; they differ only in the page path.
        String infoUrl = String.format("file:///android_asset/web/index.html#/pages/dtu/dtu_info?stationId=%s&token=%s&dtu=%s",
                powerStationBean.ResourceId, DataCenter.accessToken,dtuBean.ResourceId);
        String linkUrl = String.format("file:///android_asset/web/index.html#/pages/dtu/dtu_link?stationId=%s&token=%s&dtu=%s",
                powerStationBean.ResourceId, DataCenter.accessToken,dtuBean.ResourceId);
        list.add(SBBrowserFragment.newInstance(infoUrl));
        list.add(DtuAlertFragment.newInstance(powerStationBean,dtuBean));
        list.add(SBBrowserFragment.newInstance(linkUrl));
        // With three pages the limit is 2, so every page stays created and keeps its state while
        // the user switches tabs.
        viewPager.setOffscreenPageLimit(list.size() - 1);
        viewPager.setUserInputEnabled(false);
        FragmentStateAdapter fragmentStateAdapter = new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Returns the instances built above rather than new ones, so each position maps
                // straight to list.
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
                // Passing false jumps to the page without the scroll animation.
                viewPager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }
}

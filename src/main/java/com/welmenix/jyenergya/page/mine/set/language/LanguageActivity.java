/*
 * Builds the three-row language list from the stored "language" value and saves a new code
 * whenever a row is tapped. chooseList is the shared model. initData fills it once in a fixed
 * order, and the adapter draws it. onItemClick rewrites every row's selected flag and then asks
 * the adapter to redraw.
 */
package com.welmenix.jyenergya.page.mine.set.language;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.util.DividerItemDecoration;
import com.welmenix.jyenergya.util.SpUserUtils;
import com.hjq.base.BaseAdapter;
import com.hjq.widget.layout.WrapRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers three languages as a single-choice list. A tap moves the check mark within chooseList
 * and keeps the row's code under "language"; the app's locale is not switched.
 */
public class LanguageActivity extends AppActivity implements BaseAdapter.OnItemClickListener {

    WrapRecyclerView languageView;
    /**
     * Row order zh, hk, en must match the code array in onItemClick, because the tapped position
     * indexes both.
     */
    private List<LanguageItem> chooseList=new ArrayList<LanguageItem>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_language;
    }

    @Override
    protected void initView() {
        languageView=findViewById(R.id.languageView);
    }

    private LanguateAdapter adapter;
    @Override
    protected void initData() {
        String locale = SpUserUtils.getString(getContext(), "language");
        // "en" -> English; "zh" or unset -> simplified Chinese; anything else -> traditional Chinese
        Boolean enSelected = locale.equals("en");
        // Each later flag excludes the earlier ones, so exactly one row starts checked; e.g. a
        // stored "fr" gives en=false, zh=false, hk=true.
        Boolean zhSelected = !enSelected && (locale.equals("zh") || locale.length() == 0);
        Boolean hkSelected = !enSelected && !zhSelected;
        
        LanguageItem zh = new LanguageItem("中文简体",zhSelected.booleanValue());
        LanguageItem hk = new LanguageItem("中文繁體",hkSelected.booleanValue());
        LanguageItem en = new LanguageItem("English",enSelected.booleanValue());
        chooseList.add(zh);
        chooseList.add(hk);
        chooseList.add(en);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        languageView.setLayoutManager(manager);
        languageView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL, R.drawable.divider_dots));
        adapter=new LanguateAdapter(this);
        //如果实现了OnItemClickListener接口，则可以在onItemClick中获取点击的具体item
        adapter.setOnItemClickListener(this);
        adapter.setData(chooseList);
        languageView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Every row is rewritten, not only the tapped one, so the previous check mark is cleared
        // and exactly one row stays selected.
        for(int i=0;i<chooseList.size();i++){
            LanguageItem item=chooseList.get(i);
            if(i==position) {
                item.setSelected(true);
            }else{
                item.setSelected(false);
            }
        }
        // The items were changed in place, so the adapter must be told to rebind all rows to show
        // the new marks.
        adapter.notifyDataSetChanged();
        // The tapped position picks the saved code: position 0 saves "zh", 1 saves "hk" and 2
        // saves "en", which initData maps back to the same row next time.
        SpUserUtils.putString(this, "language", new String[]{"zh", "hk", "en"}[position]);
    }
}

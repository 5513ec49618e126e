/*
 * Shows the installed version name and opens the service agreement or privacy policy pages, which
 * are bundled web assets loaded in SBTitleActivity with a route picked by
 * Utils.isSimplifiedChinese. initView fills the version text and registers the clickable rows, and
 * onClick branches on those same ids.
 */
package com.welmenix.jyenergya.page.mine.about;

import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.util.Utils;
import com.hjq.widget.layout.SettingBar;

public class AboutmeActivity extends AppActivity {


    AppCompatTextView newImageView;
    TextView currentTextView;
    SettingBar versionUpdate;
    private int clickCount = 0;
    private String versionName;
    private int versionCode;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_aboutme;
    }

    @Override
    protected void initView() {
        currentTextView= findViewById(R.id.currentTextView);
        newImageView= findViewById(R.id.newImageView);


        // Both version values come from the package info of the fixed package name; if that lookup
        // throws NameNotFoundException, the error is logged and currentTextView keeps whatever
        // text the layout gave it.
        try {
            versionName = getPackageManager().getPackageInfo("com.welmenix.jyenergya", 0).versionName;
            versionCode = getPackageManager().getPackageInfo("com.welmenix.jyenergya", 0).versionCode;

            currentTextView.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }

        setOnClickListener(R.id.contactUs, R.id.userPravicy, R.id.userAgree);


    }

    @Override
    protected void initData() {

    }

    private void handleTripleClick() {
    }

    @Override
    public void onClick(View view) {


        super.onClick(view);
        if(view.getId()==R.id.contactUs){
        }else if(view.getId()==R.id.userAgree) {
            // The language check only changes the route: simplified Chinese loads
            // #/pages/angu/agreement and any other locale loads agreement_en, while the title
            // comes from the same string resource in both cases.
            if (Utils.isSimplifiedChinese()) {
                SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/agreement", getString(R.string.service_agreement));
            } else {
                SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/agreement_en", getString(R.string.service_agreement));
            }

        }else if(view.getId()==R.id.userPravicy) {

            // Same pattern as the agreement: the private route for simplified Chinese and
            // private_en otherwise, titled with privacy_agreement either way.
            if (Utils.isSimplifiedChinese()) {
                SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/private", getString(R.string.privacy_agreement));
            } else {
                SBTitleActivity.start(getActivity(), "file:///android_asset/web/index.html#/pages/angu/private_en", getString(R.string.privacy_agreement));
            }
        }


    }

}

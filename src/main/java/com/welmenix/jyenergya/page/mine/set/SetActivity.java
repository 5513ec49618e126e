/*
 * Settings screen that sends taps to the phone, password, language and account-deletion screens,
 * and handles cache clearing and logout itself. initView shows the current cache size on the
 * clearContent bar and registers all six clickable views. onClick then picks the action by view
 * id. Cache clearing and logout each go through a MessageDialog whose confirm callback does the
 * work. Logout and the deletion guard read or reset the shared DataCenter and CalcCenter state.
 */
package com.welmenix.jyenergya.page.mine.set;

import android.view.View;

import com.welmenix.jyenergya.CalcCenter;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.CacheDataManager;
import com.welmenix.jyenergya.page.mine.set.deleteAccount.DeleteAccountActivity;
import com.welmenix.jyenergya.page.mine.set.language.LanguageActivity;
import com.welmenix.jyenergya.page.mine.set.mobile.ChangeMobileActivity;
import com.welmenix.jyenergya.page.mine.set.password.ChangePasswordActivity;
import com.welmenix.jyenergya.page.ui.dialog.MessageDialog;
import com.bumptech.glide.Glide;
import com.hjq.base.BaseDialog;
import com.hjq.toast.Toaster;
import com.hjq.widget.layout.SettingBar;

/**
 * Settings screen for the phone number, password, language, cache clearing, logout and account deletion.
 */
public class SetActivity extends AppActivity {

    /**
     * Kept as a field so the background cache-clear task can refresh its right-hand size text
     * after clearing.
     */
    SettingBar clearContent;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set;
    }

    /**
     * 退出登录
     */
    protected void logout() {
        // Both shared stores are cleared first; then finish() closes this screen and returns to
        // whichever screen opened it.
        DataCenter.clear();
        CalcCenter.clear();
        finish();
    }

    @Override
    protected void initView() {
        clearContent = findViewById(R.id.clearContent);
        // Set once here; after a clear it is refreshed only by the background task in onClick.
        clearContent.setRightText(CacheDataManager.getTotalCacheSize(this));
        setOnClickListener(R.id.phoneView, R.id.passwordView, R.id.languageBar, R.id.clearContent, R.id.logoutButton,R.id.tvDelete);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.phoneView) {
            startActivity(ChangeMobileActivity.class);
        } else if (view.getId() == R.id.passwordView) {
            startActivity(ChangePasswordActivity.class);
        } else if (view.getId() == R.id.languageBar) {
            startActivity(LanguageActivity.class);
        } else if (view.getId() == R.id.clearContent) {
            new MessageDialog.Builder(this)
                    .setTitle(R.string.clearContent)
                    .setMessage(R.string.clearAlert)
                    .setConfirm(getString(R.string.common_confirm))
                    .setCancel(getString(R.string.common_cancel))
                    .setListener(new MessageDialog.OnListener() {

                        @Override
                        public void onConfirm(BaseDialog dialog) {
                            // 清除所有图片缓存
                            Glide.get(SetActivity.this).clearMemory();
                            // Glide's disk cache must be cleared off the main thread, so the file
                            // deletion and clearDiskCache run on a new thread, while clearMemory
                            // above stays on the UI thread.
                            new Thread(() -> {
                                CacheDataManager.clearAllCache(SetActivity.this);
                                Glide.get(SetActivity.this).clearDiskCache();
                                // The new size is computed on the worker thread, but the text is
                                // set through post so the view is only touched on the UI thread.
                                post(() -> clearContent.setRightText(CacheDataManager.getTotalCacheSize(SetActivity.this)));
                            }).start();
                        }

                        @Override
                        public void onCancel(BaseDialog dialog) {
                        }
                    })
                    .show();
        } else if (view.getId() == R.id.logoutButton) {
            new MessageDialog.Builder(this)
                    .setMessage(getString(R.string.sure_log_out))
                    .setConfirm(getString(R.string.common_confirm))
                    .setCancel(getString(R.string.common_cancel))
                    .setListener(new MessageDialog.OnListener() {

                        @Override
                        public void onConfirm(BaseDialog dialog) {
                            logout();
                        }

                        @Override
                        public void onCancel(BaseDialog dialog) {
                        }
                    })
                    .show();
        } else if (view.getId() == R.id.tvDelete) {
            // Deletion is refused with a toast while CalcCenter holds any plant count other than
            // zero; only a count of exactly 0 opens DeleteAccountActivity.
            if(CalcCenter.numberOfPlant != 0){
                Toaster.show(R.string.delete_station_alert);
                return;
            }
            startActivity(DeleteAccountActivity.class);
        }
    }
}

/*
 * Account-deletion screen: it shows a fixed notice, asks for confirmation on tap, then sends an
 * authenticated HTTP DELETE to the host's user endpoint. A progress dialog is shown before the
 * request and hidden in both OkHttp callbacks. Only a response body of exactly "true" clears the
 * shared DataCenter and CalcCenter state, flags the home page for refresh and opens HomeActivity.
 * Any other body, or a network failure, only hides the dialog.
 */
package com.welmenix.jyenergya.page.mine.set.deleteAccount;

import android.view.View;
import android.widget.TextView;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.CalcCenter;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.ui.dialog.MessageDialog;
import com.hjq.base.BaseDialog;
import com.hjq.toast.Toaster;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DeleteAccountActivity extends AppActivity {
    TextView tvNotice;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_delete_account;
    }

    @Override
    protected void initView() {
        // The notice view is looked up by its layout id textView17 and filled with the fixed
        // English text below.
        tvNotice = findViewById(R.id.textView17);

        String text = """
                Please read the following important reminder carefully before logging out. After the account is logged out, you will no longer be able to use the account, including but not limited to:
                
                Unable to log in, use the EnerWise account, and remove all login methods under the account
                
                The account avatar is reset to the default avatar, and the nickname is reset to "User has been logged out"
                
                The personal information and historical information under the account will not be able to be retrieved.
                The power station data and equipment information under the account will be deleted""";
        tvNotice.setText(text);
    }

    @Override
    protected void initData() {
        // Only btnDelete is registered, so every click that reaches onClick comes from that
        // button.
        setOnClickListener(R.id.btnDelete);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // No id check is needed; this confirmation dialog is the only path into deleteAccount.
        new MessageDialog.Builder(this)
                .setMessage("Are you sure you want to delete your account")
                .setConfirm(getString(R.string.common_confirm))
                .setCancel(getString(R.string.common_cancel))
                .setListener(new MessageDialog.OnListener() {

                    @Override
                    public void onConfirm(BaseDialog dialog) {
                        deleteAccount();
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                    }
                })
                .show();
    }

    public void deleteAccount(){

        showDialog();

        final String url = AppConfig.getHostUrl() + "user";
        OkHttpClient client = new OkHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.url(url).delete();
        // The bearer token is read from DataCenter at the moment the request is built.
        builder.header("Authorization", "Bearer " + DataCenter.accessToken);
        builder.header("Content-Type", "application/json; charset=utf-8");
        Request request = builder.build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls back on a background thread; the dialog is hidden first, so it
                // closes whatever the body holds.
                hideDialog();

                String result = response.body().string();
                // The comparison is exact and case-sensitive: "True" or "true" with trailing
                // whitespace counts as failure and leaves the user on this screen with no message.
                if (result.equals("true")){
                    Toaster.show("Delete successfully");
                    DataCenter.clear();
                    CalcCenter.clear();
                    // The flag is set after both clears, so it is left in place for the home page,
                    // which is opened next.
                    DataCenter.homePageNeedRefresh = true;
                    startActivity(HomeActivity.class);
                }
            }
        });
    }
}

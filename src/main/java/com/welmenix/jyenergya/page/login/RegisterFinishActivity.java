/*
 * Closes the sign-up flow. The finish button sets DataCenter.isLogin, finishes the other
 * activities while keeping this class, and starts HomeActivity from the application context in a
 * new task. The back key is swallowed, so it cannot leave this screen.
 */
package com.welmenix.jyenergya.page.login;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.ActivityManager;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.util.ClickUtil;

public class RegisterFinishActivity extends AppActivity {

    Button btnFinish;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_finish;
    }

    @Override
    protected void initView() {
        btnFinish = findViewById(R.id.btnFinish);

        setOnClickListener(R.id.btnFinish);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View view) {
        // Disables the button for 1000 ms, so a double tap cannot start Home twice.
        ClickUtil.disableView(view, 1000);
        int id = view.getId();
        if(id == R.id.btnFinish) {
            // The flag is set before the other screens finish and Home starts, so it is already
            // true when Home launches.
            DataCenter.isLogin = true;
            ActivityManager.getInstance().finishAllActivities(RegisterFinishActivity.class);
            // A start from the application context needs FLAG_ACTIVITY_NEW_TASK, which is added
            // next.
            Application context = ActivityManager.getInstance().getApplication();
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The empty body never calls super, so the back key is ignored.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}

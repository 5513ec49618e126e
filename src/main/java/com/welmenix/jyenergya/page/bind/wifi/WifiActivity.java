package com.welmenix.jyenergya.page.bind.wifi;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.page.bind.config.ConfigActivity;
import com.welmenix.jyenergya.util.ClickUtil;
import com.hjq.widget.view.ClearEditText;
import com.hjq.widget.view.PasswordEditText;

/**
 * Asks for the Wi-Fi network the data logger should join, then hands it to ConfigActivity, which
 * writes it to the device over the BLE connection already made (BleManager.mDevice). The station
 * fields from BindBluetoothActivity are passed on unchanged.
 */
public class WifiActivity extends AppActivity {

    ClearEditText etWifi;
    PasswordEditText etPassword;
    Button btnNext;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi;
    }

    @Override
    protected void initView() {
        etWifi = findViewById(R.id.etWifi);
        etPassword = findViewById(R.id.etPassword);
        btnNext = findViewById(R.id.btnNext);
        // An open network has no password, so only the name is required.
        InputTextManager.with(this).addView(etWifi).setMain(btnNext).build();
        setOnClickListener(R.id.btnNext);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View view) {
        ClickUtil.disableView(view, 1000);
        if (view.getId() == R.id.btnNext) {
            // The name is trimmed; the password is sent exactly as typed, spaces included.
            Intent intent = new Intent(getIntent()).setClass(this, ConfigActivity.class);
            intent.putExtra("wifi", etWifi.getText().toString().trim());
            intent.putExtra("password", etPassword.getText().toString());
            startActivity(intent);
        }
    }
}

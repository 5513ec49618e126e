/*
 * Runs a continuous barcode scanner and sends the decoded text on as the serial number. It follows
 * the same two routes as InputActivity: BindBluetoothActivity when type is 1, and
 * CheckInfoActivity otherwise. A CaptureManager wraps the DecoratedBarcodeView, and the activity
 * forwards its resume, pause, destroy, save-state and permission-result callbacks to it. Tapping
 * tvHand opens InputActivity for manual entry with the same extras, and ivBack closes the screen.
 */
package com.welmenix.jyenergya.page.bind.scan;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.page.bind.bindBluetooth.BindBluetoothActivity;
import com.welmenix.jyenergya.page.bind.checkInfo.CheckInfoActivity;
import com.welmenix.jyenergya.page.bind.input.InputActivity;
import com.google.zxing.ResultPoint;
import com.gyf.immersionbar.ImmersionBar;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class ScanActivity extends AppActivity {

    private CaptureManager capture;
    DecoratedBarcodeView bv_barcode;
    TextView tvHand;
    ImageView ivBack;
    /**
     * Holds the Bundle passed to onCreate so that initView can hand it to
     * CaptureManager.initializeFromIntent.
     */
    Bundle instanceState;
    private String powerId;
    private String zone = "";
    private String addr = "";
    private String location = "";
    private String deviceType ="";
    /**
     * Set from the "type" extra with a default of 0. Only 1 selects the Bluetooth route, and
     * deviceType is read only in that case.
     */
    private int type =0;//0,添加电站。1：添加DTU


    @Override
    protected int getLayoutId() {
        return R.layout.activity_scan;
    }

    @Override
    protected void initData() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        instanceState = savedInstanceState;
    }

    @Override
    protected void initView() {
        powerId = getIntent().getStringExtra("powerId");
        zone = getIntent().getStringExtra("zone");
        addr = getIntent().getStringExtra("addr");
        location = getIntent().getStringExtra("location");
        bv_barcode = findViewById(R.id.bv_barcode);
        capture = new CaptureManager(this, bv_barcode);
        capture.initializeFromIntent(getIntent(), instanceState);
        // decodeContinuous calls barcodeCallback for every code it reads, not just the first. That
        // is why the callback pauses the view itself.
        bv_barcode.decodeContinuous(barcodeCallback);
        tvHand = findViewById(R.id.tvHand);
        ivBack = findViewById(R.id.ivBack);
        setOnClickListener(R.id.tvHand,R.id.ivBack);
        type = getIntent().getIntExtra("type",0);
        if(type==1)
        {
            deviceType = getIntent().getStringExtra("deviceType");
        }
    }

    /**
     * Created as a field initializer, so the callback already exists by the time initView
     * registers it with the barcode view.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result!=null)
            {
                // Pausing first stops the same code from being delivered again and starting the
                // next screen twice. Decoding restarts only when onResume passes through capture
                // after the user comes back.
                bv_barcode.pause();
                Log.e(getClass().getName(),"获取到的扫描结果是："+result.getText());

                // On the Bluetooth route only the serial, type and deviceType are sent. On the
                // station route the serial goes with the four station extras read in initView.
                if(type ==1){
                    Intent intent = new Intent(ScanActivity.this, BindBluetoothActivity.class);
                    intent.putExtra("sn",result.getText());
                    intent.putExtra("type",1);
                    intent.putExtra("deviceType",deviceType);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(ScanActivity.this, CheckInfoActivity.class);
                    intent.putExtra("sn",result.getText());
                    intent.putExtra("powerId",powerId);
                    intent.putExtra("zone",zone);
                    intent.putExtra("addr",addr);
                    intent.putExtra("location",location);
                    startActivity(intent);
                }
            }

        }

        // Candidate points found during decoding are ignored. Only complete results in
        // barcodeResult lead anywhere.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
        // The dark status-bar text is applied again on every resume, to go with the white bar and
        // light-status flag set in onCreate.
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the first chance at each key. Only keys it does not consume fall
        // through to the default handling.
        return bv_barcode.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id==R.id.tvHand){
            if(type==1)
            {
                // The manual route gets only type and deviceType, matching what InputActivity
                // needs for the Bluetooth branch. Station extras are not passed here.
                Intent intent = new Intent(this, InputActivity.class);
                intent.putExtra("type",1);
                intent.putExtra("deviceType",deviceType);
                startActivity(intent);
            }else{
                Intent intent = new Intent(this, InputActivity.class);
                // With no type extra, InputActivity falls back to 0 and takes the station route
                // with these values.
                intent.putExtra("powerId",powerId);
                intent.putExtra("zone",zone);
                intent.putExtra("addr",addr);
                intent.putExtra("location",location);
                startActivity(intent);
            }

        }else  if(id==R.id.ivBack){
            finish();
        }
    }
}

/*
 * Takes a serial number typed by hand and passes it on to the next binding screen. initView reads
 * the launch extras, and type decides the route. When type is 1, the serial goes to
 * BindBluetoothActivity with type and deviceType. In every other case it goes to CheckInfoActivity
 * along with the station extras powerId, zone, addr and location. InputTextManager ties the single
 * text field to the OK button.
 */
package com.welmenix.jyenergya.page.bind.input;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.page.bind.bindBluetooth.BindBluetoothActivity;
import com.welmenix.jyenergya.page.bind.checkInfo.CheckInfoActivity;
import com.hjq.widget.view.ClearEditText;

public class InputActivity extends AppActivity {

    ClearEditText etSN;
    Button btnOk;
    /**
     * Read from the "type" extra and defaults to 0 when the extra is absent. Only the value 1
     * selects the Bluetooth route, so any other number takes the station route.
     */
    private int type =0;//0,添加电站。1：添加DTU
    private String powerId;
    private String zone = "";
    private String addr = "";
    private String location = "";
    /**
     * Read only when type is 1. On the station route it stays "" and is never sent.
     */
    private String deviceType ="";
    @Override
    protected int getLayoutId() {
        return R.layout.activity_input;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        // These reads overwrite the "" defaults, so a missing extra leaves the field null instead
        // of empty.
        powerId = getIntent().getStringExtra("powerId");
        zone = getIntent().getStringExtra("zone");
        addr = getIntent().getStringExtra("addr");
        location = getIntent().getStringExtra("location");

        etSN = findViewById(R.id.etSN);
        btnOk = findViewById(R.id.btnOk);
        InputTextManager.with(this).addView(etSN).setMain(btnOk).build();

        setOnClickListener(R.id.btnOk);

        type = getIntent().getIntExtra("type",0);
        if(type==1)
        {
            deviceType = getIntent().getStringExtra("deviceType");
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnOk){

            if(type ==1){
                Intent intent = new Intent(this, BindBluetoothActivity.class);
                // The text is trimmed so stray spaces typed around the serial do not reach the
                // next screen.
                intent.putExtra("sn",etSN.getText().toString().trim());
                intent.putExtra("type",1);
                intent.putExtra("deviceType",deviceType);
                startActivity(intent);
            }else{
                Intent intent = new Intent(this, CheckInfoActivity.class);
                intent.putExtra("sn",etSN.getText().toString().trim());
                intent.putExtra("powerId",powerId);
                intent.putExtra("zone",zone);
                intent.putExtra("addr",addr);
                intent.putExtra("location",location);
                startActivity(intent);
            }

        }
    }
}

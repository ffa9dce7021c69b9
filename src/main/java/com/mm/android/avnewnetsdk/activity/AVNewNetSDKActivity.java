/*
 * Test login screen: the user enters an address, port and credentials and picks a device type from
 * a list, and the login button sends these to AVNewNetSDK.AV_Login. A non-zero login ID opens
 * EncodeConfigActivity with the ID in the ACTION_INTENT_LOGINID extra; any other result shows a
 * failure toast.
 */
package com.mm.android.avnewnetsdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnewnetsdk.AVNewNetSDK;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.direct.lupuscamLite.R;

public class AVNewNetSDKActivity extends MyActivity {
    private EditText ip;
    private EditText port;
    private EditText username;
    private EditText password;
    private Button loginBtn;

    private TextView deviceTypeView;
    private String[] deviceStrs;
    /**
     * Index of the item chosen in the device type dialog, sent as the login device type; it stays
     * 0 until the user picks one.
     */
    private int deviceType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_item);

        deviceStrs = getResources().getStringArray(R.anim.activity_left);

        getViewElemtnt();
    }

    @Override
    protected void onDiscont(long lLoginID, String pchDVRIP, int nDVRPort) {
        super.onDiscont(lLoginID, pchDVRIP, nDVRPort);
    }

    private void getViewElemtnt() {
        ip = (EditText) findViewById(R.array.week);
        port = (EditText) findViewById(R.array.push_display_type);
        username = (EditText) findViewById(R.array.local_cfg_preplayback_time);
        password = (EditText) findViewById(R.array.local_cfg_capture_mode);
        deviceTypeView = (TextView) findViewById(R.array.cloud_disk_type);
        loginBtn = (Button) findViewById(R.array.week_short);

        deviceTypeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog items come from the same resource as deviceStrs, so whichButton
                // indexes both alike; the initial -1 means no item is preselected.
                new AlertDialog.Builder(AVNewNetSDKActivity.this).setTitle("请选择设备类型").setSingleChoiceItems(R.anim.activity_left, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deviceTypeView.setText(deviceStrs[whichButton]);
                        if (whichButton != -1) {
                            deviceType = whichButton;
                        }

                        dialog.dismiss();
                    }

                }).show();
            }

        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AV_IN_Login refInParam = new AV_IN_Login();
                AV_OUT_Login refOutParam = new AV_OUT_Login();

                // The dialog choice set further down always replaces this value, so the login uses
                // deviceType, which is 0 by default.
                refInParam.deviceType = 3;
                // In LoginManager.login this field is read as a host address, a DDNS domain name
                // or a device serial number, depending on the type.
                refInParam.strDevIP = ip.getText().toString();
                // An empty or non-numeric port is reported and no login is attempted.
                try {
                    refInParam.nDevPort = Integer.valueOf(port.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(AVNewNetSDKActivity.this, "invalid port", 2000).show();
                    return;
                }
                refInParam.strUsername = username.getText().toString();
                refInParam.strPassword = password.getText().toString();
                refInParam.deviceType = deviceType;

                long nLoginID = AVNewNetSDK.AV_Login(refInParam, refOutParam);
                if (nLoginID != 0) {
                    Toast.makeText(AVNewNetSDKActivity.this, "login success", 2000).show();
                    Intent intent = new Intent();
                    // The receiving activity reads this extra with a default of 0 and treats 0 as
                    // not logged in.
                    intent.putExtra(MyApplication.ACTION_INTENT_LOGINID, nLoginID);
                    intent.setClass(AVNewNetSDKActivity.this, EncodeConfigActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    Toast.makeText(AVNewNetSDKActivity.this, "login faild", 2000).show();
                }
            }
        });
    }

}

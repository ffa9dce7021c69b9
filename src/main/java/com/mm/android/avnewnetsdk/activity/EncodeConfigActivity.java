/*
 * Shows a button that reports "not login" when the launching intent carried no login ID under
 * ACTION_INTENT_LOGINID; with a non-zero ID the click has no effect.
 */
package com.mm.android.avnewnetsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mm.android.direct.lupuscamLite.R;

public class EncodeConfigActivity extends MyActivity {
    private Button getConfigBtn;
    private long loginID = 0;
    protected int videoStandard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        Intent intent = getIntent();
        // 0 is the default when the extra is absent, and the click handler treats 0 as not logged
        // in.
        loginID = intent.getLongExtra(MyApplication.ACTION_INTENT_LOGINID, 0);

        getViewElement();
    }

    private void getViewElement() {
        getConfigBtn = (Button) findViewById(R.array.remote_chn_bit_rate_type);
        getConfigBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loginID == 0) {
                    Toast.makeText(EncodeConfigActivity.this, "not login", 2000).show();
                }

            }
        });
    }
}

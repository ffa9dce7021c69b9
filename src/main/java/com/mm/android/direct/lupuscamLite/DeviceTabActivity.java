/*
 * Shows a two-page tab screen: page 0 holds the added-devices list and page 1 holds the DDNS list,
 * both hosted in the same view pager. Two text views act as tab buttons that call setPage. The
 * base class reports page changes through onPageSelected, which repaints both buttons, so the
 * highlight follows the current page.
 */
package com.mm.android.direct.lupuscamLite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mm.android.ui.widget.TabPage;
import com.mm.android.ui.widget.TabPageActivity;

public class DeviceTabActivity extends TabPageActivity {
	private TextView mAddDevice;
	private TextView mDDNSDevice;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate, so it happens ahead of any base-class setup.
    	UIUtility.checkInit(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_tab);
        initTabActivity();
        initUI();
    }
   
    @Override
	protected void onDestroy() {		
    	super.onDestroy();
	}

	/**
	 * Pages are registered in order, so their indices (0 added devices, 1 DDNS) match the setPage
	 * calls and the changeTab cases. initTabPage is called only after both pages are added.
	 */
	private void initTabActivity(){
    	Intent addedIntent = new Intent(this, DeviceManagerFragment.class);
        addedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addTabPage(new TabPage("deviceAdded", addedIntent), R.id.viewpager);
        
        Intent ddnsIntent = new Intent(this, DDNSManagerActivity.class);
        ddnsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addTabPage(new TabPage("deviceDDNS", ddnsIntent), R.id.viewpager);
        
        initTabPage();
    }
    private void initUI(){
    	mAddDevice = (TextView) findViewById(R.id.device_add);
    	mAddDevice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPage(0);
				
			}
		});
    	mDDNSDevice = (TextView) findViewById(R.id.device_ddns);
    	mDDNSDevice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPage(1);
				
			}
		});
    }
    /**
     * Gives the selected side the pressed background and the other side the normal one. Any index
     * other than 0 or 1 leaves both backgrounds unchanged.
     */
    private void changeTab(int i){
    	switch (i) {
		case 0:
			mAddDevice.setBackgroundResource(R.drawable.tab_left_pressed);
			mDDNSDevice.setBackgroundResource(R.drawable.tab_right_normal);
			break;
		case 1:
			mAddDevice.setBackgroundResource(R.drawable.tab_left_normal);
			mDDNSDevice.setBackgroundResource(R.drawable.tab_right_pressed);
			break;

		default:
			break;
		}
    }
    /**
     * Called whenever the base class selects a page, so the buttons stay in step with the pager.
     */
    @Override
    protected void onPageSelected(int index) {
    	super.onPageSelected(index);
    	changeTab(index);
    }
    
}

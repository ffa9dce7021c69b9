package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Base screen that hears the application's "disconnect" broadcast while it exists and hands its
 * extras (login id, device ip and port) to onDiscont.
 */
public class MyActivity extends Activity {
	private BroadcastReceiver mDisconnectReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDisconnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onDiscont(intent.getLongExtra(MyApplication.ACTION_INTENT_LOGINID, 0),
						intent.getStringExtra(MyApplication.ACTION_INTENT_DEVIP),
						intent.getIntExtra(MyApplication.ACTION_INTENT_DEVPORT, 0));
			}
		};
		registerReceiver(mDisconnectReceiver, new IntentFilter(MyApplication.ACTION_INTENT_DISCONNECT));
	}

	@Override
	protected void onDestroy() {
		if (mDisconnectReceiver != null) {
			unregisterReceiver(mDisconnectReceiver);
			mDisconnectReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Called on the main thread for each disconnect broadcast; subclasses override it and call
	 * super.
	 */
	protected void onDiscont(long lLoginID, String pchDVRIP, int nDVRPort) {
	}
}

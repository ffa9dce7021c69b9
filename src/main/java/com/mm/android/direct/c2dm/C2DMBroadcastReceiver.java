package com.mm.android.direct.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's REGISTRATION and RECEIVE broadcasts (manifest, permission
 * c2dm.permission.SEND) and hands them to the C2DMReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		C2DMBaseReceiver.runIntent(context, intent);
		setResult(Activity.RESULT_OK, null, null);
	}
}

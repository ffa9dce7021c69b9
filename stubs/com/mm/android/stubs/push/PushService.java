// Stand-in for the push service (the phone's push client and the push server): registration ids and message delivery as intents.
package com.mm.android.stubs.push;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mm.android.stubs.device.DeviceAlarms;

/**
 * Runs in the app's process. A REGISTER broadcast gets a new registration id, answered by a
 * REGISTRATION broadcast to the asking app; UNREGISTER forgets the app's ids. {@link #send}
 * delivers a message to the app that holds an id as a RECEIVE broadcast with the extra "msg";
 * while started, the stand-in device's alarms (DeviceAlarms) are sent through it. The receiver
 * declared with permission c2dm.permission.SEND takes these only when the app's process holds
 * that permission (under Robolectric: grant it, as the push service's own process has it).
 */
public class PushService extends BroadcastReceiver implements DeviceAlarms.PushSink {
	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context mContext;

	/** registration id -> package of the app holding it */
	private final Map<String, String> mApps = new HashMap<String, String>();

	public PushService(Context context) {
		mContext = context.getApplicationContext();
	}

	public void start() {
		IntentFilter filter = new IntentFilter(REGISTER);
		filter.addAction(UNREGISTER);
		mContext.registerReceiver(this, filter);
		DeviceAlarms.setPushSink(this);
	}

	public void stop() {
		mContext.unregisterReceiver(this);
		DeviceAlarms.setPushSink(null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PendingIntent app = intent.getParcelableExtra("app");
		String pkg = app != null ? app.getCreatorPackage() : null;
		if (pkg == null) {
			return;
		}
		Intent answer = new Intent(REGISTRATION);
		if (REGISTER.equals(intent.getAction())) {
			if (intent.getStringExtra("sender") == null) {
				answer.putExtra("error", "MISSING_SENDER");
			} else {
				String id = UUID.randomUUID().toString();
				synchronized (this) {
					mApps.put(id, pkg);
				}
				answer.putExtra("registration_id", id);
			}
		} else {
			synchronized (this) {
				for (Iterator<String> it = mApps.values().iterator(); it.hasNext();) {
					if (it.next().equals(pkg)) {
						it.remove();
					}
				}
			}
			answer.putExtra("unregistered", pkg);
		}
		deliver(pkg, answer);
	}

	/** Sends msg to the app registered under registrationId; false when no app holds that id. */
	@Override
	public boolean send(String registrationId, String msg) {
		String pkg;
		synchronized (this) {
			pkg = mApps.get(registrationId);
		}
		if (pkg == null) {
			return false;
		}
		Intent intent = new Intent(RECEIVE);
		intent.putExtra("msg", msg);
		deliver(pkg, intent);
		return true;
	}

	private void deliver(String pkg, Intent intent) {
		intent.setPackage(pkg);
		intent.addCategory(pkg);
		mContext.sendBroadcast(intent);
	}
}

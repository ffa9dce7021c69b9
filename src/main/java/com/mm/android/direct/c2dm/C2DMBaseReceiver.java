package com.mm.android.direct.c2dm;

import java.io.IOException;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mm.android.dahua.utility.LogHelper;

/**
 * Service that handles the push service's intents handed on by C2DMBroadcastReceiver: a
 * REGISTRATION intent stores or clears the registration id and calls onRegistered,
 * onUnregistered or onError; a RECEIVE intent calls onMessage. The app's subclass is the
 * service "<package>.C2DMReceiver".
 */
public abstract class C2DMBaseReceiver extends IntentService {
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String TAG = "C2DM";

	public C2DMBaseReceiver(String senderId) {
		// The sender id names the worker thread.
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			handleRegistration(context, intent);
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	/** Hands an intent of the push service on to the app's C2DMReceiver service. */
	static void runIntent(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(intent);
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
		if (removed != null) {
			C2DMessaging.clearRegistrationId(context);
			onUnregistered(context);
		} else if (error != null) {
			C2DMessaging.clearRegistrationId(context);
			LogHelper.d(TAG, "Registration error " + error, new Throwable().getStackTrace()[0]);
			onError(context, error);
		} else {
			C2DMessaging.setRegistrationId(context, registrationId);
			try {
				onRegistered(context, registrationId);
			} catch (IOException e) {
				LogHelper.d(TAG, "Registration error " + e.getMessage(), new Throwable().getStackTrace()[0]);
			}
		}
	}
}

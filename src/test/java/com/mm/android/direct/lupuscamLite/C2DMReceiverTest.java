package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.direct.c2dm.C2DMessaging;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.eventwatch.PushHelper;
import com.mm.android.stubs.device.DeviceAlarms;
import com.mm.android.stubs.device.StandInDevice;
import com.mm.android.stubs.push.PushService;

/**
 * Push alarms: the app registers with the push service stand-in, subscribes a device channel, and
 * an alarm raised on the stand-in device comes back through C2DMBroadcastReceiver to C2DMReceiver.
 * The test plays the system: it runs the services that the receivers start.
 */
@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PushService mPush;
	private StandInDevice mDevice;

	@Before
	public void setUp() throws Exception {
		// The push service's process holds the permission that the manifest's receiver asks of senders.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		mPush = new PushService(app);
		mPush.start();
		mDevice = StandInDevice.start(0);
		DBHelper.instance().init(app);
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
	}

	@After
	public void tearDown() {
		mPush.stop();
		mDevice.stop();
		DBHelper.instance().close();
	}

	/** Runs the C2DMReceiver service for the intent that C2DMBroadcastReceiver started. */
	private void runStartedService() throws Exception {
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(app.getPackageName() + ".C2DMReceiver", started.getComponent().getClassName());
		Robolectric.buildService(C2DMReceiver.class, started).create().startCommand(0, 1);
	}

	private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void registersThenAnAlarmOfASubscribedChannelIsStoredAndNotified() throws Exception {
		C2DMessaging.register(app, OEMConfig.instance().getSender_ID());
		runStartedService();
		await(() -> !C2DMessaging.getRegistrationId(app).isEmpty());
		String regId = C2DMessaging.getRegistrationId(app);
		assertFalse(regId.isEmpty());

		Device device = new Device();
		device.setDeviceName("Porch");
		device.setIp("127.0.0.1");
		device.setPort(String.valueOf(mDevice.getPort()));
		device.setUserName("admin");
		device.setPassWord("admin");
		device.setChannelCount(4);
		device.setUid("uid-porch");
		DeviceManager.instance().addDevice(device);
		int deviceId = DBHelper.instance().getSequence("devices");
		ChannelManager.instance().insertChannelsByDid(deviceId, 4, "Channel");
		int channelId = ChannelManager.instance().getChannelByDIDAndNum(deviceId, 1).getId();
		// as DevicePushChannelActivity stores the subscription
		DBHelper.instance().getDatabase().execSQL(
				"INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)",
				new Object[] { channelId, deviceId, "VideoMotion", "uid-porch", 0L, 1 });

		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = mDevice.getPort();
		in.strUsername = "admin";
		in.strPassword = "admin";
		if (!AVNetSDK.AV_SDKInit()) {
			AVNetSDK.AV_Startup("test");
		}
		AV_HANDLE h = AVNetSDK.AV_Login(in, new AV_OUT_Login());
		HashMap<String, ArrayList<Integer>> map = new HashMap<String, ArrayList<Integer>>();
		map.put("VideoMotion", new ArrayList<Integer>(java.util.Arrays.asList(1)));
		assertTrue(PushHelper.instance().startPushAlarm(h, regId, 7 * 24 * 3600, map, "uid-porch", "Porch"));
		AVNetSDK.AV_Logout(h);

		// not subscribed: no push
		assertEquals(0, DeviceAlarms.raise(mDevice, "VideoMotion", 2));
		assertEquals(1, DeviceAlarms.raise(mDevice, "VideoMotion", 1));
		runStartedService();

		final SharedPreferences messages = app.getSharedPreferences("pushMessage", Context.MODE_PRIVATE);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		String[] stored = messages.getString("0", "").split("::");
		assertEquals("Porch", stored[0]);
		assertEquals(String.valueOf(deviceId), stored[1]);
		assertEquals("1", stored[2]);
		assertEquals("VideoMotion", stored[3]);
		assertEquals(1, messages.getInt("last", 0));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}
}

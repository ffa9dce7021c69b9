package com.mm.android.avnetsdk.module.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NetParam;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.stubs.device.ModuleState;
import com.mm.android.stubs.device.StandInDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Push alarm registration kept by the stand-in device and removed again. */
@RunWith(RobolectricTestRunner.class)
public class CPushFuncMdlTest {
	private StandInDevice m_dev;
	private AV_HANDLE m_h;

	@Before
	public void setUp() throws Exception {
		if (!AVNetSDK.AV_SDKInit()) {
			AVNetSDK.AV_Startup("test");
		}
		AV_IN_NetParam net = new AV_IN_NetParam();
		net.nWaitTime = 1500;
		net.nConnTime = 1500;
		CManager.instance().setNetWorkParam(net);
		m_dev = StandInDevice.start(0);
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = m_dev.getPort();
		in.strUsername = "admin";
		in.strPassword = "admin";
		m_h = AVNetSDK.AV_Login(in, new AV_OUT_Login());
		assertNotNull(m_h);
	}

	@After
	public void tearDown() {
		AVNetSDK.AV_Logout(m_h);
		m_dev.stop();
	}

	@Test
	public void aRegistrationIsKeptUntilItIsStopped() throws Exception {
		AV_IN_PushAlarm in = new AV_IN_PushAlarm();
		in.strDevID = "dev-1";
		in.strDevName = "Front door";
		in.strRegisterId = "reg-42";
		in.nPeriodOfValidity = 3600;
		in.mapPushList = new HashMap<String, ArrayList<Integer>>();
		in.mapPushList.put("VideoMotion", new ArrayList<Integer>(Arrays.asList(0, 2)));
		in.mapPushList.put("StorageFailure", null);
		assertTrue(AVNetSDK.AV_StartPushAlarm(m_h, in, new AV_OUT_PushAlarm()));

		JSONObject kept = ModuleState.of(m_dev).getPushRegistrations().get("reg-42");
		assertEquals("Front door", kept.getString("devName"));
		assertEquals(2, kept.getJSONObject("pushList").getJSONArray("VideoMotion").getInt(1));
		assertTrue(kept.getJSONObject("pushList").isNull("StorageFailure"));
		assertFalse(kept.has("appId"));

		AV_IN_PushAlarmStop stop = new AV_IN_PushAlarmStop();
		stop.strRegisterID = "reg-42";
		assertTrue(AVNetSDK.AV_StopPushAlarm(m_h, stop));
		assertTrue(ModuleState.of(m_dev).getPushRegistrations().isEmpty());
	}
}

package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NetParam;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.protocolstack.entity.config.BlindDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetect;
import com.mm.android.stubs.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * The motion and blind detection screens as TeleConfigListActivity opens them ("deviceId", with
 * its logged-in DEVICE and channel names), against the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectConfigActivityTest {
	private StandInDevice m_dev;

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
		TeleConfigListActivity.DEVICE = AVNetSDK.AV_Login(in, new AV_OUT_Login());
		assertNotNull(TeleConfigListActivity.DEVICE);
		TeleConfigListActivity.mChannelNames = new String[] { "Door", "Yard", "Garage", "Hall" };
	}

	@After
	public void tearDown() {
		AVNetSDK.AV_Logout(TeleConfigListActivity.DEVICE);
		TeleConfigListActivity.DEVICE = null;
		m_dev.stop();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	private static Object read(String name, int channel) {
		AV_IN_NewConfigEx in = new AV_IN_NewConfigEx();
		in.strCfgName = name;
		in.nChannelID = channel;
		AV_OUT_NewConfigEx out = new AV_OUT_NewConfigEx();
		assertTrue(AVNetSDK.AV_GetNewDeviceConfigEx(TeleConfigListActivity.DEVICE, in, out));
		return out.retBuffer;
	}

	private <T extends Activity> T start(Class<T> type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra("deviceId", 1);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void motionDetectIsEditedAndSavedForAChosenChannel() throws Exception {
		final MotionDetectConfigActivity a = start(MotionDetectConfigActivity.class);
		final TextView level = (TextView) a.findViewById(R.id.level_text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "3".equals(level.getText().toString());
			}
		});
		assertEquals("Door", ((TextView) a.findViewById(R.id.motion_channel_label)).getText().toString());

		// switch to channel 2 through the channel picker, as RecordPlanConfigActivity does
		a.findViewById(R.id.channel_choose_layout).performClick();
		Intent opened = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(100, opened.getIntExtra("type", 0));
		shadowOf(a).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("channelNum", 2));
		final TextView channel = (TextView) a.findViewById(R.id.motion_channel_label);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Garage".equals(channel.getText().toString());
			}
		});

		a.findViewById(R.id.motion_enable_layout).performClick();
		a.findViewById(R.id.level_layout).performClick();
		AlertDialog levels = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(levels).clickOnItem(4);
		assertEquals("5", level.getText().toString());
		a.findViewById(R.id.motion_delete).performClick();
		a.findViewById(R.id.title_right_image).performClick();

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((MotionDetect) read("MotionDetect", 2)).tables[0].enable;
			}
		});
		MotionDetect saved = (MotionDetect) read("MotionDetect", 2);
		assertEquals(5, saved.tables[0].level);
		assertEquals(0, saved.tables[0].region[0]);
		assertFalse(((MotionDetect) read("MotionDetect", 0)).tables[0].enable);
	}

	@Test
	public void blindDetectEnableIsSaved() throws Exception {
		BlindDetectConfigActivity a = start(BlindDetectConfigActivity.class);
		final TextView level = (TextView) a.findViewById(R.id.level_text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "3".equals(level.getText().toString());
			}
		});
		a.findViewById(R.id.blind_enable_layout).performClick();
		a.findViewById(R.id.title_right_image).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((BlindDetect) read("BlindDetect", 0)).tables[0].enable;
			}
		});
	}
}

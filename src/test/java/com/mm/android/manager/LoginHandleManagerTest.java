/*
 * Before each test, opens the app database, starts a device through StandInSession and connects
 * LoginHandleManager to LoginHandleStateChangeProcessor. The test stores a device with four
 * channels, logs in through getLoginHandle and follows what the listeners and the database see. A
 * second getLoginHandle call for the same device returns the same handle, with one login result
 * and one session. The processor then renames the stored channels, and stopping the device brings
 * an offline disconnect event carrying that handle. The plain Application config keeps the app's
 * own application class out of the run.
 */
package com.mm.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.avnetsdk.StandInSession;
import com.mm.android.stubs.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The app's shared device login: one handle per stored device, its channel names, its disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginHandleManagerTest {
	/**
	 * This is the device the test logs into; its port goes into the stored device record.
	 */
	private StandInDevice m_dev;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DBHelper.instance().init(app);
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
		m_dev = StandInSession.startDevice();
		// The processor listener is what writes the device's channel names into the database,
		// which is checked below.
		LoginHandleManager.instance().setLoginHandleStateChangeListener(LoginHandleStateChangeProcessor.instance());
	}

	@After
	public void tearDown() {
		m_dev.stop();
		// The manager is reached through instance(), so its listeners are removed to keep them out
		// of later tests.
		LoginHandleManager.instance().unRegisterDisconnectEvent();
		LoginHandleManager.instance().unRegisterLoginEvent();
		DBHelper.instance().close();
	}

	@Test
	public void storedDeviceIsLoggedInOnceNamedAndReportedWhenItGoesAway() throws Exception {
		Device device = new Device();
		device.setDeviceName("Hall");
		device.setIp("127.0.0.1");
		device.setPort(String.valueOf(m_dev.getPort()));
		device.setUserName("admin");
		device.setPassWord("admin");
		device.setChannelCount(4);
		device.setUid("uid-hall");
		device.setSupportPreview(true);
		device.setDeviceType(Device.DEV_TYPE_IP);
		DeviceManager.instance().addDevice(device);
		// The id is read back from the devices sequence and set on the object, so the disconnect
		// listener can match deviceID.
		final int nDeviceId = DBHelper.instance().getSequence("devices");
		device.setId(nDeviceId);
		// The four channels start with names built from Local, which the processor later replaces.
		ChannelManager.instance().insertChannelsByDid(nDeviceId, 4, "Local");

		final AtomicInteger nLoginResults = new AtomicInteger();
		LoginHandleManager.instance().registerLoginEvent(new ILoginResultListener() {
			@Override
			public void onLoginResult(boolean bLoginSuccess, Device localDevice, AV_OUT_Login outLoginParam) {
				if (bLoginSuccess) {
					nLoginResults.incrementAndGet();
				}
			}
		});
		final CountDownLatch offline = new CountDownLatch(1);
		final AtomicReference<AV_HANDLE> offlineHandle = new AtomicReference<AV_HANDLE>();
		LoginHandleManager.instance().registerDisconnectEvent(new DisconnectEventListener() {
			@Override
			public void onDisConnect(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int devPort, int deviceID) {
				// Only this device going offline counts; any other event is ignored.
				if (deviceID == nDeviceId && !bOnline) {
					offlineHandle.set(hLoginID);
					offline.countDown();
				}
			}
		});

		LoginHandle handle = LoginHandleManager.instance().getLoginHandle(device);
		assertNotNull(handle.getHandle());
		assertTrue(handle.isOnLine());
		assertEquals(4, handle.getLoginResult().nChannelCount);
		// The same handle object, one login result and one session on the device show that the
		// second call reuses the login.
		assertSame(handle, LoginHandleManager.instance().getLoginHandle(device));
		assertEquals(1, nLoginResults.get());
		assertEquals(1, m_dev.getSessionCount());

		// the processor replaces the stored channel names with the device's own
		String name = null;
		// Polls up to 100 times at 30 ms, about 3 s, because the rename arrives after the login
		// has returned.
		for (int i = 0; i < 100 && !"Channel 1".equals(name); i++) {
			Thread.sleep(30);
			List<Channel> channels = ChannelManager.instance().getChannelsByDid(nDeviceId);
			name = channels.isEmpty() ? null : channels.get(0).getName();
		}
		assertEquals("Channel 1", name);

		m_dev.stop();
		// Stopping the device must bring the offline event within 3 seconds, carrying the handle
		// used for the login.
		assertTrue(offline.await(3, TimeUnit.SECONDS));
		assertSame(handle.getHandle(), offlineHandle.get());
		// Logs the device out so its handle does not stay in the manager.
		LoginHandleManager.instance().logoutDeviceById(nDeviceId);
	}
}

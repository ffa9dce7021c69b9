/*
 * Checks first-start seeding by running the splash start-up steps twice: read raw/config, init and
 * open the database, run initDataBase, close. After both runs there must be exactly one demo
 * device with four channels and one default group, so the second run must not insert again. A
 * plain Application is configured, so no activity of the app starts during the test.
 */
package com.mm.android.direct.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mm.android.direct.lupuscamLite.R;
import com.mm.android.direct.lupuscamLite.UIUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** First start: the demo devices of raw/config and the default group are stored once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBHelperTest {

	/**
	 * Robolectric gives each test a fresh application with its own empty database directory.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * DBHelper is a singleton that outlives the test, so its database is closed here, even when
	 * the test fails.
	 */
	@After
	public void closeDatabase() {
		DBHelper.instance().close();
	}

	/** SplashActivity.onCreate: checkInit reads raw/config, then the database thread runs. */
	private void start() {
		// Config has to be read before initDataBase, which takes the demo device from it.
		UIUtility.parseConfigXml(app);
		DBHelper.instance().init(app);
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
		// Closing matches start-up; the managers below read the database after it is closed.
		DBHelper.instance().close();
	}

	@Test
	public void demoDevicesAreInsertedAtFirstStartOnly() {
		start();
		// The second run stands for a later launch and must find the seeded rows already there.
		start();

		List<Device> devices = DeviceManager.instance().getAllDevice();
		assertEquals(1, devices.size());
		Device demo = devices.get(0);
		assertEquals("Demo", demo.getDeviceName());
		assertEquals("127.0.0.1", demo.getIp());
		assertEquals("37777", demo.getPort());
		assertEquals(Device.DEV_TYPE_IP, demo.getDeviceType());
		List<Channel> channels = ChannelManager.instance().getChannelsByDid(demo.getId());
		assertEquals(4, channels.size());
		// The channel name is the localised prefix plus a two-digit number, so the fourth channel
		// ends in " 04".
		assertEquals(app.getString(R.string.remote_chn_num) + " 04", channels.get(3).getName());
		assertEquals(1, GroupManager.instance().getAllGroups().size());
		assertEquals("Default", GroupManager.instance().getAllGroups().get(0).getGroupName());
	}
}

/*
 * Drives DeviceManager and ChannelManager through the calls the device screens make, on a database
 * opened and seeded per test. It covers finding a device by address and port whatever the letter
 * case, login results that change the device type, the VTO flags and the zero channel, and
 * insertCloudDevice, which stores one channel plus 20 alarm outputs. The seeded demo device is
 * already present, so tests use the id returned by addDevice instead of positions, except the
 * cloud test, which takes the last device.
 */
package com.mm.android.direct.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mm.android.ddns.DDNSDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

/** The rules the device screens rest on: duplicate check, login results, cloud devices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagerTest {

	/**
	 * Raw handle used by count for queries the managers do not offer.
	 */
	private SQLiteDatabase db;

	@Before
	public void openDatabase() {
		// as SplashActivity's database thread, then the screens reopen it on demand
		Application app = RuntimeEnvironment.getApplication();
		DBHelper.instance().init(app);
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
		db = DBHelper.instance().getDatabase();
	}

	@After
	public void closeDatabase() {
		DBHelper.instance().close();
	}

	/** DeviceDetailActivity.insertDevice: the device row, then its channels. */
	private int addDevice(String name, String ip, int channelCount) {
		Device device = new Device();
		device.setDeviceName(name);
		// The address is stored upper-cased, as the detail screen stores it.
		device.setIp(ip.toUpperCase(Locale.US));
		device.setPort("37777");
		device.setUserName("admin");
		device.setPassWord("admin");
		device.setChannelCount(channelCount);
		device.setUid("uid-" + name);
		device.setDeviceType(Device.DEV_TYPE_IP);
		DeviceManager.instance().addDevice(device);
		int deviceId = DBHelper.instance().getSequence("devices");
		ChannelManager.instance().insertChannelsByDid(deviceId, channelCount, "Channel");
		return deviceId;
	}

	/**
	 * Runs a one-row aggregate with the id as its only argument and returns the first column.
	 */
	private int count(String sql, int id) {
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(id) });
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void sameAddressAndPortIsFoundInAnyCase() {
		addDevice("Shop", "cam.example.test", 1);
		// Upper and lower case both match the stored address.
		assertTrue(DeviceManager.instance().isDevExist("CAM.EXAMPLE.TEST", "37777"));
		assertTrue(DeviceManager.instance().isDevExist("cam.example.test", "37777"));
		// A different port is a different device even at the same address.
		assertFalse(DeviceManager.instance().isDevExist("CAM.EXAMPLE.TEST", "37778"));
	}

	@Test
	public void loginResultsUpdateTypeVtoAndZeroChannel() {
		int id = addDevice("Door", "127.0.0.1", 2);
		// a P2P login reports the type it found; the same type is left alone
		DeviceManager.instance().upDateDeviceType(Device.DEV_TYPE_IP, Device.DEV_TYPE_IP, id);
		assertEquals(Device.DEV_TYPE_IP, DeviceManager.instance().getDeviceByID(id).getDeviceType());
		// A different reported type is stored.
		DeviceManager.instance().upDateDeviceType(Device.DEV_TYPE_IP, Device.DEV_TYPE_P2P_CHINA, id);
		assertEquals(Device.DEV_TYPE_P2P_CHINA, DeviceManager.instance().getDeviceByID(id).getDeviceType());

		// The device gets the VTO flag and only channel 0 is marked; channel 1 stays unmarked.
		DeviceManager.instance().updateDeviceAboutVTO(1, id);
		ChannelManager.instance().updateChannelVTO(1, id, 0);
		assertTrue(DeviceManager.instance().getDeviceByID(id).isHasVTO());
		assertTrue(ChannelManager.instance().getChannelByDIDAndNum(id, 0).isVTO());
		assertFalse(ChannelManager.instance().getChannelByDIDAndNum(id, 1).isVTO());

		// LoginHandleStateChangeProcessor: preview support turns the zero channel on, then off
		Device dev = DeviceManager.instance().getDeviceByID(id);
		dev.setSupportPreview(true);
		// Saves the preview flag, then asks for the zero channel twice; only one extra channel is
		// added, so two channels become three.
		DeviceManager.instance().updateDevice(dev);
		ChannelManager.instance().insertZeroChannel(dev);
		ChannelManager.instance().insertZeroChannel(dev);
		assertTrue(DeviceManager.instance().getDeviceByID(id).isSupportPreview());
		List<Channel> channels = ChannelManager.instance().getChannelsByDid(id);
		assertEquals(3, channels.size());
		// The regular channels keep numbers 0 and 1; the zero channel comes last with a previewNo
		// other than -1.
		assertEquals(1, channels.get(1).getNum());
		assertTrue(channels.get(2).getPreviewNo() != -1);
		// The flag is only changed on the object, not saved; insertZeroChannel reads it from the
		// object passed and removes the zero channel, leaving two.
		dev.setSupportPreview(false);
		ChannelManager.instance().insertZeroChannel(dev);
		assertEquals(2, ChannelManager.instance().getChannelsByDid(id).size());
	}

	@Test
	public void cloudDeviceGetsOneChannelAndAlarmOutputs() {
		DDNSDevice cloud = new DDNSDevice();
		cloud.devname = "Cloud";
		cloud.url = "cloud.example.test";
		cloud.port = 37777;
		cloud.loginUserName = "admin";
		cloud.loginUserPassword = "secret";
		DeviceManager.instance().insertCloudDevice(cloud, Device.DEV_TYPE_DH_DDNS, "Channel", "Alarm out");
		// The newest device is taken from the end of the list, after the seeded demo device.
		Device stored = DeviceManager.instance().getAllDevice().get(DeviceManager.instance().getAllDevice().size() - 1);
		assertEquals("Cloud", stored.getDeviceName());
		assertEquals("secret", stored.getPassWord());
		assertEquals(Device.DEV_TYPE_DH_DDNS, stored.getDeviceType());
		// A cloud device gets exactly one channel.
		assertEquals(1, ChannelManager.instance().getChannelsByDid(stored.getId()).size());
		// and 20 alarm output rows.
		assertEquals(20, count("SELECT count(*) FROM alarmchannel WHERE did = ?", stored.getId()));
		// The stored uid finds the same device again.
		assertTrue(DeviceManager.instance().getDeviceByUID(stored.getUid()) != null);
	}
}

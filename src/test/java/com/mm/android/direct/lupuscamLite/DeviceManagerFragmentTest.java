package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mm.android.direct.db.AlarmChannelManager;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.PushManager;
import com.mm.android.stubs.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Device manager ▸ device ▸ delete: a device with push rows stops its pushes, then goes with its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagerFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInDevice m_device;

	@Before
	public void setUp() throws Exception {
		m_device = StandInDevice.start(0);
		DBHelper.instance().init(app);
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
	}

	@After
	public void tearDown() {
		DBHelper.instance().close();
		m_device.stop();
	}

	@Test
	public void deviceWithPushRowsIsDeletedWithItsChannelsAndPushRows() throws Exception {
		Device device = new Device();
		device.setDeviceName("Hall");
		device.setIp("127.0.0.1");
		device.setPort(String.valueOf(m_device.getPort()));
		device.setUserName("admin");
		device.setPassWord("admin");
		device.setChannelCount(2);
		device.setDeviceType(Device.DEV_TYPE_IP);
		DeviceManager.instance().addDevice(device);
		int id = DBHelper.instance().getSequence("devices");
		ChannelManager.instance().insertChannelsByDid(id, 2, "Channel");
		AlarmChannelManager.instance().insertAlarmChannelByDev(id, 20, "Alarm out");
		int channelId = ChannelManager.instance().getChannelsByDid(id).get(0).getId();
		DBHelper.instance().getDatabase().execSQL(
				"INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)",
				new Object[] { channelId, id, "VideoMotion", "uid", 0L, 0 });

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DeviceManagerFragment fragment = new DeviceManagerFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();

		ListView list = (ListView) fragment.getView().findViewById(R.id.device_listview);
		int row = 0;
		while (!(list.getItemAtPosition(row) instanceof Device) || ((Device) list.getItemAtPosition(row)).getId() != id) {
			row++;
		}
		list.performItemClick(list, row, row);
		PopupWindow menu = org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.devicemanager_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		long end = System.currentTimeMillis() + 10000;
		while (DeviceManager.instance().getDeviceByID(id) != null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertNull(DeviceManager.instance().getDeviceByID(id));
		assertTrue(ChannelManager.instance().getChannelsByDid(id).isEmpty());
		assertTrue(PushManager.instance().getPushItemsByDid(id).isEmpty());
	}
}

package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

/** Device manager ▸ "+" and ▸ rename: the device edit screen stores and renames a device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceDetailActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void openDatabase() {
		DBHelper.instance().init(app);
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
	}

	@After
	public void closeDatabase() {
		DBHelper.instance().close();
	}

	private Activity open(Intent intent) {
		return Robolectric.buildActivity(DeviceDetailActivity.class, intent.setClass(app, DeviceDetailActivity.class))
				.setup().get();
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void deviceIsAddedWithChannelAndAlarmOutputsThenRenamed() {
		Activity add = open(new Intent().putExtra("type", DeviceDetailActivity.TYPE_ADD));
		type(add, R.id.device_edit_name, "Hall");
		type(add, R.id.device_edit_address, "hall.example.test");
		type(add, R.id.device_edit_port, "37777");
		add.findViewById(R.id.title_right_image).performClick();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());

		int id = DBHelper.instance().getSequence("devices");
		Device device = DeviceManager.instance().getDeviceByID(id);
		assertEquals("Hall", device.getDeviceName());
		assertEquals("HALL.EXAMPLE.TEST", device.getIp());
		List<Channel> channels = ChannelManager.instance().getChannelsByDid(id);
		assertEquals(1, channels.size());
		assertEquals(app.getString(R.string.remote_chn_num) + " 01", channels.get(0).getName());
		Cursor c = DBHelper.instance().getDatabase().rawQuery("SELECT count(*) FROM alarmchannel WHERE did = ?",
				new String[] { String.valueOf(id) });
		c.moveToNext();
		assertEquals(20, c.getInt(0));
		c.close();

		Activity edit = open(new Intent().putExtra("type", DeviceDetailActivity.TYPE_EDIT).putExtra("id", id)
				.putExtra("name", "Hall"));
		assertEquals("Hall", ((EditText) edit.findViewById(R.id.device_edit_name)).getText().toString());
		type(edit, R.id.device_edit_name, "Garage");
		edit.findViewById(R.id.title_right_image).performClick();
		assertTrue(edit.isFinishing());
		assertEquals("Garage", DeviceManager.instance().getDeviceByID(id).getDeviceName());
		assertTrue(DeviceManager.instance().isNameExist("Garage"));
	}
}

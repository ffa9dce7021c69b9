package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Editing an e-map row as EMapGridtFragment opens it ("add" false with the row's fields). */
@RunWith(RobolectricTestRunner.class)
public class EMapManagerActivityTest {
	@Test
	public void bindsAChannelRenamesAndSavesTheRow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File png = new File(app.getFilesDir(), "floor.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", Activity.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS emap(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, path VARCHAR, desc VARCHAR)");
		db.execSQL("INSERT INTO emap(name, path, desc) VALUES(?,?,?)", new Object[] { "Floor", png.getAbsolutePath(), "5,0.250000,0.500000" });
		Cursor c = db.rawQuery("SELECT max(id) FROM emap", null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		db.close();

		Intent intent = new Intent(app, EMapManagerActivity.class);
		intent.putExtra("add", false);
		intent.putExtra("id", id);
		intent.putExtra("name", "Floor");
		intent.putExtra("path", png.getAbsolutePath());
		intent.putExtra("desc", "5,0.250000,0.500000");
		EMapManagerActivity a = Robolectric.buildActivity(EMapManagerActivity.class, intent).setup().visible().get();
		ShadowActivity sa = shadowOf(a);
		ViewGroup map = (ViewGroup) a.findViewById(R.id.emap_layout);
		assertEquals(2, map.getChildCount()); // the picture and one marker

		a.findViewById(R.id.emap_addBtn).performClick();
		Intent list = sa.getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("emap", list.getStringExtra("type"));
		assertEquals(Arrays.asList(5), list.getIntegerArrayListExtra("openChannels"));
		sa.receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("channelId", 9));
		assertEquals(3, map.getChildCount());

		a.findViewById(R.id.title_right_image).performClick();
		Intent name = sa.getNextStartedActivityForResult().intent;
		assertEquals(DialogActivity.class.getName(), name.getComponent().getClassName());
		assertEquals(3, name.getIntExtra("type", 0));
		assertEquals("Floor", name.getStringExtra("name"));
		sa.receiveResult(name, Activity.RESULT_OK, new Intent().putExtra("emapName", "Ground"));

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		db = app.openOrCreateDatabase("devicechannel.db", Activity.MODE_PRIVATE, null);
		c = db.rawQuery("SELECT name, desc FROM emap WHERE id = ?", new String[] { String.valueOf(id) });
		assertTrue(c.moveToFirst());
		assertEquals("Ground", c.getString(0));
		assertEquals("5,0.250000,0.500000::9,0.500000,0.500000", c.getString(1));
		c.close();
		db.close();
	}
}

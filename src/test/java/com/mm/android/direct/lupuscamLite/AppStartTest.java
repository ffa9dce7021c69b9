/*
 * Launches the app through AppStart.launch and checks that the main screen's content fragment is
 * the live preview and that the title shows the preview name. It then taps the title bar's right
 * image and builds the device list screen from the captured intent. Finally it checks that the
 * demo device is among that screen's rows.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

/** The app's start: launcher, splash, main screen with the live preview, the demo device in its list. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void tearDown() {
		StandIns.stopAll();
	}

	@Test
	public void launcherReachesLivePreviewWithTheDemoDeviceListed() throws Exception {
		MainActivity main = AppStart.launch();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof LivePreviewFragment);
		assertEquals(main.getString(R.string.fun_preview), ((TextView) main.findViewById(R.id.title_center)).getText().toString());

		main.findViewById(R.id.title_right_image).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertNotNull(open);
		// Robolectric only records the started intent, so the list screen is built from it here.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, open).setup().get();
		ListView devices = (ListView) list.findViewById(R.id.list_tree);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			// A bar after each row text keeps a longer name that contains Demo from matching.
			rows.append(((TextView) devices.getAdapter().getView(i, null, devices).findViewById(R.id.device_item_desc)).getText()).append('|');
		}
		assertTrue(rows.toString(), rows.toString().contains("|Demo|"));
	}
}

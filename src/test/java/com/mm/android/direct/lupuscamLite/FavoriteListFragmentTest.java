package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;

import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.Group;
import com.mm.android.direct.db.GroupManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

/** The favourites page as the menu opens it in MainActivity: add a group, play a group. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class FavoriteListFragmentTest {
	@Before
	public void openDatabase() {
		Application app = RuntimeEnvironment.getApplication();
		DBHelper.instance().init(app);
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
	}

	@After
	public void closeDatabase() {
		DBHelper.instance().close();
	}

	@Test
	public void addsAGroupAndPlaysAGroupInLivePreview() {
		Device device = new Device();
		device.setDeviceName("Hall");
		device.setIp("127.0.0.1");
		device.setPort("37777");
		DeviceManager.instance().addDevice(device);
		int did = DBHelper.instance().getSequence("devices");
		ChannelManager.instance().insertChannelsByDid(did, 2, "Channel");
		List<Channel> channels = ChannelManager.instance().getChannelsByDid(did);
		Group hall = new Group();
		hall.setGroupName("Hall");
		hall.getChannelMap().put(channels.get(0).getId(), "Hall-Channel 1");
		hall.getChannelMap().put(channels.get(1).getId(), "Hall-Channel 2");
		GroupManager.instance().addGroup(hall);
		int before = GroupManager.instance().getAllGroups().size();

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		FavoriteListFragment fav = new FavoriteListFragment();
		a.switchContent(fav);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ExpandableListView list = (ExpandableListView) fav.getView().findViewById(R.id.fav_list);
		assertEquals(before, list.getExpandableListAdapter().getGroupCount());

		ShadowActivity sa = shadowOf(a);
		fav.getView().findViewById(R.id.title_right_image).performClick();
		Intent dialog = sa.getNextStartedActivityForResult().intent;
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(5, dialog.getIntExtra("type", 0));
		sa.receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("groupName", "Garden"));
		List<Group> groups = GroupManager.instance().getAllGroups();
		assertEquals(before + 1, groups.size());
		assertEquals("Garden", groups.get(groups.size() - 1).getGroupName());
		assertEquals(before + 1, list.getExpandableListAdapter().getGroupCount());

		int hallPos = -1;
		for (int i = 0; i < groups.size(); i++) {
			if ("Hall".equals(groups.get(i).getGroupName())) {
				hallPos = i;
			}
		}
		list.getExpandableListAdapter().getGroupView(hallPos, false, null, list).findViewById(R.id.play_group)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment);
		assertTrue(String.valueOf(shown), shown instanceof LivePreviewFragment);
		// the preview took the group's channels ("gIds") and removed them from its arguments on resume
		assertTrue(shown.getArguments() != null);
		assertFalse(shown.getArguments().containsKey("gIds"));
	}
}

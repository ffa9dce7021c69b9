package com.mm.android.direct.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** A favourite group as the live view saves it: created by name, filled with channels, deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupTest {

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
	public void groupIsCreatedFilledAndDeleted() {
		Device device = new Device();
		device.setDeviceName("Hall");
		device.setIp("127.0.0.1");
		device.setPort("37777");
		DeviceManager.instance().addDevice(device);
		int did = DBHelper.instance().getSequence("devices");
		ChannelManager.instance().insertChannelsByDid(did, 3, "Channel");
		List<Channel> channels = ChannelManager.instance().getChannelsByDid(did);

		// the "add group" dialog's result: a named, empty group, then the newest group is current
		Group group = new Group();
		group.setGroupName("Entrances");
		assertTrue(GroupManager.instance().volidateGroupName("Entrances"));
		assertTrue(GroupManager.instance().addGroup(group));
		List<Group> groups = GroupManager.instance().getAllGroups();
		Group current = groups.get(groups.size() - 1);
		assertEquals("Entrances", current.getGroupName());
		assertTrue(current.getChannelMap().isEmpty());
		assertFalse(GroupManager.instance().volidateGroupName("Entrances"));

		// saveGroup(type 2): the picked channels, in the order they were put
		current.getChannelMap().put(channels.get(2).getId(), "Hall-Channel 03");
		current.getChannelMap().put(channels.get(0).getId(), "Hall-Channel 01");
		GroupManager.instance().updateGroup(current);
		Group stored = GroupManager.instance().getGroupById(current.getGroupId());
		assertEquals(Arrays.asList(channels.get(2).getId(), channels.get(0).getId()), stored.getChannelIds());
		assertEquals("Hall - Channel 03", stored.getChannelMap().get(channels.get(2).getId()));

		GroupManager.instance().delGroupById(current.getGroupId());
		assertNull(GroupManager.instance().getGroupById(current.getGroupId()));
		assertTrue(GroupManager.instance().volidateGroupName("Entrances"));
	}
}

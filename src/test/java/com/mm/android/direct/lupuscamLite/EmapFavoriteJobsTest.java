/*
 * Exercises e-maps and favourite channel groups from the app's start with Robolectric: each test
 * launches the app, walks the screens by clicking views, builds every started activity from its
 * intent, and passes results back by hand with handBack. The checks read the screens, the players
 * held by RealplayerManager, and the emap table and group store. Helpers find list rows by their
 * label text, wait for a preview window to show a Demo channel, and read the Demo device's
 * channels. The last tests prepare the stores or intents directly to reach the naming rules and
 * the error paths. NATIVE graphics mode runs real bitmap code for the PNG map pictures.
 */
package com.mm.android.direct.lupuscamLite;

import static com.mm.android.direct.lupuscamLite.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.Group;
import com.mm.android.direct.db.GroupManager;
import com.mm.android.manager.RealplayerManager;
import com.mm.android.ui.slidingmenu.SlidingMenu;

/**
 * E-maps and favourite groups, each driven from the app's start
 * against the stand-in device, then the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmapFavoriteJobsTest {

	/** Ends the session as the app's exit does, so that the next start logs in afresh. */
	@After
	public void tearDown() {
		StandIns.stopAll();
	}

	// ---- steps a person takes ----

	private static Fragment content(MainActivity main) {
		// The fragment currently shown in the main content area.
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment);
	}

	/** Types a name into the name dialog the intent opens and confirms it; returns the dialog. */
	private static DialogActivity typeName(Intent open, String name) throws Exception {
		// The dialog is built from the given intent, so its type and name extras choose which
		// rules apply.
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, open).setup().get();
		((EditText) dialog.findViewById(R.id.groupname_edit)).setText(name);
		dialog.findViewById(R.id.group_confirm).performClick();
		// Lets the confirm's work run; the dialog is returned even when it refused, so callers can
		// read its error or result.
		idle(300);
		return dialog;
	}

	/** Hands the finished activity's result back to the one that started it. */
	private static void handBack(Activity caller, Intent started, Activity finished) {
		// The activity must have finished; its result code and intent are then delivered to the
		// caller against the intent that started it, as the app would receive them.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The position of the list row whose device_item_desc reads text, -1 if none. */
	private static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh with no view to reuse, and every row is expected to
			// contain a device_item_desc text view.
			View v = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) v.findViewById(R.id.device_item_desc)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	private static void tapRow(ListView list, int position) {
		// Fails when row() found no match (-1) rather than clicking a wrong row.
		assertTrue(position >= 0);
		// The built row view is passed in, and the position is also used as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The id of the channel that window view i (page one) plays, once its label shows it. */
	private static int playing(MainActivity main, int i) throws Exception {
		// Only 0 and 1 are valid for i, selecting window1 or window2; the channel id is read from
		// player i once the label shows a Demo channel.
		String label = waitLabel(main, new int[] { R.id.window1, R.id.window2 }[i]);
		assertTrue(label, label.startsWith("Demo-"));
		return RealplayerManager.instance().getPlayerItem(i).getChannel().getId();
	}

	private static String waitLabel(MainActivity main, int windowId) throws Exception {
		TextView label = (TextView) main.findViewById(windowId).findViewById(R.id.preview_text);
		// Polls up to 200 times with 50 ms of idling each; the label is returned whatever it
		// reads, and the caller asserts on it.
		for (int i = 0; i < 200 && !label.getText().toString().startsWith("Demo-"); i++) {
			idle(50);
		}
		return label.getText().toString();
	}

	private static File png(String name) throws Exception {
		// Writes a blank 200 by 100 PNG into the app's cache directory, to serve as a map picture.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static List<Channel> demoChannels() {
		// Channels of the first device named Demo; a missing Demo device fails the test with an
		// AssertionError.
		for (Device device : DeviceManager.instance().getAllDevice()) {
			if ("Demo".equals(device.getDeviceName())) {
				return ChannelManager.instance().getChannelsByDid(device.getId());
			}
		}
		throw new AssertionError("no demo device");
	}

	private static Group group(String name) {
		for (Group g : GroupManager.instance().getAllGroups()) {
			if (name.equals(g.getGroupName())) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Counts emap rows by name directly in the database, to show a deleted map left no row.
	 */
	private static int emapRows(String name) {
		Cursor c = DBHelper.instance().getDatabase().rawQuery("SELECT count(*) FROM emap WHERE name = ?", new String[] { name });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	// ---- the jobs ----

	/** Menu ▸ E-map, add a map with a picture, a bound channel and a name; open, rename, delete it. */
	@Test
	public void manageEmaps() throws Exception {
		MainActivity main = AppStart.launch();
		// Screens.menu opens the menu entry with this label; for E-map it must show the grid
		// fragment.
		Fragment grid = Screens.menu(main, R.string.fun_E_MAP);
		assertTrue(grid instanceof EMapGridtFragment);
		GridView maps = (GridView) grid.getView().findViewById(R.id.emap_grid);
		// The new map is expected at index before, after all maps already present.
		int before = maps.getAdapter().getCount();

		grid.getView().findViewById(R.id.title_right_image).performClick();
		// The add intent carries add=true; visible() attaches the editor's views to a window.
		Intent add = shadowOf(main).getNextStartedActivity();
		assertTrue(add.getBooleanExtra("add", false));
		EMapManagerActivity editor = Robolectric.buildActivity(EMapManagerActivity.class, add).setup().visible().get();
		editor.findViewById(R.id.emap_chooseBtn).performClick();
		// The choose button asks for a picture with ACTION_GET_CONTENT; the test answers with the
		// URI of a fresh PNG.
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("floor.png"))));

		editor.findViewById(R.id.emap_addBtn).performClick();
		// The bind button opens the device list in "emap" mode; tapping the Demo row and then the
		// row after it picks Demo's first channel.
		Intent bind = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals("emap", bind.getStringExtra("type"));
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, bind).setup().get();
		ListView tree = (ListView) devices.findViewById(R.id.list_tree);
		int demo = row(tree, "Demo");
		tapRow(tree, demo);
		tapRow(tree, demo + 1);
		handBack(editor, bind, devices);
		ViewGroup map = (ViewGroup) editor.findViewById(R.id.emap_layout);
		// After binding, the map layout holds the picture and one marker.
		assertEquals(2, map.getChildCount()); // the picture and one marker

		editor.findViewById(R.id.title_right_image).performClick();
		// Saving asks for a name through dialog type 3; the name goes back to the editor, and the
		// editor's result to the main activity.
		Intent name = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(3, name.getIntExtra("type", 0));
		handBack(editor, name, typeName(name, "Ground floor"));
		handBack(main, add, editor);
		assertEquals(before + 1, maps.getAdapter().getCount());
		View item = maps.getAdapter().getView(before, null, maps);
		assertEquals("Ground floor", ((TextView) item.findViewById(R.id.emap_item_text)).getText().toString());
		// the marker sits in the middle of the picture: no offset from its centre
		assertEquals(demoChannels().get(0).getId() + ",0.000000,0.000000",
				((TextView) item.findViewById(R.id.emap_item_id)).getText().toString());

		// Tapping the item opens the editor with add=false, titled with the map name and with the
		// picture and marker loaded back.
		maps.performItemClick(item, before, before);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertFalse(open.getBooleanExtra("add", true));
		editor = Robolectric.buildActivity(EMapManagerActivity.class, open).setup().visible().get();
		assertEquals("Ground floor", ((TextView) editor.findViewById(R.id.title_center)).getText().toString());
		assertEquals(2, ((ViewGroup) editor.findViewById(R.id.emap_layout)).getChildCount());
		editor.findViewById(R.id.title_right_image).performClick();
		name = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The name dialog starts from the map's current name, passed in the name extra.
		assertEquals("Ground floor", name.getStringExtra("name"));
		handBack(editor, name, typeName(name, "Cellar"));
		handBack(main, open, editor);
		item = maps.getAdapter().getView(before, null, maps);
		assertEquals("Cellar", ((TextView) item.findViewById(R.id.emap_item_text)).getText().toString());
		// The path extra names the stored picture file, which must exist until the map is deleted.
		String picture = open.getStringExtra("path");
		assertTrue(new File(picture).exists());

		// A long press asks for confirmation; the positive button deletes the grid item, the
		// picture file and the emap row.
		maps.getOnItemLongClickListener().onItemLongClick(maps, item, before, before);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(before, maps.getAdapter().getCount());
		assertFalse(new File(picture).exists());
		assertEquals(0, emapRows("Cellar"));
	}

	/** Live view ▸ device list ▸ e-map row; a marker tap plays its channel, "start preview" the chosen ones. */
	@Test
	public void openChannelsFromAnEmap() throws Exception {
		MainActivity main = AppStart.launch();
		List<Channel> channels = demoChannels();
		// Each marker in desc is "id,x,y", and markers are joined by "::"; here the two Demo
		// channels sit at x -0.25 and 0.25.
		DBHelper.instance().getDatabase().execSQL("INSERT INTO emap(name, path, desc) VALUES(?,?,?)",
				new Object[] { "Yard", png("yard.png").getAbsolutePath(), channels.get(0).getId() + ",-0.250000,0.000000::"
						+ channels.get(1).getId() + ",0.250000,0.000000" });

		// single: the window's "+" icon, the map, a marker
		main.findViewById(R.id.window1).findViewById(R.id.preview_icon).performClick();
		Intent single = shadowOf(main).getNextStartedActivity();
		assertEquals("singleopen", single.getStringExtra("type"));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, single).setup().get();
		ListView tree = (ListView) list.findViewById(R.id.list_tree);
		tapRow(tree, row(tree, "Yard"));
		Intent show = shadowOf(list).getNextStartedActivity();
		assertEquals(EMapShowActivity.TYPE_ONE, show.getIntExtra("type", 0));
		EMapShowActivity emap = Robolectric.buildActivity(EMapShowActivity.class, show).setup().visible().get();
		// Idling gives the map time to load and place its markers before children are counted.
		idle(700);
		ViewGroup root = (ViewGroup) emap.findViewById(R.id.emap_show_root);
		assertEquals(3, root.getChildCount()); // the map and two markers
		// Child 0 is the picture, so child 2 is the second marker; tapping it plays channel 1 in
		// window 1.
		root.getChildAt(2).performClick();
		handBack(list, show, emap);
		handBack(main, single, list);
		assertEquals(channels.get(1).getId(), playing(main, 0));

		// several: title-right, the map, mark the other channel, "start preview"
		main.findViewById(R.id.title_right_image).performClick();
		Intent multi = shadowOf(main).getNextStartedActivity();
		list = Robolectric.buildActivity(DeviceListActivity.class, multi).setup().get();
		tree = (ListView) list.findViewById(R.id.list_tree);
		tapRow(tree, row(tree, "Yard"));
		show = shadowOf(list).getNextStartedActivity();
		assertEquals(EMapShowActivity.TYPE_ALL, show.getIntExtra("type", 0));
		emap = Robolectric.buildActivity(EMapShowActivity.class, show).setup().visible().get();
		idle(700);
		root = (ViewGroup) emap.findViewById(R.id.emap_show_root);
		// Child 1 is the marker for channel 0; channel 1 is already playing and starts marked, so
		// two ids are returned.
		root.getChildAt(1).performClick();
		emap.findViewById(R.id.start_parent).performClick();
		ArrayList<Integer> ids = shadowOf(emap).getResultIntent().getIntegerArrayListExtra("ids");
		assertEquals(2, ids.size()); // the open channel starts marked
		handBack(list, show, emap);
		handBack(main, multi, list);
		// Both windows must play exactly the returned ids, in any order.
		HashSet<Integer> shown = new HashSet<Integer>(Arrays.asList(playing(main, 0), playing(main, 1)));
		assertEquals(new HashSet<Integer>(ids), shown);
	}

	/** Menu ▸ Favorites: add a group, pick its channels, rename it, play it, delete it. */
	@Test
	public void manageFavouriteGroups() throws Exception {
		MainActivity main = AppStart.launch();
		Fragment fav = Screens.menu(main, R.string.fun_favorite);
		assertTrue(fav instanceof FavoriteListFragment);
		ExpandableListView groups = (ExpandableListView) fav.getView().findViewById(R.id.fav_list);

		fav.getView().findViewById(R.id.title_right_image).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		// Dialog type 5 names a new group, which starts with an empty channel map.
		assertEquals(5, add.getIntExtra("type", 0));
		handBack(main, add, typeName(add, "Garden"));
		Group garden = group("Garden");
		assertTrue(garden.getChannelMap().isEmpty());
		// The new group is the last in the list.
		int pos = groups.getExpandableListAdapter().getGroupCount() - 1;
		assertEquals("Garden", ((Group) groups.getExpandableListAdapter().getGroup(pos)).getGroupName());

		// Long-press item 1 opens the channel picker for the group.
		longPressGroup(groups, pos, 1);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(FavoriteTreeActivity.class.getName(), pick.getComponent().getClassName());
		FavoriteTreeActivity tree = Robolectric.buildActivity(FavoriteTreeActivity.class, pick).setup().get();
		ListView rows = (ListView) tree.findViewById(R.id.fav_list);
		// Tapping Demo expands its channels; the second channel (demo + 2) is picked before the
		// first (demo + 1), and the group keeps that order.
		int demo = row(rows, "Demo");
		tapRow(rows, demo);
		rows.getAdapter().getView(demo + 2, null, rows).findViewById(R.id.device_arrow).performClick();
		rows.getAdapter().getView(demo + 1, null, rows).findViewById(R.id.device_arrow).performClick();
		tree.findViewById(R.id.title_right_image).performClick();
		handBack(main, pick, tree);
		List<Channel> channels = demoChannels();
		assertEquals(channels.get(1).getId(), (int) group("Garden").getChannelIds().get(0));
		assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(pos));
		View child = groups.getExpandableListAdapter().getChildView(pos, 0, false, null, groups);
		// Child rows read "Demo - " followed by the channel's name.
		assertEquals("Demo - " + ChannelManager.instance().getChannelByID(channels.get(1).getId()).getName(),
				((TextView) child.findViewById(R.id.channel_name)).getText().toString());

		// Item 0 renames via dialog type 6, which carries the old name; the channels stay with the
		// renamed group.
		longPressGroup(groups, pos, 0);
		Intent rename = shadowOf(main).getNextStartedActivity();
		assertEquals(6, rename.getIntExtra("type", 0));
		assertEquals("Garden", rename.getStringExtra("groupName"));
		handBack(main, rename, typeName(rename, "Backyard"));
		assertNull(group("Garden"));
		assertEquals(2, group("Backyard").getChannelIds().size());

		// Playing the group switches to live preview and opens its channels in group order, one
		// per window.
		groups.getExpandableListAdapter().getGroupView(pos, false, null, groups).findViewById(R.id.play_group).performClick();
		idle(300);
		assertTrue(content(main) instanceof LivePreviewFragment);
		assertEquals(channels.get(1).getId(), playing(main, 0));
		assertEquals(channels.get(0).getId(), playing(main, 1));

		// The live view replaced the favourites fragment, so favourites is opened again before the
		// group can be deleted with item 2.
		fav = Screens.menu(main, R.string.fun_favorite);
		groups = (ExpandableListView) fav.getView().findViewById(R.id.fav_list);
		longPressGroup(groups, pos, 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertNull(group("Backyard"));
		// Deleting the group brings the count back to what it was before Garden was added.
		assertEquals(pos, groups.getExpandableListAdapter().getGroupCount());
	}

	/** Long-presses group pos of the favourites list and picks item (rename, channels, delete). */
	private static void longPressGroup(ExpandableListView groups, int pos, int item) {
		// The group row's flat position is passed to the long-click listener with no view; the
		// dialog it opens is answered by item index.
		int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(pos));
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, flat, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Live view: a new group with a unique name takes the marked open windows, then opens them. */
	@Test
	public void favouriteGroupsFromLiveView() throws Exception {
		MainActivity main = AppStart.launch();
		// The device list opened from the title bar; the arrow on the Demo row and then
		// start_parent open Demo's channels in the first windows.
		main.findViewById(R.id.title_right_image).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, open).setup().get();
		ListView tree = (ListView) list.findViewById(R.id.list_tree);
		tree.getAdapter().getView(row(tree, "Demo"), null, tree).findViewById(R.id.device_arrow).performClick();
		list.findViewById(R.id.start_parent).performClick();
		handBack(main, open, list);
		int first = playing(main, 0);
		int second = playing(main, 1);

		// The favourites popup's add entry opens the new-group name dialog of type 5.
		main.findViewById(R.id.home_favorite).performClick();
		PopupWindow favourites = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		favourites.getContentView().findViewById(R.id.add).performClick();
		Intent name = shadowOf(main).getNextStartedActivity();
		assertEquals(5, name.getIntExtra("type", 0));
		handBack(main, name, typeName(name, "Porch"));
		// After naming, an edit popup shows and each window displays its preview_fav mark.
		PopupWindow edit = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(edit.isShowing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.window1).findViewById(R.id.preview_fav).getVisibility());
		// Tapping each window's surface marks it; confirm stores the marked windows' channels in
		// window order.
		main.findViewById(R.id.window1).findViewById(R.id.preview_surface).performClick();
		main.findViewById(R.id.window2).findViewById(R.id.preview_surface).performClick();
		edit.getContentView().findViewById(R.id.confirm).performClick();
		idle(100);
		Group porch = group("Porch");
		assertEquals(Arrays.asList(first, second), porch.getChannelIds());

		// After the windows are closed, playing the group from the favourites list reopens its two
		// channels in their saved order.
		main.findViewById(R.id.home_memory_switch).performClick(); // closes all windows
		idle(300);
		assertFalse(((TextView) main.findViewById(R.id.window1).findViewById(R.id.preview_text)).getText().toString().startsWith("Demo-"));
		ListView rows = (ListView) favourites.getContentView().findViewById(R.id.favorite_list);
		// The new group is the last row of the favourites popup, listed with its channel count in
		// brackets.
		int pos = rows.getAdapter().getCount() - 1;
		View porchRow = rows.getAdapter().getView(pos, null, rows);
		assertEquals("Porch", ((TextView) porchRow.findViewById(R.id.group_name)).getText().toString());
		assertEquals("(2)", ((TextView) porchRow.findViewById(R.id.group_channel_count)).getText().toString());
		porchRow.findViewById(R.id.play_group).performClick();
		assertEquals(first, playing(main, 0));
		assertEquals(second, playing(main, 1));
	}

	/** The right-hand menu holds RightFragment's plain panel; only MainActivity.onClick opens it. */
	@Test
	public void rightMenuIsAPlainPanel() throws Exception {
		MainActivity main = AppStart.launch();
		idle(500);
		// No view in the layout carries ivTitleBtnRigh, so a view with that id is made and handed
		// to onClick directly.
		View button = new View(main);
		button.setId(R.id.ivTitleBtnRigh);
		main.onClick(button);
		idle(500);
		SlidingMenu menu = main.getSlidingMenu();
		// The right panel is showing and holds RightFragment's view.
		assertTrue(menu.isSecondaryMenuShowing());
		Fragment right = main.getSupportFragmentManager().findFragmentById(R.id.main_right_fragment);
		assertTrue(right instanceof RightFragment);
		assertTrue(right.getView().isShown());
		assertNull(main.findViewById(R.id.ivTitleBtnRigh)); // no title bar carries the button
		assertEquals(SlidingMenu.LEFT, menu.getMode()); // a swipe opens only the left menu
	}

	// ---- rules and error paths ----

	/** The name dialogs refuse an empty, an invalid and a taken name; an e-map may keep its own name. */
	@Test
	public void nameDialogsRefuseEmptyInvalidAndTakenNames() throws Exception {
		MainActivity main = AppStart.launch();
		// Seeds a taken group name, Porch, and a taken e-map name, Yard.
		Group taken = new Group();
		taken.setGroupName("Porch");
		GroupManager.instance().addGroup(taken);
		DBHelper.instance().getDatabase().execSQL("INSERT INTO emap(name, path, desc) VALUES(?,?,?)",
				new Object[] { "Yard", "", "" });
		// Each case gives the dialog type (5 new group, 6 rename group, 3 e-map), the typed name
		// and the error expected on the field.
		Object[][] cases = { { 5, "", R.string.common_name_null }, { 5, "a/b", R.string.common_name_invalid },
				{ 5, "Porch", R.string.common_name_exist }, { 6, "Porch", R.string.common_name_exist },
				{ 3, "Yard", R.string.common_name_exist } };
		for (Object[] c : cases) {
			Intent i = new Intent(main, DialogActivity.class).putExtra("type", (Integer) c[0]);
			DialogActivity dialog = typeName(i, (String) c[1]);
			// A refused name leaves the dialog open with the error on its field.
			assertFalse(dialog.isFinishing());
			assertEquals(main.getString((Integer) c[2]),
					String.valueOf(((EditText) dialog.findViewById(R.id.groupname_edit)).getError()));
		}
		// An e-map dialog whose name extra equals the typed name accepts it and returns it as
		// emapName.
		Intent same = new Intent(main, DialogActivity.class).putExtra("type", 3).putExtra("name", "Yard");
		DialogActivity dialog = typeName(same, "Yard");
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals("Yard", shadowOf(dialog).getResultIntent().getStringExtra("emapName"));
	}

	/** The e-map editor needs a readable picture before binding or saving; a bound channel is not offered twice. */
	@Test
	public void emapEditorNeedsAPictureAndBindsAChannelOnce() throws Exception {
		MainActivity main = AppStart.launch();
		EMapManagerActivity editor = Robolectric.buildActivity(EMapManagerActivity.class,
				new Intent(main, EMapManagerActivity.class).putExtra("add", true)).setup().visible().get();
		// Without a picture both bind and save only toast; no activity is started.
		editor.findViewById(R.id.emap_addBtn).performClick();
		editor.findViewById(R.id.title_right_image).performClick();
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertEquals(main.getString(R.string.emap_image_invalid), ShadowToast.getTextOfLatestToast());

		editor.findViewById(R.id.emap_chooseBtn).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		// Toasts are reset so that the next toast can only come from the unreadable file.
		ShadowToast.reset();
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nowhere.png"))));
		assertEquals(main.getString(R.string.emap_image_invalid), ShadowToast.getTextOfLatestToast());

		// The device list in emap mode gets the already bound channel in openChannels.
		int bound = demoChannels().get(0).getId();
		ArrayList<Integer> boundList = new ArrayList<Integer>();
		boundList.add(bound);
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class,
				new Intent(main, DeviceListActivity.class).putExtra("type", "emap")
						.putIntegerArrayListExtra("openChannels", boundList)).setup().get();
		ListView tree = (ListView) devices.findViewById(R.id.list_tree);
		// While binding, no row is labelled with the E-map entry.
		assertEquals(-1, row(tree, main.getString(R.string.fun_E_MAP))); // no e-map section while binding
		int demo = row(tree, "Demo");
		// Tapping the bound channel shows the already-bound alert and keeps the list open.
		tapRow(tree, demo);
		tapRow(tree, demo + 1);
		assertFalse(devices.isFinishing());
		assertEquals(main.getString(R.string.emap_chn_already_bind),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** On a map, "start preview" is off while no channel is marked; a marker of a deleted channel is left out. */
	@Test
	public void emapPreviewNeedsAMarkedChannel() throws Exception {
		MainActivity main = AppStart.launch();
		// The desc names one Demo channel and one id with no channel; openlist is empty, so
		// nothing starts marked.
		Intent show = new Intent(main, EMapShowActivity.class).putExtra("type", EMapShowActivity.TYPE_ALL)
				.putExtra("path", png("plan.png").getAbsolutePath())
				.putExtra("desc", demoChannels().get(0).getId() + ",0.000000,0.000000::99999,0.100000,0.100000")
				.putIntegerArrayListExtra("openlist", new ArrayList<Integer>());
		EMapShowActivity emap = Robolectric.buildActivity(EMapShowActivity.class, show).setup().visible().get();
		idle(700);
		ViewGroup root = (ViewGroup) emap.findViewById(R.id.emap_show_root);
		// Only the known channel gets a marker beside the picture.
		assertEquals(2, root.getChildCount()); // the map and the one known channel
		View start = emap.findViewById(R.id.start_parent);
		// Start preview is enabled only while at least one marker is marked; tapping the marker
		// twice toggles it on and off.
		assertFalse(start.isEnabled());
		root.getChildAt(1).performClick();
		assertTrue(start.isEnabled());
		root.getChildAt(1).performClick();
		assertFalse(start.isEnabled());
	}

	/** Confirming the channel picker with nothing new picked leaves the group as it was. */
	@Test
	public void favouritePickerWithoutPicksLeavesTheGroup() throws Exception {
		AppStart.launch();
		// A group Hall is stored with Demo's first channel and read back so that its id can be
		// passed to the picker.
		Group g = new Group();
		g.setGroupName("Hall");
		g.getChannelMap().put(demoChannels().get(0).getId(), "Demo-1");
		GroupManager.instance().addGroup(g);
		g = group("Hall");
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), FavoriteTreeActivity.class)
				.putExtra("groupId", g.getGroupId()).putExtra("groupName", "Hall");
		FavoriteTreeActivity tree = Robolectric.buildActivity(FavoriteTreeActivity.class, pick).setup().get();
		ListView rows = (ListView) tree.findViewById(R.id.fav_list);
		// Tapping Demo expands its channels; its first channel is the one already saved.
		tapRow(rows, row(rows, "Demo"));
		// a saved channel cannot be toggled
		rows.getAdapter().getView(row(rows, "Demo") + 1, null, rows).findViewById(R.id.device_arrow).performClick();
		tree.findViewById(R.id.title_right_image).performClick();
		// With nothing new picked the picker cancels, and the group keeps its channel ids.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tree).getResultCode());
		assertEquals(g.getChannelIds(), group("Hall").getChannelIds());
	}
}

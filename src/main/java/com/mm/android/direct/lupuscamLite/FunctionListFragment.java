/*
 * Builds a two-group expandable menu from a raw XML resource and turns a tap on a row into a call
 * that makes the hosting MainActivity show a newly created screen fragment. onCreate stores the
 * activity. onCreateView then calls parseDemosXml to read the XML into maps, initData to turn
 * those maps into MenuItem objects sorted into groups, and finally builds the inner adapter from
 * the group list and child map. The adapter keeps one selected (group, child) pair and draws that
 * row with a highlighted background; the child-click listener and setSelectedMenu both change this
 * pair. setSelectedMenu and refresh depend on fields that onCreateView sets, so they only work
 * after it has run.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.localfile.LocalFileFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionListFragment extends Fragment {
    /**
     * Stored in onCreate; used for the package name, the application context, the UI thread and
     * the instanceof check that guards every navigation call.
     */
    private Activity mActivity;
    /**
     * String resource ids of the group headers. A header's index is its group position and also
     * its key into mChildren.
     */
    private List<Integer> mGroup;
    /**
     * Keyed by group position (0 or 1), not by the header's resource id.
     */
    private HashMap<Integer, List<MenuItem>> mChildren;
    private List<MenuItem> menuItemList;
    /**
     * Raw rows from parseDemosXml, each holding the keys "id" (Integer), "image" (Integer resource
     * id) and "title" (String).
     */
    private List<Map<String, Object>> mDataList;
    private ExpandableListView mExpListView;
    private ExplandListAdapter exAdapter;
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();


    /**
     * Created on first use and then reused. Later calls only change its text and duration.
     */
    private Toast mToast;

    /**
     * The parameter holds the message text itself, not a resource id. The toast is posted to the
     * UI thread, so any thread can call this, and nothing is shown once the activity is finishing.
     */
    private void showToast(final String resId) {
        // 判断activity是否关闭
        if (!mActivity.isFinishing()) {

            // 放到主线程执行 runOnUiThread
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mToast == null) {
                        // Although the toast is created as LENGTH_LONG, the two lines after this
                        // reset its duration to LENGTH_SHORT before every show.
                        mToast = Toast.makeText(mActivity, resId, Toast.LENGTH_LONG);
                    }
                    mToast.setText(resId);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                    mToast.show();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In onCreate the fragment is already attached, so getActivity returns the host here.
        mActivity = getActivity();
        UIUtility.checkInit(mActivity);

        LivePreviewFragment previewFragment = new LivePreviewFragment();

        fragments.add(previewFragment);

    }

    /**
     * Needs mDataList to be filled first. Items with id 1, 2 or 3 go into group 0 and every other
     * id goes into group 1, and both groups keep the XML order. For example, XML ids 1, 4, 2, 6
     * give group 0 = [1, 2] and group 1 = [4, 6].
     */
    private void initData() {
        menuItemList = new ArrayList<MenuItem>();

        for (int i = 0; i < mDataList.size(); i++) {
            MenuItem menuItem = new MenuItem();
            menuItem.id = (Integer) mDataList.get(i).get("id");
            menuItem.imageID = (Integer) mDataList.get(i).get("image");
            menuItem.title = mDataList.get(i).get("title").toString();
            menuItemList.add(menuItem);
        }

        mGroup = new ArrayList<Integer>();
        mGroup.add(R.string.fun_commonly_used);
        mGroup.add(R.string.fun_more);

        mChildren = new HashMap<Integer, List<MenuItem>>();
        // Each pass of the outer loop fills one group, so each item is tested twice: once for i ==
        // 0 and once for i == 1.
        for (int i = 0; i < mGroup.size(); i++) {

            List<MenuItem> childList = new ArrayList<MenuItem>();
            for (int j = 0; j < menuItemList.size(); j++) {
                // 功能1、2、3放入第一组，其余放入第二组
                if ((menuItemList.get(j).id == 1 || menuItemList.get(j).id == 2 || menuItemList.get(j).id == 3) && i == 0) {
                    childList.add(menuItemList.get(j));
                } else if (menuItemList.get(j).id == 1 || menuItemList.get(j).id == 2 || menuItemList.get(j).id == 3) {
                } else if (i == 1) {
                    childList.add(menuItemList.get(j));
                }
            }
            mChildren.put(i, childList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main, container, false);

        // The order matters: the XML must be parsed before initData, and initData must finish
        // before the adapter is built from mGroup and mChildren.
        mDataList = parseDemosXml();
        initData();

        // 获取主页面父布局控件
        mParentView = (LinearLayout) view.findViewById(R.id.main_view);
        mExpListView = (ExpandableListView) view.findViewById(R.id.mainmenu_leftmenu);

        exAdapter = new ExplandListAdapter(mGroup, mChildren);
        // Highlights the first row of the first group before the user has clicked anything.
        exAdapter.setSelectItem(0, 0);
        mExpListView.setAdapter(exAdapter);

        mExpListView.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only the playback branch can set this to false. In that case the highlight stays
                // on the previously selected row.
                boolean change = true;
                // Group 0 is dispatched by row position (0 preview, 1 playback, 2 device manager),
                // so it depends on the XML order of ids 1 to 3. Group 1 is dispatched by the
                // item's id, so its order does not matter.
                switch (groupPosition) {
                    case 0:
                        switch (childPosition) {
                            case 0: {
                                goPreviewFragment();
                                break;
                            }
                            case 1: {
                                change = goPlaybackFragment();
                                break;
                            }
                            case 2: {
                                goDeviceManagerFragment();
                                break;
                            }

                        }
                        break;
                    case 1:
                        // getChild returns the MenuItem at this position, and its id picks the
                        // screen to open.
                        int functionID = ((MenuItem) exAdapter.getChild(groupPosition, childPosition)).id;
                        // An id with no case below opens nothing, but the highlight still moves to
                        // it because change stays true.
                        switch (functionID) {
                            case 6: {
                                goFavoriteFragment();
                                break;
                            }

                            case 9: {
                                goLocalSettingFragment();
                                break;
                            }

                            case 4: {
                                goLocalFileFragment();
                                break;
                            }

                            case 10: {
                                goHelpFragment();
                                break;
                            }

                            case 7: {

                                goPushConfigFragment();
                                break;
                            }
                            case 8: {

                                goPushMessageFragment();
                                break;
                            }
                            case 5: {

                                goEmapFragment();
                                break;
                            }
                        }
                        break;
                }
                if (change) {

                    exAdapter.setSelectItem(groupPosition, childPosition);
                    // Makes the list rebuild its rows, so getChildView repaints the old and new
                    // rows with the correct backgrounds.
                    exAdapter.notifyDataSetInvalidated();
                }

                // Returning false leaves the click unconsumed, so the list's default click
                // handling still runs.
                return false;
            }
        });

        // Returning true consumes every header click, so together with the expandGroup loop below
        // the groups stay expanded.
        mExpListView.setOnGroupClickListener(new OnGroupClickListener() {
                                                 @Override
                                                 public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                                     return true;
                                                 }
                                             }

        );

        for (int i = 0; i < mGroup.size(); i++) {
            mExpListView.expandGroup(i);
        }

        return view;
    }

    /**
     * Parses the XML with android.sax listeners. The image, title and id listeners fill one shared
     * map, currentItem, and at the end of each item element a copy of that map is appended, so
     * later items cannot overwrite earlier ones. currentItem is never cleared, so a value stays in
     * it until a later item overwrites it. If getFunctionItems returns null, every item is kept.
     */
    private List<Map<String, Object>> parseDemosXml() {

        final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        final Map<String, Object> currentItem = new HashMap<String, Object>();
        final String[] functionItems = UIUtility.getFunctionItems(mActivity.getApplicationContext());
        RootElement root = new RootElement("items");
        Element item = root.getChild("item");

        item.setEndElementListener(new EndElementListener() {
            public void end() {
                if (functionItems != null) {
                    boolean contains = false;
                    for (int i = 0; i < functionItems.length; i++) {
                        // Compares strings: the parsed Integer id is turned back into text. An XML
                        // id of "04" is stored as 4 and only matches the entry "4". With
                        // functionItems {"1","4"}, the item with id 4 is kept and the item with id
                        // 6 is dropped.
                        if (functionItems[i].equals(currentItem.get("id").toString())) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains)
                        return;
                }
                // A copy is needed because currentItem is reused for the next item element.
                items.add(new HashMap<String, Object>(currentItem));
            }
        });

        item.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            public void end(final String value) {
                // With a null type, the text must name the resource in full type/name form, such
                // as drawable/name. An unknown name gives 0.
                final int resId = getResources().getIdentifier(value,
                        null, mActivity.getPackageName());

                currentItem.put("image", resId);
            }

        });

        item.getChild("title").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(final String value) {
                        final int resId = getResources().getIdentifier(value,
                                null, mActivity.getPackageName());
                        // The title text must name an existing string resource, or getString
                        // throws and the exception is rethrown below.
                        String title = getString(resId);
                        currentItem.put("title", title);
                    }

                });

        item.getChild("id").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(final String value) {

                        // Non-numeric id text throws NumberFormatException, which the catch below
                        // rethrows.
                        currentItem.put("id", Integer.parseInt(value));
                    }

                });

        try {
            Xml.parse(getResources().openRawResource(R.raw.menu_listitems),
                    Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }

        return items;
    }

    /**
     * Like each go method below, this builds a new fragment on every call and passes it on only
     * when the host is a MainActivity; otherwise nothing happens.
     */
    private void goPreviewFragment() {
        if (mActivity != null) {
            Fragment fragment = new LivePreviewFragment();
            if (mActivity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity) mActivity;
                main_activity.switchContent(fragment);
            }
        }
    }

    private void goDeviceManagerFragment() {
        if (mActivity != null) {
            Fragment fragment = new DeviceManagerFragment();
            if (mActivity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity) mActivity;
                main_activity.switchContent(fragment);
            }
        }
    }

    /**
     * Returns true only when the SD card check passes and the switch is attempted. When the check
     * fails, it shows a toast and returns false, so the click handler leaves the highlight where
     * it was.
     */
    private boolean goPlaybackFragment() {
        boolean ret = false;
        if (mActivity != null) {
            if (!UIUtility.checkSDCard()) {
                showToast(getString(R.string.common_msg_sdcard_full));
            } else {
                Fragment fragment = new PlayBackTabFragment();
                if (mActivity instanceof MainActivity) {
                    MainActivity main_activity = (MainActivity) mActivity;
                    main_activity.switchContent(fragment);
                }
                ret = true;
            }
        }
        return ret;
    }

    private void goFavoriteFragment() {
        if (mActivity != null) {
            Fragment fragment = new FavoriteListFragment();
            if (mActivity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity) mActivity;
                main_activity.switchContent(fragment);
            }
        }
    }

    private void goLocalSettingFragment() {
        if (mActivity != null) {
            Fragment fragment = new LocalSettingFragment();
            if (mActivity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity) mActivity;
                main_activity.switchContent(fragment);
            }
        }
    }

    private void goLocalFileFragment() {
        if (mActivity != null) {
            Fragment fragment = new LocalFileFragment();
            if (mActivity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity) mActivity;
                main_activity.switchContent(fragment);
            }
        }
    }

    private void goPushConfigFragment() {
        if (mActivity != null) {
            Fragment fragment = new DevicePushFragment();
            if (mActivity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity) mActivity;
                main_activity.switchContent(fragment);
            }
        }
    }

    private void goPushMessageFragment() {
        if (mActivity != null) {
            Fragment fragment = new PushMessageFragment();
            if (mActivity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity) mActivity;
                main_activity.switchContent(fragment);
            }
        }
    }

    private void goEmapFragment() {
        if (mActivity != null) {
            Fragment fragment = new EMapGridtFragment();
            if (mActivity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity) mActivity;
                main_activity.switchContent(fragment);
            }
        }
    }

    private void goHelpFragment() {
        if (mActivity != null) {
            Fragment fragment = new HelpListFragment();
            if (mActivity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity) mActivity;
                main_activity.switchContent(fragment);
            }
        }
    }

    /**
     * Set in onCreateView; refresh throws a NullPointerException if it is called before then.
     */
    private LinearLayout mParentView;

    /**
     * Taking the background off and putting the same drawable back makes the layout apply it again
     * and redraw.
     */
    public void refresh() {
        Drawable d = mParentView.getBackground();
        mParentView.setBackgroundDrawable(null);
        mParentView.setBackgroundDrawable(d);
    }

    /**
     * Holds the fragment's own group list and child map rather than copies, so it shows the same
     * data that initData built.
     */
    class ExplandListAdapter extends BaseExpandableListAdapter {

        /**
         * -1 means that no row is selected; 0 is a real position.
         */
        private int groupSelectItem = -1;
        private int childSelectItem = -1;
        private List<Integer> mGroup;
        private Map<Integer, List<MenuItem>> mChildren;

        public ExplandListAdapter(List<Integer> group,
                                  Map<Integer, List<MenuItem>> children) {
            mGroup = group;
            mChildren = children;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // The int position is autoboxed to an Integer key, which matches the keys initData put
            // into mChildren.
            return mChildren.get(groupPosition).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // The child's position also serves as its id.
            return childPosition;
        }

        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder;
            // A new row is inflated only when there is no view to recycle. The holder saves the
            // findViewById lookups for later reuse.
            if (convertView == null) {
                childHolder = new ChildHolder();
                convertView = LayoutInflater.from(FunctionListFragment.this.getActivity())
                        .inflate(R.layout.slidingmenu_menu_child_item, null);
                childHolder.title = (TextView) convertView
                        .findViewById(R.id.menu_child_name);
                childHolder.image = (ImageView) convertView
                        .findViewById(R.id.menu_child_icon);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            MenuItem item = (MenuItem) getChild(groupPosition, childPosition);
            childHolder.image.setImageResource(item.imageID);
            childHolder.title.setText(item.title);

            // Only the row whose group and child positions both match the stored selection is
            // highlighted. Every other row is reset to the normal background, because recycled
            // views may still carry the highlight.
            if (groupPosition == groupSelectItem
                    && childPosition == childSelectItem)
                convertView.setBackgroundResource(R.drawable.cameralist_list_bg_h);
            else
                convertView
                        .setBackgroundResource(R.drawable.mainmenu_menu_bg2);
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            return mChildren.get(groupPosition).size();
        }

        public Object getGroup(int groupPosition) {
            return mGroup.get(groupPosition);
        }

        public int getGroupCount() {
            return mGroup.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public void setSelectItem(int groupSelectItem, int childSelectItem) {
            this.groupSelectItem = groupSelectItem;
            this.childSelectItem = childSelectItem;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupHolder groupHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(FunctionListFragment.this.getActivity())
                        .inflate(R.layout.slidingmenu_menu_group_item, null);
                groupHolder = new GroupHolder();
                groupHolder.title = (TextView) convertView
                        .findViewById(R.id.menu_group_name);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            // mGroup holds string resource ids, so the int overload of setText resolves the header
            // text.
            groupHolder.title.setText(mGroup.get(groupPosition).intValue());
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class GroupHolder {
            TextView title;
        }

        class ChildHolder {
            ImageView image;
            TextView title;
        }
    }

    /**
     * Lets outside code move the highlight. exAdapter is null until onCreateView runs, so calling
     * this earlier throws.
     */
    public void setSelectedMenu(int parentId, int menuId) {
        exAdapter.setSelectItem(parentId, menuId);
        exAdapter.notifyDataSetInvalidated();
    }

    /**
     * Built by initData from one parsed row. id decides the group and the click action, imageID is
     * a drawable resource id, and title is already-resolved text.
     */
    class MenuItem {
        public int id;
        public int imageID;
        public String title;
    }

}

/*
 * Lists the stored favourite groups in an expandable list, one header per group with its channels
 * as children, and turns taps into live preview or group edits. refresh() is the single way data
 * gets in: it copies every group from GroupManager into mGroups, which GroupAdapter reads
 * directly, and notifies the adapter. Changes made here (delete, channel removal) and changes
 * reported back through onActivityResult (add, rename, channel edit) are all saved through
 * GroupManager and then reloaded with refresh(), so the list always shows the stored state rather
 * than local edits.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.direct.db.Group;
import com.mm.android.direct.db.GroupManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The favourites page of the menu: the favourite groups with their channels. Playing a group, or
 * tapping one channel, opens live preview on those channels. The title's right button adds a group
 * (DialogActivity type 5); a long press on a group renames it (type 6), edits its channels
 * (FavoriteTreeActivity) or deletes it, and on a channel removes it from its group.
 */
public class FavoriteListFragment extends Fragment {
	/**
	 * ADD_GROUP and RENAME_GROUP are used twice: as the "type" extra that tells DialogActivity
	 * what to show, and as the request code that onActivityResult checks. EDIT_GROUP is only a
	 * request code.
	 */
	private static final int ADD_GROUP = 5;
	private static final int RENAME_GROUP = 6;
	private static final int EDIT_GROUP = 7;

	private Activity mActivity;
	/**
	 * GroupAdapter reads this list by position, so refresh() clears and refills it in place
	 * instead of assigning a new list.
	 */
	private List<Group> mGroups = new ArrayList<Group>();
	private GroupAdapter mAdapter;
	/** The group a rename or channel edit was opened for. */
	private Group mEditGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept from onCreate because it serves as the context for intents and dialogs, and
		// openPreview checks it against MainActivity.
		mActivity = getActivity();
		UIUtility.checkInit(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorite_list, container, false);
		((TextView) view.findViewById(R.id.title_center)).setText(R.string.fun_favorite);
		ImageView left = (ImageView) view.findViewById(R.id.title_left_image);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtility.showLeftMainMenu(FavoriteListFragment.this);
			}
		});
		ImageView right = (ImageView) view.findViewById(R.id.title_right_image);
		right.setBackgroundResource(R.drawable.title_add_btn);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, DialogActivity.class);
				i.putExtra("type", ADD_GROUP);
				// Started from the fragment, not the activity, so the result is delivered to this
				// fragment's onActivityResult.
				startActivityForResult(i, ADD_GROUP);
			}
		});

		ExpandableListView list = (ExpandableListView) view.findViewById(R.id.fav_list);
		mAdapter = new GroupAdapter(inflater);
		list.setAdapter(mAdapter);
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				ArrayList<Integer> ids = new ArrayList<Integer>();
				// childPosition indexes getChannelIds() in the same order the adapter uses to
				// label that row, so the id sent is the channel that was tapped.
				ids.add(mGroups.get(groupPosition).getChannelIds().get(childPosition));
				openPreview(ids);
				return true;
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// The listener receives a flat list position, which counts headers and children
				// together. It is turned into a packed position so the code can tell a group row
				// from a channel row.
				long packed = ((ExpandableListView) parent).getExpandableListPosition(position);
				int group = ExpandableListView.getPackedPositionGroup(packed);
				if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					deleteChannel(mGroups.get(group), ExpandableListView.getPackedPositionChild(packed));
				} else if (group >= 0) {
					showGroupMenu(mGroups.get(group));
				}
				return true;
			}
		});
		// Must follow setAdapter, because refresh() notifies mAdapter.
		refresh();
		return view;
	}

	private void refresh() {
		mGroups.clear();
		mGroups.addAll(GroupManager.instance().getAllGroups());
		mAdapter.notifyDataSetChanged();
	}

	/** Shows live preview with the given channels, as the device manager does after adding one. */
	private void openPreview(ArrayList<Integer> channelIds) {
		// Nothing happens for an empty list, for example when Play is pressed on a group with no
		// channels, or when the host activity is not MainActivity.
		if (channelIds.isEmpty() || !(mActivity instanceof MainActivity)) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("gIds", channelIds);
		Fragment preview = new LivePreviewFragment();
		preview.setArguments(bundle);
		((MainActivity) mActivity).switchContent(preview);
		((MainActivity) mActivity).setSelectedMenu(0, 0);
	}

	private void showGroupMenu(final Group group) {
		String[] items = { getString(R.string.fav_group_rename), getString(R.string.remote_chn_chose),
				getString(R.string.common_title_del) };
		new AlertDialog.Builder(mActivity).setTitle(group.getGroupName())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored for every choice, but onActivityResult reads it back only for a
						// rename.
						mEditGroup = group;
						if (which == 0) {
							Intent i = new Intent(mActivity, DialogActivity.class);
							i.putExtra("type", RENAME_GROUP);
							i.putExtra("groupName", group.getGroupName());
							startActivityForResult(i, RENAME_GROUP);
						} else if (which == 1) {
							Intent i = new Intent(mActivity, FavoriteTreeActivity.class);
							i.putExtra("groupId", group.getGroupId());
							i.putExtra("groupName", group.getGroupName());
							// No special handling for EDIT_GROUP on return: the refresh that runs
							// for every OK result picks up the edited channels.
							startActivityForResult(i, EDIT_GROUP);
						} else {
							confirm(new Runnable() {
								@Override
								public void run() {
									GroupManager.instance().delGroupById(group.getGroupId());
									refresh();
								}
							});
						}
					}
				}).show();
	}

	private void deleteChannel(final Group group, final int childPosition) {
		confirm(new Runnable() {
			@Override
			public void run() {
				// The channel is removed by its id as the map key. The id is looked up from
				// childPosition when the user confirms, then the group is saved and the list
				// reloaded.
				group.getChannelMap().remove(group.getChannelIds().get(childPosition));
				GroupManager.instance().updateGroup(group);
				refresh();
			}
		});
	}

	/**
	 * The action runs only from the positive button. The negative button has no listener, so it
	 * just closes the dialog.
	 */
	private void confirm(final Runnable action) {
		new AlertDialog.Builder(mActivity).setTitle(R.string.common_msg_title)
				.setMessage(R.string.common_msg_del_confirm)
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						action.run();
					}
				}).setNegativeButton(R.string.common_cancel, null).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result returns before refresh(), so the list is not reloaded.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == ADD_GROUP && data != null) {
			// A new group is created with only the name the dialog returned, and no channels.
			Group group = new Group();
			group.setGroupName(data.getStringExtra("groupName"));
			GroupManager.instance().addGroup(group);
		} else if (requestCode == RENAME_GROUP && data != null && mEditGroup != null) {
			mEditGroup.setGroupName(data.getStringExtra("groupName"));
			GroupManager.instance().updateGroup(mEditGroup);
		}
		// Runs for every OK result, including EDIT_GROUP and an OK that carried no data.
		refresh();
	}

	private class GroupAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;

		GroupAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The child count comes from the channel map's size, while child positions index
			// getChannelIds(). The two must have the same size, or positions will fall out of
			// range.
			return mGroups.get(groupPosition).getChannelMap().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Group group = mGroups.get(groupPosition);
			return group.getChannelMap().get(group.getChannelIds().get(childPosition));
		}

		@Override
		public long getGroupId(int groupPosition) {
			return mGroups.get(groupPosition).getGroupId();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return mGroups.get(groupPosition).getChannelIds().get(childPosition);
		}

		@Override
		public boolean hasStableIds() {
			// Group ids and channel ids serve as the stable ids, so the list can keep track of
			// rows across a refresh.
			return true;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView : mInflater.inflate(R.layout.favorite_group_list, parent, false);
			// The header shows the name plus the channel count in brackets, for example "(3)" for
			// a group with three channels.
			final Group group = mGroups.get(groupPosition);
			((TextView) v.findViewById(R.id.group_name)).setText(group.getGroupName());
			((TextView) v.findViewById(R.id.group_channel_count)).setText("(" + group.getChannelMap().size() + ")");
			// Views are recycled, so the Play listener is set again on every bind to capture the
			// group now shown in this row.
			v.findViewById(R.id.play_group).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The ids are copied into an ArrayList because openPreview passes them on with
					// putIntegerArrayList.
					openPreview(new ArrayList<Integer>(group.getChannelIds()));
				}
			});
			return v;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View v = convertView != null ? convertView : mInflater.inflate(R.layout.favorite_channel_item, parent, false);
			// The label is the map value for the channel id found at childPosition, which is the
			// same lookup getChild uses.
			Map<Integer, String> map = mGroups.get(groupPosition).getChannelMap();
			((TextView) v.findViewById(R.id.channel_name)).setText(
					map.get(mGroups.get(groupPosition).getChannelIds().get(childPosition)));
			return v;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}

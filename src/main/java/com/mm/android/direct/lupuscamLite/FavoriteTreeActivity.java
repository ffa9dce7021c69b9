/*
 * Shows every device with its channels as a collapsible list and lets the user pick channels to
 * add to a favorite group, then writes the picks into the group's channel map. onCreate reads the
 * group id, opens the database and calls initData, which fills mAllList with devices and channels
 * and seeds mParentList with device rows only; getViewElement then wires the title buttons and the
 * list. Row taps splice a device's children from mAllList into mParentList or take them out, while
 * check-icon taps go through selectChanged, which grows or shrinks mTempList and mCheckedItemList
 * under a 256-channel cap. Confirming copies the channel entries of mTempList into the group and
 * saves it.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.Group;
import com.mm.android.direct.db.GroupManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoriteTreeActivity extends Activity {
	private ListView mListView;

	private Group mGroup;
	private SQLiteDatabase mDB;
	private int mGroupId;

	/**
	 * Rows the adapter currently shows, in display order: device rows plus the children of an
	 * expanded device.
	 */
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
	/**
	 * Every device and channel element; children are copied from here when a device expands, and
	 * the selection checks scan it.
	 */
	private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
	/**
	 * Elements picked in this session, device rows included; drives the SELECTED icon and is what
	 * the confirm button saves.
	 */
	private ArrayList<ListElement> mTempList = new ArrayList<ListElement>();
	/**
	 * Channels picked in this session, without device rows; counted against the channel cap
	 * together with channels already in the group.
	 */
	private ArrayList<ListElement> mCheckedItemList = new ArrayList<ListElement>();
	/**
	 * Channel ids already in the group at load time; a channel whose id is a key here starts as
	 * saved.
	 */
	private Map<Integer, String> mSavedChannelIds=null;
	private ListElement current;

	private TreeViewAdapter mAdapter = null;

	/**
	 * Tags stored on the check icon so its click listener knows which state the row was drawn in;
	 * a SAVED row ignores clicks.
	 */
	private static final int SAVED = 1;
	private static final int SELECTED = 2;
	private static final int UNSELECTED = 3;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorite_channel_list);
                
		// Falls back to group 1 when the caller passes no id.
		mGroupId = getIntent().getIntExtra("groupId", 1);
		this.getWindow().setBackgroundDrawable(null);
		
		mDB=this.openOrCreateDatabase(
				"devicechannel.db", MODE_PRIVATE, null);

		initData();
		getViewElement();
	}

	/**
	 * Empties and nulls every list field, after which the adapter reports zero rows; it runs just
	 * before finish and again in onDestroy, where the null checks make the second call do nothing.
	 */
	private  void clear(){
		if(mParentList!=null){
			mParentList.clear();
			mParentList=null;
		}
		if(mAllList!=null){
			mAllList.clear();
			mAllList=null;
		}
		if(mTempList!=null){
			mTempList.clear();
			mTempList=null;
		}
		if(mCheckedItemList!=null){
			mCheckedItemList.clear();
			mCheckedItemList=null;
		}
		System.gc();
	}
	/**
	 * Channels whose preview number is not -1 are added to mAllList right away and the rest are
	 * held in commonListElements and appended after, so for each device the preview channels come
	 * before the ordinary ones.
	 */
	private void initData(){
		mGroup = GroupManager.instance().getGroupById(mGroupId);
		mSavedChannelIds=mGroup.getChannelMap();
		List<Device> devices = DeviceManager.instance().getAllDevice();
		int saveChannelState;
		for(Iterator iter = devices.iterator(); iter.hasNext(); ){
			Device device = (Device) iter.next();
			ListElement device_i = new ListElement(device.getId(), -1,
					device.getDeviceName(),   false, true,-1
					,null,0,false,1,0,-1);
			mParentList.add(device_i);
			mAllList.add(device_i);
			List<ListElement> commonListElements = new ArrayList<ListElement>();
			int savedChannelCount=0;
			int previewno;
			List<Channel> channels=ChannelManager.instance().getChannelsByDid(device.getId());
			for(Iterator iterator=channels.iterator();iterator.hasNext();){
				Channel channel =(Channel)iterator.next();
				// A channel counts as saved when its id is already a key in the group's map.
				saveChannelState = (mSavedChannelIds.containsKey(channel.getId())) ? SAVED : 0;
				if(saveChannelState==SAVED){
					savedChannelCount++;
				}
				ListElement channel_j = new ListElement(channel.getId(), channel.getNum(),
						channel.getName(),
						 true, false,
						device.getId(), device.getDeviceName(), 1,
						false, 1, saveChannelState,-1);
				channel_j.setPreviewNum(channel.getPreviewNo());
				previewno=channel.getPreviewNo();
				if(previewno!=-1){
					channel_j.setPreviewNum(previewno);
					mAllList.add(channel_j);
				}else{
						commonListElements.add(channel_j);
				}
			}
			mAllList.addAll(commonListElements);
			// Marks the device as saved when enough of its channels are in the group: with 4
			// channels, a preview-capable device needs more than 4 saved entries, a plain device
			// needs 4.
			if(device.isSupportPreview()){
				device_i.setIsFavorite(savedChannelCount>device.getChannelCount()?1:0);
			}else{
				device_i.setIsFavorite(savedChannelCount>=device.getChannelCount()?1:0);
			}
			
		}
	}

	private void getViewElement() {
		ImageView title_left = (ImageView) findViewById(R.id.title_left_image);
		title_left.setBackgroundResource(R.drawable.title_btn_back);
		title_left.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				FavoriteTreeActivity.this.setResult(RESULT_CANCELED);
				clear();
				FavoriteTreeActivity.this.finish();
			}
		});

		TextView title_center = (TextView) findViewById(R.id.title_center);
		String groupName = getIntent().getExtras().getString("groupName");
		title_center.setText(groupName);
		ImageView title_right = (ImageView) findViewById(R.id.title_right_image);
		title_right.setBackgroundResource(R.drawable.title_ok_btn);
		title_right.setVisibility(View.VISIBLE);
		title_right.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// With nothing picked the group is left untouched and the result is canceled.
				if(mTempList == null || mTempList.isEmpty()){
					setResult(RESULT_CANCELED);
					clear();
					FavoriteTreeActivity.this.finish();
				}else{
					int len = mTempList.size();
					for(int i=0; i<len; i++){
						ListElement listElement = mTempList.get(i);
						// Device rows are skipped; each channel is put under its id with the label
						// "name-parentName", so channel A on device B is stored as "A-B",
						// replacing any label already under that key.
						if(!listElement.isMhasChild()){
							mGroup.getChannelMap().put(listElement.getId(), listElement.getName()+"-"+listElement.getParentName());
						}
					}
					
					GroupManager.instance().updateGroup(mGroup);
					setResult(RESULT_OK);
					clear();
					FavoriteTreeActivity.this.finish();
				}
				
			}
		});

		mListView = (ListView) findViewById(R.id.fav_list);
		mAdapter = new TreeViewAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new MyItemClickListener());
	}

	/**
	 * Toggles the tapped device, then collapses the device that was open before, so opening one
	 * device closes the previous one.
	 */
	class MyItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			ListElement pre = null;
			int level;

			// The first expanded row found is taken as the previously open device.
			for (ListElement le : mParentList) {
				if(le.isExpanded()) {
					pre = le;
					break;
				}
			}
			current = null;
			// position indexes mParentList because the adapter shows that list directly.
			current = mParentList.get(position);

			if(current.isMhasChild()) {
				if(current.isExpanded()) {
					current.setExpanded(false);
					ArrayList<ListElement> temp = new ArrayList<ListElement>();
					// A device's children follow it with a higher level, so collection stops at
					// the first row whose level is not higher.
					for(int i = position+1; i < mParentList.size(); i++) {
						if(current.getLevel() < mParentList.get(i).getLevel()) {
							temp.add(mParentList.get(i));
						} else {
							break;
						}

					}
					mParentList.removeAll(temp);
				} else {
					current.setExpanded(true);
					level = current.getLevel();
					level++;

					// walking backwards and inserting right after the device keeps the children in order
					for(int i = mAllList.size()-1; i > 0; i--) {
						// j is reset on each pass, so every match goes in at position+1 and pushes
						// the earlier inserts down.
						int j = 1;
						if(current.getId() == mAllList.get(i).getParent()) {
							mAllList.get(i).setLevel(level);
							mAllList.get(i).setExpanded(false);
							mParentList.add(position+j, mAllList.get(i));
							j++;
						}
					}
				}
			}

			if(pre!=null) {
				// pre != current keeps the device just toggled from being collapsed a second time.
				if(pre.isExpanded() && !pre.isMhasParent() && !current.isMhasParent() && pre != current) {
					pre.setExpanded(false);
					// The index is looked up again because the expansion above may have moved pre.
					int n = mParentList.indexOf(pre);
					ArrayList<ListElement> close = new ArrayList<ListElement>();
					for(int i = n+1; i < mParentList.size(); i++) {
						if(pre.getLevel() < mParentList.get(i).getLevel()) {
							close.add(mParentList.get(i));
						} else {
							break;
						}

					}
					mParentList.removeAll(close);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private class TreeViewAdapter extends BaseAdapter {

		private int mSavedIcon = R.drawable.favorite_selectadded_h;
		private int mSelectedIcon = R.drawable.favorite_selectadd_h;
		private int mUnSelectedIcon = R.drawable.favorite_selectadd;
		private int mExpandIcon = R.drawable.cameralist_rightopen_select;
		private int mUnExpandIcon = R.drawable.cameralist_downopen_select;
		private int mChannelIcon = R.drawable.cameralist_camera1_select;
		private LayoutInflater mInflater;

		public TreeViewAdapter(Context context) {
        	mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Reports no rows once clear has nulled the list.
			return mParentList == null ? 0 : mParentList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through the ViewHolder tag, picks the left icon by row kind and the
		 * check icon by selection state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.device_item, null);
				holder = new ViewHolder();
				holder.leftIcon = (ImageView)convertView.findViewById(R.id.device_icon);
				holder.title = (TextView)convertView.findViewById(R.id.device_item_desc);
				holder.checkIcon = (ImageView)convertView.findViewById(R.id.device_arrow);

				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			final ListElement l = mParentList.get(position);
			

			// Rows without a parent are devices and show an arrow for their expanded state;
			// channels show a camera icon.
			if(!l.isMhasParent()) {
				if(l.isExpanded()) {
					holder.leftIcon.setBackgroundResource(mExpandIcon);
				} else {
					holder.leftIcon.setBackgroundResource(mUnExpandIcon);
				}
			} else {
				holder.leftIcon.setBackgroundResource(mChannelIcon);
			}

			holder.title.setText(l.getName());
			// Saved wins over picked, so a row already in the group shows as saved even if it is
			// also in mTempList.
			if(l.getIsFavorite() == 1) {
				holder.checkIcon.setBackgroundResource(mSavedIcon);
				holder.checkIcon.setTag(SAVED);
			} else if(mTempList.contains(l)) {
				holder.checkIcon.setBackgroundResource(mSelectedIcon);
				holder.checkIcon.setTag(SELECTED);
			} else {
				holder.checkIcon.setBackgroundResource(mUnSelectedIcon);
				holder.checkIcon.setTag(UNSELECTED);
			}

			// A new listener is set on every bind and captures this row's element, so a recycled
			// view acts on the row it now shows.
			holder.checkIcon.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
				int state = (Integer)v.getTag();
				switch(state) {
					case SELECTED:
						selectChanged(false, l);
						break;
					case UNSELECTED:
						selectChanged(true, l);
						break;
				}

			}
		

			});
			return convertView;
		}
		
				class ViewHolder{
						TextView title;
						ImageView leftIcon;
						ImageView checkIcon;
				}

	}


	/**
	 * Checking a device queues its unsaved channels but at most one preview channel: with preview
	 * channels P1, P2 and plain C1, C2, P1 is queued first, then P2 is refused because
	 * getDevListemtById now finds P1 in tempList1, and C1, C2 pass. Checking a channel queues it
	 * and also the device once all its channels are picked; unchecking removes them again.
	 */
	private void selectChanged(boolean isChecked, ListElement clickElement) {
		boolean isParent = clickElement.isMhasChild();
		ListElement parentElement = null;
		ArrayList<ListElement> tempList1=new ArrayList<ListElement>();
		final int maxChannel=256;

		if(isParent) {
			if(isChecked) {
					for(ListElement dev_entry : mAllList) {
						if(clickElement.getId() == dev_entry.getParent()){
							if(dev_entry.getIsFavorite() == 0 
									&& (!getDevListemtById(clickElement.getId(),tempList1) && !getDevListemtById(clickElement.getId(),mTempList)||
											(getDevListemtById(clickElement.getId(),tempList1) || getDevListemtById(clickElement.getId(),mTempList))&&
											dev_entry.getPreviewNum()==-1)){
								if(!mTempList.contains(dev_entry))
									tempList1.add(dev_entry);
							}
						}
					}
					// Channels newly queued plus those in the group plus those checked this
					// session must stay at or below 256, otherwise nothing is added.
					if((tempList1.size() + mGroup.getChannelMap().size()+mCheckedItemList.size()) > maxChannel){
						Toast.makeText(FavoriteTreeActivity.this, getString(R.string.fav_save_max_camera), 2000).show();
						return;
					}else{
						mTempList.addAll(tempList1);
						mCheckedItemList.addAll(tempList1);
					}

				
			} else {
				// Unchecking a device removes only its unsaved channels; saved ones stay.
				for(ListElement dev_entry : mAllList) {
					if(clickElement.getId() == dev_entry.getParent()){
						if(dev_entry.getIsFavorite()==0){
							mTempList.remove(dev_entry);
							mCheckedItemList.remove(dev_entry);
						}
					}
				}
			}

		} else {
			parentElement = getParentById(clickElement.getParent());
			if(isChecked) {
				// A preview channel is refused when its device already has a saved or picked
				// preview channel.
				if(getDevListemtById(clickElement.getParent(),mTempList)&&clickElement.getPreviewNum()!=-1) {
				
					return;
				}
			
				mTempList.add(clickElement);
					// When this pick completes the device, the device row is queued through
					// tempList1 so it can be rolled back if the cap check below fails.
					if(isAllSelected(parentElement) && !mTempList.contains(parentElement)) {
					
						tempList1.add(parentElement);
						mTempList.addAll(tempList1);
					}

			} else {
			
				// Unchecking a channel unchecks its device, which is no longer fully picked.
				mTempList.remove(parentElement);
				mCheckedItemList.remove(parentElement);
			}
		}
		if(isChecked){
			if(isParent){
				if((mCheckedItemList.size() + mGroup.getChannelMap().size()) > maxChannel){
					Toast.makeText(FavoriteTreeActivity.this, getString(R.string.fav_save_max_camera), 2000).show();
					return;
				}
			}else{
				// Uses >= because this channel is not yet in mCheckedItemList: with 200 in the
				// group and 56 picked, adding it would make 257, so it is rolled back together
				// with any device row queued above.
				if((mCheckedItemList.size() + mGroup.getChannelMap().size()) >= maxChannel){
					mTempList.remove(clickElement);
					mTempList.removeAll(tempList1);
					Toast.makeText(FavoriteTreeActivity.this, getString(R.string.fav_save_max_camera), 2000).show();
					return;
				}
			}
			
			// A device row reaches this point without having been added, while a channel may
			// already be in mTempList.
			if(!mTempList.contains(clickElement)){
				mTempList.add(clickElement);
			}
			
			// Device rows stay out of mCheckedItemList, so they never count toward the cap.
			if(!isParent){
				mCheckedItemList.add(clickElement);
			}
		} else {
			mTempList.remove(clickElement);
			mCheckedItemList.remove(clickElement);
		}
		
		mAdapter.notifyDataSetChanged();
	}

	
	/**
	 * True when some channel of device devId has a preview number other than -1 and is either
	 * saved or contained in tempList; ordinary channels are never considered.
	 */
	private boolean getDevListemtById(int devId,ArrayList<ListElement > tempList) {
		
		for(ListElement dev_entry : mAllList) {
			if(dev_entry.getParent() == devId &&
					(dev_entry.getPreviewNum()!=-1&&(dev_entry.getIsFavorite() == SAVED||tempList.contains(dev_entry)))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the device's channels that are in mTempList against a target of its ordinary channels
	 * plus one if it has any preview channel, e.g. 3 ordinary and 2 preview channels need 4 picks;
	 * saved channels are not counted, and a device with no channels counts as fully picked.
	 */
	private boolean isAllSelected(ListElement parentElement) {
		boolean isHasZeroChannel=false;
		int allChannelCount=0;
		int hasSelectCount = 0;

		for(ListElement dev_entry : mAllList) {
			if(dev_entry.getParent() == parentElement.getId() && !dev_entry.isMhasChild()) {
				if(mTempList.contains(dev_entry)){
					hasSelectCount++;
				}
				if(dev_entry.previewNum!=-1){
					isHasZeroChannel=true;
					continue;
				}
				allChannelCount++;
			}
		}
		boolean isAllSelect=false;
		if(isHasZeroChannel){
			isAllSelect=(hasSelectCount>=(allChannelCount+1))?true:false;
		}else{
			isAllSelect=(hasSelectCount>=allChannelCount)?true:false;
		}
		return isAllSelect;
	}

	/**
	 * Searches only the displayed rows; device rows stay there because collapsing removes only
	 * rows of a higher level. Returns null when no row has the id.
	 */
	private ListElement getParentById(int id) {
		ListElement element = null;
		for(Iterator iterator = mParentList.iterator(); iterator.hasNext();){
			ListElement elem = (ListElement) iterator.next();
			if(elem.getId() == id) {
				element = elem;
				break;
			}
		}

		return element;
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate before clearing the lists.
		if(mDB!=null&&mDB.isOpen()){
			mDB.close();
			mDB=null;
		}
		clear();
		super.onDestroy();
	}
}

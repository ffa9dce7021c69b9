/*
 * Lets the user pick camera channels from a device tree: either one channel, which is returned at
 * once, or, in "multiopen" mode, many channels that are counted on a start-preview button.
 * initData fills three lists from the database: mAllList holds every row, mParentList holds the
 * top-level rows (headers, e-maps, devices), and mShowList holds the rows the ListView currently
 * shows. Tapping a device expands or collapses it by copying its children from mAllList into
 * mShowList or removing them. Selection is kept in each element's show flag. E-map rows open
 * EMapShowActivity, and onActivityResult relays its answer. A completed pick sets a result for the
 * caller, empties the lists and finishes.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.Emap;
import com.mm.android.direct.db.EmapManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity
{
	/**
	 * Marker values that stand in for an id or parent id. DEVICE is the parent of device and
	 * header rows, EMAPID the parent of e-map rows, and TITLE the id of header rows. The adapter
	 * and click handlers branch on them.
	 */
	private static final int DEVICE		= -2;
	private static final int EMAPID		= -3;
	private static final int	TITLE		= -4;

	/**
	 * Result code that, for an ADDDEVICELOCAL request, makes this screen forward the returned data
	 * with result 1 and close. It shares 101 with OPENEMAP without clashing, because one is
	 * compared as a result code and the other as a request code.
	 */
	public static final int RESULT_STARTPREVIEW = 101;

	private static final int ADDDEVICELOCAL = 100;
	private static final int OPENEMAP = 101;
	
	private LinearLayout		     mBtnStartPreview;
	private TextView				 mTextStartPreview;
	/**
	 * Rows currently displayed, in screen order. The adapter, the click listener and the
	 * long-click listener all index it by list position.
	 */
	private ArrayList<ListElement>   mShowList	= new ArrayList<ListElement>();
	/**
	 * Top-level rows only. It is searched to find a channel's device and the currently expanded
	 * device.
	 */
	private ArrayList<ListElement>   mParentList	= new ArrayList<ListElement>();
	/**
	 * Every row, including channels. Selection counts and child lookups scan this list.
	 */
	private ArrayList<ListElement>   mAllList	= new ArrayList<ListElement>();
	private ListElement				 mCurrentElement;
	private ListView				 mListView;
	private MyAdapter				 mAdapter;
	private View.OnClickListener	 mCBoxClickListener;
	/**
	 * Ids of channels the caller already has open, read from the "openChannels" extra. They are
	 * used to preselect rows and to refuse reopening a channel.
	 */
	private ArrayList<Integer>       mOpendList;
	/**
	 * Mode string from the caller. "emap" and "multiopen" change behaviour; any other value, or
	 * null, means single-channel pick.
	 */
	private String                   mType;
	private String					 mVserionName;
	/**
	 * Set on the first start-preview tap so that a double tap cannot deliver the result twice.
	 */
	private boolean					 mHasStartPreview=false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Android requires window features to be requested before content is set, so this must
		// precede setContentView.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_channel_list);
		
		getWindow().setBackgroundDrawable(null);
		// Both extras are read before initData, because initData consults mOpendList and mType.
		mOpendList  = getIntent().getIntegerArrayListExtra("openChannels");
		
		mType       = getIntent().getStringExtra("type");
		
		// Data is loaded before the views, because getViewElement counts the preselected channels
		// in mAllList to label the start button.
		initData();
		getViewElement();
		initListener();
	}
	
	private void initListener(){

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Empties and nulls the three lists. The adapter's getCount treats a null mShowList as empty.
	 * Any later list access would throw, so this is only called just before finish or in
	 * onDestroy.
	 */
	private void clear(){
		if(mShowList != null){
			mShowList.clear();
			mShowList = null;
		}
		
		if(mAllList != null){
			mAllList.clear();
			mAllList = null;
		}
		if(mParentList != null){
			mParentList.clear();
			mParentList = null;
		}
		mCurrentElement = null;
		
		System.gc();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// In e-map mode a configuration change ends the screen with result 1 instead of rebuilding
		// it.
		if(mType!=null && mType.equals("emap")){
			setResult(1);
			clear();
			finish();
		}		
		super.onConfigurationChanged(newConfig);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Answer from EMapShowActivity. In single mode only the first returned id is used; in
		// multiopen mode the whole id list is passed on.
		if (requestCode == OPENEMAP && resultCode == RESULT_OK)
		{
			if (mType == null || !mType.equals("multiopen"))
			{
				int channelId = data.getIntegerArrayListExtra("ids").get(0);

				for (Integer i : mOpendList)
				{
					// Integer is unboxed for this comparison, so values are compared, not
					// references.
					if (i == channelId)
					{
						int resId = R.string.preview_chn_already_open;

						new AlertDialog.Builder(DeviceListActivity.this)
								.setTitle(R.string.common_msg_title)
								.setMessage(resId).setCancelable(false)
								.setPositiveButton(R.string.common_confirm, null)
								.show();
						return;
					}
				}

				// Channel and device are re-read from the database because either may have been
				// deleted since the list was built.
				Channel channel = ChannelManager.instance().getChannelByID(channelId);
				Device device = DeviceManager.instance().getDeviceByChannelID(channelId);
				if (channel == null || device == null)
				{
					int resId = R.string.dev_msg_has_deleted;

					new AlertDialog.Builder(DeviceListActivity.this)
							.setTitle(R.string.common_msg_title)
							.setMessage(resId).setCancelable(false)
							.setPositiveButton(R.string.common_confirm, null)
							.show();
					return;
				}

				Intent repData = new Intent();
				repData.putExtra("channelId", channel.getId());
				repData.putExtra("channelNum", channel.getNum());
				repData.putExtra("channelName", channel.getName());
				repData.putExtra("deviceName", device.getDeviceName());
				setResult(RESULT_OK, repData);
				clear();
				finish();
			}
			else
			{
				// Same reply shape as the start-preview button: result 1 with the ids under
				// "gIds".
				ArrayList<Integer> channelIds = data.getIntegerArrayListExtra("ids");
				Intent intent = new Intent();
				intent.putIntegerArrayListExtra("gIds", channelIds);
				setResult(1, intent);
				finish();
			}
		}
		else if (requestCode == ADDDEVICELOCAL)
		{
			if (resultCode == RESULT_STARTPREVIEW)
			{
				setResult(1, data);
				clear();
				finish();
			}
			else if (resultCode == RESULT_OK)
			{
				// Rebuilds all three lists from the database after a device was added. Because the
				// same list objects are refilled, the adapter only needs a refresh. The tree comes
				// back collapsed, with the preselection reapplied.
				initData();
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 初始化数据
	 * */
	private void initData(){
		// Clearing first lets this method run a second time, after a device is added, without
		// duplicating rows.
		mShowList.clear();
		mAllList.clear();
		mParentList.clear();
		
		mVserionName = UIUtility.getVersion(getApplicationContext());
		// The e-map section is built only when the version string is "plus" and the mode is not
		// "emap". For example, type null on "plus" adds an E-map header, the e-map rows and a
		// device header. Type "emap" skips them.
		if((mType == null || !mType.equals("emap")) && mVserionName.equals("plus")){
			//plus版
			List<Emap> emaps = EmapManager.instance().getAllEmap();
			
			// Header rows carry TITLE as their id, so taps on them are ignored and the adapter
			// draws them as section titles.
			ListElement EmapEle = new ListElement(TITLE, -1, getString(R.string.fun_E_MAP), 
					false, true, DEVICE, null, 0, false, 1, 0, -1);
			mShowList.add(EmapEle);
			mAllList.add(EmapEle);	
			mParentList.add(EmapEle);
			
			for(Emap emap : emaps){
				ListElement emapEle = new ListElement(emap.getEmapId(), -1, 
						emap.getEmapName(), false, true, EMAPID, emap.getEmapDesc(),
						1, false, 1, 0, -1);//1层级目录
				// The file path is kept for EMapShowActivity. The description goes into the
				// parent-name slot and is read back through getParentName as the "desc" extra.
				emapEle.setFilePath(emap.getEmapPath());
				mShowList.add(emapEle);
				mParentList.add(emapEle);
				mAllList.add(emapEle);
			}
			
			ListElement deviceEle = new ListElement(TITLE, -1, getString(R.string.fun_device), 
					false, true, DEVICE, null, 0, false, 1, 0, -1);
			mShowList.add(deviceEle);
			mAllList.add(deviceEle);	
			mParentList.add(deviceEle);
		}
		
		// Each device goes into all three lists, but its channels go only into mAllList, so they
		// stay hidden until the device is expanded.
		List<Device> devices = DeviceManager.instance().getAllDevice();
		for(Device device : devices){
			//设备信息
			ListElement deviceEle = new ListElement(device.getId(), -1, 
					device.getDeviceName(), false, true, DEVICE, null, 
					0, false, 1, 0, -1);//0层级目录
			mShowList.add(deviceEle);
			mAllList.add(deviceEle);	
			mParentList.add(deviceEle);
			
			List<Channel> channels = ChannelManager.instance().getChannelsByDid(device.getId());
			List<ListElement> commonListElements = new ArrayList<ListElement>();
			
			for(Channel channel : channels){
				//设备下面的通道信息
				ListElement channelEle = new ListElement(channel.getId(), channel.getNum(),
						channel.getName(), true, false, device.getId(), 
						device.getDeviceName(), 1, false, 1, 0, -1);//1层级目录
				// A channel the caller already has open starts out selected.
				if(isChannelSelected(channel.getId())){
					channelEle.setShow(true);
				}
				
				int previewno = channel.getPreviewNo();
				
				// Channels with a preview number are added at once, while regular ones are
				// collected and appended afterwards. So in mAllList a device's preview-numbered
				// channels precede its regular channels. In "emap" mode preview-numbered channels
				// are dropped entirely.
				if(-1 != previewno){ //零通道
					if(!"emap".equals(mType)){
						channelEle.setPreviewNum(previewno);
						mAllList.add(channelEle);
					}					
				}
				else{
					commonListElements.add(channelEle);
				}
			}
			
			mAllList.addAll(commonListElements);
				
			// The device row starts selected when every regular channel is selected. A device with
			// no regular channels also qualifies, because isAllSelected starts from true.
			if(isAllSelected(device.getId())){
				deviceEle.setShow(true);
			}
		}
	}
	
	/**
	 * 初始化view
	 * */
	private void getViewElement(){
		// The left title image is hidden here and made visible further down as the back button.
		ImageView title_left = (ImageView)findViewById(R.id.title_left_image);
		title_left.setBackgroundResource(R.drawable.title_btn_back);
		title_left.setVisibility(View.INVISIBLE);
		findViewById(R.id.title_left_image).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title_center)).setText(R.string.common_dev_list);
		
		ImageView title_right = (ImageView)findViewById(R.id.title_right_image);
		title_right.setBackgroundResource(R.drawable.title_add_btn);
		findViewById(R.id.title_right_image).setVisibility(View.GONE);
		
		mListView = (ListView) findViewById(R.id.list_tree);
		mAdapter = new MyAdapter(DeviceListActivity.this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new DevcieItemClickListener());
		
		// A long press on a row without children installs a launcher shortcut. Returning true
		// consumes the press, so no item click follows it.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				boolean result = false;
				ListElement listElement  = mShowList.get(position);
				if(!listElement.isMhasChild()){
					createShortCut(listElement);
					result = true;
				}
				return result;
			}
		});
		
		title_left.setVisibility(View.VISIBLE);
		title_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				finish();
			}
		});
		
		title_right.setVisibility(View.VISIBLE);
		if(mType!=null && mType.equals("emap")){
			title_right.setVisibility(View.GONE);
		}
		title_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Intent i = new Intent();
				i.putExtra("type", "add");
				i.setClass(DeviceListActivity.this,  DeviceDetailActivity.class);
				startActivityForResult(i, ADDDEVICELOCAL);		
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});

		mBtnStartPreview = (LinearLayout)findViewById(R.id.start_parent);
		mTextStartPreview = (TextView)findViewById(R.id.start_preview);
		// The initial count comes from the preselected channels; for example, two open channels
		// gives the label suffix "(2)".
		int channelNum = getSelectedChannels().size();
		String text = getString(R.string.dev_start_preview)+"("+channelNum+")";
		mTextStartPreview.setText(text);

		// The start button is shown only in multiopen mode, and it is disabled and faded while
		// nothing is selected.
		if (mType!=null && mType.equals("multiopen")){
			mBtnStartPreview.setVisibility(View.VISIBLE);
			if (channelNum == 0)
			{
				mBtnStartPreview.setEnabled(false);
				mBtnStartPreview.setAnimation(UIUtility.changeAlpha());
			}
		}

		mBtnStartPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mHasStartPreview)
				{
					mHasStartPreview = true;
					ArrayList<ListElement> channels = getSelectedChannels();
					ArrayList<Integer> channelIDs = new ArrayList<Integer>();
					int len = channels.size();
					if(len!=0)
					{
						for (int i = 0; i < len; i++) {
							channelIDs.add(channels.get(i).getId());
						}
						Intent data = new Intent();
						data.putIntegerArrayListExtra("gIds", channelIDs);
						Log.d("RealplayerManager", channelIDs.toString());
						// Result code 1 with "gIds" is the multi-channel reply, as in the e-map
						// relay.
						setResult(1,data);
						clear();
						finish();
					}
					else{
						mHasStartPreview = true;
					}
				}
			}
		});
	}
	
	private void createShortCut(ListElement element){
		// Asks the launcher to add a home-screen shortcut. The "duplicate" extra set to false asks
		// it not to add a second one with the same name.
		Intent shortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortCutIntent.putExtra("duplicate", false);  
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, element.getName());  
        
        Bitmap iconResource = BitmapFactory.decodeResource(getResources(),R.drawable.cameralist_camera1_h);  
        shortCutIntent.putExtra(android.content.Intent.EXTRA_SHORTCUT_ICON, iconResource);  
        
        // The shortcut reopens MainActivity in a new task, clearing activities above an existing
        // instance. It carries the same four extras a single pick returns, plus "VIP" set to true.
        Intent intent3 = new Intent();
		intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent3.setClass(DeviceListActivity.this, MainActivity.class);
		intent3.putExtra("channelId", element.getId());
		intent3.putExtra("channelNum", element.getNum());
		intent3.putExtra("channelName", element.getName());
		intent3.putExtra("deviceName", element.getParentName());
		intent3.putExtra("VIP", true);
        
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,intent3);  
        sendBroadcast(shortCutIntent);
	}
	
	@Override
	protected void onDestroy() {
		// The shared database helper is closed before the lists are released.
		DBHelper.instance().close();
		clear();
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * 更新listview
	 * */
	private void upDateChannelState(ListElement listElement){
		// E-map rows reach this method through their check icon and open the map exactly as a row
		// tap does.
		if(listElement.getParent() == EMAPID){
			Intent i = new Intent();
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.setClass(getApplicationContext(),EMapShowActivity.class);
			if (mType != null && mType.equals("multiopen"))
			{
				i.putExtra("type",2);
			}
			else
			{
				i.putExtra("type",1);
			}
			i.putExtra("path", listElement.getFilePath());
			i.putExtra("desc", listElement.getParentName());
			i.putExtra("multiopen",  "multiopen");
			i.putIntegerArrayListExtra("openlist", mOpendList);
			startActivityForResult(i,OPENEMAP);
		}
		else{
			// Records every element this call switches on, so that exceeding the channel limit can
			// switch them off again.
			final ArrayList<ListElement> tempShowList = new ArrayList<ListElement>();
			// Device row: its own flag toggles first, then its children follow it. For example,
			// selecting a device whose regular channels are 3 and 4, with 4 already selected,
			// marks both and records the device and channel 3.
			if(! listElement.isMhasParent()){//有子节点
				if(listElement.isShow()){
					listElement.setShow(false);
				}
				else{
					tempShowList.add(listElement);
					listElement.setShow(true);
				}
				
				int len = mAllList.size();
				for(int i=0;i<len;i++){//更新设备子通道状态
					
					ListElement tempElement = mAllList.get(i);
					if(listElement.getId() == tempElement.getParent()){
						if(listElement.isShow()){
							
							// Selecting a device selects only regular channels, but deselecting it
							// clears every child, including preview-numbered ones.
							if(tempElement.previewNum == -1){
								if(! tempElement.isShow()){
									tempShowList.add(tempElement);
								}
								mAllList.get(i).setShow(true);
							}
						}
						else{
							mAllList.get(i).setShow(false);
						}
					}
				}
			}else{
				if(listElement.isShow()){
					listElement.setShow(false);
				}
				else{
					
					// Preview-numbered channel: any sibling of this kind that is already selected
					// is unselected first, so at most one per device stays selected. This one is
					// not recorded for rollback.
					if(listElement.previewNum != -1){
						if(checkZeroChannelHasSelectedById(listElement.getParent())){
							listElement.setShow(true);
						}
						
						listElement.setShow(true);
					}else{
						tempShowList.add(listElement);
						listElement.setShow(true);
					}
				}

				// The device row ends up selected exactly when all its regular channels are. When
				// it becomes selected, it is recorded so a rollback clears it too.
				ListElement parent = getParentById(listElement.getParent());
				if(isAllSelected(listElement.getParent())){//设备下所有子选项都被选中
					tempShowList.add(parent);
					parent.setShow(true);
				}
				else{
					parent.setShow(false);
				}
			}
			
			// The count includes preview-numbered channels. Above 256, confirming the dialog
			// reverts the selections recorded by this call.
			final int selectedlLen = getSelectedChannels().size();
			if(selectedlLen > 256){
				new AlertDialog.Builder(DeviceListActivity.this)
				.setTitle(R.string.common_msg_title)
				.setMessage(R.string.preview_atmost_open_max_camera)
				.setCancelable(false) 
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for(ListElement element : tempShowList){
							//恢复原来的存储数据
							element.setShow(false);
						}				
						mAdapter.notifyDataSetChanged();
					}
				})
				.show();
			}
			else{
				// Keeps the start button enabled only while something is selected, and refreshes
				// its count label.
				if (0 == selectedlLen)
				{
					mBtnStartPreview.setEnabled(false);
					mBtnStartPreview.setAnimation(UIUtility.changeAlpha());
				}
				else
				{
					mBtnStartPreview.setEnabled(true);
					mBtnStartPreview.clearAnimation();
				}
				String text = getString(R.string.dev_start_preview)+"("+selectedlLen+")";
				mTextStartPreview.setText(text);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * 通道是否已经被打开
	 * **/
	private boolean isChannelSelected(int channelId){
		boolean result = false;
		
		for (Integer i : mOpendList) {
    		if(i == channelId){
    			result = true;
    			break;
    		}
    	}
		
		return result;
	}
	
	/**
	 * 设备下所有子通道都被选中
	 * */
	private boolean isAllSelected(int parentId){
		// Returns false on the first unselected regular child of parentId. Preview-numbered
		// children and rows with children are ignored, so a device with no regular channels yields
		// true.
		boolean result = true;
		//循环判断设备下是否所有节点都处于选中状态
		for(ListElement listElement : mAllList){
			if(listElement.getParent() == parentId){
				if(! listElement.isMhasChild()){
					
					if(listElement.previewNum == -1){
						if(!listElement.isShow()){
							result = false;
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	
	/***
	 * 获取对应id的父节点
	 * */
	private ListElement getParentById(final int id){
		// Searches only top-level rows and returns null when no id matches.
		ListElement listElement = null;
		
		for(ListElement element : mParentList){
			if(element.getId() == id){
				listElement = element;
				break;
			}
		}
		
		return listElement;
	}
	
	/***
	 * 检查从0开始的通道是否被选中
	 * if 0-n 通道中存在被选中的，去除选中状态
	 * */
	private boolean checkZeroChannelHasSelectedById(final int devId){
		// Has a side effect: it unselects the first selected preview-numbered channel of the
		// device and reports whether it found one.
		boolean result = false;
		
		for(ListElement element : mAllList){
			if(element.getParent() == devId){
				if(element.getPreviewNum() != -1){
					if(element.isShow()){
						element.setShow(false);
						result = true;//从0开始的通道存在已被选中
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/****
	 * 获取从零开始的通道id
	 * */
	private ArrayList<Integer> getZeroChannelIdsByDid(final int devId){
		// Collects the device's preview-numbered channel ids. The row tap uses them to refuse
		// opening such a channel while a sibling of the same kind is open.
		ArrayList<Integer> zeroChannelIds = new ArrayList<Integer>();
		for(ListElement element : mAllList){
			if(element.getParent() == devId){
				if(element.getPreviewNum() != -1){
					zeroChannelIds.add(element.getId());
				}
			}
		}
		return zeroChannelIds;
	}
	
	/***
	 * 获取已选中的通道集合
	 * */
	private ArrayList<ListElement> getSelectedChannels(){
		// Selected channels are the rows without children whose show flag is set, returned in
		// mAllList order. Headers, e-maps and devices are excluded because they carry children.
		ArrayList<ListElement> selectedChannels = new ArrayList<ListElement>();
		
		for(ListElement listElement : mAllList){
			if(!listElement.isMhasChild()){
				if(listElement.isShow()){
					selectedChannels.add(listElement);
				}
			}
		}
		
		return selectedChannels;
	}
	
	
	

	/**
	 * Renders mShowList. getItem and getItemId return placeholders, so every caller indexes
	 * mShowList directly.
	 */
	private class MyAdapter extends BaseAdapter{
		private int mCollapseIcon	= R.drawable.cameralist_rightopen_select;
		private int mExpandIcon	    = R.drawable.cameralist_downopen_select;
		private int mChannelIcon   = R.drawable.cameralist_camera1_select;
		private int mSelectedIcon  = R.drawable.cameralist_select_h;
		private int mUnSelectedIcon = R.drawable.cameralist_select;
		private int mEmapIcon       = R.drawable.emap_select;
		
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return (mShowList == null ? 0 : mShowList.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if (convertView == null)
			{
				// Child views are looked up once per inflated row and kept in the tag, so recycled
				// rows skip findViewById.
				convertView = mInflater.inflate(R.layout.device_item, null);
				holder = new ViewHolder();
				holder.maginIcon = (ImageView) convertView.findViewById(R.id.device_magin);
				holder.leftIcon = (ImageView) convertView.findViewById(R.id.device_icon);
				holder.title = (TextView) convertView.findViewById(R.id.device_item_desc);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.device_arrow);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			ListElement l = mShowList.get(position);
			holder.title.setText(l.getName());
			
			// A new listener is made on every bind, so a recycled row's check icon acts on the
			// element it now shows.
			mCBoxClickListener = new CBoxClickListener(l);
			holder.checkIcon.setOnClickListener(mCBoxClickListener);
			// Every attribute is reset before the branches below, because a recycled row keeps
			// whatever the previous element set.
			holder.maginIcon.setVisibility(View.GONE);
			holder.leftIcon.setVisibility(View.VISIBLE);
			holder.leftIcon.setPadding(0, holder.leftIcon.getPaddingTop(), 0, holder.leftIcon.getPaddingBottom());
			holder.checkIcon.setVisibility(View.VISIBLE);
			holder.title.setTextColor(getResources().getColorStateList(R.color.camerlist_text_selector));
			convertView.setBackgroundResource(R.drawable.cameralist_list_bg_selector);
			int vtop    = (int)getResources().getDimensionPixelOffset(R.dimen.device_item_top_padding);  
			int	hLeft   = (int) getResources().getDimensionPixelOffset(R.dimen.device_item_left_padding);  
			convertView.setPadding(hLeft, vtop, hLeft, vtop);
			
			// Header rows: no icons, black text, a section background and half the left padding.
			if(l.getId() == TITLE){

				holder.leftIcon.setVisibility(View.GONE);
				holder.title.setText(l.getName());
				holder.title.setTextColor(0xff000000);
				holder.checkIcon.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.cameralist_event_bg);
				convertView.setPadding(hLeft/2, 0, 0, 0);
			}else if(l.getParent() == EMAPID){
				holder.leftIcon.setBackgroundResource(mEmapIcon);
				holder.title.setText(l.getName());
				holder.checkIcon.setImageResource(R.drawable.devicemanager_arrow_select);
			}
			else{
				// Device rows show an expanded or collapsed icon, and a check box only in
				// multiopen mode.
				if(! l.isMhasParent()){//有子节点

					if (mType!=null && mType.equals("multiopen")){
						holder.checkIcon.setVisibility(View.VISIBLE);
					}
					else{
						holder.checkIcon.setVisibility(View.GONE);
					}
					if(l.isExpanded()){
						holder.leftIcon.setBackgroundResource(mExpandIcon);
					}
					else{
						holder.leftIcon.setBackgroundResource(mCollapseIcon);
					}
				}
				else{
					if (mType!=null && mType.equals("multiopen")){
						holder.checkIcon.setVisibility(View.VISIBLE);
					}
					else{
						holder.checkIcon.setVisibility(View.GONE);
					}
					// INVISIBLE keeps the margin icon's space, which indents channel rows under
					// their device.
					holder.maginIcon.setVisibility(View.INVISIBLE);	
					holder.leftIcon.setBackgroundResource(mChannelIcon);
				}
				// The check icon mirrors the show flag, which serves as the selection state.
				if(l.isShow()){
					holder.checkIcon.setImageResource(mSelectedIcon);
				}
				else{
					holder.checkIcon.setImageResource(mUnSelectedIcon);
				}
			}
			
			return convertView;
		}
	}
	
	class DevcieItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mCurrentElement = mShowList.get(position);
			if (mCurrentElement.getId() == TITLE)
			{
				return;
			}

			if (mCurrentElement.getParent() == EMAPID)
			{
				Intent i = new Intent();
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.setClass(getApplicationContext(),EMapShowActivity.class);
				if (mType != null && mType.equals("multiopen"))
				{
					i.putExtra("type",2);
				}
				else
				{
					i.putExtra("type",1);
				}
				i.putExtra("path", mCurrentElement.getFilePath());
				i.putExtra("desc", mCurrentElement.getParentName());
				i.putExtra("multiopen", "multiopen");
				i.putIntegerArrayListExtra("openlist", mOpendList);
				startActivityForResult(i, OPENEMAP);
			}
			else
			{
				// The expanded device is found before this tap changes anything, so it can be
				// collapsed afterwards and only one device stays open.
				ListElement pre = null;
				for (ListElement le : mParentList)
				{
					if (le.isExpanded())
					{
						pre = le;
						break;
					}
				}

				if (!mCurrentElement.isMhasChild())
				{
					// In multiopen mode a channel tap only toggles its selection.
					if (mType != null && mType.equals("multiopen"))
					{
						upDateChannelState(mCurrentElement);
						return;
					}
					
					for (Integer i : mOpendList)
					{
						if (i == mCurrentElement.getId())
						{
							int resId = R.string.preview_chn_already_open;
							if (mType != null && mType.equals("emap"))
							{
								resId = R.string.emap_chn_already_bind;
							}
							
							new AlertDialog.Builder(DeviceListActivity.this)
							.setTitle(R.string.common_msg_title)
							.setMessage(resId).setCancelable(false)
							.setPositiveButton(R.string.common_confirm, null)
							.show();
							return;
						}
					}
					
					// A preview-numbered channel is silently ignored when any preview-numbered
					// channel of the same device is already open.
					if (mCurrentElement.previewNum != -1)
					{
						ArrayList<Integer> zeroChannelIds = getZeroChannelIdsByDid(mCurrentElement.getParent());
						for (Integer i : zeroChannelIds)
						{
							if (mOpendList.contains(i))
							{
								return;
							}
						}
					}

	                 Intent intent = new Intent();
                     intent.putExtra("channelId", mCurrentElement.getId());
	                 intent.putExtra("channelNum", mCurrentElement.getNum());
	                 intent.putExtra("channelName", mCurrentElement.getName());
	                 intent.putExtra("deviceName", mCurrentElement.getParentName());
	                 setResult(RESULT_OK, intent);
	                 clear();
	                 finish();
				}
				else
				{
					int i;
					if (mCurrentElement.isExpanded())
					{
						mCurrentElement.setExpanded(false);
						ArrayList<ListElement> temp = new ArrayList<ListElement>();
						
						// Collapsing removes the following rows whose level is deeper than this
						// row's, which are its children.
						for (i = position + 1; i < mShowList.size() && mCurrentElement.getLevel() < mShowList.get(i).getLevel(); i++)
						{
							temp.add(mShowList.get(i));
						}
						
						mShowList.removeAll(temp);
						
						mAdapter.notifyDataSetChanged();
					}
					else
					{
						mCurrentElement.setExpanded(true);
						int level = mCurrentElement.getLevel();
						// Expanding walks mAllList backwards and inserts each child at position +
						// 1, so the children end up in mAllList order. Each child's level becomes
						// the parent's plus one, for example 0 to 1. Index 0 is skipped, but it
						// always holds a header or a device, never a channel.
						for (i = mAllList.size() -1, level++; i > 0; i--)
						{
							if(mCurrentElement.getId() == mAllList.get(i).getParent())
							{
								mAllList.get(i).	setLevel(level);
								mAllList.get(i).	setExpanded(false);
								
								mShowList.add(position + 1, mAllList.get(i));
							}
						}
						
					}
					// Collapses the device that was open before. For example, with device A
					// expanded, tapping device B expands B and then removes A's rows. A's index is
					// looked up after B's rows were inserted, so it is current.
					if (pre != null && pre.isExpanded() && !pre.isMhasParent() && !mCurrentElement.isMhasParent())
					{
						if (pre != mCurrentElement)
						{
							pre.setExpanded(false);
							int index = mShowList.indexOf(pre);
							ArrayList<ListElement> close = new ArrayList<ListElement>();
							for (i = index + 1; i < mShowList.size() && pre.getLevel() < mShowList.get(i).getLevel(); i++)
							{
								close.add(mShowList.get(i));
							}
							mShowList.removeAll(close);
						}
					}

					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Binds one element to a check icon and toggles its selection through upDateChannelState.
	 */
	class CBoxClickListener implements View.OnClickListener{
		private ListElement listElement;
		
		public  CBoxClickListener(ListElement listElement) {
			this.listElement = listElement;
		}
		
		@Override
		public void onClick(View v) {
			upDateChannelState(listElement);
		}
	}

	/**
	 * Cached child views of one row, stored in the row's tag.
	 */
	class ViewHolder
	{
		ImageView maginIcon;
		ImageView leftIcon;
		TextView title;
		ImageView checkIcon;
	}
	
}

/*
 * Lets the user pick which device to talk to, from every row in the devices table of the local
 * devicechannel.db. InitData loads the rows into mDeviceList before InitUI builds the adapter over
 * that list. The device whose id came in as the "talkId" extra is marked with an icon. Tapping any
 * other row returns RESULT_OK with that id as "talkId" and closes the screen; tapping the current
 * one only shows a toast. The database opened in InitData is closed in onDestroy.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceTalkActivity extends Activity {
	/**
	 * Each map holds one row: "id" as an Integer and "name" as a String.
	 */
	private List<Map<String, Object>> mDeviceList;
	private myAdapter mAdapter;
	private SQLiteDatabase mDB;
	/**
	 * -1 when the caller passed no "talkId".
	 */
	private int mTalkDeviceId;
	private static final String SQL = "select id,devicename from devices";
	/**
	 * getCount reads mDeviceList directly, so the row count always follows the activity's list.
	 */
	private class myAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private int mResouce;

		public int getCount() {
			return mDeviceList.size();
		}

		class ViewHolder {
			TextView deviceName;
			ImageView deviceIcon;
		}

		/**
		 * Rows are recycled through the ViewHolder tag, so every field is set again on each bind.
		 * The icon is reset to GONE before the check, because a reused row may still show it. The
		 * id is stored as the hint on the name view so the click handler can read it back.
		 * Example: with mTalkDeviceId 3, only the row whose id is 3 shows the icon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(mResouce, null);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.device_talk_desc);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.device_talk_icon);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			convertView.setBackgroundResource(R.drawable.list_item_parent);
			holder.deviceName.setTextColor(Color.rgb(90, 90, 90));
			String deviceId = mDeviceList.get(position).get("id").toString();
			String name = String.valueOf(mDeviceList.get(position).get("name"));
			holder.deviceName.setText(name);
			holder.deviceName.setHint(deviceId);
			holder.deviceIcon.setVisibility(View.GONE);
			if (mTalkDeviceId == Integer.parseInt(deviceId)) {
				holder.deviceIcon.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		public myAdapter(Context context, int textViewResourceId,
				@SuppressWarnings("rawtypes") List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;

		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The no-title feature is requested before setContentView, which Android requires.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.device_manager);
        // InitData must run first, because InitUI wraps mDeviceList in the adapter.
        InitData();
        InitUI();
	}
	private void InitUI(){
		//title
    	ImageView imageLeft = (ImageView) findViewById(R.id.title_left_image);
    	imageLeft.setVisibility(View.INVISIBLE);
		TextView textviewTitle = (TextView) findViewById(R.id.title_center);
		textviewTitle.setText(R.string.preview_talk);
		
		mAdapter = new myAdapter(this, R.layout.device_talk_item, mDeviceList);
		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.device_listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				
				// Relies on the row root being a RelativeLayout whose child at index 1 is the name
				// TextView with the id in its hint.
				RelativeLayout layout = (RelativeLayout) view;
				TextView text = (TextView) layout.getChildAt(1);
				int deviceId = Integer.parseInt(text.getHint().toString());
				
				// Picking the device already in use sets no result and keeps the screen open.
				if(deviceId==mTalkDeviceId){
					showToast(R.string.preview_talk_already_opend);
				}else{
					intent.putExtra("talkId", deviceId);//talk device id
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	/**
	 * Rows are added in the order the query returns them. An empty table gives an empty list.
	 */
	private void InitData(){
		mTalkDeviceId = getIntent().getIntExtra("talkId", -1);
		
		mDB = openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
    	mDeviceList = new ArrayList<Map<String, Object>>();
		Cursor cursor = mDB.rawQuery(SQL, null);
        mDeviceList.clear();
        while (cursor.moveToNext()) {
        	Map<String, Object> devMap = new HashMap<String, Object>();
        	devMap.put("id", cursor.getInt(0));
        	devMap.put("name", cursor.getString(1));
        	mDeviceList.add(devMap);
        }
        cursor.close();
	}
	/**
	 * One Toast is reused: after it is first created, only its text changes, and the duration is
	 * forced to short each time. Nothing is shown once the activity is finishing.
	 */
	private void showToast(final int resId) {
    	if (!isFinishing()) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				if( mToast == null )
    					mToast= Toast.makeText(DeviceTalkActivity.this, resId, Toast.LENGTH_LONG);
    				mToast.setText(resId);
    				mToast.setDuration(Toast.LENGTH_SHORT);
    				mToast.show();
    			}
    		});
    	}
    }
	private Toast mToast; 
	@Override
	protected void onDestroy() {
		// The database is closed only if it is still open, and the field is nulled.
		if (mDB !=null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroy();
	}

}

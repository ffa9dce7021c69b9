/*
 * Shows the folders found under a device path on a cloud disk and opens the file list for one of
 * them. onCreate reads devicePath and type from the intent and starts a worker thread that fetches
 * the listing through CloudClient.getFileList. The worker posts a result message to mHandler,
 * which parses the JSON on the main thread into listData for the adapter. An extra "All" row at
 * the top joins every folder path with '|', and tapping a row starts CloudFileListActivity with
 * that row's path and the cloud type.
 */
package com.mm.android.clouddisk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.direct.lupuscamLite.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDiskChannelActivity extends Activity {
	
	private final static int GET_CHANNELLIST_SUCCESS = 1000;
	private final static int GET_CHANNELLIST_FAILED = 1001;
	
	
	private String devicePath;
	private String strCloudType;
	private List<CloudChannelInfo> listData;
	private ListView channelList;
	private ListAdapter adapter;
	private DialogHelper mDialogHelper;
	/**
	 * The raw JSON listing, written by the worker before it sends its message and read by mHandler
	 * afterwards.
	 */
	private String nListResp;
	private Thread mThread;
	private View backLeft;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_disk_channel);
		initData();
		initUI();
	}



	@Override
	protected void onDestroy() {
		mDialogHelper.dismissProgressDialog();
		super.onDestroy();
	}



	private void initData(){
		devicePath = getIntent().getStringExtra("devicePath");
		strCloudType=getIntent().getStringExtra("type");
		listData = new ArrayList<CloudChannelInfo>();
		mDialogHelper = DialogHelper.instance();
		
		// The fetch starts before initUI creates the adapter. Its result comes back as a
		// main-thread message, which is handled only after onCreate returns, so the adapter exists
		// by then.
		getChannelList(devicePath);
	}
	
	private void initUI(){
		
		
		channelList = (ListView) findViewById(R.id.cloud_channel_list);
		// The application context is used for inflating rows.
		adapter = new ListAdapter(this.getApplicationContext());
		channelList.setAdapter(adapter);
		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				CloudChannelInfo info = listData.get(arg2);
				if(info != null && info.path != null){
					Intent intent = new Intent();
					intent.putExtra("channelPaths", info.path);
					intent.putExtra("type", strCloudType);
					intent.setClass(getApplicationContext(), CloudFileListActivity.class);
					startActivity(intent);
				}
			}
		});
		
		backLeft = findViewById(R.id.channel_title_left);
		backLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	/**
	 * Waits for any earlier fetch to finish, then shows a progress dialog that the worker
	 * dismisses when it is done.
	 */
	private void getChannelList(final String devicePath){
		cancelThread();
		
		mDialogHelper.showProgressDialog(this, false);
		
		mThread = new Thread(){
			@Override
			public void run(){
				
				nListResp = CloudClient.getFileList(mHandler, devicePath);
				// Only a non-empty response counts as success, and only the success message is
				// handled, so a failed fetch leaves the list empty.
				if(nListResp != null && !TextUtils.isEmpty(nListResp)){
					mHandler.sendEmptyMessage(GET_CHANNELLIST_SUCCESS);
				}else{
					mHandler.sendEmptyMessage(GET_CHANNELLIST_FAILED);
				}
				mDialogHelper.dismissProgressDialog();
			}
		};
		mThread.start();
		
	}
	
	private void cancelThread(){
		if(mThread != null){
			try {
				// join blocks the calling thread until the previous fetch returns.
				mThread.join();
				mThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// The expected shape is an object whose "list" array holds entries with "Path" and
			// "IsDir".
			switch (msg.what) {
			case GET_CHANNELLIST_SUCCESS:
				try {
					if(nListResp != null && nListResp != ""){
						JSONObject strjson = new JSONObject(nListResp);
						JSONArray objArray = strjson.getJSONArray("list");
						CloudChannelInfo infoAll = new CloudChannelInfo();
						for(int i=0;i<objArray.length();i++){
							CloudChannelInfo info = new CloudChannelInfo();
							JSONObject obj = objArray.getJSONObject(i);
							String pathListString = obj.getString("Path");
							// The name is the last path segment, e.g. "/dev1/ch3" gives "ch3".
							// split drops trailing empty strings, so "/dev1/ch3/" also gives
							// "ch3".
							String[] stringArray = pathListString.split("/");
							info.channelName = stringArray[stringArray.length-1];
							info.path = obj.getString("Path");
							info.isDir = obj.getBoolean("IsDir");
							// Non-directory entries are skipped for both the rows and the combined
							// path.
							if(info.isDir){
								listData.add(info);
								infoAll.path = infoAll.path + "|" +info.path;
							}
						}
						infoAll.channelName = "All";
						// Inserted at index 0 after the loop so "All" is the first row. The click
						// handler reads listData by position, so row positions and list indices
						// stay aligned.
						listData.add(0, infoAll);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					// On a parse error, entries added before the failure are still shown.
					e.printStackTrace();
					adapter.notifyDataSetChanged();
				}
				
				break;
			}
		}
	};
	
	private class ListAdapter extends BaseAdapter{

		private Context mContext;
		public ListAdapter(Context context){
			mContext = context;
		}
		@Override
		public int getCount() {
			return listData == null ? 0 : listData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click handler reads listData directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses inflated rows through the ViewHolder tag, so findViewById runs only once per
			// row view.
			ViewHolder holder = null;

			if (convertView == null) {

				convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_channellist_item, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.cloud_channel_name);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(listData.get(position).channelName);

			return convertView;
		}
		
		class ViewHolder {

			TextView name;

		}
	}
	
	class CloudChannelInfo{
		public String channelName;
		public String imgUrl;
		public boolean isDir;
		public String path;
	}
	
}

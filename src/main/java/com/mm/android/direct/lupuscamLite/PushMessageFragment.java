/*
 * Shows a list of push alarm messages kept in the private SharedPreferences file "pushMessage",
 * and lets the user open, mark as read, delete one or clear all of them. InitData splits each
 * stored "::"-separated value into fields, builds one map per row into mDeviceList and sorts the
 * rows by numeric key, newest key first; myAdapter draws that list. Every handler that changes the
 * preferences then calls InitData and notifyDataSetChanged. The fragment registers itself with
 * C2DMReceiver while it exists and unregisters in onDestroy, so getRegisiterId can reload the list
 * on the UI thread.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.eventwatch.PushEventsTabActivity;
import com.mm.android.ui.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PushMessageFragment extends Fragment implements C2DMReciveListenter{
    /**
     * One map per row, with keys alarmKey, alarmType, alarmDevice, alarmTime, alarmMsg,
     * alarmPushType, alarmId and alarmRead. InitData replaces the whole list object instead of
     * clearing it.
     */
    private List<Map<String, String>> mDeviceList; 
    private myAdapter mAdapter;
    /**
     * Each message is stored under the field at index 7 of its value. Apart from "first" and
     * "last", every key must parse as an int, because sort does Integer.parseInt on it.
     */
    private static final String PREFERENCE = "pushMessage";
    private Activity mActivity;
	/**
	 * Shown only while clear-all runs; dismissDialog sets it back to null.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * One toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast mToast;
	/**
	 * Posts to the UI thread so worker threads can call it, and does nothing once the activity is
	 * finishing. The duration is reset to short on every call, even though the toast is first
	 * created as long.
	 */
	private void showToast(final int resID){
		if(!mActivity .isFinishing()){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					if(mToast == null){
						mToast = Toast.makeText(mActivity, resID, Toast.LENGTH_LONG);
					}
					mToast.setText(resID);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}
	/**
	 * Caches the host activity, which every later handler uses, and registers for receiver
	 * callbacks.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		MainActivity.instance.setSelectedMenu(1, 4);
		((MainActivity)getActivity()).setFlagment(this);
		C2DMReceiver.setReciveListener(this);	 
	}
	/**
	 * InitData must run before InitUI, because InitUI builds the adapter from mDeviceList.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.device_manager, container, false);
	      
        InitData();
		InitUI(view);
		C2DMReceiver.setReciveListener(this);

		return view;
	}
	/**
	 * Reloads from the preferences so that any change made while the fragment was in the
	 * background shows up.
	 */
	@Override
	public void onResume() {
		InitData();
        mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * Unregistering stops the receiver from calling into a destroyed fragment, and dismissing the
	 * progress dialog keeps its window from outliving the activity.
	 */
	public void onDestroy()
	{
		C2DMReceiver.setReciveListener(null);
		dismissDialog();
		super.onDestroy();
	}
    /**
     * True only when free external space is strictly above 30 MiB (31,457,280 bytes). For example,
     * 4096-byte blocks with 7681 free gives 31,461,376 bytes, which is true; 7680 free is exactly
     * the limit, which is false. The product is computed as a long.
     */
    private boolean checkSDCard()
    {
    	File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();			
		return availableBlocks * blockSize>30*1024*1024;  
    }
	private void InitUI(View view)
	{
		RelativeLayout titleLayout = (RelativeLayout) view.findViewById(R.id.title);
		ImageView left = (ImageView)titleLayout.findViewById(R.id.title_left_image);		
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIUtility.showLeftMainMenu(PushMessageFragment.this);
			}
		});
		TextView centerTextView = (TextView)titleLayout.findViewById(R.id.title_center);
		centerTextView.setText(R.string.fun_event_list);
		
        ImageView right=(ImageView) view.findViewById(R.id.title_right_image);
		right.setBackgroundResource(R.drawable.title_btn_clearall);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    	// Clear-all asks for confirmation only when at least one entry is stored;
			    	// otherwise it just shows a toast.
			    	SharedPreferences mPreferences = mActivity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
			    	Map<String,?> pushMap = mPreferences.getAll();
			    	
					if(pushMap.isEmpty())
					{
						showToast(R.string.push_no_data);
						return;
					}
		     	new AlertDialog.Builder(mActivity)
		     	.setTitle(R.string.common_msg_title)
		     	.setMessage(R.string.common_msg_del_allpush_confirm)
		     	.setCancelable(false) 
		     	.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {		
				
		    	public void onClick(DialogInterface dialog, int id) {

		    		// The dialog cannot be cancelled, so the user cannot act on the list while the
		    		// entries and images are being removed.
		    		mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.common_msg_wait), mActivity.getString(R.string.common_msg_wait));
		    		mProgressDialog.setCancelable(false);
	    		
		    		// Clearing the preferences and deleting the folder run on a worker thread. The
		    		// list refresh is posted back with runOnUiThread because the adapter must be
		    		// changed on the UI thread.
		    		new Thread(){
			       		public void run()
			    		{			  
			        		SharedPreferences sPreferences = mActivity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
			        		SharedPreferences.Editor edit = sPreferences.edit();
			                edit.clear();
			                edit.commit();
			    			
							// lastIndexOf keeps the dot, so a package "a.b.c" gives ".c" and the
							// folder "sdcard/.c/pushImage/".
							String savePath = mActivity.getPackageName();
			    			int indexPackage = savePath.lastIndexOf(".");
			    			savePath = savePath.substring(indexPackage);
			    			
							String PATH = "sdcard/"+savePath+"/pushImage/";
						
							UIUtility.DeleteFolder(PATH);
							dismissDialog();
			    			mActivity.setResult(Activity.RESULT_CANCELED, null);
			    	        mActivity.runOnUiThread(new Runnable() {								
							@Override
							public void run() {
							      	InitData();
						        	mAdapter.notifyDataSetChanged();
	
							}
							});

			    		    }
			    		}.start();
			            }})
		     	.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();
			}
		});
		
		mAdapter = new myAdapter(mActivity,R.layout.push_message_item,mDeviceList);
		
		PullToRefreshListView deviceListView = (PullToRefreshListView)view.findViewById(R.id.device_listview);
		deviceListView.setAdapter(mAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    // Depends on the row layout: its first child is the push_id TextView, whose hint
			    // getView filled with the full stored message and whose text it filled with the
			    // push type.
			    RelativeLayout i=(RelativeLayout) view;
			
			    TextView editText = (TextView) i.getChildAt(0);			 					
				String msg = editText.getHint().toString();
				
				try {
			    	SharedPreferences sPreferences = mActivity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
					// Replacing the text after the last "::" with "1" marks the message as read,
					// so "...::0" becomes "...::1". It is written back under the key at field 7.
					// If the message has fewer than eight fields, the exception is caught and the
					// row still opens.
					String str[] = msg.split("::");
					String strPushId = str[7];
			   		String Btn = "1";			
					String newMsg = msg.substring(0,msg.lastIndexOf("::"))+"::"+Btn;			
					SharedPreferences.Editor edit = sPreferences.edit();
					edit.putString(strPushId, newMsg);
					edit.commit();
					String alarmType = str[3];
	
			        // Storage alarms are only marked read and refreshed; no activity is opened for
			        // them.
			        if(alarmType.equals("StorageNotExist")||alarmType.equals("StorageLowSpace")||alarmType.equals("StorageFailure"))
			        {
			        	InitData();
				        mAdapter.notifyDataSetChanged();	
						return;
			        }
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The push type comes from the row's text and stays 0 when it cannot be parsed.
				int type = 0;
				
				try {
					type = Integer.parseInt(editText.getText().toString());
				} catch (Exception e) {
			       e.printStackTrace();
				}
				openPushTabActivity(msg, type);
			}
		});
		deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

					// The row id is used directly as the index into mDeviceList.
					final String key = ((String)mDeviceList.get((int)id).get("alarmKey")).toString();
            	new AlertDialog.Builder(mActivity)
            	.setTitle(R.string.common_msg_title)
            	.setMessage(R.string.common_msg_del_confirm)
            	.setCancelable(false) 
            	.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {		
				
            	public void onClick(DialogInterface dialog, int id) {

                    SharedPreferences sPreferences = mActivity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
                    // Field 4 is the date and field 5 the id used to build the image folder path,
                    // under the pushId stored in the "demoDevice" preferences. The folder is
                    // deleted only when the date parses with the pattern below. The preference
                    // entry is removed in every case.
                    String strDeleteElement = sPreferences.getString(key, null);
                    if (strDeleteElement != null) {
                        String[] elements = strDeleteElement.split("::");
                        String dateString = elements[4];
                        String pushId = elements[5];

                        String savePath = mActivity.getPackageName();
                        int indexPackage = savePath.lastIndexOf(".");
                        savePath = savePath.substring(indexPackage);
                        SharedPreferences info = mActivity.getSharedPreferences("demoDevice", Context.MODE_PRIVATE);
                        String isInit = info.getString("pushId", null);
                        AV_Time time = UIUtility.getTimeByString(dateString,"yyyy-MM-dd HH:mm:ss");
                        if (time != null) {
                			final String PATH = "sdcard/"+savePath+"/pushImage/"+ isInit +"/" + pushId + "/"+time.toString()+"/";			
                			UIUtility.DeleteFolder(PATH);
                        }
                    }

            		SharedPreferences.Editor edit = sPreferences.edit();
            		edit.remove(key);
            		edit.commit();
                    
            		InitData();
                	mAdapter.notifyDataSetChanged();							
                }})
            	.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
			
						// Returning true consumes the long press, so a normal click does not also
						// fire.
						return true;
			}
		});	
	}  
 
    /**
     * Types 2 and 3 open without any storage check, because the switch ignores them. Type 0 also
     * needs checkSDCard to pass, and type 1 needs only mounted storage. When storage is not
     * mounted, every type shows the not-exist toast.
     */
    private void openPushTabActivity(String msg, int type){
		if(type==2 || type ==3){
			goPushTabActivity(msg, type);
		}
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    		switch(type){
    		case 0:
    			boolean sdcard = checkSDCard();
    			if(sdcard){
        			goPushTabActivity(msg, type);
    			}else{
    				showToast(R.string.common_msg_sdcard_full);
    			}
    			break;
    		case 1:
    			goPushTabActivity(msg, type);
    			break;
    		default:
    			break;
    		}
    	}else{
    		showToast(R.string.pb_sdcard_not_exist);
    	}
		
	}
	
    /**
     * Reuses the host activity's own intent, so extras already on it go along, and "msg" and
     * "pushType" overwrite earlier values.
     */
    private void goPushTabActivity(String msg, int type){
		Intent i=mActivity.getIntent();
		i.putExtra("msg", msg);
		i.putExtra("pushType", type);
		i.setClass(mActivity, PushEventsTabActivity.class);
		startActivity(i);
		mActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
    
	/**
	 * The null check covers the case where clear-all never ran; the field is cleared so a second
	 * call does nothing.
	 */
	private void dismissDialog()
	{
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private void InitData()
	{		
		mDeviceList = null;
        mDeviceList = new ArrayList<Map<String, String>>();
    	SharedPreferences mPreferences = mActivity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    	Map<String,?> pushMap = mPreferences.getAll();
	     
    	Iterator iter = pushMap.entrySet().iterator();

        while (iter.hasNext()){
    		Map.Entry<String,String> entry = (java.util.Map.Entry)iter.next();

    		// These two bookkeeping keys are not messages and are skipped.
    		if(entry.getKey().equals("first")||entry.getKey().equals("last"))
    		{	
                continue;
    		}    		
    		String pushMsg = entry.getValue();	
			String[] str = pushMsg.split("::");
			
			String strAlarmType=str[3];
			String strDevName=str[0];
			// The channel is stored zero-based and shown one-based, so "2" is displayed as "3".
			int iChn = Integer.parseInt(str[2]);//0~N-1
			iChn++;
			String strChnNum=String.valueOf(iChn);
			String strShowAlarmType = UIUtility.getAlarmStringByType(mActivity.getApplicationContext(), strAlarmType);
			String strDateTime = str[4];
			String strPushType = "0"; //0推送图片，1推送文本
			String strPushId = "0";    			
			String strPushRead = "0";    			

			// Call alarms have a different layout: the push type is forced to 3 and the read flag
			// is at index 10. Other alarms take the type from index 6 and the read flag from index
			// 8. If fields are missing, the exception is logged and the defaults of "0" stay.
			try {
				strPushId = str[7];
				    if(strAlarmType.equals("NoAnswerCall")||strAlarmType.equals("CallNoAnswered"))
					{
						strPushType = String.valueOf(3);
			            strPushRead = str[10];
					}
				    else
					{
				        strPushType = str[6];
			            strPushRead = str[8];
					}
			} catch (Exception e) {
			 e.printStackTrace();
			}
    			
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("alarmKey", entry.getKey());
	        map.put("alarmType", strShowAlarmType);
	        // Storage alarms show only the device name, without a channel number.
	        if(!str[3].equals("StorageNotExist")&&!str[3].equals("StorageLowSpace")&&!str[3].equals("StorageFailure"))
	        {
	        	map.put("alarmDevice", strDevName+" - " +getString(R.string.remote_chn_num) + " " +strChnNum);
	        }
	        else
	        {
	        	map.put("alarmDevice", strDevName);
	        }
			// Drops everything up to and including the first '-', so "yyyy-MM-dd HH:mm:ss" is
			// shown as "MM-dd HH:mm:ss".
			int pos = strDateTime.indexOf("-");
			strDateTime = strDateTime.substring(pos+1);
	        map.put("alarmTime", strDateTime);
	        map.put("alarmMsg", pushMsg);
	        map.put("alarmPushType", strPushType);
	        map.put("alarmId", strPushId);
	        map.put("alarmRead", strPushRead);  
	        mDeviceList.add(map);
 	}
     sort(mDeviceList);
	}
	
	/**
	 * Bubble sort that orders rows by integer alarmKey, largest first; keys 3, 7, 5 become 7, 5,
	 * 3. Each pass moves the smallest remaining key to the end. A key that is not numeric throws
	 * NumberFormatException.
	 */
	private void sort(List<Map<String,String>> list){  
        for (int i = 0; i< list.size();i++) {  
            for (int j = 0; j< list.size() - i-1;j++) {  
                int key1 = Integer.parseInt( list.get(j).get("alarmKey"));  
                int key2 = Integer.parseInt( list.get(j+1).get("alarmKey"));  
                if (key1 < key2) {  
                	Map<String,String> temp = list.get(j);  
                    list.set(j,list.get(j+1));  
                    list.set(j+1, temp);
                }  
            }
        }  
    }  
    
	/**
	 * Returns early when the adapter is not yet built, which is the case before onCreateView.
	 * Exceptions during the reload are swallowed so a callback cannot crash the UI thread.
	 */
	@Override
	public void getRegisiterId(String deviceId) {
		if(!mActivity.isFinishing())
		{
			if(mAdapter == null){
				return;
			}
	        mActivity.runOnUiThread(new Runnable() {								
				@Override
				public void run() {
					try {
				      	InitData();
			        	mAdapter.notifyDataSetChanged();					
					} catch (Exception e) {
					}
				}
				});

		}

	}
	
	   
    /**
     * getCount and getView read the field mDeviceList, not the list passed to super. Because of
     * this, the new list that InitData assigns is what gets shown after notifyDataSetChanged.
     */
    private class myAdapter extends ArrayAdapter<Object>{
		
		/**文件资源*/
		private int mResouce;
		/**动态加载文件*/
		private LayoutInflater mInflater;
		
		public myAdapter(Context context,int textViewResourceId,List objects)
		{
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}
				
		@Override
		public int getCount()
		{
			return mDeviceList.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{		
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag instead of looking up the
			// child views again.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResouce, null);
				holder.AlarmMsg = (TextView)convertView.findViewById(R.id.push_id);
				holder.AlarmName = (TextView)convertView.findViewById(R.id.push_device);
				holder.AlarmTime = (TextView)convertView.findViewById(R.id.push_time);
				holder.AlarmType = (TextView)convertView.findViewById(R.id.push_type_name);
                holder.AlarmIcon = (ImageView)convertView.findViewById(R.id.push_type);
				convertView.setTag(holder);
			}else{
	        	holder = (ViewHolder)(convertView.getTag());
			}
            // Clears any background left over on a recycled view.
            convertView.setBackgroundResource(0);
            String name = ((String)mDeviceList.get(position).get("alarmDevice")).toString();
            String time = ((String)mDeviceList.get(position).get("alarmTime")).toString();
            String type = ((String)mDeviceList.get(position).get("alarmType")).toString();
            String strRead = ((String)mDeviceList.get(position).get("alarmRead")).toString();
            // Read rows ("1") are drawn grey with the read icon; any other value is drawn black
            // with the new-message icon.
            if(strRead.equals("1")){
            	holder.AlarmIcon.setImageResource(R.drawable.push_message_s);
				holder.AlarmName.setTextColor(Color.rgb(127, 127, 127));
				holder.AlarmTime.setTextColor(Color.rgb(127, 127, 127));
				holder.AlarmType.setTextColor(Color.rgb(127, 127, 127));
            }else{
            	holder.AlarmIcon.setImageResource(R.drawable.push_newmessage_s);
				holder.AlarmName.setTextColor(Color.rgb(0, 0, 0));
				holder.AlarmTime.setTextColor(Color.rgb(0, 0, 0));
				holder.AlarmType.setTextColor(Color.rgb(0, 0, 0));
            }
            String msg = ((String)mDeviceList.get(position).get("alarmMsg")).toString();
            String pushType = ((String)mDeviceList.get(position).get("alarmPushType")).toString();
            // The hint and text act as storage for the click handler, which reads back the raw
            // message and the push type from them.
            holder.AlarmMsg.setHint(msg);
            holder.AlarmMsg.setText(pushType);
		    holder.AlarmName.setText(name);
		    holder.AlarmTime.setText(time);
		    holder.AlarmType.setText(type);
	        return convertView;
		}
			class ViewHolder{
		    	TextView AlarmMsg;
		    	TextView AlarmName;
				TextView AlarmTime;
				TextView AlarmType;
				ImageView AlarmIcon;
		    }
	}

}

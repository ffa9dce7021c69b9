/*
 * Shows the devices stored in the local SQLite database as a list with a push on/off switch for
 * each, and subscribes, unsubscribes or re-subscribes alarm push by logging into devices through
 * AVNetSDK on worker threads. setData rebuilds the list rows from the devices and pushs tables and
 * works out which devices still need re-subscribing; myAdapter draws those rows and sends switch
 * taps to openPushList or to the stop-push dialog. Workers share mDB, devData, mRepushDids and the
 * progress dialog with the UI thread, and post their results back through runOnUiThread. Each
 * worker raises mDbUsers before it starts and calls releaseDbUser when it ends, so onDestroy
 * leaves the database open while one is still running.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.entity.config.AlarmCaps;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.eventwatch.PushHelper;
import com.mm.android.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicePushFragment extends Fragment
{
    /**
     * List rows: "id" (Integer), "name" stored as "devicename,flag" where the flag is 1 if a pushs
     * row exists, "showPrompt" (Boolean) and, for marked rows, "contentPrompt", which getView
     * casts to an Integer string resource.
     */
    private List<Map<String, Object>> devData;
    private myAdapter adapter;
    /**
     * Registration id used by the stop-push worker; setData reloads it from shared preferences,
     * and the VTO path in openPushList overwrites it with PushHelper's value.
     */
    private String REGISITERID = null;
    private SQLiteDatabase mDB;
    private static final String SQL = "SELECT id,devicename FROM devices";
    private static final String PUSH_SQL = "SELECT id FROM pushs WHERE deviceId = ?";
    private static final String PUSH_TYPE_CALL_NOANSWERED = "CallNoAnswered";
    private MsgHelper mHelper;
    private String mDeviceUID;
    private ProgressDialog mProgressDialog;
    private Activity mActivity;
    private Toast mToast;
    /**
     * Incremented before each use and appended to THREADNAME, so every repush thread gets its own
     * name, e.g. "DevicePushFragment_1".
     */
    private int mThreadIndex = 0;
    private static final String THREADNAME = "DevicePushFragment_";
    private Handler mHandler = new Handler();
    private ImageView mRePushBtn = null;
    /**
     * Shared-preferences file and key from which setData reads the registration id.
     */
    private static final String PREFERENCE = "com.google.android.c2dm";
    private static final String PREKEY = "dm_registration";
    private static final String TAG = "DevicePushFragment";
    /**
     * Ids of devices whose push subscription still has to be renewed, mirrored in the list
     * PushHelper stores; it drives the refresh prompts and updateRepush.
     */
    private ArrayList<Integer> mRepushDids;
    /**
     * Number of running workers that use mDB; it is raised in UI-thread handlers and lowered in
     * releaseDbUser's runnable, so only the UI thread changes it.
     */
    private int mDbUsers = 0;
    /**
     * Set in onDestroy so that the last releaseDbUser knows it must close the database.
     */
    private boolean mDestroyed = false;
    
    /**
     * Called by a worker when it no longer needs mDB. It runs on the UI thread after the worker's
     * earlier posted work, and closes the database if the screen was destroyed meanwhile.
     */
    private void releaseDbUser()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mDbUsers--;
                // While the screen is alive the database stays open even at zero users; onDestroy
                // closes it then.
                if(mDestroyed && mDbUsers == 0 && mDB != null && mDB.isOpen())
                {
                    mDB.close();
                    mDB = null;
                }
            }
        });
    }
    
    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it;
     * the work is posted to the UI thread, so workers can call this directly, and nothing is shown
     * once the activity is finishing.
     */
    private void showToast(final int resId)
    {
        if(!mActivity.isFinishing())
        {
            mActivity.runOnUiThread(new Runnable()
            {   
                @Override
                public void run()
                {
                    if(mToast == null)
                    {
                        mToast  =  Toast.makeText(mActivity, resId,Toast.LENGTH_LONG);
                    }
                    mToast.setText(resId);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                    mToast.show(); 
                }
            });    
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // mActivity is taken before anything else because every later step, including
        // UIUtility.checkInit, uses it.
        mActivity = this.getActivity();
        UIUtility.checkInit(mActivity);
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (null != bundle)
        {
            if (bundle.getBoolean("isAutoRePush", false))
            {
                // Posting defers the call past the current message so that onCreateView, which
                // opens mDB and fills mRepushDids through setData, has normally run; had it not,
                // updateRepush would find mRepushDids null and return without doing anything.
                mHandler.postDelayed(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        updateRepush();
                    }
                }, 50);
            }
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.device_manager, container, false);
        getViewElement(v);
        return v;
    }
    
    /**
     * Builds the title bar (left opens the main menu, right starts a re-subscribe), opens mDB,
     * fills devData and attaches the adapter and row click handler.
     */
    private void getViewElement(View v)
    {
        mHelper = MsgHelper.instance();
        ImageView settingsButton = (ImageView)v.findViewById(R.id.title_left_image);
        settingsButton.setVisibility(View.INVISIBLE);
        
        // Both lookups return the same view, so it ends up visible with the menu listener
        // attached.
        ImageView left_btn = (ImageView)v.findViewById(R.id.title_left_image);
        left_btn.setVisibility(View.VISIBLE);
        left_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UIUtility.showLeftMainMenu(DevicePushFragment.this);
            }
        });
        
        mRePushBtn = (ImageView)v.findViewById(R.id.title_right_image);
        mRePushBtn.setBackgroundResource(R.drawable.title_btn_repush);
        mRePushBtn.setVisibility(View.VISIBLE);
        mRePushBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateRepush();
            }
        });
        
        TextView centerText = (TextView)v.findViewById(R.id.title_center);
        centerText.setText(R.string.fun_push_config);
        
        devData = new ArrayList<Map<String, Object>>();
        mDB = mActivity.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);

        // Must come after mDB is opened and mRePushBtn is found, because setData queries the
        // database and may hide that button; it must also come before the adapter is built, since
        // the adapter wraps devData.
        setData();      

        adapter = new myAdapter(mActivity, R.layout.device_push_item, devData);
        PullToRefreshListView refreshListView = (PullToRefreshListView) v.findViewById(R.id.device_listview);
        refreshListView.setAdapter(adapter);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id)
            {
                RelativeLayout rl = (RelativeLayout)view;
                TextView txtDevname = (TextView)rl.findViewById(R.id.device_push_desc);
                String devname = txtDevname.getText().toString();
                // getView stores each row's device id in the name TextView's hint, so parsing the
                // hint recovers the database id of the tapped device.
                int id_int = Integer.parseInt(txtDevname.getHint().toString());
                openPushList(id_int, devname);
            }
        });
    }

    /**
     * Runs a worker that logs into the device: VTO devices are subscribed directly for one year
     * and recorded in pushs, while other devices have their alarm count and capabilities queried
     * before DevicePushChannelActivity opens. Whichever path the worker takes, it dismisses the
     * progress dialog and calls releaseDbUser.
     */
    private void openPushList(final int id, final String name)
    {
        mProgressDialog = ProgressDialog.show(mActivity, this.getString(R.string.common_msg_wait), this.getString(R.string.common_msg_connecting));
        mProgressDialog.setCancelable(false);
        mDbUsers++;
        new Thread()
        {
            @Override
            public void run()
            {
                final AV_HANDLE device = loginDevice(id, false);
                if(device != null)
                { 
                    // Reset before the query so a device without a row leaves it null rather than
                    // holding the previous device's uid; if several rows match, the last one wins.
                    mDeviceUID = null;
                    String sql = "SELECT uid FROM devices WHERE id = " + id;
                    Cursor c = mDB.rawQuery(sql, null);
                    while(c.moveToNext())
                    {
                        mDeviceUID = c.getString(0);
                    }
                    c.close();
                    
                    // if vto device
                    String deviceType = ((CDevice)device).getDevInfo().szDevType;
                    LogHelper.d("door", "设备类型："+deviceType, null);
                    
                    // Matching is by substring of the type string that the device reported at
                    // login.
                    if (deviceType.contains("VTO"))
                    {
                       
                        REGISITERID = PushHelper.instance().getRegisterID(mActivity);
                        // Without a registration id nothing can be subscribed, so the worker
                        // reports failure, dismisses the dialog, releases the database and stops.
                        if(REGISITERID==null || REGISITERID.equals(""))
                        {
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showToast(R.string.push_subscribe_failed);
                                }
                            });
                            dismissDialog();
                            releaseDbUser();
                            return;
                        }
                        
                        // 365 * 24 * 3600 = 31,536,000 seconds, i.e. one year of subscription.
                        final boolean bStart = PushHelper.instance().startPushAlarmCfg(device, REGISITERID, 365 * 24 * 3600, PushHelper.instance().getVTOPushMap(),  mDeviceUID, name);
                        
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(bStart)
                                {
                                    // Deleting first keeps exactly one pushs row per device when
                                    // the device is subscribed again.
                                    mDB.delete("pushs", "deviceId=?", new String[]{String.valueOf(id)});
                                    
                                    // 365L forces long arithmetic: 365*24*3600*1000 =
                                    // 31,536,000,000 would overflow int (max 2,147,483,647). The
                                    // stored period is an absolute time in milliseconds that
                                    // setData compares against the clock to remove expired rows.
                                    long period = System.currentTimeMillis() + (365L*24*3600*1000);
                                    String sql = "INSERT INTO pushs(channelId,deviceId,type,uid,period) VALUES(?,?,?,?,?)";
                                    // The pushs row is tied to the first channel that
                                    // ChannelManager lists for this device.
                                    int channelID = ((Channel) ChannelManager.instance().getChannelsByDid(id).get(0)).getId();
                                    mDB.execSQL(sql, new Object[]{channelID, id, PUSH_TYPE_CALL_NOANSWERED, mDeviceUID, period});
                                    
                                    setData();
                                    adapter.notifyDataSetChanged();
                                    showToast(R.string.push_push_success);
                                }
                                else
                                {
                                    showToast(R.string.push_push_failed);
                                    
                                }
                            }
                        });
                       
                        dismissDialog();
                        releaseDbUser();
                        return;
                    }
                    // The query result acts as a reachability check: on failure a request-timeout
                    // dialog appears and no channel screen opens.
                    AV_IN_QueryIOControlState in = new AV_IN_QueryIOControlState();
                    in.emType = 1;
                    AV_OUT_QueryIOControlState out1 = new AV_OUT_QueryIOControlState();
                    boolean bQuery = AVNetSDK.AV_QueryIOControlState(device, in, out1);
                    
                    if(bQuery == true)
                    {
                        AV_IN_AlarmCaps in1 = new AV_IN_AlarmCaps();
                        AV_OUT_AlarmCaps out2 = new AV_OUT_AlarmCaps();
                    	AVNetSDK.AV_GetAlarmCaps(device, in1, out2);
                        AlarmCaps alarmCaps = out2.alarmCaps;
                        
                        // The maximum alarm channel count reported by the query becomes the number
                        // of alarm inputs passed to the channel screen.
                        int alarmInCount = out1.maxAlarmChannelCout;
                        Intent intent = new Intent();
                        intent.putExtra("name", name);
                        intent.putExtra("id", id);
                        intent.putExtra("uid", mDeviceUID);
                        intent.putExtra("alarmCount", alarmInCount);
                        // The PIR flag and channel count are added only when the capabilities
                        // report PIR support; otherwise the extras are absent.
                        if(alarmCaps != null && alarmCaps.AlarmPir)
                        {
                            intent.putExtra("pir", true);
                            int channelcount = ((CDevice)device).getDevInfo().channelcount;
                            intent.putExtra("channelcount", channelcount);
                        }
                        intent.setClass(mActivity, DevicePushChannelActivity.class);
                        // The handle is released before the channel screen starts, since that
                        // screen receives only the id, uid and counts through the intent.
                        AVNetSDK.AV_Logout(device);
                        startActivityForResult(intent, 0);
                        mActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }
                    else
                    {
                    	 AVNetSDK.AV_Logout(device);
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.common_msg_title)
                                    .setMessage(R.string.common_msg_request_timeout)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            return;
                                        }
                                    }).show();
                                dismissDialog();
                            }
                        });
                    }
                }
                // Reached after the non-VTO branch and after a failed login, so the dialog is
                // closed and the database user released on these paths too.
                dismissDialog();
                releaseDbUser();
            }
        }.start();
    }
    
    /**
     * Clearing mProgressDialog after dismissing makes repeated calls, e.g. from a worker and from
     * a UI runnable, do nothing.
     */
    private void dismissDialog()
    {
        if(mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * Rebuilds devData from the devices table. Expired pushs rows are removed before counting, so
     * a lapsed subscription shows as off. Each name gets the ",1"/",0" suffix that getView splits:
     * a device "Gate" with a live pushs row becomes "Gate,1". If PushHelper has no stored repush
     * list yet, it is seeded with every device that currently has push on; each id in the list
     * then has its row marked with the refresh prompt.
     */
    private void setData()
    {
        SharedPreferences sp = mActivity.getSharedPreferences(PREFERENCE, 0);
        REGISITERID = sp.getString(PREKEY, null);
        ArrayList<Integer> tempDids = new ArrayList<Integer>();
        Cursor cursor = mDB.rawQuery(SQL, null);
        devData.clear();
        
        long nowTimes = System.currentTimeMillis();
        // period holds milliseconds since the epoch, the same unit as nowTimes, so rows whose time
        // has passed are deleted.
        mDB.delete("pushs", "period < ?", new String[]{String.valueOf(nowTimes)});
        
        while(cursor.moveToNext())
        {
            int dId = cursor.getInt(0);
            String name = cursor.getString(1);
            Cursor c = mDB.rawQuery(PUSH_SQL, new String[]{String.valueOf(dId)});
            // Any row for the device counts as subscribed, whatever its push type or channel.
            if(c.getCount() > 0)
            {
                tempDids.add(dId);
                name += ",1";
            }
            else
            {
                name += ",0";
            }
            c.close();
            Map<String, Object> devMap = new HashMap<String, Object>();
            devMap.put("id", dId);
            devMap.put("name", name);
            devMap.put("showPrompt", false);
            devData.add(devMap);
        }
        cursor.close();
        
        mRepushDids = PushHelper.instance().getRePushDeviceID(mActivity);
        if(mRepushDids == null)
        {
            // With no stored list, the button is hidden only when no device has push on; the
            // seeded list then becomes both the stored and the in-memory list.
            if(tempDids.isEmpty())
            {
                mRePushBtn.setVisibility(View.INVISIBLE);
            }
            PushHelper.instance().setRePushDeviceID(mActivity, tempDids);
            mRepushDids = tempDids;
        }
        else if (mRepushDids.isEmpty())
        {
            mRePushBtn.setVisibility(View.INVISIBLE);
        }
        
        for (Integer did : mRepushDids)
        {
            // Rows are found by device id, because the list order follows the devices query and
            // not the repush list.
            getListItemByDid(did).put("showPrompt", true);
            getListItemByDid(did).put("contentPrompt", R.string.push_refresh_prompt);
        }
    }
    
    /**
     * Reads the device's address and credentials and logs in through AVNetSDK, blocking on the
     * network, so it runs on worker threads and posts UI work back. On failure the SDK error
     * message goes into the row's prompt when isRefresh is set, or into an alert dialog that also
     * dismisses the progress dialog. After a successful login it refreshes the stored device type
     * and the local channel names. It returns the handle from the last matching row's login, or
     * null when no row matches or that login fails, and the caller is responsible for AV_Logout.
     */
    private AV_HANDLE loginDevice(final int deviceId, final boolean isRefresh)
    {
    	AV_HANDLE nDevice = null;
    	
        String sql = "SELECT ip,port,username,password,devicetype FROM devices WHERE id = " + deviceId;
        Cursor c = mDB.rawQuery(sql, null);
        while(c.moveToNext())
        {
        	AV_IN_Login inLoginParm = new AV_IN_Login();
        	AV_OUT_Login outLoginParam = new AV_OUT_Login();
        	
            inLoginParm.strDevIP = c.getString(0);
            inLoginParm.nDevPort = c.getInt(1);
            inLoginParm.strUsername = c.getString(2);
            inLoginParm.strPassword = c.getString(3);
            inLoginParm.deviceType = c.getInt(4);
            inLoginParm.nSpecCap = 0;
            
            nDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
            if(nDevice == null)
            {
                Log.d("DevicePushFragment", "login devcie failed:" + deviceId);
                final AV_OUT_Login outParam = outLoginParam;
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(isRefresh)
                        {
                            getListItemByDid(deviceId).put("contentPrompt", mHelper.getMsg(outParam.emErrorCode));
                        }
                        else
                        {
                            new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.common_msg_title)
                            .setMessage(mHelper.getMsg(outParam.emErrorCode))
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    return;
                                }
                            }).show();
                            dismissDialog();
                        }
                        
                    }
                });
                // A failed login moves on to the next row, leaving nDevice null unless a later row
                // succeeds.
                continue;
            }
	        
	        // Both the stored type and the type reported by the login are passed to DeviceManager
	        // for this device id.
	        DeviceManager.instance().upDateDeviceType(inLoginParm.deviceType, outLoginParam.nDeviceType, deviceId); //更新设备设备类型
	        AV_HANDLE device = nDevice;
	    	AV_IN_Config inParam = new AV_IN_Config();
	    	AV_OUT_Config outParam = new AV_OUT_Config();
	    	inParam.type = E_ConfigType.CHANNEL_NAME;
	        // Channel names are refreshed on every successful login; if the request fails, the
	        // local channel rows are left as they are.
	        boolean bGet = AVNetSDK.AV_GetDeviceConfig(device, inParam, outParam);
	        if(bGet)
	        {
	            String[] names = (String[])outParam.value;
	            updateLocalName(names, deviceId);
	        }
        }
        
        c.close();        
        return nDevice;
    }
    
    /**
     * Brings the channels table in line with the names the device reported. Example: 4 stored
     * channels and 2 names delete rows num 2 and 3 and then update num 0 and 1; 2 stored and 4
     * names update num 0 and 1 and insert num 2 and 3. Updates are keyed by index, so stored rows
     * are expected to be numbered from 0 without gaps. A null array changes nothing.
     */
    private void updateLocalName(String[] names, int deviceId)
    {
        if(names == null)
        {
            return;
        }
        else
        {
            int channelCount =names.length;
            
            // Trimming first means the count below only includes rows whose num is below the new
            // channel count.
            mDB.delete("channels", "did=? and num >=?", new String[]{String.valueOf(deviceId), String.valueOf(channelCount)});
            String sqlInsert = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
            String sqlUpdate = "UPDATE channels SET name =?  WHERE did = ? and num = ?";
            int preCount = 0;
            String preSql = "SELECT count(*) FROM channels WHERE did = " + deviceId;
            Cursor c = mDB.rawQuery(preSql, null);
            while(c.moveToNext())
            {
                preCount = c.getInt(0);
            }
            c.close();
            
            for(int i = 0; i < channelCount; i++)
            {
                if(i < preCount)
                {
                    mDB.execSQL(sqlUpdate, new Object[]{names[i], deviceId, i});
                }
                else
                {
                    mDB.execSQL(sqlInsert, new Object[]{deviceId, i, names[i]});
                }
            }
            
            // update device record
            sqlUpdate = "UPDATE devices SET channelcount = " + channelCount + " WHERE id= " + deviceId;
            // The device record's channelcount is set to the number of names reported, matching
            // the rows just written.
            mDB.execSQL(sqlUpdate);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        System.gc();
        // Only RESULT_OK from the channel screen rebuilds the list, so a cancelled screen keeps
        // the current rows.
        if(resultCode == Activity.RESULT_OK)
        {
            setData();
            adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onDestroy()
    {
        // The dialog is dismissed first so it does not outlive the screen; mDestroyed is set
        // before the check so that a worker still running closes the database through
        // releaseDbUser.
        dismissDialog();
        mDestroyed = true;
        // The database opened in getViewElement is closed here, or by the last running worker
        // when it finishes. Every query in this class depends on it, including those made by
        // worker threads.
        if(mDbUsers == 0 && mDB != null && mDB.isOpen())
        {
            mDB.close();
            mDB = null;
        }
        super.onDestroy();
    }
    
    /**
     * Draws each devData row as a device name, a switch icon and an optional prompt. ViewHolder
     * caches the child views on recycled rows.
     */
    private class myAdapter extends ArrayAdapter<Object>
    {
        
        class ViewHolder
        {
            TextView deviceName;
            ImageView deviceIcon;
            TextView pushPrompt;
        }

        private int mResouce;
        private LayoutInflater mInflater;
        
        /**
         * Reads devData directly, so the count follows setData's clear-and-refill without the
         * adapter needing its own copy.
         */
        public int getCount()
        {
            return devData.size();
        }
        
        public myAdapter(Context context, int textViewResourceId, List objects)
        {
            super(context, textViewResourceId, objects);
            this.mInflater = LayoutInflater.from(context);
            this.mResouce = textViewResourceId;
        }


        /**
         * Splits the stored name into the display name and the push flag, keeps the device id in
         * the name's hint for the row click handler, and tags the icon "on" or "off" for the
         * switch listener.
         */
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            ViewHolder viewHolder = null;
            
            if(convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(mResouce, null);
                viewHolder.deviceName = (TextView)convertView.findViewById(R.id.device_push_desc);
                viewHolder.deviceName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                viewHolder.pushPrompt = (TextView)convertView.findViewById(R.id.device_push_prompt);
                viewHolder.deviceIcon = (ImageView)convertView.findViewById(R.id.device_push_icon);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // Recycled views keep the visibility of their previous row, so the prompt is hidden
            // before rebinding.
            viewHolder.pushPrompt.setVisibility(View.GONE);
            
            String deviceId = devData.get(position).get("id").toString();
            String[] pushs = String.valueOf(devData.get(position).get("name")).split(",");
            
            viewHolder.deviceName.setHint(deviceId);
            viewHolder.deviceName.setText(pushs[0]);
            
            if(pushs[1].equals("0"))
            {
                viewHolder.deviceIcon.setTag("off");
                viewHolder.deviceIcon.setImageResource(R.drawable.switch_off);
            }
            else
            {
                viewHolder.deviceIcon.setTag("on");
                viewHolder.deviceIcon.setImageResource(R.drawable.switch_on);
                
                boolean needShowPrompt = (Boolean)devData.get(position).get("showPrompt");
                if(needShowPrompt)
                {
                    // contentPrompt must hold a resource id here; it is only read for rows marked
                    // showPrompt that have push on.
                    int resId = (Integer)devData.get(position).get("contentPrompt");
                    viewHolder.pushPrompt.setVisibility(View.VISIBLE);
                    viewHolder.pushPrompt.setText(resId);
                }
                else
                {
                    viewHolder.pushPrompt.setVisibility(View.GONE);
                }
            }

            // to avoid listener has tempId and devname final modifier
            final String tempId = deviceId;
            final String devname = pushs[0];
            // The listener is rebuilt on every bind so a recycled view acts on its current row's
            // id. "off" subscribes through openPushList; "on" asks for confirmation and then stops
            // the push.
            viewHolder.deviceIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(v.getTag().equals("off"))
                    {
                        openPushList(Integer.parseInt(tempId), devname);
                    }
                    else
                    {
                        new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.push_delete_push)
                            .setTitle(R.string.common_msg_title)
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // The confirmed stop runs like openPushList: a modal dialog, a
                                    // database user count, and a worker that logs in and calls
                                    // AV_StopPushAlarm with the registration id last loaded into
                                    // REGISITERID.
                                    mProgressDialog = ProgressDialog.show(mActivity, DevicePushFragment.this.getString(R.string.common_msg_wait), DevicePushFragment.this.getString(R.string.common_msg_connecting));
                                    mProgressDialog.setCancelable(false);
                                    mDbUsers++;
                                    new Thread(){
                                        @Override
                                        public void run()
                                        {
                                            final AV_HANDLE device = loginDevice(Integer.parseInt(tempId), false);
                                            if(device != null)
                                            {
                                                AV_IN_PushAlarmStop inParam = new AV_IN_PushAlarmStop();
                                                inParam.strRegisterID = REGISITERID;
                                                Log.d("C2DM", "go to delete");
                                                final boolean bStop = AVNetSDK.AV_StopPushAlarm(device, inParam);
                                                
                                                mActivity.runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        if(bStop)
                                                        {
                                                            // On success the id leaves the in-memory repush
                                                            // list, is passed to PushHelper.updateRePushDeviceID
                                                            // (the same call updateRepush makes for finished
                                                            // ids), and loses its pushs rows before the list is
                                                            // rebuilt.
                                                            ArrayList<Integer> stopIds = new ArrayList<Integer>();
                                                            stopIds.add(Integer.parseInt(tempId));
                                                            mRepushDids.removeAll(stopIds);
                                                            PushHelper.instance().updateRePushDeviceID(mActivity, stopIds);
                                                            
                                                            mDB.delete("pushs", "deviceId = ?", new String[]{tempId});
                                                            setData();
                                                            adapter.notifyDataSetChanged();
                                                            showToast(R.string.push_cancel_push);
                                                        }
                                                        else
                                                        {
                                                            showToast(R.string.push_cancel_push_failed);
                                                        }
                                                    }
                                                });
                                                // The logout is issued after the result has been
                                                // posted, while the UI update may still be pending.
                                                AVNetSDK.AV_Logout(device);
                                            }
                                            dismissDialog();
                                            releaseDbUser();
                                        }
                                    }.start();
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Cancelling only closes the dialog; no worker starts and the
                                    // switch stays on.
                                    dialog.cancel();
                                }
                            }).show();
                    }
                }
            });
            return convertView;
        }
    }
    
    /**
     * Linear search over devData, returning null when no row has that id. Because did is an int,
     * the stored Integer is unboxed and the values are compared, not the references.
     */
    private Map<String, Object> getListItemByDid(int did)
    {
        for (int i = 0; i < devData.size(); i++)
        {
            if (((Integer)devData.get(i).get("id")) == did)
            {
                return devData.get(i);
            }
        }
        return null;
    }

    /**
     * Renews the subscription of every device in mRepushDids. A worker fetches the registration
     * id, then starts one thread per device; each logs in with isRefresh set, so failures land in
     * row prompts instead of dialogs, and restarts push with the stored period and push map. The
     * worker joins all device threads, drops the successful ids from mRepushDids and the stored
     * list, and refreshes the list on the UI thread. Failed devices keep their ids and can be
     * retried with the repush button.
     */
    private void updateRepush()
    {
        if (mRepushDids == null || mRepushDids.isEmpty())
        {
            return;
        }
        mProgressDialog =
            ProgressDialog.show(mActivity, getString(R.string.common_msg_wait),
                getString(R.string.push_re_subscribe_wait));
        mProgressDialog.setCancelable(false);
        mDbUsers++;
        Thread pushThread = new Thread(THREADNAME + ++mThreadIndex)
        {
            @Override
            public void run()
            {
                final String registerID = PushHelper.instance().getRegisterID(getActivity());
                // Without a registration id no device is contacted; the dialog is dismissed and a
                // failure toast shown, and releaseDbUser still runs below.
                if (registerID == null)
                {
                    dismissDialog();
                    showToast(R.string.push_subscribe_failed);
                }
                else
                {
                    Log.d(TAG, "getRegisterID success");

                    // The size is taken once, before any thread starts; the list is then read by
                    // index while building the threads, and ids are removed only after the joins.
                    final int devLength = mRepushDids.size();
                    Log.d(TAG, "login device size " + devLength);

                    /** 统计信息，哪些设备的re-push成功 */
                    final ArrayList<Integer> hasPushedDid = new ArrayList<Integer>();

                    /** 请求re-push进行 */
                    Thread[] OpenDeviceThread = new Thread[devLength];
                    for (int i = 0; i < devLength; i++)
                    {
                        final Integer deviceID = mRepushDids.get(i);
                        OpenDeviceThread[i] = new Thread(THREADNAME + ++mThreadIndex)
                        {
                            @Override
                            public void run()
                            {
                                final AV_HANDLE device = loginDevice(deviceID, true);
                                if (device != null)
                                {
                                    String uid = null;
                                    String devName = null;
                                    String sql =
                                        "SELECT uid,devicename FROM devices WHERE id = "
                                            + String.valueOf(deviceID);
                                    Cursor c = mDB.rawQuery(sql, null);
                                    while (c.moveToNext())
                                    {
                                        uid = c.getString(0);
                                        devName = c.getString(1);
                                    }
                                    c.close();
                                    
                                    // getPeriodDay yields days and period is in seconds: 30 days
                                    // gives 30 * 24 * 3600 = 2,592,000 seconds, with 24L keeping
                                    // the product in long.
                                    int day = PushHelper.instance().getPeriodDay(getActivity(), deviceID);
                                    long period = day * 24L * 3600L;
                                    HashMap<String, ArrayList<Integer>> pushMaps = new HashMap<String, ArrayList<Integer>>();
                                    pushMaps = PushHelper.instance().getPushMap(deviceID);
                                    boolean bStart =
                                        PushHelper.instance().startPushAlarm(device, registerID, period, pushMaps,
                                            uid, devName);     

                                    if (bStart)
                                    {
                                        // Only ids recorded here are removed from the repush list
                                        // after the joins; devices that failed keep the
                                        // refresh-pending state.
                                        hasPushedDid.add(deviceID);
                                        Log.d(TAG, "repush devcie success:" + String.valueOf(deviceID));
                                        getListItemByDid(deviceID).put("contentPrompt", R.string.push_push_success);
                                    }
                                    else
                                    {
                                        Log.d(TAG, "repush devcie failed:" + String.valueOf(deviceID));
                                        getListItemByDid(deviceID).put("contentPrompt", R.string.push_push_failed);
                                    }
                                }
                                AVNetSDK.AV_Logout(device);// 设备用完了及时释放
                            }
                        };
                        OpenDeviceThread[i].start();
                    }

                    /** 等待所有设备处理完毕 */
                    for (int j = 0; j < OpenDeviceThread.length; j++)
                    {
                        if (OpenDeviceThread[j] != null)
                        {
                            try
                            {
                                OpenDeviceThread[j].join();
                                Log.d(TAG, "device Thread : " + OpenDeviceThread[j].getName() + "exit");
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    /** 更新列表显示 */
                    mRepushDids.removeAll(hasPushedDid);
                    // The stored repush list drops the same ids that were just removed in memory,
                    // so both stay in step after a partial success.
                    PushHelper.instance().updateRePushDeviceID(mActivity, hasPushedDid);
                    Log.d(TAG, "update over");
                    /** 主线程UI显示 成功 or 失败等，等待用户点击列表再次re-push */
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Redraws the rows so the success or failure prompts set by the device
                            // threads become visible.
                            adapter.notifyDataSetChanged();
                            MainActivity.instance.setSelectedMenu(1, 3);
                        }
                    });
                    // The dialog is closed only after the refresh has been posted; releaseDbUser
                    // then runs on both the success and the no-registration path.
                    dismissDialog();
                }
                releaseDbUser();
            }
        };
        pushThread.start();
    }
}

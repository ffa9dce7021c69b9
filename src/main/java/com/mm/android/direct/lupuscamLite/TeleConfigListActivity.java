/*
 * Shows a device's remote-configuration menu as a two-level expandable list and opens a settings
 * screen for the chosen entry. onCreate builds the views, parses every entry from a raw XML
 * resource into mAllList, and puts the top-level headers into mParentList, which holds the rows on
 * screen. login then signs in on a worker thread, reads alarm capabilities and channel names, and
 * on the UI thread removes entries the device cannot support. Tapping a header inserts or removes
 * its children in mParentList; tapping a child launches a config activity. The login handle stays
 * in a static field until logOut.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_OUT_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.entity.config.AlarmCaps;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class TeleConfigListActivity extends ListActivity implements ConnectStatusListener {
    
    /**
     * Broadcast action sent when the device goes offline while this screen is not in the
     * foreground.
     */
    public static final String ACTION_INTENT_DISCONNECT = "disconnect";
    
    /**
     * Menu entry ids. Each must equal an id value in the tele_config XML, because row taps and the
     * capability filter match entries by these numbers.
     */
    private static final int TIME_SECTION = 41;
    private static final int MOTION_DETECT = 11;
    private static final int BLIND_DETECT = 12;
    private static final int PIR_ALARM = 21;
    private static final int FLASHLIGHT = 22;
    private static final int ALARM = 23;
    private static final int PASSWORD = 51;
    private static final int STREAM = 31;
    /**
     * Left padding in pixels added per tree level when getView indents a row.
     */
    private static final int EXPANDWIDTH = 35;
    private List<ListElement> mAllList; // 最原始的数据
    /**
     * Positions in this list are the ListView positions, so it must change only together with
     * notifyDataSetChanged.
     */
    private List<ListElement> mParentList = new ArrayList<ListElement>(); // 用于显示在界面上的列表
    private TreeViewAdapter mAdapter = null;
    private int mDeviceId;
    /**
     * True between onResume and onPause; onConnectStatus uses it to choose between an alert and an
     * immediate exit.
     */
    private boolean mIsResume = false;
    private ListElement mCurrentElement;
    private Device mLocalDevice;
    /**
     * Login handle, public static so it is reachable without this instance; null before login and
     * again after logOut.
     */
    public static AV_HANDLE DEVICE = null;
    /**
     * Null when the device reported no capabilities, in which case the filter in login hides both
     * the PIR and the flashlight entries.
     */
    public static AlarmCaps mAlarmCaps = null;
    public static String[] mChannelNames;
    private ProgressDialog mProgressDialog;
    /**
     * Analog channel count passed to ChannelConfigActivity; it is filled in during login.
     */
    private int mAnalogChnNum = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceId = getIntent().getIntExtra("deviceId", -1);        
        setContentView(R.layout.listtree);
        // The adapter must exist before login's UI-thread step calls notifyDataSetChanged on it.
        getViewElement();
        initData();
        // login returns at once; the progress dialog blocks input until the worker thread ends.
        login();
    }
    
    @Override
    protected void onResume() {
        mIsResume = true;
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        mIsResume = false;
        super.onPause();
    }
    
    private void login() {
        // Non-cancelable, so the list cannot be used before the connection attempt ends;
        // dismissDialog closes it on success and showMyDialog closes it on failure.
        mProgressDialog = ProgressDialog.show(TeleConfigListActivity.this, getString(R.string.common_msg_wait),
                getString(R.string.common_msg_connecting));
        mProgressDialog.setCancelable(false);
        // Network calls run off the UI thread, and all view work is posted back with
        // runOnUiThread.
        new Thread() {
            public void run() {
                getLocalDevice(mDeviceId);
                // An unknown device id ends the attempt with a timeout message, and confirming
                // that message leaves the screen.
                if (mLocalDevice == null) {
                    showMyDialog(R.string.common_msg_connect_timeout, true);
                    return;
                }
                AV_IN_Login inLoginParm = new AV_IN_Login();
                AV_OUT_Login outLoginParam = new AV_OUT_Login();
                inLoginParm.strDevIP = mLocalDevice.getIp();
                // The stored port string must parse as an integer, otherwise Integer.valueOf
                // throws here on the worker thread.
                inLoginParm.nDevPort = Integer.valueOf(mLocalDevice.getPort());
                inLoginParm.strUsername = mLocalDevice.getUserName();
                inLoginParm.strPassword = mLocalDevice.getPassWord();
                inLoginParm.deviceType = mLocalDevice.getDeviceType();
                inLoginParm.connStatusListener = TeleConfigListActivity.this;
                inLoginParm.nSpecCap = 0;
                // Returns null on failure, with the reason in outLoginParam.emErrorCode, which
                // MsgHelper turns into a message.
                DEVICE = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
                if (DEVICE == null) {
                    showMyDialog(MsgHelper.instance().getMsg(outLoginParam.emErrorCode), true);
                    return;
                }
                Afk_dvrdevice_info devideInfo = ((CDevice)DEVICE).getDevInfo();
                // Falls back to the total channel count when the device reports no analog
                // channels; for example, AnalogChnNum 0 and channelcount 4 gives 4.
                mAnalogChnNum = devideInfo.AnalogChnNum > 0 ? devideInfo.AnalogChnNum : devideInfo.channelcount;
                // Passes both the requested type and the type reported at login to DeviceManager
                // for this device id.
                DeviceManager.instance().upDateDeviceType(inLoginParm.deviceType, outLoginParam.nDeviceType, mDeviceId);
                AV_IN_AlarmCaps in = new AV_IN_AlarmCaps();
                AV_OUT_AlarmCaps out = new AV_OUT_AlarmCaps();
                // mAlarmCaps takes whatever out holds afterwards; if that stays null, the filter
                // below hides PIR and flashlight.
                AVNetSDK.AV_GetAlarmCaps(DEVICE, in, out);
                mAlarmCaps = out.alarmCaps;
                
                AV_IN_Config inParam = new AV_IN_Config();
                AV_OUT_Config outParam = new AV_OUT_Config();
                inParam.type = E_ConfigType.CHANNEL_NAME;
                // Channel names are stored only when the read succeeds; otherwise mChannelNames
                // keeps its previous value.
                boolean bGet = AVNetSDK.AV_GetDeviceConfig(DEVICE, inParam, outParam);
                if (bGet) {
                    mChannelNames = (String[])outParam.value;
                    ChannelManager.instance().updateChannelNames(mLocalDevice.getId(), (String[])outParam.value);
                }
                // Copied to a final local so the UI-thread Runnable can read it.
                final int alarmOutCount = outLoginParam.nAlarmOutCount;
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        ListElement pirAlarm = null;
                        ListElement flashAlarm = null;
                        ListElement motionAlarm = null;
                        ListElement alarm = null;
                        // Picks the entries to hide: PIR and flashlight when the caps are missing
                        // or deny them, and ALARM when the device has no alarm outputs.
                        for (ListElement le : mAllList) {
                            if (mAlarmCaps == null && (le.getId() == PIR_ALARM)) {
                                pirAlarm = le;
                            }
                            if (mAlarmCaps == null && (le.getId() == FLASHLIGHT)) {
                                flashAlarm = le;
                            }
                            if (mAlarmCaps != null && !mAlarmCaps.AlarmPir && (le.getId() == PIR_ALARM)) {
                                pirAlarm = le;
                            }
                            if (mAlarmCaps != null && !mAlarmCaps.Flash && (le.getId() == FLASHLIGHT)) {
                                flashAlarm = le;
                            }
                            if (alarmOutCount == 0 && (le.getId() == ALARM)) {
                                motionAlarm = le;
                            }
                        }
                        // The entry with id 2 is removed as well, from both mAllList and the
                        // visible mParentList, but only when all three entries above were picked.
                        if (pirAlarm != null && flashAlarm != null && motionAlarm != null) {
                            for (ListElement le : mAllList) {
                                if (le.getId() == 2) {
                                    alarm = le;
                                }
                            }
                        }
                        
                        // remove(null) leaves the list unchanged, because the parsed list holds no
                        // nulls, so entries that were not picked stay.
                        mAllList.remove(pirAlarm);
                        mAllList.remove(flashAlarm);
                        mAllList.remove(motionAlarm);
                        mAllList.remove(alarm);
                        mParentList.remove(alarm);
                        mAdapter.notifyDataSetChanged();                    
                    }
                });
                
                dismissDialog();
            }
        }.start();
    }
    
    private void getLocalDevice(int deviceId) {
        mLocalDevice = DeviceManager.instance().getDeviceByID(deviceId);
    }
    
    /**
     * Posts an alert to the UI thread and can be called from any thread; when exit is true,
     * confirming the alert leaves the screen through exit.
     */
    private void showMyDialog(final int resId, final boolean exit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No alert is shown once the activity is finishing, and an exception from building
                // or showing it is only printed.
                if (!isFinishing()) {
                    try {
                        // Closes the progress dialog first so that only the alert remains.
                        dismissDialog();
                        new AlertDialog.Builder(TeleConfigListActivity.this).setTitle(R.string.common_msg_title)
                                .setMessage(resId).setCancelable(false)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (exit) {
                                            exit();
                                        }
                                    }
                                }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Nulling the field makes repeated calls do nothing, so clear can run from both exit and
     * onDestroy.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * Logs out only when a handle exists, then clears the shared handle and channel names so that
     * later readers see no session.
     */
    private void logOut() {
        if (DEVICE != null) {
            AVNetSDK.AV_Logout(DEVICE);
            DEVICE = null;
            mChannelNames = null;
        }
    }
    
    /**
     * Called from exit and again from onDestroy; both steps do nothing the second time.
     */
    private void clear() {
        logOut();
        dismissDialog();
    }
    
    /**
     * Releases the session before finishing and then plays the slide-back animation.
     */
    private void exit() {
        clear();
        finish();
        overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean state;
        // Back is consumed here, so the device is logged out before the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            state = true;
        } else {
            state = super.onKeyDown(keyCode, event);
        }
        return state;
    }
    
    @Override
    protected void onDestroy() {
        clear();
        super.onDestroy();
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position indexes mParentList, the list the adapter shows.
        mCurrentElement = mParentList.get(position);
        // Entries without children are leaves and open a settings screen; entries with children
        // are headers and toggle open or closed.
        if (!mCurrentElement.isMhasChild()) {
            int itemId = mCurrentElement.getId();
            switch (itemId) {
            // Every case passes the device id under the key deviceId, except STREAM, which uses
            // the key id and also adds the analog channel count.
            case MOTION_DETECT:
                Intent i1 = new Intent();
                i1.putExtra("deviceId", mDeviceId);
                i1.setClass(TeleConfigListActivity.this, MotionDetectConfigActivity.class);
                startActivity(i1);
                overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
                break;
            case BLIND_DETECT:
                Intent i2 = new Intent();
                i2.putExtra("deviceId", mDeviceId);
                i2.setClass(TeleConfigListActivity.this, BlindDetectConfigActivity.class);
                startActivity(i2);
                overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
                break;
            case PIR_ALARM:
                Intent i3 = new Intent();
                i3.putExtra("deviceId", mDeviceId);
                i3.setClass(TeleConfigListActivity.this, PIRConfigActivity.class);
                startActivity(i3);
                overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
                break;
            case FLASHLIGHT:
                Intent i4 = new Intent();
                i4.putExtra("deviceId", mDeviceId);
                i4.setClass(TeleConfigListActivity.this, FlashlightConfigActivity.class);
                startActivity(i4);
                overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
                break;
            case ALARM:
                Intent i5 = new Intent();
                i5.putExtra("deviceId", mDeviceId);
                i5.setClass(TeleConfigListActivity.this, AlarmMotionActivity.class);
                startActivity(i5);
                overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
                break;
            case TIME_SECTION:
                Intent i6 = new Intent();
                i6.putExtra("deviceId", mDeviceId);
                i6.setClass(TeleConfigListActivity.this, RecordPlanConfigActivity.class);
                startActivity(i6);
                overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
                break;
            case STREAM:
                Intent i7 = new Intent();
                i7.putExtra("id", mDeviceId);
                i7.putExtra("analogChnNum", mAnalogChnNum);
                i7.setClass(TeleConfigListActivity.this, ChannelConfigActivity.class);
                startActivity(i7);
                overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
                break;
            case PASSWORD:
                Intent i8 = new Intent();
                i8.putExtra("deviceId", mDeviceId);
                i8.setClass(TeleConfigListActivity.this, ModifyPasswordActivity.class);
                startActivity(i8);
                overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
                break;
            // Ids without a screen, including any extra ids in the XML, do nothing.
            default:
                break;
            }
        } else {
            if (mCurrentElement.isExpanded()) {
                mCurrentElement.setExpanded(false);
                ArrayList<ListElement> temp = new ArrayList<ListElement>();
                // Collects the rows after the header whose level is deeper and stops at the next
                // row of equal or lower level; for a header at 0 followed by levels 1, 1, 0, it
                // takes rows 1 and 2.
                for (int i = position + 1; i < mParentList.size()
                        && mCurrentElement.getLevel() < mParentList.get(i).getLevel(); i++) {
                    temp.add(mParentList.get(i));
                }
                mParentList.removeAll(temp);
                mAdapter.notifyDataSetChanged();
                return;
            } else {
                mCurrentElement.setExpanded(true);
                // Only top-level headers insert children, because the XML parse gives every other
                // entry level 1 and no children.
                if (!mCurrentElement.isMhasParent()) {
                    // Walks backwards and inserts each child at position + 1, so the children end
                    // up in their XML order: children at indices 3, 4, 5 are inserted as 5, 4, 3
                    // and shown as 3, 4, 5.
                    for (int i = mAllList.size() - 1; i > 0; i--) {
                        if (mCurrentElement.getId() == mAllList.get(i).getParent()) {
                            // Each child is reset to collapsed every time it is shown.
                            mAllList.get(i).setExpanded(false);
                            mParentList.add(position + 1, mAllList.get(i));
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initData() {
        // Reads the id extra, which replaces the deviceId value set in onCreate; the value is -1
        // when the extra is absent.
        mDeviceId = getIntent().getIntExtra("id", -1);
        mAllList = parseDemosXml(); // 原始的项目列表

    }

    /**
     * Wires the title bar back button to exit, sets the title, and attaches the adapter over
     * mParentList.
     */
    private void getViewElement() {
        ImageView title_left = (ImageView)findViewById(R.id.title_left_image);
        title_left.setBackgroundResource(R.drawable.title_btn_back);
        title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        TextView tv = (TextView)findViewById(R.id.title_center);
        tv.setText(R.string.fun_remote_config);
        mAdapter = new TreeViewAdapter(this);
        setListAdapter(mAdapter);
    }

    /**
     * Adapter over mParentList that draws headers and children differently and indents each row by
     * its level.
     */
    private class TreeViewAdapter extends BaseAdapter {
        private int mIconCollapse = R.drawable.cameralist_rightopen_select;
        private int mIconExpand = R.drawable.cameralist_downopen_select;
        private LayoutInflater mInflater;

        // 树的构造器
        public TreeViewAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // Reads mParentList live, so every change to that list must be followed by
            // notifyDataSetChanged.
            return mParentList == null ? 0 : mParentList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the element; callers read mParentList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Cached child views, stored as the row's tag so that recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView Expandicon;// 折叠或展开
            ImageView deviceIcon;// 设备图标
            TextView deviceName;// 设备名
            TextView channelName;// 通道名
            ImageView channelIcon;// 通道箭头 
        }

        // 向树中填充数据
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.changel_item, null);
                holder = new ViewHolder();
                holder.Expandicon = (ImageView)convertView.findViewById(R.id.changel_id);
                holder.deviceIcon = (ImageView)convertView.findViewById(R.id.changel_icon);
                holder.deviceName = (TextView)convertView.findViewById(R.id.changel_item_dname);
                holder.channelName = (TextView)convertView.findViewById(R.id.changel_item_cname);
                holder.channelIcon = (ImageView)convertView.findViewById(R.id.change_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Every attribute below is set again on each call, because recycled rows keep the
            // settings of the row they showed before.
            convertView.setVisibility(View.VISIBLE);
            // 根据级别 设置缩进
            int level = mParentList.get(position).getLevel();
            // Padding is level times 35 pixels: 0 for headers and 35 for level 1, though the child
            // branch below replaces it.
            holder.Expandicon.setPadding(level * EXPANDWIDTH, holder.Expandicon.getPaddingTop(), 0,
                    holder.Expandicon.getPaddingBottom());// 设置缩进
            ListElement l = mParentList.get(position);
            holder.channelIcon.setVisibility(View.GONE);
            holder.channelName.setTextSize(13);
            holder.channelName.setTypeface(null,Typeface.NORMAL);
            holder.deviceIcon.setVisibility(View.GONE);
            convertView.setBackgroundResource(0);
            // Top-level header: a bold 18-size title and an arrow that shows the expanded or
            // collapsed state.
            if (!l.isMhasParent()) {
                // 如果是菜单项
                // 根据是否展开，设置方向图标
                convertView.setBackgroundResource(R.drawable.cameralist_list_bg_selector);
                holder.channelName.setVisibility(View.VISIBLE);
                holder.channelName.setText(l.getName());
                holder.channelName.setTextSize(18);
                holder.channelName.setTypeface(null,Typeface.BOLD);
                holder.deviceName.setVisibility(View.GONE);
                holder.Expandicon.setVisibility(View.VISIBLE);
                // 设置展开或收缩图标
                if (l.isExpanded())
                    holder.Expandicon.setImageResource(mIconExpand);
                else
                    holder.Expandicon.setImageResource(mIconCollapse);
            } else if (!l.isMhasChild()) {
                // 如果是子项

                convertView.setBackgroundResource(R.drawable.cameralist_list_bg_selector);
                // 子项的缩进比级别少一级
                holder.Expandicon.setPadding((level-1) * EXPANDWIDTH, holder.Expandicon.getPaddingTop(), 0,
                        holder.Expandicon.getPaddingBottom());
                // INVISIBLE, unlike GONE, keeps the arrow's space in the row; with level 1 the
                // padding set above is 0.
                holder.Expandicon.setVisibility(View.INVISIBLE);//这里设置了显示或隐藏
                holder.deviceIcon.setVisibility(View.GONE);
                // The icon is assigned but stays GONE, so it is not drawn.
                holder.deviceIcon.setImageResource(R.drawable.dss_channel);
                holder.deviceName.setVisibility(View.VISIBLE);
                holder.deviceName.setText(l.getName());

                holder.channelName.setVisibility(View.GONE);

            }
            return convertView;
        }
    }

    /**
     * Builds every menu entry from the raw tele_config XML through the SAX listener API. It
     * returns all entries and also appends each top-level entry to mParentList.
     */
    private List<ListElement> parseDemosXml() {
        final List<ListElement> items = new ArrayList<ListElement>();
        RootElement root = new RootElement("items");
        Element item = root.getChild("item");
        // One mutable entry is filled by the child-element listeners and copied at each closing
        // item tag, so any field an item does not set keeps the previous item's value.
        final ListElement currentItem = new ListElement(0, 0, "", true, true, 0, "", 0, false, 0, 0, 0);

        item.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                ListElement listElement = new ListElement(currentItem.getId(), currentItem.getNum(),
                        currentItem.getName(), currentItem.isMhasParent(), currentItem.isMhasChild(),
                        currentItem.getParent(), currentItem.getParentName(), currentItem.getLevel(),
                        currentItem.isExpanded(), currentItem.getIsOnline(), currentItem.getIsFavorite(),
                        currentItem.getGroupId());
                // Top-level entries start in the visible list; children appear only when their
                // header is expanded.
                if (listElement.isMhasChild()) {
                    mParentList.add(listElement);
                }
                items.add(listElement);
            }
        });
        // The id, num and parent texts must be integers; parseInt throws on anything else, which
        // ends the parse.
        item.getChild("id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                currentItem.setId(Integer.parseInt(value));
            }
        });
        item.getChild("num").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                currentItem.setNum(Integer.parseInt(value));
            }
        });
        item.getChild("parent").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                // A parent of -1 marks a top-level header with level 0 and children; any other
                // value makes a level 1 child of the entry with that id.
                if (Integer.parseInt(value) == -1) {
                    currentItem.setMhasParent(false);
                    currentItem.setMhasChild(true);
                    currentItem.setLevel(0);
                } else {
                    currentItem.setMhasParent(true);
                    currentItem.setMhasChild(false);
                    currentItem.setLevel(1);
                }
                currentItem.setParent(Integer.parseInt(value));
            }
        });
        item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                // The title text is a resource name looked up in this package. Because no type
                // argument is given, the name must carry its type prefix, and a name that does not
                // resolve gives id 0, for which getString throws.
                int resId = getResources().getIdentifier(value, null, getPackageName());
                currentItem.setName(getString(resId));
            }
        });
        try {
            // Any read or parse failure is rethrown unchecked, which stops onCreate.
            Xml.parse(getResources().openRawResource(R.raw.tele_config), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return items;
    }

    @Override
    public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int devPort, Object refUserParam) {
        if (bOnline) {
            return 0;
        }
        Log.d("aa", "disconnect");
        // In the foreground, the user sees a disconnect alert that exits on confirm; otherwise a
        // disconnect broadcast is sent and the screen exits at once.
        if (mIsResume) {
            showMyDialog(R.string.dev_state_disconnected, true);
        } else {
            Intent intent = new Intent(ACTION_INTENT_DISCONNECT);
            sendBroadcast(intent);
            exit();
        }
        return 0;
    }
}

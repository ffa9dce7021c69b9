/*
 * Lets the user pick, per alarm type, which channels of one device should send push notifications
 * and for how many days, then subscribes and records the choice. initData reads the intent extras,
 * the device's stored rows in the local "pushs" table and its channel list, and builds a two-level
 * tree: every node goes into mAllList, top-level group rows into mParentList (the rows on screen),
 * and already-subscribed channels into mTempList. Row clicks and group check icons flip each
 * element's show flag and keep mTempList in step. The OK button turns the selection into a map
 * from type name to channel numbers and hands it to a worker thread, which registers for cloud
 * messaging if needed (waiting on mEvent until getRegisiterId fires), logs into the device and
 * starts the push. On success the UI thread replaces the device's rows in "pushs" with mTempList.
 * initData has to run before initUIView, because the spinner restores mPushType and the adapter
 * reads the lists.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.utilty.Event;
import com.mm.android.direct.c2dm.C2DMessaging;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.eventwatch.PushHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the registration listener so that the callback getRegisiterId can wake the worker
 * thread waiting on mEvent.
 */
public class DevicePushChannelActivity extends ListActivity implements C2DMReciveListenter {
    private ProgressDialog mProgressDialog;
    /**
     * Id of the single "disk alarm" group row that holds all the storage push types (indices 4 to
     * 6). Its children store it as their parent value, which keeps it apart from the group ids 0
     * to 3 and from -1.
     */
    private static final int DISKALARM = -2;
    /**
     * Id of the extra PIR row. At save time it sets the device-UID flag in preferences to true,
     * and initData reads that flag back instead of looking in the "pushs" table.
     */
    private static final int PIRALAEM = -100;

    private static final String SENDER_ID = OEMConfig.instance().getSender_ID();
    private static final String PUSH_TYPE_VIDEO_MOTION = "VideoMotion";
    private static final String PUSH_TYPE_VIDEO_BLIND = "VideoBlind";
    private static final String PUSH_TYPE_ALARM_LOCAL = "AlarmLocal";
    private static final String PUSH_TYPE_NOANSWER_CALL = "NoAnswerCall";
    private static final String PUSH_TYPE_STORAGE_NOT_EXIST = "StorageNotExist";
    private static final String PUSH_TYPE_STORAGE_LOW_SPACE = "StorageLowSpace";
    private static final String PUSH_TYPE_STORAGE_FAILURE = "StorageFailure";
    /**
     * The position of each name has to match the group index i used in initData and the OK
     * handler: 0 motion, 1 blind, 2 local alarm, 3 unanswered call, 4 to 6 storage. For groups 0
     * to 3 a child's parent value is used directly as an index into this array.
     */
    private static final String[] PUSHTYPE = {
            PUSH_TYPE_VIDEO_MOTION, PUSH_TYPE_VIDEO_BLIND, PUSH_TYPE_ALARM_LOCAL,
            PUSH_TYPE_NOANSWER_CALL, PUSH_TYPE_STORAGE_NOT_EXIST, PUSH_TYPE_STORAGE_LOW_SPACE,
            PUSH_TYPE_STORAGE_FAILURE
    };
    /**
     * mAlarmInCount caps how many channels are listed under the local-alarm group, and its
     * comparison with mChannelCount decides how the PIR row is named or added.
     */
    private int mAlarmInCount, mChannelCount;
    /**
     * Display-type index. It is loaded from the last stored row, changed by the spinner and
     * written into every inserted row.
     */
    private int mPushType;
    /**
     * Cached registration id. It is null when nothing is stored or the stored one is older than 30
     * days, and the worker fills it after a fresh registration.
     */
    private String REGISITERID = null;
    private int mDeviceId;
    private String mDeviceName;
    private String mDeviceUID;
    /**
     * The same preference file also holds the period text, keyed by device id, and the PIR flag,
     * keyed by device UID.
     */
    private static final String PREFERENCE = "com.google.android.c2dm";
    private static final String PREKEY = "dm_registration";
    private static final String PRETIME = "time";
    private EditText mPeriodDay;

    private ImageView mIconView;

    private TreeViewAdapter mAdapter;
    private ListElement mCurrent;

    private Toast mToast;
    private SQLiteDatabase mDB;
    private MsgHelper mHelper;
    private Spinner mSpinner;
    private ArrayAdapter< ?> mSpinnerAdapter;
    private Thread mStartPushThread;
    private String[] mPushTypes;
    /**
     * mParentList holds the visible rows in display order, mAllList every node, mPushList the
     * stored rows, and mTempList the selected channels that will be saved.
     */
    private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
    private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
    private ArrayList<PushBean> mPushList = new ArrayList<PushBean>();
    private ArrayList<ListElement> mTempList = new ArrayList<ListElement>();

    /**
     * Set only after a successful push in this session, so that exit returns RESULT_OK.
     */
    private boolean mPushed = false;
    private boolean mBPIR = false;

    /**
     * Monitor and flag shared by the worker and the registration callback. bSet tells a real
     * notification apart from a 30-second timeout.
     */
    private Event mEvent = new Event(false);
    private boolean mHasVTO = false;

    /**
     * Posts to the UI thread so the worker thread can call it too. One Toast is reused so that a
     * new message replaces the old one instead of queueing, and it is always shown short even
     * though it is created long.
     */
    private void showToast(final int msgInt)
    {
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mToast == null) {
                        mToast = Toast.makeText(DevicePushChannelActivity.this, msgInt, Toast.LENGTH_LONG);
                    }
                    mToast.setText(msgInt);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                    mToast.show();
                }
            });
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. initData then fills the lists and mPushType that initUIView
        // relies on.
        UIUtility.checkInit(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listtree);
        initData();
        initUIView();
    }

    private void initData() {
        SharedPreferences preference = getSharedPreferences(PREFERENCE, 0);
        REGISITERID = preference.getString(PREKEY, null);
        // With no stored time the default is now, so the age is about zero and any stored id is
        // kept.
        long regTime = preference.getLong(PRETIME, System.currentTimeMillis());
        long extTime = System.currentTimeMillis() - regTime;
        // 30 days is 30*24*60*60 = 2,592,000 s, times 1000 = 2,592,000,000 ms. That exceeds the
        // int maximum of about 2.147e9, so the long cast on the last factor matters.
        long time = 30 * 24 * 60 * 60 * (long) 1000;
        if (extTime - time > 0) {
            REGISITERID = null;
        }
        // The device id defaults to -1 when the extra is missing, and every lookup below goes by
        // this id.
        mDeviceId = getIntent().getIntExtra("id", -1);
        mDeviceName = getIntent().getStringExtra("name");
        mDeviceUID = getIntent().getStringExtra("uid");
        mAlarmInCount = getIntent().getIntExtra("alarmCount", 0);
        mBPIR = getIntent().getBooleanExtra("pir", false);
        mChannelCount = getIntent().getIntExtra("channelcount", 0);
        mPushTypes = getResources().getStringArray(R.array.push_type);
        mDB = this.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
        // Loads this device's existing subscriptions. mPushType ends up with the value from the
        // last row read, or stays 0 if there are no rows.
        String pushedSql = "SELECT id, channelId,type,pushtype FROM pushs WHERE deviceId = " + mDeviceId;
        Cursor c = mDB.rawQuery(pushedSql, null);
        while (c.moveToNext()) {
            PushBean pushBean = new PushBean(c.getInt(0), c.getInt(1), c.getString(2));
            mPushList.add(pushBean);
            mPushType = c.getInt(3);
        }
        c.close();
        //get isVTO
        Device device = DeviceManager.instance().getDeviceByID(mDeviceId);
        mHasVTO = device.isHasVTO();
        // The OEM switch overrides the device record, so with VTO disabled the call group is
        // dropped entirely.
        if (OEMConfig.instance().getEnableVTO().equals("false")) {
            mHasVTO = false;
        }
        // Built once and added only when i reaches 4, so the types at indices 4, 5 and 6 all hang
        // under this one row with id DISKALARM.
        ListElement diskElement = new ListElement(DISKALARM, -1, getString(R.string.push_type_disk_alarm), false, true, -1, null, 0,
                false, -1, -1, -1);
        ListElement element = null;
        // i indexes both the resource names and PUSHTYPE, so the resource array has to list the
        // types in the same order and have at most the seven entries PUSHTYPE has.
        for (int i = 0; i < mPushTypes.length; i++) {
            if (i == 3 && !mHasVTO) {  //call alarm is disabled for devices without VTO
                continue;
            }
            // The group's check icon starts on only if every listed child was already pushed. It
            // stays true when no child is added.
            boolean isAllPush = true;
            // Types 0 to 3 each get their own group row with id i. Type 4 adds the shared disk
            // row. Types 5 and 6 add no row, and their children go under the disk row.
            if (i < 4) {
                element = new ListElement(i, -1, mPushTypes[i], false, true, -1, null, 0,
                        false, -1, -1, -1);
                mParentList.add(element);
                mAllList.add(element);
            } else if (i == 4) {
                mParentList.add(diskElement);
                mAllList.add(diskElement);
            }

            List<Channel> lc = ChannelManager.instance().getChannelsByDid(mDeviceId);
            int k = 0;
            for (Channel c1 : lc) {
                k += 1;
                // The local-alarm group lists only the first mAlarmInCount channels, and each
                // storage type lists only the first channel. Example: with mAlarmInCount 2 and
                // four channels, k reaches 3 and breaks, leaving two rows.
                if ((k > mAlarmInCount && i == 2) || (i > 3 && k > 1)) {
                    break;
                } else {
                    int channelId = c1.getId();
                    int channelNum = c1.getNum();
                    String channelName = c1.getName();
                    boolean isVTO = c1.isVTO();
                    // When the device has VTO, the call group lists only VTO channels.
                    if (i == 3 && mHasVTO && !isVTO) {
                        continue;
                    }
                    if (i == 2) {
                        // Alarm inputs are named by the type name plus a two-digit counter, so k =
                        // 1 gives "<name> 01". When the device has PIR and the alarm count equals
                        // the channel count, every row takes the PIR label instead.
                        channelName = mPushTypes[i] + " " + String.format(Locale.US, "%02d", k);
                        if (mBPIR && mAlarmInCount == mChannelCount) {
                            channelName = getString(R.string.remote_type_alarm_PIR);
                        }
                    } else if (i > 3) {
                        channelName = mPushTypes[i];
                    }
                    boolean isPushed = false;
                    int isPrePush = 0;
                    // A channel counts as pushed when a stored row has the same channel id and the
                    // same type string.
                    for (int j = 0; j < mPushList.size(); j++) {
                        PushBean bean = mPushList.get(j);
                        if (bean.getChannelId() == channelId && bean.getType().equals(PUSHTYPE[i])) {
                            isPushed = true;  //has pushed
                            isPrePush = 1;
                            break;
                        }
                    }
                    // Negative channel numbers are skipped after the pushed check, so a skipped
                    // channel never clears isAllPush.
                    if (channelNum < 0) {
                        continue;
                    }
                    ListElement channel = null;
                    // Storage rows are attached to DISKALARM and carry their own type index i,
                    // which the OK handler reads back through getGroupId. The other rows use i as
                    // their parent.
                    if (i > 3) {
                        channel = new ListElement(channelId, channelNum, channelName, true, false, DISKALARM,
                                getString(R.string.push_type_disk_alarm), 1, false, -1, isPrePush, i);
                    } else {
                        channel = new ListElement(channelId, channelNum, channelName, true, false, i,
                                mPushTypes[i], 1, false, -1, isPrePush, -1);
                    }

                    // Rows that were already pushed start checked and are put into mTempList, so
                    // saving without changes writes them back.
                    channel.setShow(isPushed);
                    if (isPushed) {
                        mTempList.add(channel);
                    } else {
                        isAllPush = false;
                    }
                    mAllList.add(channel);
                }
            }
            if (i < 4) {
                element.setShow(isAllPush);
            } else if (i == 4) {
                diskElement.setShow(isAllPush);
            }
        }
        // When there are more alarm inputs than channels, one extra PIR row is added under the
        // local-alarm group with number mAlarmInCount - 1. For example, 5 inputs and 4 channels
        // give number 4.
        if (mBPIR && mAlarmInCount > mChannelCount) {
            boolean isPushed = preference.getBoolean(mDeviceUID, false);
            int isPrePush = 0;
            if (isPushed) {
                isPrePush = 1;
            }
            ListElement channel = new ListElement(PIRALAEM, mAlarmInCount - 1, getString(R.string.remote_type_alarm_PIR), true,
                    false, 2, mPushTypes[2], 1, false, -1, isPrePush, -1);
            channel.setShow(isPushed);
            if (isPushed) {
                mTempList.add(channel);
            }
            mAllList.add(channel);
        }
    }

    private void initUIView() {
        mHelper = MsgHelper.instance();
        LinearLayout layout = (LinearLayout) findViewById(R.id.period_layout);
        layout.setVisibility(View.VISIBLE);
        mPeriodDay = (EditText) findViewById(R.id.periodDay);
        SharedPreferences preference = getSharedPreferences(PREFERENCE, 0);
        // Restores the period text saved after the last successful push for this device.
        String day = preference.getString(String.valueOf(mDeviceId), null);
        if (day != null && !day.equals("")) {
            mPeriodDay.setText(day);
        }
        mPeriodDay.clearFocus();

        mSpinner = (Spinner) findViewById(R.id.spinner_pushType);
        String[] pushType = getResources().getStringArray(R.array.push_display_type);
        mSpinnerAdapter = new ArrayAdapter<Object>(getApplicationContext(), android.R.layout.simple_spinner_item, pushType);
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mSpinnerAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position,
                                       long rowId) {
                mPushType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Shows the display type loaded from the stored rows. With no rows this is index 0.
        mSpinner.setSelection(mPushType);

        ImageView title_left = (ImageView) findViewById(R.id.title_left_image);
        title_left.setBackgroundResource(R.drawable.title_back_btn_s);
        title_left.setVisibility(View.VISIBLE);
        title_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                exit();
            }
        });

        TextView title_center = (TextView) findViewById(R.id.title_center);
        title_center.setText(getIntent().getStringExtra("name"));

        ImageView title_right = (ImageView) findViewById(R.id.title_right_image);
        title_right.setBackgroundResource(R.drawable.title_ok_btn);
        title_right.setVisibility(View.VISIBLE);
        title_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPeriodDay.clearFocus();
                // Returns the period in seconds, or -1 after a toast has already been shown.
                final long period = ValidForInput();
                if (period == -1) {
                    return;
                }

                // Builds a map from type name to channel numbers. For example, selected motion
                // rows with numbers 0 and 2 give "VideoMotion" -> [0, 2]. The PIR row has parent
                // 2, so its number joins the local-alarm list.
                HashMap<String, ArrayList<Integer>> pushMap = new HashMap<String, ArrayList<Integer>>();
                for (int i = 0; i < PUSHTYPE.length; i++) {
                    // A storage type goes in with a null list as soon as one of its rows is
                    // selected. Its rows have parent DISKALARM, so the parent-based loop below
                    // never matches them.
                    if (i > 3) {
                        boolean isSelected = false;
                        for (ListElement element : mAllList) {
                            if (element.getGroupId() == i
                                    && element.isShow()) {
                                isSelected = true;
                                break;
                            }
                        }
                        if (isSelected) {
                            pushMap.put(PUSHTYPE[i], null);
                            continue;
                        }
                    }
                    ArrayList<Integer> channelList = new ArrayList<Integer>();
                    for (int j = 0; j < mAllList.size(); j++) {
                        if (mAllList.get(j).getParent() == i && mAllList.get(j).isShow()) {
                            channelList.add(mAllList.get(j).getNum());
                        }

                    }
                    if (channelList.size() > 0) {
                        pushMap.put(PUSHTYPE[i], channelList);
                    }
                }

                // With nothing selected, nothing is sent and only a toast is shown.
                if (pushMap.size() > 0) {

                    mProgressDialog = ProgressDialog.show(DevicePushChannelActivity.this, getString(R.string.common_msg_wait),
                            getString(R.string.common_msg_connecting));
                    // Not cancelable. The worker dismisses it on every path except login failure,
                    // where the OK button of the error dialog closes it.
                    mProgressDialog.setCancelable(false);

                    final HashMap<String, ArrayList<Integer>> nMap = pushMap;
                    mStartPushThread = new Thread() {
                        public void run() {
                            // Registers only when no id is cached. The worker waits at most 30 s
                            // on mEvent, then reads the id back from C2DMessaging, because the
                            // callback passes nothing the worker uses.
                            if (REGISITERID == null || REGISITERID.equals("")) {
                                C2DMReceiver.setReciveListener(DevicePushChannelActivity.this);
                                C2DMessaging.register(DevicePushChannelActivity.this, SENDER_ID);
                                Log.d("C2DM", "go to regsister");
                                try {
                                    synchronized (mEvent) {
                                        mEvent.wait(30 * 1000);
                                    }
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                REGISITERID = C2DMessaging.getRegistrationId(DevicePushChannelActivity.this);
                                // An unset event means the wait timed out without the callback
                                // firing. That case, and an empty id, count as a subscription
                                // failure.
                                if (mEvent.bSet == false || REGISITERID == null || REGISITERID.equals("")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(R.string.push_subscribe_failed);
                                        }
                                    });
                                    dismissDialog();
                                    return;
                                } else {
                                    Log.d("C2DM", REGISITERID);
                                }
                            }
                            // A null handle means login failed. loginDevice has already queued the
                            // error dialog, so the worker just ends.
                            AV_HANDLE nDevice = loginDevice();
                            if (nDevice != null) {
                                final boolean bStart;
                                // The period in seconds and the type-to-channel map go to
                                // PushHelper on the worker thread, since this is device network
                                // work.
                                bStart = PushHelper.instance().startPushAlarm(nDevice, REGISITERID, period, nMap, mDeviceUID, mDeviceName);
                                // The result is handled on the UI thread because it touches the
                                // database, the preferences and the views.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (bStart) {
                                                //start push ok
                                                ArrayList<Integer> hasPushedDid = new ArrayList<Integer>();
                                                hasPushedDid.add(mDeviceId);
                                                // Records this device id through PushHelper.
                                                PushHelper.instance().updateRePushDeviceID(DevicePushChannelActivity.this, hasPushedDid);
                                                mPushed = true;
                                                int len = mTempList.size();
                                                // Every stored row for the device is deleted, and
                                                // then one row is inserted per selected element, so
                                                // the table always mirrors the current selection.
                                                mDB.delete("pushs", "deviceId=?",
                                                        new String[]{String.valueOf(mDeviceId)});
                                                long pushTime = System.currentTimeMillis();
                                                SharedPreferences pre = getSharedPreferences(PREFERENCE, MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pre.edit();
                                                // The PIR flag is reset first and set again only if
                                                // the PIR row is still selected. It is committed
                                                // together with the period text.
                                                editor.putBoolean(mDeviceUID, false);
                                                for (int i = 0; i < len; i++) {
                                                    String sql = "INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype)" +
                                                            " VALUES(?,?,?,?,?,?)";
                                                    ListElement l = mTempList.get(i);
                                                    // The expiry is now plus the period in milliseconds.
                                                    // For example, 7 days = 604,800 s adds 604,800,000
                                                    // ms.
                                                    long periodTime = pushTime + period * 1000;
                                                    String parent;
                                                    // Storage rows take their type name from the group
                                                    // id, because their parent is DISKALARM, which is
                                                    // not a PUSHTYPE index.
                                                    if (l.getParent() == DISKALARM) {
                                                        parent = PUSHTYPE[l.getGroupId()];
                                                    } else {
                                                        parent = PUSHTYPE[l.getParent()];
                                                    }
                                                    if (l.getId() == PIRALAEM) {
                                                        editor.putBoolean(mDeviceUID, true);
                                                    }
                                                    mDB.execSQL(sql, new Object[]{
                                                            l.getId(), mDeviceId, parent, mDeviceUID, periodTime, mPushType
                                                    });
                                                }
                                                try {
                                                    editor.putString(String.valueOf(mDeviceId), mPeriodDay.getText().toString());
                                                    editor.commit();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                showToast(R.string.push_push_success);
                                                exit();
                                            } else {
                                                showToast(R.string.push_push_failed);
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                                // Logs out on the worker right after posting the result. The
                                // posted runnable does not use the handle.
                                AVNetSDK.AV_Logout(nDevice);
                                dismissDialog();
                            }
                        }
                    };
                    mStartPushThread.start();
                } else {
                    showToast(R.string.push_no_data);
                }

            }
        });

        mAdapter = new TreeViewAdapter(this);
        setListAdapter(mAdapter);
    }

    /**
     * For each of the first three types in the map, enables the matching detection on the device
     * for every listed channel number. Storage and call types are not touched here, and the method
     * returns true whenever it completes.
     */
    private boolean enableAlarm(AV_HANDLE device, final AV_IN_PushAlarm inParam) {
        HashMap<String, ArrayList<Integer>> pushList = inParam.mapPushList;
        if (pushList.containsKey(PUSH_TYPE_VIDEO_MOTION)) {
            ArrayList<Integer> nChannels = pushList.get(PUSH_TYPE_VIDEO_MOTION);
            for (Integer integer : nChannels) {
                ConfigUtility.enableVideoMotion(device, integer);
            }
        }

        if (pushList.containsKey(PUSH_TYPE_VIDEO_BLIND)) {
            ArrayList<Integer> nChannels = pushList.get(PUSH_TYPE_VIDEO_BLIND);
            for (Integer integer : nChannels) {
                ConfigUtility.enableVideoBlind(device, integer);
            }
        }

        if (pushList.containsKey(PUSH_TYPE_ALARM_LOCAL)) {
            ArrayList<Integer> nChannels = pushList.get(PUSH_TYPE_ALARM_LOCAL);
            for (Integer integer : nChannels) {
                ConfigUtility.enableExternalAlarm(device, integer);
            }
        }
        return true;
    }

    /**
     * The text must parse as a whole number from 1 to 365. Trimming is used only for the empty
     * check, so "7 " fails in parseInt and is rejected. The result is in seconds: 30 gives
     * 30*24*3600 = 2,592,000, and the long literals keep the product in long arithmetic.
     */
    private long ValidForInput() {
        if (mPeriodDay.getText().toString() == null || mPeriodDay.getText().toString().trim().length() <= 0) {
            showToast(R.string.push_period_invalid);
            return -1;
        }
        int day;
        try {
            day = Integer.parseInt(mPeriodDay.getText().toString());
            if (day < 1 || day > 365) {
                showToast(R.string.push_period_invalid);
                mPeriodDay.requestFocus();
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.push_period_invalid);
            mPeriodDay.requestFocus();
            return -1;
        }
        return day * 24L * 3600L;
    }

    /**
     * Posted to the UI thread so the worker can call it. Pressing confirm also dismisses the
     * progress dialog, which is how that dialog closes after a failed login.
     */
    private void showMyDialog(final int msgId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    try {
                        new AlertDialog.Builder(DevicePushChannelActivity.this).
                                setTitle(R.string.common_msg_title)
                                .setMessage(msgId).setCancelable(false)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissDialog();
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
     * Nulling the field makes a second call a no-op.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Reads the connection details for this device and tries to log in with them. On failure the
     * mapped error message is shown. On success the stored device type is updated with the type
     * the device reports. The handle from the last row read is returned, and it is null if no row
     * matched.
     */
    private AV_HANDLE loginDevice() {
        AV_HANDLE nDevice = null;
        String sql = "SELECT ip,port,username,password,devicetype FROM devices WHERE id = " + mDeviceId;
        Cursor c = mDB.rawQuery(sql, null);
        while (c.moveToNext()) {
            AV_IN_Login iLoginParam = new AV_IN_Login();
            AV_OUT_Login oLoginParam = new AV_OUT_Login();
            iLoginParam.strDevIP = c.getString(0);
            iLoginParam.nDevPort = c.getInt(1);
            iLoginParam.strUsername = c.getString(2);
            iLoginParam.strPassword = c.getString(3);
            iLoginParam.deviceType = c.getInt(4);
            iLoginParam.nSpecCap = 0;
            nDevice = AVNetSDK.AV_Login(iLoginParam, oLoginParam);
            if (nDevice == null) {
                showMyDialog(mHelper.getMsg(oLoginParam.emErrorCode));
            } else { //to update db Devicetype
                DeviceManager.instance().upDateDeviceType(iLoginParam.deviceType, oLoginParam.nDeviceType, mDeviceId);
            }
        }
        c.close();
        return nDevice;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        // Back goes through exit so the result code reflects whether a push succeeded.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position indexes the visible rows in mParentList, not mAllList.
        mCurrent = mParentList.get(position);
        if (mCurrent.isMhasChild()) {
            if (mCurrent.isExpanded()) {
                mCurrent.setExpanded(false);
                ArrayList<ListElement> temp = new ArrayList<ListElement>();
                // Collapsing removes the run of rows right below the group whose level is deeper,
                // stopping at the first row that is not deeper.
                for (int i = position + 1; i < mParentList.size() && mCurrent.getLevel() < mParentList.get(i).getLevel(); i++) {
                    temp.add(mParentList.get(i));
                }
                mParentList.removeAll(temp);
                mAdapter.notifyDataSetChanged();
            } else {
                mCurrent.setExpanded(true);
                int level = mCurrent.getLevel();
                int len = level + 1;
                // walking backwards and inserting right below the parent keeps the children in list order
                for (int i = mAllList.size() - 1; i > 0; i--) {
                    // A child belongs to this group when its parent value equals the group id,
                    // including the DISKALARM id for the storage rows.
                    if (mCurrent.getId() == mAllList.get(i).getParent()) {
                        mAllList.get(i).setLevel(len);
                        mAllList.get(i).setExpanded(false);
                        mParentList.add(position + 1, mAllList.get(i));
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // Leaf rows toggle their own selection. The icon is changed directly on the clicked
            // view and mTempList is kept in step.
            RelativeLayout tempLayout = (RelativeLayout) v;
            mIconView = (ImageView) tempLayout.findViewById(R.id.change_item_icon);
            if (mCurrent.isShow()) {
                mCurrent.setIsFavorite(0);
                mTempList.remove(mCurrent);
                mIconView.setImageResource(R.drawable.cameralist_select);
                mCurrent.setShow(false);
            } else {
                mTempList.add(mCurrent);
                mIconView.setImageResource(R.drawable.cameralist_select_h);
                mCurrent.setShow(true);
                v.invalidate();
            }
            // Afterwards the group's check icon is recomputed, so it is on only while all of its
            // children are selected.
            ListElement allElement = getParentElement(mCurrent);
            boolean isAllChild = isAllPushed(mCurrent);
            if (allElement != null) {
                allElement.setShow(isAllChild);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only when every element in mAllList with the same parent value as the given one is
     * selected.
     */
    private boolean isAllPushed(ListElement element) {
        boolean isAllPushed = true;
        for (int j = 0; j < mAllList.size(); j++) {
            if (element.getParent() == mAllList.get(j).getParent() && !mAllList.get(j).isShow()) {
                isAllPushed = false;
                break;
            }
        }
        return isAllPushed;
    }

    /**
     * Returns the first group row whose id equals the element's parent value, or null if there is
     * none.
     */
    private ListElement getParentElement(ListElement v) {
        ListElement element = null;
        for (int i = 0; i < mAllList.size(); i++) {
            if (mAllList.get(i).isMhasChild() && v.getParent() == mAllList.get(i).getId()) {
                element = mAllList.get(i);
                break;
            }
        }
        return element;
    }

    /**
     * One stored row of the "pushs" table. Only the channel id and the type name are read when
     * matching channels.
     */
    class PushBean {
        private int id;
        private int channelId;
        private String type;

        public PushBean(int id, int channelId, String type) {
            this.id = id;
            this.channelId = channelId;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getChannelId() {
            return channelId;
        }

        public void setChannelId(int channelId) {
            this.channelId = channelId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Renders mParentList. Group rows carry an expand arrow and a check icon that toggles the
     * whole group, and child rows show a camera icon and are toggled through onListItemClick.
     */
    private class TreeViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int mIconCollapse = R.drawable.cameralist_rightopen_select;
        private int mIconExpand = R.drawable.cameralist_downopen_select;

        final class ViewHolder {
            ImageView Expandicon;
            ImageView deviceIcon;
            ImageView channelIcon;
            TextView deviceName;
            TextView channelName;
        }

        @Override
        public int getCount() {
            return mParentList.size();
        }

        public TreeViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself. The rows are read from mParentList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.changel_item, null);
                holder = new ViewHolder();
                holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
                holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
                holder.deviceName = (TextView) convertView.findViewById(R.id.changel_item_dname);
                holder.channelName = (TextView) convertView.findViewById(R.id.changel_item_cname);
                holder.channelIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled views keep the state of their last row, so visibility and icons are reset
            // here before each row is filled in.
            convertView.setVisibility(View.VISIBLE);
            holder.deviceIcon.setVisibility(View.GONE);
            holder.channelName.setVisibility(View.GONE);
            holder.channelIcon.setVisibility(View.VISIBLE);
            holder.channelIcon.setImageResource(R.drawable.cameralist_select);
            int level = mParentList.get(position).getLevel();
            // Indents by 35 px per tree level. Child rows below use one level less, because their
            // arrow is hidden.
            holder.Expandicon.setPadding(35 * level, holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());
            final ListElement l = mParentList.get(position);
            holder.channelIcon.setImageResource(R.drawable.cameralist_select);
            if (!l.isMhasParent()) {
                convertView.setBackgroundResource(R.drawable.cameralist_list_bg_selector);
                holder.deviceName.setText(l.getName());
                holder.Expandicon.setVisibility(View.VISIBLE);
                if (l.isShow()) {
                    holder.channelIcon.setImageResource(R.drawable.cameralist_select_h);
                } else {
                    holder.channelIcon.setImageResource(R.drawable.cameralist_select);
                }
                holder.channelIcon.setClickable(true);
                holder.channelIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggles the group and then sets every child whose parent equals this
                        // group's id to the same state, adding to mTempList without duplicates or
                        // removing from it.
                        if (l.isShow()) {
                            l.setShow(false);
                        } else {
                            l.setShow(true);
                        }
                        int len = mAllList.size();
                        for (int i = 0; i < len; i++) {
                            ListElement temp = mAllList.get(i);
                            if (l.getId() == temp.getParent()) {
                                if (l.isShow()) {
                                    if (!mTempList.contains(temp)) {
                                        mTempList.add(temp);
                                    }
                                    mAllList.get(i).setShow(true);
                                } else {
                                    mTempList.remove(temp);
                                    mAllList.get(i).setShow(false);
                                }
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                });
                if (l.isExpanded()) {
                    holder.Expandicon.setImageResource(mIconExpand);
                } else {
                    holder.Expandicon.setImageResource(mIconCollapse);
                }

            } else {
                // Removes any listener left on a recycled group view, so the check icon of a child
                // row does nothing and the click reaches onListItemClick.
                holder.channelIcon.setOnClickListener(null);
                holder.channelIcon.setClickable(false);
                convertView.setBackgroundResource(R.drawable.cameralist_list_bg_selector);
                holder.Expandicon.setPadding(35 * (level - 1), holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());
                holder.Expandicon.setVisibility(View.INVISIBLE);
                holder.deviceIcon.setVisibility(View.VISIBLE);
                holder.deviceIcon.setImageResource(R.drawable.cameralist_camera1_select);
                holder.deviceName.setText(l.getName());
                if (l.isShow()) {
                    holder.channelIcon.setImageResource(R.drawable.cameralist_select_h);
                }
            }
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        // Waits for the worker so loginDevice is not reading mDB when it is closed below. The
        // worker is interrupted first, so a wait for the registration id or a reply ends at once.
        if (mStartPushThread != null && mStartPushThread.isAlive()) {
            mStartPushThread.interrupt();
            try {
                mStartPushThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The progress dialog is closed before the window goes away, and the database is closed
        // only after the worker has ended.
        dismissDialog();
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
            mDB = null;
        }
        super.onDestroy();
    }

    private void exit() {
        // RESULT_OK only after a successful push in this session, and RESULT_CANCELED otherwise.
        if (mPushed) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void getRegisiterId(String regStr) {
        synchronized (mEvent) {
            mEvent.setEvent();
            mEvent.notify();
        }
    }

}

/*
 * Lists the stored devices in a pull-to-refresh list and lets the user add, edit, configure or
 * delete them, or copy devices from a cloud account into the local store. The list is backed by
 * devData, which setData refills from DeviceManager, and each reload (resume, activity results,
 * deletion, cloud refresh) calls setData and then notifyDataSetChanged on the shared adapter.
 * Tapping a row stores its device in mCurDevice and opens a lazily built popup menu whose actions
 * read that field. Network work runs on plain threads and returns to the UI through mHandler or
 * runOnUiThread. mDB is opened in onCreateView, closed in onDestroy, and serves direct SQL on the
 * devices, channels and pushs tables.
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
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.ddns.DDNSDevice;
import com.mm.android.ddns.DDNSHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagerFragment extends Fragment {

    /**
     * A result code, not a request code: when the add/edit activity finishes with this value,
     * onActivityResult switches the host to a live preview built from the returned extras.
     */
    public static final int REQUEST_STARTPREVIEW = 101;

    /**
     * Request code shared by the add and edit flows of DeviceDetailActivity; a RESULT_OK returned
     * under it reloads the list.
     */
    private static final int ADDDEVICELOCAL = 100;

    /**
     * Preference file and key holding the registration id that the delete flow passes to the
     * device when it stops the alarm push.
     */
    private static final String PREFERENCE = "com.google.android.c2dm";
    private static final String PREKEY = "dm_registration";
    /**
     * Message code that reflashCloudDevices posts, with the listing result code in arg1.
     */
    private static final int REFREAHLIST = 103;
    /**
     * Request code for DDNSManagerActivity; a RESULT_OK under it re-reads the cloud settings and
     * reloads the list.
     */
    private static final int REQUEST_LOGIN_DDNS = 102;

    private myAdapter adapter;
    /**
     * One list instance shared with the adapter; setData mutates it in place so the adapter always
     * sees the current rows.
     */
    private List<Device> devData;
    /**
     * Used for the push lookup, the deletes and the login query below.
     */
    private SQLiteDatabase mDB;
    private Activity mActivity;
    private Toast mToast;

    private View mAccountView;
    private View mLoginView;
    /**
     * Filled from shared preferences on the UI thread just before the delete worker starts; the
     * worker then reads it when stopping the push.
     */
    private String REGISITERID = null;

    /**
     * Device of the last tapped row; every popup action and the delete flow read it at click time,
     * not at tap time.
     */
    private Device mCurDevice = null;
    /**
     * Built on the first row tap and reused for every later tap.
     */
    private PopupWindow mDetailWoWindow;
    /**
     * Shared by the cloud refresh and the delete-with-push flow; dismissDialog clears it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * These four values are loaded by setCloudLayout from dss_config; the name, password and type
     * are what reflashCloudDevices sends to the cloud helper.
     */
    private boolean mAutoLogin = false;
    private int mDDNSDeviceType;
    private String mDDNSName;
    private String mDDNSPassword;
    private TextView mAccounText;
    private View mDDNSButtom;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so a
     * result posted from the refresh thread is handled there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Drops results that arrive after the host activity began finishing, so no toast or
            // adapter update touches a closing screen.
            if (mActivity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case REFREAHLIST:

                    // The default also covers unlisted codes, so, for example, arg1 5 shows the
                    // same timeout text as -1.
                    int id = R.string.common_msg_request_timeout;

                    switch (msg.arg1) {
                        case -1:
                            id = R.string.common_msg_request_timeout;
                            break;
                        case 0:
                            id = R.string.ddns_dev_refresh;
                            break;
                        case 1:
                            id = R.string.ddns_empty_dev;
                            break;
                        case 2:
                            id = R.string.common_msg_pwd_modify_login_error;
                            break;
                        default:
                            break;
                    }

                    showToast(id);

                    // Only code 0 reloads the list. For example, arg1 1 shows the empty-list text
                    // and leaves the rows unchanged, while arg1 0 shows the refresh text and
                    // re-reads all devices, including those just inserted.
                    if (msg.arg1 == 0) {
                        setData();
                        adapter.notifyDataSetChanged();
                    }

                    break;
                default:
                    break;
            }
        }
    };
    private String mVersion;

    /**
     * Reuses one Toast so that back-to-back messages replace each other instead of queueing. The
     * Toast is created with the long duration, but each show resets it to short. Posting to the UI
     * thread lets worker threads call this method.
     */
    private void showToast(final int id) {
        if (mActivity.isFinishing()) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(mActivity, id, Toast.LENGTH_LONG);
                }
                mToast.setText(id);
                mToast.setDuration(Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is cached because dialogs, toasts and worker threads use mActivity later;
        // mVersion is set here before the popup menu reads it.
        mActivity = getActivity();
        UIUtility.checkInit(mActivity);
        mVersion = UIUtility.getVersion(mActivity);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Reloads on every return to the screen so that changes made in other activities appear;
        // the adapter exists because onCreateView runs before onResume.
        setData();
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_manager, container, false);

        ImageView left = (ImageView) view.findViewById(R.id.title_left_image);
        left.setVisibility(View.INVISIBLE);

        // The left title image ends up visible, and a click on it opens the left main menu.
        left = (ImageView) view.findViewById(R.id.title_left_image);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIUtility.showLeftMainMenu(DeviceManagerFragment.this);
            }
        });

        TextView mMiddle = (TextView) view.findViewById(R.id.title_center);
        mMiddle.setText(R.string.fun_dev_manage);

        ImageView rightBtn = (ImageView) view.findViewById(R.id.title_right_image);
        rightBtn.setBackgroundResource(R.drawable.title_add);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addLocalDevice();
            }
        });

        // The bottom bar holds two alternative panels, login and account; setCloudLayout shows
        // exactly one of them.
        mDDNSButtom = view.findViewById(R.id.buttom);
        mDDNSButtom.setVisibility(View.VISIBLE);
        mLoginView = mDDNSButtom.findViewById(R.id.login_layout);
        LinearLayout loginBtn = (LinearLayout) mLoginView.findViewById(R.id.login);
        // Opens the DDNS screen, and its result comes back under REQUEST_LOGIN_DDNS.
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, DDNSManagerActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN_DDNS);
            }
        });

        mAccountView = mDDNSButtom.findViewById(R.id.account_layout);
        ImageView accountBtn = (ImageView) mAccountView.findViewById(R.id.account);
        accountBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Same target as the login button, but with the accountManger extra set to true;
                // the underlined account name below starts an identical intent.
                intent.putExtra("accountManger", true);
                intent.setClass(mActivity, DDNSManagerActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN_DDNS);
            }
        });

        mAccounText = (TextView) mAccountView.findViewById(R.id.account_text);
        // Underline and antialiasing make the account name look like a link.
        mAccounText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mAccounText.getPaint().setAntiAlias(true);
        mAccounText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("accountManger", true);
                intent.setClass(mActivity, DDNSManagerActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN_DDNS);
            }
        });

        ImageView frashBtn = (ImageView) mAccountView.findViewById(R.id.refrash);
        frashBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reflashCloudDevices();
            }
        });
        // Must run after mLoginView, mAccountView and mAccounText are found, because it toggles
        // and fills them.
        setCloudLayout();

        // Created before setData, which clears and fills it, and before the adapter, which keeps a
        // reference to it.
        devData = new ArrayList<Device>();

        // Read-write handle to the database whose devices, channels and pushs tables the delete
        // flow edits directly.
        mDB = mActivity.openOrCreateDatabase("devicechannel.db",
                SQLiteDatabase.OPEN_READWRITE, null);
        setData();
        adapter = new myAdapter(mActivity, R.layout.device_item, devData);
        PullToRefreshListView listView = (PullToRefreshListView) view
                .findViewById(R.id.device_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

                // The adapter index is the reported position minus one, so position 1 selects the
                // first device.
                mCurDevice = (Device) adapter.getItem(position - 1);
                if (mDetailWoWindow == null) {
                    initDetailMenuWindow();
                }

                // Anchored under the tapped row and shifted 10 pixels up from its bottom edge.
                mDetailWoWindow.showAsDropDown(view, 0, -10);
            }
        });
        return view;
    }

    /**
     * Builds the row menu once. A background drawable combined with focusable lets the popup close
     * on an outside touch or the back key. Each action reads mCurDevice when clicked, passes its
     * id (and sometimes its name) to the next screen, and dismisses the popup.
     */
    private void initDetailMenuWindow() {
        View contentView = View.inflate(mActivity,
                R.layout.device_manager_menu, null);
        mDetailWoWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDetailWoWindow.setBackgroundDrawable(new BitmapDrawable());
        mDetailWoWindow.setFocusable(true);

        LinearLayout diskState = (LinearLayout) contentView
                .findViewById(R.id.devicemanager_disk);
        // In the lite version both the disk state entry and the remote configuration entry are
        // hidden.
        if ("lite".equals(mVersion)) {
            diskState.setVisibility(View.GONE);
        }
        diskState.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id", mCurDevice.getId());
                intent.putExtra("name", mCurDevice.getDeviceName());
                // onActivityResult handles neither request code 3 nor request code 2, so returning
                // from these screens reloads the list only through onResume.
                startActivity(intent, DiskStateActivity.class, 3);
                mDetailWoWindow.dismiss();
            }
        });

        LinearLayout channelEdit = (LinearLayout) contentView
                .findViewById(R.id.devicemanager_rename);
        channelEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent();
                // Opens the add/edit screen in edit mode under ADDDEVICELOCAL, so a saved edit
                // reloads the list and a REQUEST_STARTPREVIEW result starts a preview.
                i.putExtra("type", "edit");
                i.putExtra("id", mCurDevice.getId());
                i.putExtra("name", mCurDevice.getDeviceName());
                startActivity(i, DeviceDetailActivity.class,
                        ADDDEVICELOCAL);
                mDetailWoWindow.dismiss();
            }
        });

        LinearLayout remoteConfig = (LinearLayout) contentView
                .findViewById(R.id.devicemanager_remote);
        if ("lite".equals(mVersion)) {
            remoteConfig.setVisibility(View.GONE);
        }
        remoteConfig.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Any session the login manager holds for this device is logged out before the
                // configuration screen opens.
                LoginHandleManager.instance().logoutDeviceById(mCurDevice.getId());
                Intent intent = new Intent();
                intent.putExtra("id", mCurDevice.getId());
                startActivity(intent, TeleConfigListActivity.class, 2);
                mDetailWoWindow.dismiss();
            }
        });

        LinearLayout alarmOut = (LinearLayout) contentView
                .findViewById(R.id.devicemanager_alarm);
        alarmOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("id", mCurDevice.getId());
                startActivity(intent, AlarmOutActivity.class, 3);
                mDetailWoWindow.dismiss();
            }
        });

        LinearLayout deleteDev = (LinearLayout) contentView
                .findViewById(R.id.devicemanager_delete);
        deleteDev.setOnClickListener(new DeleteListener());
    }

    /**
     * After confirmation, deletes the device's rows from devices, channels and pushs in one
     * transaction. If push rows exist for the device, the push must first be stopped on the device
     * itself, which needs a network login on a worker thread; the rows are removed only when that
     * stop succeeds.
     */
    private class DeleteListener implements View.OnClickListener
    {

        public void onClick(View arg0) {

                new AlertDialog.Builder(mActivity)
                .setMessage(R.string.dev_msg_delete)
                .setTitle(R.string.common_msg_title)
                .setCancelable(false)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                // Counts the push registrations stored for the device to choose
                                // between the direct delete and the stop-push-first path.
                                String pushSql = "select id from pushs where deviceId = ?";

                                final Cursor c = mDB.rawQuery(
                                        pushSql,
                                        new String[] { String
                                                .valueOf(mCurDevice
                                                        .getId()) });
                                if (c.getCount() > 0){

                                    mProgressDialog = ProgressDialog
                                    .show(mActivity,
                                            getString(R.string.common_msg_wait),
                                            getString(R.string.common_msg_connecting));
                                    mProgressDialog
                                    .setCancelable(false);
                                    // Read on the UI thread before the worker starts; this is the
                                    // id placed in AV_IN_PushAlarmStop.
                                    SharedPreferences preference = mActivity
                                    .getSharedPreferences(PREFERENCE,
                                            Activity.MODE_PRIVATE);
                                    REGISITERID = preference
                                    .getString(PREKEY, null);
                                    new Thread() {

                                        public void run() {
                                            // Returns null when no row matches or the login fails.
                                            // On a failed login, loginDevice has already shown an
                                            // alert and dismissed the progress dialog, and nothing
                                            // is deleted.
                                            AV_HANDLE device = loginDevice(mCurDevice.getId());
                                            if (device != null) {

                                                AV_IN_PushAlarmStop inParam = new AV_IN_PushAlarmStop();
                                                inParam.strRegisterID = REGISITERID;
                                                final boolean bStop = AVNetSDK.AV_StopPushAlarm(device,
                                                        inParam);

                                                // The database and adapter changes go back to the UI
                                                // thread, where the list is displayed.
                                                mActivity.runOnUiThread(new Runnable()
                                                {
                                                    public void run()
                                                    {
                                                        if (bStop == true) {
                                                            // The three deletes commit together: if any of them
                                                            // throws, endTransaction runs without
                                                            // setTransactionSuccessful and rolls all of them
                                                            // back.
                                                            mDB.beginTransaction();
                                                            try {
                                                                mDB.delete(
                                                                        "devices",
                                                                        "id=?", new String[] { String
                                                                                .valueOf(mCurDevice
                                                                                        .getId()) });
                                                                mDB.delete(
                                                                        "channels",
                                                                        "did=?",
                                                                        new String[] { String
                                                                                .valueOf(mCurDevice
                                                                                        .getId()) });
                                                                mDB.delete(
                                                                        "pushs",
                                                                        "deviceId=?",
                                                                        new String[] { String
                                                                                .valueOf(mCurDevice
                                                                                        .getId()) });
                                                                mDB.setTransactionSuccessful();
                                                            } finally {
                                                                mDB.endTransaction();
                                                            }
                                                            // refresh data
                                                            setData();
                                                            adapter.notifyDataSetChanged();
                                                        } else {
                                                            // the push could not be stopped, keep the device
                                                            showToast(R.string.dev_msg_device_with_push);

                                                        }
                                                    }
                                                });
                                                // Logs out the handle this thread opened, whether or
                                                // not the stop succeeded.
                                                AVNetSDK.AV_Logout(device);
                                            }
                                            // Runs on every path of the thread once the login
                                            // attempt is over, including a failed login.
                                            dismissDialog();
                                        }

                                    }.start();

                                } else {
                                    // With no push rows nothing needs to be sent to the device, so
                                    // the rows are removed at once on the UI thread.
                                    mDB.beginTransaction();
                                    try {
                                        mDB.delete(
                                                "devices",
                                                "id=?", new String[] { String
                                                .valueOf(mCurDevice
                                                        .getId()) });
                                        mDB.delete(
                                                "channels",
                                                "did=?",
                                                new String[] { String
                                                        .valueOf(mCurDevice
                                                                .getId()) });
                                        mDB.delete(
                                                "pushs",
                                                "deviceId=?",
                                                new String[] { String
                                                        .valueOf(mCurDevice
                                                                .getId()) });
                                        mDB.setTransactionSuccessful();
                                    } finally {
                                        mDB.endTransaction();
                                    }
                                    // refresh data
                                    setData();
                                    adapter.notifyDataSetChanged();
                                }
                                // The cursor was used only for its count, so it is closed here
                                // even though the worker thread may still be running.
                                if ((c != null)
                                        && !c.isClosed()) {
                                    c.close();
                                }
                                // The popup closes right after confirmation; on the push path the
                                // list update comes later from the worker.
                                mDetailWoWindow
                                        .dismiss();

                            }
                        })
                .setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.dismiss();
                                mDetailWoWindow
                                        .dismiss();
                            }
                        }).show();
            }

    }

    @SuppressWarnings("rawtypes")
    private void startActivity(Intent data, Class activity, int flag) {
        data.setClass(mActivity, activity);
        startActivityForResult(data, flag);
        mActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * Opens DeviceDetailActivity in add mode; its results arrive under ADDDEVICELOCAL, as in the
     * edit flow.
     */
    private void addLocalDevice() {
        Intent i = new Intent();
        i.putExtra("type", "add");
        i.setClass(mActivity, DeviceDetailActivity.class);
        startActivityForResult(i, ADDDEVICELOCAL);
        mActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

    }

    /**
     * Holds the same list reference as devData, so counts and items follow setData without the
     * adapter being rebuilt.
     */
    private class myAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int mResouce;
        private List<Device> mList;

        public myAdapter(Context context, int textViewResourceId, List<Device> objects) {
            mInflater = LayoutInflater.from(context);
            mResouce = textViewResourceId;
            mList = objects;
        }

        public int getCount() {
            return mList.size();
        }

        public long getItemId(int position) {
            // Item ids are just positions; nothing here depends on stable ids.
            return position;
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            // Inflates and caches the child views only for new rows; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(mResouce, null);
                holder.deviceImage = (ImageView) convertView.findViewById(R.id.device_icon);
                holder.deviceName = (TextView) convertView.findViewById(R.id.device_item_desc);
                holder.deleteImage = (ImageView) convertView.findViewById(R.id.device_arrow);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            Device device = mList.get(position);

            // Only an empty user name gets the error icon. Any other value, including spaces or
            // null, gets the normal icon, because equals on the literal returns false for null.
            if ("".equals(device.getUserName())) {
                holder.deviceImage.setBackgroundResource(R.drawable.devicemanager_device_error_select);
            } else {
                holder.deviceImage.setBackgroundResource(R.drawable.devicemanager_device_select);
            }

            holder.deviceName.setText(device.getDeviceName());
            // The arrow view is hidden on every row.
            holder.deleteImage.setVisibility(View.GONE);
            return convertView;
        }

        class ViewHolder {
            ImageView deviceImage;
            TextView deviceName;
            ImageView deleteImage;

        }
    }

    /**
     * Does nothing unless a dialog is showing; clearing the field makes repeated calls, such as
     * the login failure path followed by the worker's final step, do nothing.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Refills devData in place instead of replacing it, because the adapter keeps the original
     * list; callers follow it with notifyDataSetChanged.
     */
    private void setData() {
        List<Device> devices = DeviceManager.instance().getAllDevice();
        devData.clear();
        devData.addAll(devices);
    }

    /**
     * Lists the cloud account's devices using the credentials loaded by setCloudLayout. Each
     * device is inserted locally unless its name already exists or its url and port already belong
     * to a stored device. For example, a cloud device whose name matches a local one is skipped
     * even when its address is new. The result code goes to mHandler, which shows a toast and
     * reloads the list on 0.
     */
    private void reflashCloudDevices() {
        mProgressDialog = ProgressDialog.show(mActivity,
                getString(R.string.common_msg_wait), null);
        mProgressDialog.setCancelable(false);

        new Thread() {

            @Override
            public void run() {


                List<DDNSDevice> tempList = new ArrayList<DDNSDevice>();
                int nRet = DDNSHelper.getInstance().getDDNSDeviceList(mDDNSName, mDDNSPassword,
                        tempList, mDDNSDeviceType);
                // Runs over whatever the helper placed in tempList, even when nRet signals an
                // error; an empty list inserts nothing.
                for (DDNSDevice ddnsDevice : tempList) {
                    if (!DeviceManager.instance().isNameExist(ddnsDevice.devname)
                            && !DeviceManager.instance().isDevExist(ddnsDevice.url,
                                    String.valueOf(ddnsDevice.port))) {
                        DeviceManager.instance().insertCloudDevice(ddnsDevice, mDDNSDeviceType,
                                getString(R.string.remote_chn_num),
                                mActivity.getString(R.string.fun_alarm_out));
                    }
                }

                Message msg = new Message();
                msg.what = REFREAHLIST;
                // arg1 carries the helper's return code to the switch in handleMessage.
                msg.arg1 = nRet;
                mHandler.sendMessage(msg);

                mProgressDialog.dismiss();
            }
        }.start();

    }

    /**
     * Shows the account panel with the stored name when auto-login is on, otherwise the login
     * panel. It runs when the view is created and after the DDNS or add/edit screens return OK, so
     * a new login is used by the next refresh.
     */
    private void setCloudLayout() {
        SharedPreferences settings = mActivity.getSharedPreferences("dss_config",
                0);
        mAutoLogin = settings.getBoolean("ddnsAutoLogin", false);
        mDDNSName = settings.getString("ddnsName", "");
        mDDNSPassword = settings.getString("ddnsPassword", "");
        mDDNSDeviceType = settings.getInt("ddnsType", 0);
        if (mAutoLogin) {
            mLoginView.setVisibility(View.GONE);
            mAccountView.setVisibility(View.VISIBLE);
            mAccounText.setText(mDDNSName);
        } else {
            mLoginView.setVisibility(View.VISIBLE);
            mAccountView.setVisibility(View.GONE);
        }
    }

    /**
     * Logs in to the device stored under curDeviceId using its ip, port, credentials and type, on
     * the caller's worker thread. On success it stores the device type the login reports through
     * upDateDeviceType and returns the handle, which the caller must log out. On failure it shows
     * an alert on the UI thread and returns null, as it also does when no row matches.
     */
    private AV_HANDLE loginDevice(int curDeviceId) {
        String sql = "select ip,port,username,password,devicetype from devices where id = "
                + curDeviceId;
        Cursor c = mDB.rawQuery(sql, null);
        AV_HANDLE nDevice = null;
        while (c.moveToNext()) {
            AV_IN_Login inLoginParm = new AV_IN_Login();
            AV_OUT_Login outLoginParam = new AV_OUT_Login();
            inLoginParm.strDevIP = c.getString(0);
            inLoginParm.nDevPort = c.getInt(1);
            inLoginParm.strUsername = c.getString(2);
            inLoginParm.strPassword = c.getString(3);
            inLoginParm.deviceType = c.getInt(4);
            // No special capability flags are requested.
            inLoginParm.nSpecCap = 0;
            // login device
            nDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
            if (nDevice == null) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.common_msg_title)
                        .setMessage(
                                R.string.dev_msg_device_with_push)
                                .setCancelable(false)
                                .setPositiveButton(
                                        R.string.common_confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {

                                            }
                                        }).show();
                        dismissDialog();
                    }
                });
            } else {
                DeviceManager.instance().upDateDeviceType(inLoginParm.deviceType,
                        outLoginParam.nDeviceType, curDeviceId);
            }
        }
        // Returns the handle from the last row read, or null.
        c.close();
        return nDevice;
    }

    /**
     * Only results under ADDDEVICELOCAL or REQUEST_LOGIN_DDNS act here. A RESULT_OK from either
     * re-reads the cloud settings and the device list. A REQUEST_STARTPREVIEW from the add/edit
     * screen replaces the content with a LivePreviewFragment built from the returned extras, but
     * only when the host is MainActivity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == ADDDEVICELOCAL || requestCode == REQUEST_LOGIN_DDNS)
                && resultCode == Activity.RESULT_OK) {
            setCloudLayout();

            setData();
            adapter.notifyDataSetChanged();
        } else if (requestCode == ADDDEVICELOCAL && resultCode == REQUEST_STARTPREVIEW) {
            Fragment newContent = new LivePreviewFragment();
            newContent.setArguments(data.getExtras());
            if (mActivity instanceof MainActivity) {
                MainActivity ra = (MainActivity) mActivity;
                ra.switchContent(newContent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Asks the runtime for a garbage collection after each result; the call is only a hint.
        System.gc();
    }

    @Override
    public void onDestroy() {
        // Once the database is closed and nulled here, no handler or worker may use mDB.
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
            mDB = null;
        }
        // Closes a progress dialog that is still showing when the fragment is destroyed.
        dismissDialog();
        super.onDestroy();
    }

}

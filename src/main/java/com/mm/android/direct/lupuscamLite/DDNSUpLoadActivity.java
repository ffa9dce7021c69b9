/*
 * Lists saved devices whose address contains the DDNS marker for the chosen type and that are not
 * in the passed "uplist", then writes a DDNS user name into each selected device's configuration
 * on a background thread. initData filters devices from DeviceManager into mDeviceList, and
 * DDNSAdapter draws each row by its state. Taps toggle a row's check flag or retry a failed row,
 * and upLoad starts a worker that logs in through AVNetSDK, reads the "DDNS" config, edits it,
 * writes it back and logs out. The worker reports progress through mHandler messages that update
 * row state on the main thread. mStop and mUpFinish control leaving: while an upload runs, the
 * user must confirm, and clear stops and joins the worker before closing the database.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.protocolstack.entity.config.DDNS;
import com.mm.android.avnetsdk.protocolstack.entity.config.DDNSOption;
import com.mm.android.ddns.DDNSHelper;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DDNSUpLoadActivity extends Activity {
    /**
     * Image-view tags that record what the icon currently shows; both click handlers read them to
     * decide a tap: ON or OFF toggles selection, FAILED retries the row, and SUCCESS matches no
     * branch, so it only refreshes.
     */
    private static final String ON = "on";
    private static final String OFF = "off";
    private static final String FAILED = "failed";
    private static final String SUCCESS = "success";

    /**
     * Row model. state holds 0 idle, 1 in progress, 2 failed or 3 success, the same values as
     * UPBEGIN, UPFAILED and UPSUCCESS, and getView switches on it; check marks the row for upload.
     */
    private class UpLoadDevice {
        public Device device;
        public int state = 0;
        public boolean check = false;
    }

    private class DDNSAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DDNSAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Returns 0 before initData builds the list, and also when the database fails to open
            // and the list stays null.
            return mDeviceList != null ? mDeviceList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ddns_upload_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.item_text);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_icon_check);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_icon_progress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UpLoadDevice device = mDeviceList.get(position);
            holder.textView.setText(device.device.getDeviceName());
            switch (device.state) {
                // Idle rows show a selection box whose image and tag follow check, so the listener
                // can flip it without reading the model.
                case 0:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    if (device.check) {
                        holder.imageView.setImageResource(R.drawable.cameralist_select_h);
                        holder.imageView.setTag(ON);
                    } else {
                        holder.imageView.setImageResource(R.drawable.cameralist_select);
                        holder.imageView.setTag(OFF);
                    }
                    break;
                // While a row uploads its icon is hidden, so it cannot be tapped until the handler
                // moves it to failed or success.
                case 1:
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.imageView.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.imageView.setTag(FAILED);
                    holder.imageView.setImageResource(R.drawable.main_delete);
                    break;
                case 3:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.imageView.setTag(SUCCESS);
                    holder.imageView.setImageResource(R.drawable.star_normal);
                    break;
                default:
                    break;
            }

            // Captured as a final copy because the listener runs later; it is rebound on every
            // getView so a recycled view never keeps a stale index.
            final int index = position;
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView) v;
                    String tag = iv.getTag().toString();
                    if (tag.equals(ON)) {
                        iv.setTag(OFF);
                        iv.setImageResource(R.drawable.cameralist_select);
                        mDeviceList.get(index).check = false;
                    } else if (tag.equals(OFF)) {
                        iv.setTag(ON);
                        iv.setImageResource(R.drawable.cameralist_select_h);
                        mDeviceList.get(index).check = true;
                    } else if (tag.equals(FAILED)) {
                        // A failed row still has check set to true, since only a success clears
                        // it, so upLoad(index) processes it again; the call does nothing while
                        // another worker is alive.
                        upLoad(index);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView textView;
            ImageView imageView;
            ProgressBar progressBar;
        }
    }

    private DBHelper mDBHelper;

    /**
     * Built once in initData and shared: the adapter and the handler use it on the main thread,
     * and the worker iterates it and clears check on success.
     */
    private List<UpLoadDevice> mDeviceList = null;

    private DDNSAdapter mAdapter = null;

    /**
     * True when no upload is running; the worker sets it to false when its run begins and back to
     * true when the loop ends.
     */
    private boolean mUpFinish = true;

    /**
     * Read by the worker before each row; set only right before the activity is left, so the loop
     * returns at the next row.
     */
    private volatile boolean mStop = false;

    /**
     * Message code for row updates: arg1 carries the new state and arg2 the row position.
     */
    private static final int REFRESH = 100;

    private static final int UPBEGIN = 1;

    private static final int UPFAILED = 2;

    private static final int UPSUCCESS = 3;

    /**
     * 0 selects the QUICKSTR address marker and the "QUICK DDNS" protocol entry; any other value
     * selects the DAHUASTR marker and "Private DDNS".
     */
    private int mDDNSType = 0;

    private String mDDNSUser = null;

    /**
     * Addresses passed by the caller; devices whose ip appears here are left out of the list.
     */
    private List<String> mUpList = null;

    private Thread mUpThread = null;

    private Toast mToast = null;

    /**
     * Called from the worker, so the work is posted to the UI thread; a single Toast is reused, so
     * quick successive errors replace its text instead of queuing.
     */
    private void showToast(final String text) {
        if (!isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mToast == null) {
                        mToast = Toast.makeText(DDNSUpLoadActivity.this, text, Toast.LENGTH_SHORT);
                    }
                    mToast.setText(text);
                    mToast.show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UIUtility.checkInit(this);

        mDBHelper = new DBHelper();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ddns_upload_view);

        initUI();

        initData();
    }

    @Override
    protected void onDestroy() {

        // Runs before super.onDestroy so the worker has stopped and the database is closed while
        // the activity still exists.
        clear();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back during an upload shows a confirmation and returns true to consume the key;
        // confirming sets mStop and leaves through exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && !mUpFinish) {
            (new AlertDialog.Builder(this)).setMessage(R.string.ddns_upload_not_finish)
                    .setTitle(R.string.common_msg_title).setCancelable(false)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mStop = true;
                            exit();
                        }
                    }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Created on the main thread with the activity, so the worker's messages run here. For
     * example, arg1=2 and arg2=4 set the fifth row to failed, and getView then shows the delete
     * icon with the FAILED tag.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    int state = msg.arg1;
                    int index = msg.arg2;
                    mDeviceList.get(index).state = state;
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private void initUI() {
        TextView title = (TextView) findViewById(R.id.title_center);
        title.setText(R.string.ddns_dev_ddns);

        ImageView left = (ImageView) findViewById(R.id.title_left_image);
        left.setBackgroundResource(R.drawable.title_btn_back);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirmation as the back key, so both ways out stop the worker before
                // finishing.
                if (!mUpFinish) {
                    (new AlertDialog.Builder(DDNSUpLoadActivity.this)).setMessage(R.string.ddns_upload_not_finish)
                            .setTitle(R.string.common_msg_title).setCancelable(false)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mStop = true;
                                    exit();
                                }
                            }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    exit();
                }
            }
        });

        ImageView right = (ImageView) findViewById(R.id.title_right_image);
        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 tells the worker to process every checked row instead of a single position.
                upLoad(-1);
            }
        });

        ListView listView = (ListView) findViewById(R.id.ddns_upload_list);
        mAdapter = new DDNSAdapter(this);
        listView.setAdapter(mAdapter);
        // A tap on the row repeats the icon logic but finds the icon inside the tapped row, so
        // tapping anywhere in the row selects it or retries it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView iv = (ImageView) view.findViewById(R.id.item_icon_check);
                String tag = iv.getTag().toString();
                if (tag.equals(ON)) {
                    iv.setTag(OFF);
                    iv.setImageResource(R.drawable.cameralist_select);
                    mDeviceList.get(position).check = false;
                } else if (tag.equals(OFF)) {
                    iv.setTag(ON);
                    iv.setImageResource(R.drawable.cameralist_select_h);
                    mDeviceList.get(position).check = true;
                } else if (tag.equals(FAILED)) {
                    upLoad(position);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    private void initData() {
        Intent intent = getIntent();
        // Extras read here: "type" defaults to 0 and selects the marker and protocol; "user" is
        // the name to write; "uplist" holds excluded addresses.
        mDDNSType = intent.getIntExtra("type", 0);
        mDDNSUser = intent.getStringExtra("user");
        mUpList = intent.getStringArrayListExtra("uplist");

        if (mDBHelper.open(this)) {
            List<Device> list = DeviceManager.instance().getAllDevice();

            mDeviceList = new ArrayList<UpLoadDevice>();
            boolean add = false;
            for (Device device : list) {
                add = false;
                String ip = device.getIp();
                // Matching is a case-insensitive substring test. For example, with type 0, an ip
                // containing QUICKSTR in any case and not in mUpList is added as idle and
                // unchecked.
                if (mDDNSType == 0) {
                    if (ip.toUpperCase(Locale.US).contains(DDNSHelper.QUICKSTR.toUpperCase(Locale.US))
                            && !mUpList.contains(ip)) {
                        add = true;
                    }
                } else {
                    if (ip.toUpperCase(Locale.US).contains(DDNSHelper.DAHUASTR.toUpperCase(Locale.US))
                            && !mUpList.contains(ip)) {
                        add = true;
                    }
                }

                if (add) {
                    UpLoadDevice upDevice = new UpLoadDevice();
                    upDevice.device = device;
                    upDevice.state = 0;
                    mDeviceList.add(upDevice);
                }
            }
        }

        // Refreshes the list once the rows are built; if the database did not open, the list stays
        // empty.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The loop checks only mStop, not the interrupt flag. mStop is set here, so the join waits
     * only until the thread leaves run() at the next device boundary.
     */
    private void clear() {
        mStop = true;
        if (mUpThread != null && mUpThread.isAlive()) {
            mUpThread.interrupt();
        }
        waitForThread();
        mDBHelper.close();
    }

    /**
     * join blocks the calling thread, which is the UI thread from clear and upLoad, until the
     * worker ends; mUpThread is reset only when the join completes.
     */
    private void waitForThread() {
        if (mUpThread != null) {
            try {
                mUpThread.join();
                mUpThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void exit() {
        clear();
        finish();
    }

    private void upLoad(final int index) {
        // Only one worker runs at a time; a request made while one is alive is ignored rather than
        // queued.
        if (mUpThread != null && mUpThread.isAlive()) {

        } else {
            // Any earlier worker is already dead here, so the join returns at once and clears the
            // old reference.
            waitForThread();
            mUpThread = new Thread() {
                @Override
                public void run() {
                    mUpFinish = false;
                    // Counts every row, including skipped ones, so i always equals the list
                    // position used by index and by the handler. For example, with index 3, rows 0
                    // to 2 are skipped and row 3 runs only if it is checked.
                    int i = -1;
                    for (UpLoadDevice upDevice : mDeviceList) {
                        if (mStop) {
                            return;
                        }
                        i++;
                        if (index != -1 && i != index) {
                            continue;
                        }
                        if (!upDevice.check) {
                            continue;
                        }

                        // The spinner appears before login starts, since login and the config
                        // calls block this thread.
                        Message msg = new Message();
                        msg.what = REFRESH;
                        msg.arg2 = i;
                        msg.arg1 = UPBEGIN;
                        mHandler.sendMessage(msg);

                        String error = "";
                        int errorCode = 0;
                        Device device = upDevice.device;
                        /*******************************************************************************************/
                        /*                           Login Device */
                        /*******************************************************************************************/

                        // build parameter
                        AV_IN_Login inLoginParm = new AV_IN_Login();
                        AV_OUT_Login outLoginParam = new AV_OUT_Login();
                        inLoginParm.strDevIP = device.getIp();
                        inLoginParm.nDevPort = Integer.valueOf(device.getPort());
                        inLoginParm.strUsername = device.getUserName();
                        inLoginParm.strPassword = device.getPassWord();
                        inLoginParm.deviceType = device.getDeviceType();
                        inLoginParm.nSpecCap = 0;

                        // login
                        AV_HANDLE avDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
                        // No handle means there is nothing to log out. The row is marked failed,
                        // and the toast pairs the device name with the text MsgHelper maps from
                        // the login error code.
                        if (avDevice == null) {
                            error = device.getDeviceName() + "  ";
                            error += getString(MsgHelper.instance().getMsg(outLoginParam.emErrorCode));
                            showToast(error);
                            msg = new Message();
                            msg.what = REFRESH;
                            msg.arg1 = UPFAILED;
                            msg.arg2 = i;
                            mHandler.sendMessage(msg);
                            continue;
                        }
                        // Saves the device type reported at login against the stored device id.
                        DeviceManager.instance().upDateDeviceType(inLoginParm.deviceType, outLoginParam.nDeviceType,
                                device.getId());

                        /*******************************************************************************************/
                        /*                           Get DDNS Config */
                        /*******************************************************************************************/

                        // build parameter
                        AV_IN_NewConfigEx in = new AV_IN_NewConfigEx();
                        AV_OUT_NewConfigEx out = new AV_OUT_NewConfigEx();

                        in.nChannelID = -1;
                        in.strCfgName = "DDNS";
                        // After a successful login, every failure path logs out before moving to
                        // the next row.
                        if (!AVNetSDK.AV_GetNewDeviceConfigEx(avDevice, in, out)) {
                            int code = AVNetSDK.AV_GetLastError();
                            errorCode = MsgHelper.instance().getMsg(code);
                            error = device.getDeviceName() + "  ";
                            error += getString(errorCode);
                            showToast(error);
                            msg = new Message();
                            msg.what = REFRESH;
                            msg.arg1 = UPFAILED;
                            msg.arg2 = i;
                            mHandler.sendMessage(msg);
                            AVNetSDK.AV_Logout(avDevice);
                            continue;
                        }

                        // The returned config object is edited in place and later sent back whole,
                        // so only the matching entry's userName changes.
                        DDNS ddns = (DDNS) out.retBuffer;
                        boolean find = false;
                        // Only the first entry whose protocol matches gets the user name. Type 0
                        // compares the upper-cased protocol to an upper-case literal; the other
                        // type upper-cases both sides.
                        if (mDDNSType == 0) {
                            for (DDNSOption option : ddns.tables) {
                                if (option.protocol.toUpperCase(Locale.US).equals("QUICK DDNS")) {
                                    option.userName = mDDNSUser;
                                    find = true;
                                    break;
                                }
                            }
                        } else {
                            for (DDNSOption option : ddns.tables) {
                                if (option.protocol.toUpperCase(Locale.US).equals("Private DDNS".toUpperCase(Locale.US))) {
                                    option.userName = mDDNSUser;
                                    find = true;
                                    break;
                                }
                            }
                        }

                        // A device with no matching protocol entry is marked failed without a
                        // toast.
                        if (!find) {
                            msg = new Message();
                            msg.what = REFRESH;
                            msg.arg1 = UPFAILED;
                            msg.arg2 = i;
                            mHandler.sendMessage(msg);
                            AVNetSDK.AV_Logout(avDevice);
                            continue;
                        }

                        /*******************************************************************************************/
                        /*                           Set DDNS Config */
                        /*******************************************************************************************/
                        // build parameter
                        in.nChannelID = -1;
                        in.strCfgName = "DDNS";
                        // Writes back the same DDNS object that was read, now carrying the new
                        // user name.
                        in.setBuffer = ddns;
                        if (!AVNetSDK.AV_SetNewDeviceConfigEx(avDevice, in, out)) {
                            int code = AVNetSDK.AV_GetLastError();
                            errorCode = MsgHelper.instance().getMsg(code);
                            error = device.getDeviceName() + "  ";
                            error += getString(errorCode);
                            showToast(error);
                            msg = new Message();
                            msg.what = REFRESH;
                            msg.arg1 = UPFAILED;
                            msg.arg2 = i;
                            mHandler.sendMessage(msg);
                            AVNetSDK.AV_Logout(avDevice);
                            continue;
                        }

                        // On success the row shows the success icon, and check is cleared so a
                        // later upload of all rows skips it.
                        msg = new Message();
                        msg.what = REFRESH;
                        msg.arg1 = UPSUCCESS;
                        msg.arg2 = i;
                        mHandler.sendMessage(msg);

                        upDevice.check = false;

                        // Logout
                        AVNetSDK.AV_Logout(avDevice);
                    }
                    // Only an mStop return, on the way into exit() or onDestroy(), skips this line.
                    mUpFinish = true;
                }
            };
            mUpThread.start();
        }
    }
}

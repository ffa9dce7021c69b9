/*
 * Lets the user add a new device record or edit an existing one, pick a registration mode that
 * decides whether the address, port or serial-number field is used, and optionally test-log in to
 * the device first. onCreate reads the "type" extra, builds the mode list and binds the views; in
 * edit mode it also loads the stored Device into the fields and the mPre* values. The save button
 * runs validate, then either inserts a Device with its channel and alarm rows or updates the
 * devices row with SQL. The test buttons log in through AVNetSDK on a worker thread and record the
 * reported channel count and per-channel VTO flags in mChannelCount, mVTOList and mHasVTO; the
 * preview button also saves the device and returns its channel ids with result code 101. Mode,
 * stream indices and these test results are shared instance state, so a later save uses whatever
 * an earlier test left in them.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_GetDeviceInfo;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_GetDeviceInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.DeviceInfoGetResponse;
import com.mm.android.direct.db.AlarmChannelManager;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.manager.LoginHandleManager;
import com.zxing.activity.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Results given to the caller: RESULT_OK after a save, RESULT_CANCELED after back or a failed
 * insert, and 101 with the channel ids after the preview test.
 */
public class DeviceDetailActivity extends Activity {

    /**
     * Values of the "type" intent extra that onCreate compares against; any other value leaves the
     * save button with no listener, and exit treats it like edit.
     */
    public static final String TYPE_EDIT = "edit";
    public static final String TYPE_ADD = "add";
    /**
     * Upper bound used by validate; the lower bound is 1, so 0 and negative ports are rejected as
     * well.
     */
    private static final int PORT_MAX = 65535;
    /**
     * Maximum name length in Java chars after trimming: an 81-char name fails validate.
     */
    private static final int NAME_LENGHT = 80;
    /**
     * Address suffixes offered by setAddressHint for modes 1 and 2; an address equal to one of
     * them exactly is treated as empty and cleared.
     */
    private static final String QUOCK_DDNS_HINT = ".quickddns.com";
    private static final String DAHUA_DDNS_HINT = ".dahuaddns.com";

    private String mType;
    private EditText mNameView;
    private EditText mAddressView;
    private EditText mPortView;
    private EditText mUserNameView;
    private EditText mPassWordView;
    private EditText mSNView;
    private TableRow mScanRow;

    private Toast mToast;

    /**
     * Stored values of the device being edited, loaded by getEdit. validate lets an unchanged
     * name, or an unchanged address and port pair, pass its duplicate checks; in add mode they end
     * up null, so no exemption applies.
     */
    private String mPreAddress;
    private String mPrePort;
    private String mPreUserName;
    private String mPrePassWord;
    private String mPreName;

    private ProgressDialog mProgressDialog;

    /**
     * Live preview stream as an index into mSubTypes (0 main, 1 extra); stored in previewType
     * without change.
     */
    private int mPreSubTye = 1;
    /**
     * Playback stream as an index into mSubTypes, but saved one higher: index 1 is stored as 2,
     * and getEdit subtracts 1 when loading.
     */
    private int mPbSubType = 1;

    private String[] mSubTypes;
    private TextView livePreviewText;
    private TextView playBackText;

    /**
     * Row id of the device in the devices table; -1 until getEdit sets it or insertDevice creates
     * the row, and several database writes are skipped while it is -1.
     */
    private int mDeviceId = -1;
    /**
     * Set by the first back press in add mode with filled fields, so the not-saved toast appears
     * once and the next back press leaves.
     */
    private boolean notifyed = false;
    /**
     * True while testDevice's progress dialog is up; testDevice refuses to start a second test
     * while it is set.
     */
    private boolean mIsShowing = false;

    private ImageView mTestVTOBtn;

    private Spinner mPreviewSpinner;
    private Spinner mPlayBackSpinner;
    /**
     * Current registration mode, also an index into RegisterMode: 0 and 4 use the serial-number
     * field, 1 and 2 the address field without port, 3 address and port.
     */
    private int mRegisterModeIndex = 0;
    /**
     * Channel count loaded by getEdit or reported by a test login; written by the edit save and
     * used to size channel rows.
     */
    private int mChannelCount = 0;
    private ImageView title_right;
    private ImageView title_left;
    private TextView registerModeText;
    private TableRow registerModeRow;
    private TableRow livePreviewRow;
    private TableRow mPreviewBtn;
    private TableRow mAddressRow;
    private TableRow mPortRow;
    private TableRow mSNRow;
    /**
     * 1 once the device or any of its channels was found to be a VTO, else 0; persisted through
     * DeviceManager.updateDeviceAboutVTO.
     */
    private int mHasVTO = 0;
    private TableRow mCheckVTOFun;
    private TextView mVTOResult;

    /**
     * Pairs a mode label with its index in the device_type array, so a dialog row can be mapped
     * back to its mode id after some indices are skipped; toString gives the label.
     */
    public class DeviceTypeItem {

        public String deviceType;
        public int id;

        public DeviceTypeItem(String deviceType, int id) {
            this.deviceType = deviceType;
            this.id = id;
        }

        @Override
        public String toString() {
            return deviceType;
        }
    }

    /**
     * Per-channel VTO flags, entry i for channel i, filled by vtoTest; in add mode its size also
     * sets how many channels the save creates.
     */
    private ArrayList<Integer> mVTOList = new ArrayList<Integer>();
    private ArrayList<DeviceTypeItem> deviceTypeItems;
    private String[] showDeviceTypeArray;
    /**
     * Every label of the device_type array, indexed by mode id; setUIByDevType and registerMode
     * look labels up here.
     */
    private String[] RegisterMode;
    /**
     * Mode applied by onCreate: the first offered mode when adding, the stored deviceType when
     * editing.
     */
    private int UI_RegisterModeIndex;

    /**
     * Callable from testDevice's worker thread, so the work is posted to the UI thread. One Toast
     * is reused and its text replaced, so a new message replaces the one on screen rather than
     * queueing; nothing is shown once the activity is finishing.
     */
    private void showToast(final int id) {
        if (!isFinishing()) {
            this.runOnUiThread(new Runnable() {

                public void run() {
                    if (mToast == null) {
                        mToast = Toast.makeText(DeviceDetailActivity.this, id, Toast.LENGTH_SHORT);
                    }
                    mToast.setText(id);
                    mToast.show();
                }
            });
        }
    }

    /**
     * Back key and title back button both come here. Only when adding with name, address, port and
     * user name all filled does the first call show a not-saved toast and stay; a second call, an
     * empty field or edit mode cancels and finishes.
     */
    private void exit() {
        if (mType.equals(TYPE_ADD)) {
            boolean more = true;
            if (mNameView.getText().toString().length() <= 0) {
                more = false;
            }

            if (mAddressView.getText().toString().length() <= 0) {
                more = false;
            }

            if (mPortView.getText().toString().length() <= 0) {
                more = false;
            }

            if (mUserNameView.getText().toString().length() <= 0) {
                more = false;
            }

            if (more && notifyed == false) {
                notifyed = true;
                showToast(R.string.dev_msg_no_save);
            } else {
                this.setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            this.setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so exit alone decides whether the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order matters: initData fills RegisterMode and the mode list, getViewElement binds the
     * views, and in edit mode getEdit overrides UI_RegisterModeIndex before setUIByDevType applies
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.device_edit);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent intent = getIntent();
        mType = intent.getStringExtra("type");

        initData();
        getViewElement();

        if (mType.equals(TYPE_ADD)) {
            // Default credentials for a new device, which the user may overwrite.
            mUserNameView.setText("admin");
            mPassWordView.setText("admin");

            // Optional "index" extra, handed back in the RESULT_OK data after a successful add.
            int deviceId = getIntent().getIntExtra("index", -1);
            mPreName = getIntent().getStringExtra("deviceName");
            mPrePort = getIntent().getStringExtra("port");
            mPreAddress = getIntent().getStringExtra("name");
            // Prefill from the caller when a device name is given; the mPre* fields are nulled
            // afterwards, so validate checks the prefilled name and address for duplicates like
            // new input.
            if (mPreName != null) {
                mNameView.setText(mPreName);
                mAddressView.setText(mPreAddress);
                mPortView.setText(mPrePort);
                mPreName = null;
                mPrePort = null;
                mPreAddress = null;
            }

            title_right.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    if (validate()) {
                        // Channel count for the new device is the number of VTO flags a previous
                        // test produced, or 1 if no test filled mVTOList; a test reporting 8
                        // channels gives 8.
                        mChannelCount = mVTOList.isEmpty() ? 1 : mVTOList.size();
                        insertDevice(mChannelCount);
                        // insertDevice set mDeviceId to the new row when its sequence lookup
                        // succeeded; the count is written again to that row.
                        DeviceManager.instance().updateChnCountById(mDeviceId, mChannelCount);

                        // VTO flags from the last test are copied to the device and to channels 0
                        // to size-1 only when the row id is known and VTO support is enabled in
                        // OEMConfig.
                        if (mDeviceId != -1 && OEMConfig.instance().getEnableVTO().equals("true")) {
                            DeviceManager.instance().updateDeviceAboutVTO(mHasVTO, mDeviceId);
                            for (int i = 0; i < mVTOList.size(); i++) {
                                Integer isVTO = mVTOList.get(i);
                                ChannelManager.instance().updateChannelVTO(isVTO, mDeviceId, i);
                            }
                        }
                        if (deviceId != -1) {
                            Intent data = new Intent();
                            data.putExtra("index", deviceId);
                            setResult(RESULT_OK, data);
                        } else {
                            setResult(RESULT_OK);
                        }
                        finish();
                    }
                }
            });
        } else if (mType.equals(TYPE_EDIT)) {
            // Edit mode: the "id" extra selects the row, and getEdit fills fields and mPre* values
            // before the save listener is attached.
            final int id = getIntent().getIntExtra("id", -1);
            mDeviceId = id;
            getEdit(id);
            title_right.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (validate()) {
                        // Updates the row in place with bound parameters; channelcount keeps the
                        // value from getEdit or a test, and playbackType is stored one above the
                        // dialog index.
                        String sqlString = "UPDATE devices SET ip=?,port=?,username=?,password=?,devicename=?,channelcount=? ,previewType = ?,playbackType = ?,deviceType = ? WHERE id=?";
                        DBHelper.instance()
                                .getDatabase()
                                .execSQL(
                                        sqlString,
                                        new Object[] { getIP(mRegisterModeIndex),
                                                mPortView.getText().toString().trim(),
                                                mUserNameView.getText().toString().trim(),
                                                mPassWordView.getText().toString().trim(),
                                                mNameView.getText().toString().trim(),
                                                mChannelCount, mPreSubTye, mPbSubType + 1,
                                                mRegisterModeIndex, id });
                        // Drops any login LoginHandleManager holds for this device id now that its
                        // settings changed.
                        LoginHandleManager.instance().logoutDeviceById(mDeviceId);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }

        // Applies the initial mode's rows and label, then its address hint; in edit mode this runs
        // after cancelEdit filled the address, so a stored address that is only a bare suffix is
        // cleared.
        setUIByDevType(UI_RegisterModeIndex);
        setAddressHint();

        livePreviewText = (TextView) findViewById(R.id.live_preview_text);
        playBackText = (TextView) findViewById(R.id.play_back_text);

        // Spinner set
        TextView preview = (TextView) findViewById(R.id.text_preview);
        preview.setText(preview.getText() + ":");
        TextView playback = (TextView) findViewById(R.id.text_playback);
        playback.setText(playback.getText() + ":");

        String main = getString(R.string.dev_stream_main);
        String extra = getString(R.string.dev_stream_extra);
        // Row 0 is main and row 1 extra; these are the indices mPreSubTye and mPbSubType hold.
        mSubTypes = new String[] { main, extra };

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                mSubTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPreviewSpinner.setAdapter(adapter);
        // Shows the current stream choice; livePreviewType and playBackType are where the fields
        // change.
        mPreviewSpinner.setSelection(mPreSubTye);
        livePreviewText.setText(mSubTypes[mPreSubTye]);

        mPlayBackSpinner.setAdapter(adapter);
        mPlayBackSpinner.setSelection(mPbSubType - 1);
        playBackText.setText(mSubTypes[mPbSubType]);
    }

    /**
     * Builds the modes offered in the type dialog from the device_type array. Index 0 is never
     * offered, and index 2 is dropped when OEMConfig.getIsOSVersion() is "true"; for a five-label
     * array the offered ids are 1, 2, 3, 4, or 1, 3, 4 in that edition.
     */
    private void initData() {
        deviceTypeItems = new ArrayList<DeviceTypeItem>();
        RegisterMode = getResources().getStringArray(R.array.device_type);
        for (int i = 0; i < RegisterMode.length; i++) {
            if (i != 0) {
                if (i == 2 && OEMConfig.instance().getIsOSVersion().equals("true")) {
                    continue;
                } else {
                    DeviceTypeItem deviceTypeItem = new DeviceTypeItem(RegisterMode[i], i);
                    deviceTypeItems.add(deviceTypeItem);
                }
            }
        }
        // The first offered mode becomes the default for a new device.
        UI_RegisterModeIndex = deviceTypeItems.get(0).id;

        // The dialog's rows are the offered modes, so row i is deviceTypeItems.get(i) in every edition.
        showDeviceTypeArray = new String[deviceTypeItems.size()];
        for (int i = 0; i < deviceTypeItems.size(); i++) {
            showDeviceTypeArray[i] = deviceTypeItems.get(i).deviceType;
        }
    }

    /**
     * Sets the address hint to the DDNS suffix for mode 1 or 2 and to empty for any other mode.
     */
    private void setAddressHint() {
        String hint = "";
        switch (mRegisterModeIndex) {
            case 1:
                hint = QUOCK_DDNS_HINT;
                break;

            case 2:
                hint = DAHUA_DDNS_HINT;
                break;
        }

        mAddressView.setHint(hint);

        // Text equal to a bare suffix holds no host name; clearing it keeps a mode change from
        // carrying the other mode's suffix over.
        String addStr = mAddressView.getText().toString().trim();
        if (DAHUA_DDNS_HINT.equals(addStr) || QUOCK_DDNS_HINT.equals(addStr)) {
            mAddressView.setText("");
        }
        final String finalHint = hint;
        // Replaces any earlier listener, so it always uses the suffix of the mode current at this
        // call. On focus gain with an empty field it inserts the suffix and puts the cursor at 0,
        // so typing "cam1" yields "cam1" followed by the suffix.
        mAddressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mAddressView.getText().toString().length() == 0 && hasFocus) {
                    mAddressView.setText(finalHint);
                    mAddressView.setSelection(0);
                }
            }
        });
    }

    /**
     * Starts the scanner with request code 0; onActivityResult reads its "result" extra.
     */
    private void openBarCode() {
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        startActivityForResult(openCameraIntent, 0);
    }

    /**
     * Creates the device row with a fresh random UUID, then its channelCount channel rows and 20
     * alarm-output rows. Called from the save button on the UI thread and from testDevice's worker
     * thread.
     */
    private void insertDevice(int channelCount) {
        try {
            UUID uid = UUID.randomUUID();

            Device device = new Device();
            device.setDeviceName(mNameView.getText().toString().trim());
            device.setIp(getIP(mRegisterModeIndex).toUpperCase(Locale.US));

            device.setPort(mPortView.getText().toString().trim());
            device.setUserName(mUserNameView.getText().toString().trim());
            device.setPassWord(mPassWordView.getText().toString().trim());
            device.setChannelCount(channelCount);
            device.setUid(uid.toString().trim());
            device.setPreviewType(mPreSubTye);
            device.setPlaybackType(mPbSubType + 1);
            device.setDeviceType(mRegisterModeIndex);
            DeviceManager.instance().addDevice(device);

            // Takes the new row's id from the devices table's sequence; on -1 no channel or alarm
            // rows are added and mDeviceId keeps its earlier value.
            int deviceId = DBHelper.instance().getSequence("devices");
            if (deviceId != -1) {
                mDeviceId = deviceId;
                ChannelManager.instance().insertChannelsByDid(deviceId, channelCount,
                        getString(R.string.remote_chn_num));
                AlarmChannelManager.instance().insertAlarmChannelByDev(deviceId, 20,
                        getString(R.string.fun_alarm_out));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building or storing the device ends in a dialog whose confirm
            // button cancels and closes the activity.
            new AlertDialog.Builder(DeviceDetailActivity.this)
                    .setMessage(R.string.dev_insert_database_error)
                    .setTitle(R.string.common_msg_title)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Edit counterpart used by the preview test: rewrites the stored Device from the fields, then
     * renames all channelCount channels to numbered defaults.
     */
    private void updateDevice(int channelCount) {
        Device device = DeviceManager.instance().getDeviceByID(mDeviceId);
        device.setDeviceName(mNameView.getText().toString().trim());
        device.setIp(getIP(mRegisterModeIndex).toUpperCase(Locale.US));
        device.setPort(mPortView.getText().toString().trim());
        device.setUserName(mUserNameView.getText().toString().trim());
        device.setPassWord(mPassWordView.getText().toString().trim());
        device.setChannelCount(channelCount);
        device.setPreviewType(mPreSubTye);
        device.setPlaybackType(mPbSubType + 1);
        device.setDeviceType(mRegisterModeIndex);
        DeviceManager.instance().updateDevice(device);

        String[] newNames = new String[channelCount];
        String cName = getString(R.string.remote_chn_num);
        for (int i = 0; i < channelCount; i++) {
            // Two-digit, one-based numbering: with 3 channels the names are the base string
            // followed by 01, 02 and 03.
            newNames[i] = String.format(Locale.US, "%s %02d", cName, i + 1);
        }
        ChannelManager.instance().updateChannelNames(mDeviceId, newNames);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pending field errors are set again before the framework handles the new configuration.
        resertError();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets each field's error to its own current text, so a pending message is shown again; a
     * field without one gets null and stays clear.
     */
    private void resertError() {
        mNameView.setError(mNameView.getError());
        mAddressView.setError(mAddressView.getError());
        mPortView.setError(mPortView.getError());
        mUserNameView.setError(mUserNameView.getError());
        mPassWordView.setError(mPassWordView.getError());
    }

    /**
     * Binds every view and click listener; must run before getEdit, setUIByDevType or
     * setAddressHint touch the fields.
     */
    private void getViewElement() {
        initTitle();
        mScanRow = (TableRow) findViewById(R.id.scan_row);
        mPortRow = (TableRow) findViewById(R.id.port_row);
        mSNRow = (TableRow) findViewById(R.id.sn_row);
        mAddressRow = (TableRow) findViewById(R.id.address_row);

        mNameView = (EditText) findViewById(R.id.device_edit_name);
        mAddressView = (EditText) findViewById(R.id.device_edit_address);
        mSNView = (EditText) findViewById(R.id.device_edit_sn);
        mPortView = (EditText) findViewById(R.id.device_edit_port);
        mUserNameView = (EditText) findViewById(R.id.device_edit_user_name);
        mPassWordView = (EditText) findViewById(R.id.device_edit_password);
        mPreviewSpinner = (Spinner) findViewById(R.id.spinner_preview);
        mPlayBackSpinner = (Spinner) findViewById(R.id.spinner_play_back);

        mCheckVTOFun = (TableRow) findViewById(R.id.check_vto_fun);
        mVTOResult = (TextView) findViewById(R.id.show_checkvto_result);

        mScanRow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openBarCode();
            }

        });

        View playbackType = findViewById(R.id.playback_row);

        // add for vto
        if (!OEMConfig.instance().getEnableVTO().equals("true")) {
            // Without VTO support the check row is hidden and the playback row takes the last-item
            // background, since it becomes the final row.
            mCheckVTOFun.setVisibility(View.GONE);
            playbackType.setBackgroundResource(R.drawable.preference_last_item);
        }
        playbackType.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                playBackType();
            }
        });

        registerModeText = (TextView) findViewById(R.id.register_mode_text);
        registerModeRow = (TableRow) findViewById(R.id.register_mode_row);
        registerModeRow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Clearing focus first means the next tap on the address is a fresh focus gain, so
                // setAddressHint's listener can insert the new mode's suffix.
                mAddressView.clearFocus();
                registerMode();
            }
        });

        livePreviewRow = (TableRow) findViewById(R.id.live_preview_row);
        livePreviewRow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                livePreviewType();
            }
        });

        mTestVTOBtn = (ImageView) findViewById(R.id.check_vto_btn);
        mTestVTOBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Both test buttons validate first, so testDevice gets a numeric port in range and
                // a non-empty address.
                if (validate()) {
                    testDevice(false);
                }
            }
        });
    }

    /**
     * The left image acts as back through exit, the right image is the save button whose listener
     * onCreate sets per mode, and the title text comes from the "name" extra.
     */
    private void initTitle() {
        title_left = (ImageView) findViewById(R.id.title_left_image);
        title_left.setBackgroundResource(R.drawable.title_manage_back_btn);

        title_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exit();
            }
        });

        TextView title_center = (TextView) findViewById(R.id.title_center);
        final String titleName = getIntent().getStringExtra("name");
        title_center.setText(titleName);

        title_right = (ImageView) findViewById(R.id.title_right_image);
        title_right.setBackgroundResource(R.drawable.title_save);
        title_right.setVisibility(View.VISIBLE);

        mPreviewBtn = (TableRow) findViewById(R.id.preview_btn);
        // Preview button: validated test login that also saves the device and opens its channels.
        mPreviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    testDevice(true);
                }
            }
        });

    }

    /**
     * Shows the rows the mode needs and records devType as mRegisterModeIndex: modes 1 and 2 show
     * only the address, 3 address and port, 0 and 4 only the serial number; any other value leaves
     * visibility unchanged.
     */
    private void setUIByDevType(int devType) {
        switch (devType) {
            case 1:
                mPortRow.setVisibility(View.GONE);
                mAddressRow.setVisibility(View.VISIBLE);
                mSNRow.setVisibility(View.GONE);
                break;
            case 2:
                mPortRow.setVisibility(View.GONE);
                mAddressRow.setVisibility(View.VISIBLE);
                mSNRow.setVisibility(View.GONE);
                break;
            case 3:
                mPortRow.setVisibility(View.VISIBLE);
                mAddressRow.setVisibility(View.VISIBLE);
                mSNRow.setVisibility(View.GONE);
                break;
            case 0:
            case 4:
                mPortRow.setVisibility(View.GONE);
                mAddressRow.setVisibility(View.GONE);
                mSNRow.setVisibility(View.VISIBLE);
                break;
        }

        String modeText;
        mRegisterModeIndex = devType;
        // Modes 0 and 4 share label 0; other modes use their own entry in RegisterMode.
        switch (mRegisterModeIndex) {
            case 0:
            case 4:
                modeText = RegisterMode[0];
                break;
            default:
                modeText = RegisterMode[mRegisterModeIndex];
                break;
        }
        registerModeText.setText(modeText);
    }

    /**
     * Called at the end of a test from the worker thread and from onDestroy; resets the dialog and
     * the mIsShowing guard only when the dialog is showing, which lets the next test start.
     */
    private void dismissDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                mIsShowing = false;
            }
        }
    }

    /**
     * Copies the stored device into the mPre* values and the mode, stream, VTO and channel state,
     * then fills the views through cancelEdit. Playback is stored one-based, so a stored 2 becomes
     * index 1.
     */
    private void getEdit(int id) {
        Device device = DeviceManager.instance().getDeviceByID(id);

        mPreAddress = device.getIp();
        mPrePort = device.getPort();
        mPreUserName = device.getUserName();
        mPrePassWord = device.getPassWord();
        mPreName = device.getDeviceName();
        mPreSubTye = device.getPreviewType();
        mPbSubType = device.getPlaybackType() - 1;
        mRegisterModeIndex = device.getDeviceType();
        // Makes onCreate's setUIByDevType show the stored mode instead of the default.
        UI_RegisterModeIndex = mRegisterModeIndex;
        mHasVTO = device.isHasVTO() ? 1 : 0;
        mChannelCount = device.getChannelCount();
        cancelEdit();
    }

    /**
     * Clears error marks and writes the mPre* values back into the views; setIP sends the stored
     * address to the serial-number field for modes 0 and 4 and to the address field for 1 to 3.
     */
    private void cancelEdit() {
        mNameView.setError(null);
        mAddressView.setError(null);
        mPortView.setError(null);
        mUserNameView.setError(null);
        mPassWordView.setError(null);

        setIP(mRegisterModeIndex);
        mNameView.setText(mPreName);
        mPortView.setText(mPrePort);
        mUserNameView.setText(mPreUserName);
        mPassWordView.setText(mPrePassWord);
        if (mHasVTO == 1) {
            mVTOResult.setText(getResources().getString(R.string.contain_VTO));
        } else {
            mVTOResult.setText(getResources().getString(R.string.not_contain_VTO));
        }
    }

    /**
     * Logs in with the current field values on a new thread so the UI thread is not blocked,
     * behind a non-cancelable progress dialog. With isGoToPreview the device is also saved and its
     * channels returned; without it only the VTO result label is refreshed.
     */
    private void testDevice(final boolean isGoToPreview) {
        // A test already running leaves this call without effect.
        if (!mIsShowing) {
            mProgressDialog = ProgressDialog.show(this, this.getString(R.string.common_msg_wait),
                    this.getString(R.string.common_msg_connecting));
            mProgressDialog.setCancelable(false);
            mIsShowing = true;
            new Thread() {
                @Override
                public void run() {
                    AV_IN_Login inLoginParm = new AV_IN_Login();
                    AV_OUT_Login outLoginParam = new AV_OUT_Login();

                    inLoginParm.strDevIP = getIP(mRegisterModeIndex);
                    // validate has already confirmed a port from 1 to 65535, so this parse
                    // succeeds.
                    inLoginParm.nDevPort = Integer.parseInt(mPortView.getText().toString().trim());
                    inLoginParm.strUsername = mUserNameView.getText().toString().trim();
                    inLoginParm.strPassword = mPassWordView.getText().toString().trim();
                    inLoginParm.deviceType = mRegisterModeIndex;

                    inLoginParm.nSpecCap = 0;
                    AV_HANDLE device = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
                    // A null handle means login failed: the SDK error code is mapped to a message
                    // resource and shown, and the dialog is still dismissed at the end.
                    if (device == null) {
                        int resId = MsgHelper.instance().getMsg(outLoginParam.emErrorCode);
                        showToast(resId);
                    } else {
                        // The reported channel count replaces the stored one and sizes the rows
                        // written below.
                        mChannelCount = outLoginParam.nChannelCount;
                        if (isGoToPreview) {
                            // Preview saves before opening: a new device is inserted, which sets
                            // mDeviceId, and an edited one is rewritten with numbered channel
                            // names; then the requested and reported device types go to
                            // upDateDeviceType.
                            if (mType.equals(TYPE_ADD)) {
                                insertDevice(mChannelCount);
                            } else {
                                updateDevice(mChannelCount);
                            }
                            DeviceManager.instance().upDateDeviceType(inLoginParm.deviceType,
                                    outLoginParam.nDeviceType, mDeviceId);
                        }

                        CDevice cDevice = (CDevice) device;
                        // If the device itself reports a VTO type, the device and its channel 0
                        // are marked and mVTOList is left as it was; otherwise each channel is
                        // checked through vtoTest.
                        if (cDevice.getDevInfo().szDevType.contains("VTO")) {
                            mHasVTO = 1;
                            DeviceManager.instance().updateDeviceAboutVTO(mHasVTO, mDeviceId);
                            ChannelManager.instance().updateChannelVTO(1, mDeviceId, 0);
                        } else {
                            vtoTest(mChannelCount, device);
                        }
                        // Logs out the test handle and any handle LoginHandleManager holds for the
                        // device, after every SDK call that needs the handle.
                        AVNetSDK.AV_Logout(device);
                        LoginHandleManager.instance().logoutDeviceById(mDeviceId);
                        if (isGoToPreview) {
                            // Collects the ids of the device's channel rows and returns them under
                            // "gIds" with result code 101; the main screen's menu selection is
                            // then set on the UI thread.
                            ArrayList<Integer> channelId = new ArrayList<Integer>();
                            List<Channel> channels = ChannelManager.instance().getChannelsByDid(
                                    mDeviceId);
                            for (Channel channel : channels) {
                                channelId.add(channel.getId());
                            }
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putIntegerArrayList("gIds", channelId);
                            intent.putExtras(bundle);
                            setResult(101, intent);
                            finish();
                            DeviceDetailActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    MainActivity.instance.setSelectedMenu(0, 0);
                                }
                            });
                        } else {
                            // The label is changed on the UI thread because this code runs on the
                            // worker thread.
                            DeviceDetailActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mHasVTO == 1) {
                                        mVTOResult.setText(getResources().getString(
                                                R.string.contain_VTO));
                                    } else {
                                        mVTOResult.setText(getResources().getString(
                                                R.string.not_contain_VTO));
                                    }
                                }
                            });

                        }
                    }
                    // Runs after both failure and success, re-enabling the next test.
                    dismissDialog();
                }
            }.start();
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, putting an error on that
     * field and focusing it; returns true only when every check passes.
     */
    private boolean validate() {
        boolean valid = false;

        // Name must be non-empty, pass UIUtility.stringFilter, be at most 80 chars and, unless
        // equal to mPreName, not belong to another device.
        if (mNameView.getText().toString().trim().length() == 0) {
            mNameView.setError(this.getString(R.string.dev_msg_name_null));
            mNameView.requestFocus();
        } else if (!UIUtility.stringFilter(mNameView.getText().toString().trim())) {
            mNameView.setError(this.getString(R.string.common_name_invalid));
            mNameView.requestFocus();
        } else if (mNameView.getText().toString().trim().length() > NAME_LENGHT) {
            mNameView.setError(this.getString(R.string.remote_chn_chn_name_too_long));
            mNameView.requestFocus();
        } else if (!mNameView.getText().toString().trim().equals(mPreName)
                && DeviceManager.instance().isNameExist(
                        mNameView.getText().toString().trim())) {
            mNameView.setError(this.getString(R.string.dev_msg_dev_exsit));
            mNameView.requestFocus();
        } else if (mPortView.getText().toString().length() == 0) {
            mPortView.setError(this.getString(R.string.dev_msg_port_null));
            mPortView.requestFocus();
        } else {
            // The port is parsed untrimmed: "70000" fails the range, while " 80" with a space or
            // "abc" throws and is reported as invalid.
            try {
                int port = Integer.parseInt(mPortView.getText().toString());
                if (port > PORT_MAX || port <= 0) {
                    mPortView.setError(this.getString(R.string.dev_msg_port_invalid));
                    mPortView.requestFocus();
                    return valid;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mPortView.setError(this.getString(R.string.dev_msg_port_invalid));
                mPortView.requestFocus();
                return valid;
            }

            // The address or serial number is required, with the error on whichever field the mode
            // uses. A new address and port pair passes only if isDevExist finds no stored device
            // with the uppercased address and this port; an unchanged pair always passes.
            if (getIP(mRegisterModeIndex).length() == 0) {
                switch (mRegisterModeIndex) {
                    case 0:
                    case 4:
                        mSNView.setError(this.getString(R.string.dev_msg_sn_null));
                        mSNView.requestFocus();
                        break;
                    default:
                        mAddressView.setError(this.getString(R.string.dev_msg_ip_null));
                        mAddressView.requestFocus();
                        break;
                }
            } else if ((getIP(mRegisterModeIndex).equals(mPreAddress) && mPortView.getText()
                    .toString().trim().equals(mPrePort))
                    || DeviceManager.instance().isDevExist(
                            getIP(mRegisterModeIndex).toUpperCase(Locale.US),
                            mPortView.getText().toString().trim()) == false) {
                // User name must be non-empty and pass stringFilter; the password may be empty but
                // must fit checkPasswordLen.
                if (mUserNameView.getText().toString().trim().length() == 0) {
                    mUserNameView.setError(this.getString(R.string.dev_msg_username_null));
                    mUserNameView.requestFocus();
                } else if (!UIUtility.stringFilter(mUserNameView.getText().toString().trim())) {
                    mUserNameView.setError(this.getString(R.string.common_name_invalid));
                    mUserNameView.requestFocus();
                } else if (!checkPasswordLen()) {
                    mPassWordView.setError(this.getString(R.string.dev_msg_password_invalid));
                    mPassWordView.requestFocus();
                } else {
                    valid = true;
                }
            } else {
                // Duplicate device: the error goes on the field the mode uses.
                switch (mRegisterModeIndex) {
                    case 0:
                    case 4:
                        mSNView.setError(this.getString(R.string.dev_msg_dev_exsit));
                        mSNView.requestFocus();
                        break;
                    default:
                        mAddressView.setError(this.getString(R.string.dev_msg_dev_exsit));
                        mAddressView.requestFocus();
                        break;
                }
            }
        }
        return valid;
    }

    /**
     * Runs only with VTO support enabled: rebuilds mVTOList with one 0 per channel, queries the
     * device's remote devices, and marks channel i when remote entry i has a matching type.
     * Entries beyond channelCount are ignored and channels without an entry stay 0; returns
     * channelCount unchanged.
     */
    private int vtoTest(int channelCount, AV_HANDLE device) {

        if (OEMConfig.instance().getEnableVTO().equals("true")) {
            // one entry per channel; drop the results of an earlier check
            mVTOList.clear();
            for (int i = 0; i < channelCount; i++) {
                mVTOList.add(0);
            }

            boolean isOk;
            AV_IN_GetDeviceInfo deviceInParam = new AV_IN_GetDeviceInfo();
            AV_OUT_GetDeviceInfo deviceOutParam = new AV_OUT_GetDeviceInfo();
            isOk = AVNetSDK.AV_GetRemoteDeviceInfo(device, deviceInParam, deviceOutParam);
            if (isOk) {
                List<DeviceInfoGetResponse.RemoteDevice> remoteDevices = deviceOutParam.remoteDevices;
                if (remoteDevices != null) {
                    // With 4 channels and 2 remote entries, the first of a VTO type, the list
                    // becomes [1, 0, 0, 0].
                    int reported = Math.min(channelCount, remoteDevices.size());
                    for (int i = 0; i < reported; i++) {
                        DeviceInfoGetResponse.RemoteDevice remoteDevice = remoteDevices.get(i);
                        Log.d("remote", "remote type:" + remoteDevice.m_deviceType);
                        // A type containing "VTO" or equal to either of the two literal types
                        // counts as VTO.
                        if (remoteDevice.m_deviceType.contains("VTO")
                                || remoteDevice.m_deviceType.equals("IH-C6220")
                                || remoteDevice.m_deviceType.equals("outdoor station")) {
                            mVTOList.set(i, 1);
                        } else {
                            mVTOList.set(i, 0);
                        }
                    }
                }

                // mHasVTO is only raised here, never lowered, so a 1 from the stored record or the
                // device-level check stays.
                for (Integer isVTO : mVTOList) {
                    if (isVTO == 1) {
                        mHasVTO = 1;
                        break;
                    }
                }
                // Results reach the database only for a known row, together with the channel count
                // and the device's channel names; before an add is saved they stay in mVTOList and
                // mHasVTO for the save button.
                if (mDeviceId != -1) {
                    DeviceManager.instance().updateDeviceAboutVTO(mHasVTO, mDeviceId);
                    DeviceManager.instance().updateChnCountById(mDeviceId, channelCount);
                    this.upDateChannelInfo(device);
                    for (int i = 0; i < channelCount; i++) {
                        Integer isVTO = mVTOList.get(i);
                        ChannelManager.instance().updateChannelVTO(isVTO, mDeviceId, i);
                    }
                }
            } else {
                // When the remote-device query fails, the device and every channel are recorded as
                // not VTO.
                mHasVTO = 0;
                DeviceManager.instance().updateDeviceAboutVTO(mHasVTO, mDeviceId);
                for (int i = 0; i < channelCount; i++) {
                    Integer isVTO = mVTOList.get(i);
                    ChannelManager.instance().updateChannelVTO(isVTO, mDeviceId, i);
                }
            }
        }

        return channelCount;

    }

    /**
     * Reads the channel-name configuration from the logged-in device and, only if the call
     * succeeds, stores the names for mDeviceId; the result value is cast to String[].
     */
    private void upDateChannelInfo(AV_HANDLE device) {
        AV_IN_Config inParam = new AV_IN_Config();
        AV_OUT_Config outParam = new AV_OUT_Config();
        inParam.type = E_ConfigType.CHANNEL_NAME;
        boolean bRet = AVNetSDK.AV_GetDeviceConfig(device, inParam, outParam);
        if (bRet) {
            ChannelManager.instance().updateChannelNames(mDeviceId, (String[]) outParam.value);
        }
    }

    /**
     * Reverse of getIP: puts mPreAddress into the field the mode uses; any other mode writes
     * nothing.
     */
    private void setIP(int deviceType) {
        switch (deviceType) {
            case 1:
                mAddressView.setText(mPreAddress);
                break;
            case 2:

                mAddressView.setText(mPreAddress);
                break;
            case 3:
                mAddressView.setText(mPreAddress);
                break;
            case 0:
            case 4:
                mSNView.setText(mPreAddress);
                break;
        }
    }

    /**
     * Reads the address or serial number for a mode: modes 0, 1, 2 and 4 are trimmed and
     * uppercased with Locale.US, mode 3 only trimmed, and any other mode gives null.
     */
    private String getIP(int deviceType) {
        String ip = null;
        switch (deviceType) {
            case 1:
                ip = mAddressView.getText().toString().trim().toUpperCase(Locale.US);
                break;
            case 2:
                ip = mAddressView.getText().toString().trim().toUpperCase(Locale.US);
                break;
            case 3:
                ip = mAddressView.getText().toString().trim();
                break;
            case 0:
            case 4:
                ip = mSNView.getText().toString().trim().toUpperCase(Locale.US);
                break;
        }
        return ip;
    }

    /**
     * Limit is 32 UTF-8 bytes, not chars: 16 two-byte chars make 32 bytes and pass, 11 three-byte
     * chars make 33 and fail, and an empty password passes. Every Java platform supports UTF-8, so
     * the catch leaves false only in theory.
     */
    private boolean checkPasswordLen() {
        boolean valid = false;
        try {
            byte[] psdBuffer = mPassWordView.getText().toString().trim().getBytes("utf-8");
            if (psdBuffer.length <= 32) {
                valid = true;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Opens the mode dialog with the current mode's row preselected, row 0 if the mode is not
     * offered, such as 0 or 4. The chosen row maps back to its mode id: with offered ids 1, 3, 4,
     * row 1 is mode 3.
     */
    private void registerMode() {
        int selectIndex = 0;
        for(DeviceTypeItem item:deviceTypeItems){
            if(item.id == mRegisterModeIndex){
                selectIndex = deviceTypeItems.indexOf(item);
                break;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.dev_type)
                .setSingleChoiceItems(showDeviceTypeArray, selectIndex,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                mRegisterModeIndex = deviceTypeItems.get(whichButton).id;
                                registerModeText.setText(RegisterMode[mRegisterModeIndex]);
                                // Visibility first, then the hint, which may clear an address
                                // holding only the previous mode's suffix.
                                setUIByDevType(mRegisterModeIndex);
                                setAddressHint();
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Single choice between main and extra; the chosen row index becomes mPreSubTye directly.
     */
    private void livePreviewType() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.fun_preview)
                .setSingleChoiceItems(mSubTypes, mPreSubTye,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                mPreSubTye = whichButton;
                                livePreviewText.setText(mSubTypes[whichButton]);
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Same as livePreviewType for playback; the index stays zero-based here and is raised by 1
     * when saved.
     */
    private void playBackType() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.fun_playback)
                .setSingleChoiceItems(mSubTypes, mPbSubType,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                mPbSubType = whichButton;
                                playBackText.setText(mSubTypes[whichButton]);
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Treats any RESULT_OK result as a scan, whatever the request code: switches to mode 0, which
     * shows the serial-number row, and puts the "result" string there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");
            setUIByDevType(0);
            mSNView.setText(scanResult);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed so it does not outlive the activity's window.
        dismissDialog();
        super.onDestroy();
    }
}

/*
 * Lets the user change the account password of a device saved in the local database, whose id
 * arrives as the "deviceId" intent extra. onCreate opens the DBHelper, loads the Device, builds
 * the form and registers a receiver for the disconnect broadcast. The save button checks that the
 * new and confirm fields match, then a worker thread sends the old and new password through
 * AVNetSDK.AV_OperateAccount on the handle held in TeleConfigListActivity.DEVICE. On success the
 * new password is written back to the database and the fields are cleared, and each outcome is
 * shown in an alert run on the UI thread. mState and mDisconnect, guarded by the mStateFlg lock,
 * hold back a disconnect alert that arrives while paused until onResume.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_ModifyPW;
import com.mm.android.avnetsdk.param.AV_IN_OperateAccount;
import com.mm.android.avnetsdk.param.AV_ModifyPW_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_OperateAccount;
import com.mm.android.avnetsdk.param.E_AccountType;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;

/**
 * @ClassName: ModifyPasswordActivity
 * @Description: 修改密码的activity
 */

public class ModifyPasswordActivity extends Activity
{
    
    /**
     * 新密码编辑框
     */
    private EditText mNewEdit;
    
    /**
     * 确认密码编辑框
     */
    private EditText mConfirmEdit;
    
    /**
     * 当前activity的私有handler
     */
    private Handler mHandler = new Handler();
    
    /**
     * 本地保存的设备
     */
    private Device mLocalDevice;
    
    /**
     * 数据库操作的帮助类
     */
    private DBHelper mDBHelper;
    
    /**
     * 设备在本地数据库中的ID
     */
    private int mDeviceId;
    
    /**
     * activity当前状态
     */
    private ActivityState mState;
    /**
     * Mirrors the pause/resume lifecycle so the disconnect receiver can choose between showing its
     * alert at once and leaving it for onResume.
     */
    private enum ActivityState
    {
        Pause,
        Resume
    }
    
    /**
     * 设备是否掉线的标志
     */
    private boolean mDisconnect = false;

    /**
     * 用来控制上面状态的锁 当前activity状态改变的时候，是立即提示还是等到resume的时候
     */
    private byte[] mStateFlg = new byte[1];
    
    /**
     * 用来监听设备断线的广播
     */
    private Broadcast mBroadcast;
    
    /**
     * 旧密码编辑框
     */
    private EditText mOldEdit;
    
    /**
     * 进度风火轮
     */
    private ProgressDialog mProgressDialog;
    
    
    /**
     * Order matters here: the DBHelper must be open before startUP because getLocalDevice queries
     * it, and setContentView must come before initUI because findViewById needs the inflated
     * layout. The receiver registered last is released in clear through unRegister.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mDBHelper = new DBHelper();
        mDBHelper.open(this);
        startUP();
        setContentView(R.layout.modify_password);
        initUI();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApplication.ACTION_INTENT_DISCONNECT);
        mBroadcast=new Broadcast();
        registerReceiver(mBroadcast,intentFilter);
    }
    /**
     * clear may already have run through exit; dismissDialog and unRegister check for null, so on
     * a second run those two steps do nothing.
     */
    protected void onDestroy()
    {
        clear();
        super.onDestroy();
    }
    /**
     * The state is written under the same lock the receiver reads it with, so a broadcast never
     * sees a half-made change.
     */
    protected void onPause()
    {
        synchronized (mStateFlg)
        {
            mState=ActivityState.Pause;
        }
        super.onPause();
    }
    /**
     * A disconnect that arrived while paused only set mDisconnect, so the alert is shown here.
     * exit=true means that pressing confirm closes this screen.
     */
    protected void onResume()
    {
        synchronized (mStateFlg)
        {
            mState=ActivityState.Resume;
            if(mDisconnect)
            {
                showMyDialog(R.string.dev_state_disconnected, true);
            }
        }
        super.onResume();
    }
    /**
     * Back is routed to exit() so resources are released and the reverse slide animation runs.
     * Returning true consumes the key, so the default back handling does not run as well.
     */
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        boolean result;
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            exit();
            result=true;
        }
        else
        {
            result=super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /**
     * 初始化
     * 1.检查初始化情况
     * 2.获取设备
     */
    private void startUP()
    {
        UIUtility.checkInit(this);
        Intent intent = getIntent();
        // A missing extra gives -1. If no stored device matches, mLocalDevice stays null, and
        // modifyPassword then shows the connect-timeout alert and leaves the screen.
        mDeviceId = intent.getIntExtra("deviceId", -1);
        getLocalDevice(mDeviceId);
    }
    
    /**
     * 将资源释放
     * 
     */
    private void clear()
    {
        // Dismisses any progress dialog, closes the database and unregisters the broadcast
        // receiver.
        dismissDialog();
        mDBHelper.close();
        unRegister();
    }
    
    /**
     * 退出
     * 
     */
    private void exit()
    {
        clear();
        finish();
        // Called after finish() so that the back-style slide animation replaces the default
        // transition.
        overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
    }
    
    /**
     * ui初始化
     */
    private void initUI()
    {
        TextView mTitleText = (TextView) findViewById(R.id.title_center);
        mTitleText.setText(R.string.remote_type_account_pwd_modify);
        ImageView btnBack = (ImageView) findViewById(R.id.title_left_image);
        btnBack.setBackgroundResource(R.drawable.title_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exit();
            }
        });
        ImageView title_right = (ImageView) findViewById(R.id.title_right_image);
        title_right.setBackgroundResource(R.drawable.title_save_btn);
        title_right.setVisibility(View.VISIBLE);
        title_right.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                modifyPassword();
            }
        });
        mOldEdit = (EditText) findViewById(R.id.password_old_text);
        mNewEdit = (EditText) findViewById(R.id.password_new_text);
        mConfirmEdit = (EditText) findViewById(R.id.password_confirm_text);
        // Removes the mismatch error mark that modifyPassword puts on the confirm field once focus
        // moves away from it.
        mConfirmEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    mConfirmEdit.setError(null);
                }
            }
        });
    }
    
    /**
     * 从本地数据库获取设备
     * 
     * @param deviceId
     *            设备在本地数据库中的ID
     */
    private void getLocalDevice(final int deviceId)
    {
        mLocalDevice = mDBHelper.getDeviceById(deviceId);
    }
    
    
    /**
     * Only a dialog that is showing is dismissed, and the reference is then cleared, so repeated
     * calls from the worker thread or from clear do nothing.
     */
    private void dismissDialog()
    {
        if (null != mProgressDialog && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * 修改密码
     */
    private void modifyPassword()
    {
        // Both values are trimmed before comparing, so "abc " and "abc" count as equal, and the
        // trimmed value is the one sent and stored.
        final String newPd = mNewEdit.getText().toString().trim();
        final String conPd = mConfirmEdit.getText().toString().trim();
        // On a mismatch nothing is sent: the confirm field shows the error and takes focus.
        if (!newPd.equals(conPd))
        {
            mConfirmEdit.setError(getString(R.string.common_msg_pwd_modify_dif_pwd));
            mConfirmEdit.requestFocus(); 
        }
        else
        {
            // Any earlier dialog is closed before the reference is overwritten. Making the dialog
            // non-cancelable holds the user on it until the worker thread dismisses it.
            dismissDialog();// 关闭等待dialog
            mProgressDialog = ProgressDialog.show(ModifyPasswordActivity.this,getString(R.string.common_msg_wait), getString(R.string.common_msg_save_cfg));
            mProgressDialog.setCancelable(false);
            new Thread()
            {
                @Override
                public void run()
                {
                    // With no stored device there is nothing to update, so the alert uses
                    // exit=true and confirming it closes the screen.
                    if (mLocalDevice == null)
                    {
                        showMyDialog(R.string.common_msg_connect_timeout, true);
                    }
                    else
                    {
                        // A null handle means no live device session is available here, so the
                        // request is not attempted.
                        AV_HANDLE device = TeleConfigListActivity.DEVICE;
                        if (device != null)
                        {
                            AV_IN_OperateAccount inParam = new AV_IN_OperateAccount();
                            AV_OUT_OperateAccount outParam = new AV_OUT_OperateAccount();
                            inParam.accountTpe = E_AccountType.MODIFY_PASSWORD;
                            AV_IN_ModifyPW modify = new AV_IN_ModifyPW();
                            modify.oldPassword = mOldEdit.getText().toString().trim();
                            modify.newPassword = newPd;
                            // checkPassword gets the new value because the two fields have already
                            // been matched locally.
                            modify.checkPassword = newPd;
                            inParam.value = modify;
                            // false means the SDK call itself failed and is reported as a request
                            // timeout; true means the device answered and outParam.errorCode holds
                            // its verdict.
                            boolean ret = AVNetSDK.AV_OperateAccount(device, inParam, outParam);
                            if (ret)
                            {
                                if (outParam.errorCode == AV_ModifyPW_ErrorCode.AV_ModifyPW_OK)
                                {
                                    // The stored record is updated to match the device and then
                                    // reloaded by id, so mLocalDevice reflects what was saved.
                                    mLocalDevice.setPassWord(newPd);
                                    mDBHelper.updateDevice(mLocalDevice);
                                    getLocalDevice(mDeviceId);
                                    refrashUI();
                                }
                                // Every device verdict, success included, is turned into a message
                                // by MsgHelper. exit=false keeps the form open so the user can try
                                // again.
                                int msgId = MsgHelper.instance().getMsg(outParam.errorCode);
                                showMyDialog(msgId, false);
                            }
                            else
                            {
                                showMyDialog(R.string.common_msg_request_timeout, false);
                            }
                            dismissDialog();// 关闭等待dialog
                        }
                        else
                        {
                            showMyDialog(R.string.common_msg_connect_timeout, false);
                            dismissDialog();// 关闭等待dialog
                        }
                    }
                }
            }.start();
        }
    }
    
    /**
     * 以dialog的形式展示一条提示消息
     * 
     * @param resId
     *            信息的资源ID
     * @param exit
     *            如果exit为true user点击“确定”后结束当前activity，否则在原界面重新修改
     */
    private void showMyDialog(final int resId, final boolean exit)
    {
        // Can be called from any thread, because the dialog is built on the UI thread. It is
        // skipped once the activity is finishing, and any exception from show() is logged instead
        // of crashing.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!ModifyPasswordActivity.this.isFinishing())
                {
                    try
                    {
                        new AlertDialog.Builder(ModifyPasswordActivity.this).setTitle(R.string.common_msg_title).setMessage(resId).setCancelable(false).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only alerts created with exit=true close the activity when
                                // confirmed.
                                if (exit)
                                {
                                    exit();
                                }
                            }
                        }).show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * mHandler is created with the activity on the main thread, so posting to it lets the worker
     * thread clear the fields safely on the UI thread.
     */
    private void refrashUI()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mOldEdit.setText("");
                mNewEdit.setText("");
                mConfirmEdit.setText("");
            }
        });
    }
    
    private class Broadcast extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The paused check and the flag write happen under the lock shared with onPause and
            // onResume, so a disconnect is either shown now or picked up on resume, not lost in
            // between. The receiver then unregisters itself, so only the first disconnect is
            // handled.
            if(intent.getAction().equals(MyApplication.ACTION_INTENT_DISCONNECT))
            {
                synchronized (mStateFlg)
                {
                    if (mState == ActivityState.Pause)
                    {
                        mDisconnect = true;
                    }
                    else
                    {
                        showMyDialog(R.string.dev_state_disconnected, true);
                    }
                }
                unRegister();
            }
        }
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * The null check, followed by clearing the field, lets the receiver, exit and onDestroy all
     * call this.
     */
    private void unRegister()
    {
        if (null !=mBroadcast)
        {
            unregisterReceiver(mBroadcast);
            mBroadcast=null;
        }
    }
}

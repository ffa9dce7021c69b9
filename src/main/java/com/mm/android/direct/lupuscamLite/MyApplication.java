/*
 * At process start it configures LogHelper, stores itself for getInstance, sets the login state
 * listener, starts AVNewNetSDK and gives it a LogicControler filled from OEMConfig. As a
 * NetEventListener it turns each device disconnect callback into a broadcast with action
 * "disconnect" that carries the login id, IP and port; ModifyPasswordActivity listens for that
 * action. The reconnect and sub-disconnect callbacks do nothing.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.mm.android.avnewnetsdk.AVNewNetSDK;
import com.mm.android.avnewnetsdk.LogicControler;
import com.mm.android.avnewnetsdk.NetEventListener;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.LoginHandleStateChangeProcessor;

import java.util.ArrayList;

public class MyApplication extends Application implements NetEventListener
{
    private static MyApplication mMyApplication;

	/**
	 * The action string and the extra keys are shared with the receivers that read this broadcast.
	 */
	public static final String ACTION_INTENT_DISCONNECT="disconnect";
	public static final String ACTION_INTENT_LOGINID="loginid";
    public static final String ACTION_INTENT_DEVIP="ip";
    public static final String ACTION_INTENT_DEVPORT="port";
    
    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance()
    {
        return mMyApplication;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        
        LogHelper.setLogMode(false, false, false);
        LogHelper.setLogSavePath(Environment.getExternalStorageDirectory().getPath() + "/" + "log" + "/");
        ArrayList<String> filterTagList = new ArrayList<String>();
        filterTagList.add("startRealPlay");
        LogHelper.setFilterTagList(filterTagList);
        
        mMyApplication = this;
        
        LoginHandleManager.instance().setLoginHandleStateChangeListener(LoginHandleStateChangeProcessor.instance());
        
        //初始化
        AVNewNetSDK.AV_Init(this);
        
        // The strings are copied into the controller at this point, so later OEMConfig setters do
        // not change what the SDK was given.
        OEMConfig oemConfig = OEMConfig.instance();
        LogicControler logicControler = new LogicControler();
        logicControler.oemString = oemConfig.getOemString();
        logicControler.identifier = oemConfig.getIdentifier();// OEMID
        logicControler.isIdentifier = oemConfig.getIsIdentifier();
        AVNewNetSDK.AV_SetLogicControler(logicControler);
    }
    

    @Override
    public void onDisConnect(long lLoginID, String pchDVRIP, int nDVRPort)
    {
        // Receivers registered for ACTION_INTENT_DISCONNECT get the login id as a long, the IP as
        // a String and the port as an int.
        Intent mIntent = new Intent(ACTION_INTENT_DISCONNECT);
        mIntent.putExtra(ACTION_INTENT_LOGINID, lLoginID);
        mIntent.putExtra(ACTION_INTENT_DEVIP, pchDVRIP);
        mIntent.putExtra(ACTION_INTENT_DEVPORT, nDVRPort);
        sendBroadcast(mIntent);
    }

    @Override
    public void onReConnect(long lLoginID, String pchDVRIP, int nDVRPort)
    {
        
    }

    @Override
    public void onSubDisConnect(int emInterfaceType, boolean bOnline, long lOperateHandle, long lLoginID)
    {
        
    }

}

/*
 * Registers itself with AVNewNetSDK.AV_Init at process start. A device disconnect callback becomes
 * a broadcast with the action "disconnect", carrying the login ID, device IP and port as extras,
 * while the reconnect and sub-connection callbacks do nothing. getTopActivity reads the context
 * saved in onCreate, so it works only after that has run.
 */
package com.mm.android.avnewnetsdk.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.mm.android.avnewnetsdk.AVNewNetSDK;
import com.mm.android.avnewnetsdk.NetEventListener;

import java.util.List;

public class MyApplication extends Application implements NetEventListener {
    public static final String ACTION_INTENT_DISCONNECT = "disconnect";
    public static final String ACTION_INTENT_LOGINID = "loginid";
    public static final String ACTION_INTENT_DEVIP = "ip";
    public static final String ACTION_INTENT_DEVPORT = "port";

    private static Context mContext;

    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        AVNewNetSDK.AV_Init(this);
    }

    public void onDisConnect(long lLoginID, String pchDVRIP, int nDVRPort) {
        Intent intent = new Intent(ACTION_INTENT_DISCONNECT);
        intent.putExtra(ACTION_INTENT_LOGINID, lLoginID);
        intent.putExtra(ACTION_INTENT_DEVIP, pchDVRIP);
        intent.putExtra(ACTION_INTENT_DEVPORT, nDVRPort);
        sendBroadcast(intent);
    }

    public void onReConnect(long lLoginID, String pchDVRIP, int nDVRPort) {

    }

    public void onSubDisConnect(int emInterfaceType, boolean bOnline, long lOperateHandle, long lLoginID) {

    }

    public static String getTopActivity() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost running task is requested; a null list yields null, and otherwise that
        // task's top activity component is returned as a string.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);

        if (runningTaskInfos == null) {
            return null;
        }
        return (runningTaskInfos.get(0).topActivity).toString();
    }
}

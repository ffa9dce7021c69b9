/*
 * Central singleton for the SDK. It holds one instance of each function module and hands them out
 * through getters. startup() brings up the TPObject network library and a drive thread that runs a
 * heartbeat over the device module every two seconds. A separate background thread sets up two
 * proxy clients. cleanup() undoes this in reverse and waits for the threads. Error codes are
 * stored per calling thread through setLastError/getLastError.
 */
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.accesscontrol.CAccessControlFuncMdl;
import com.mm.android.avnetsdk.module.alarmSubscibe.CAlarmSubscibeFuncMdl;
import com.mm.android.avnetsdk.module.capturePicture.CCaptureFuncMdl;
import com.mm.android.avnetsdk.module.config.CConfigFuncMdl;
import com.mm.android.avnetsdk.module.control.CControlFuncMdl;
import com.mm.android.avnetsdk.module.device.CDeviceFuncMdl;
import com.mm.android.avnetsdk.module.devicesearch.CDeviceSearchMdl;
import com.mm.android.avnetsdk.module.iocontrol.CIOControlFuncMdl;
import com.mm.android.avnetsdk.module.playback.CPlayBackFuncMdl;
import com.mm.android.avnetsdk.module.push.CPushFuncMdl;
import com.mm.android.avnetsdk.module.realplay.CRealPlayFuncMdl;
import com.mm.android.avnetsdk.module.remotedevice.CRemoteDeviceFuncMdl;
import com.mm.android.avnetsdk.module.sysOperation.CsysOperationFuncMdl;
import com.mm.android.avnetsdk.module.sysinfo.CSysInfoMdl;
import com.mm.android.avnetsdk.module.talk.CTalkFuncMdl;
import com.mm.android.avnetsdk.module.userinfo.CUserInfoFuncMdl;
import com.mm.android.avnetsdk.param.AV_IN_NetParam;
import com.mm.android.avnewnetsdk.LogicControler;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.ddns.ProxyClient;
import com.mm.android.dhproxy.client.DHProxyClient;
import com.mm.android.tplayer.TPObject;
import com.vveye.T2u;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runnable so that the drive thread created in startup() runs this object's run() heartbeat loop.
 */
public class CManager implements Runnable {
    private static final String P2P_SERVER_CHINA = "p2p-china.example";
    private static final String P2P_SERVER_OVERSEAS="p2p-overseas.example";
    private static final String VV_SERVER = "vv-server.example";
    /**
     * Created lazily on the first instance() call and kept for the life of the process.
     */
    private static CManager m_instance = null;

    private boolean m_bInit = false;
    /**
     * Keyed by thread id, so each caller reads only the code set on its own thread. getLastError
     * removes the entry as it reads it.
     */
    private HashMap<Long, Integer> m_lastErrorMap = new HashMap<Long, Integer>();

    /**
     * Polled by run() between sleeps; cleanup() sets it to true before joining the drive thread.
     */
    private boolean m_bExit = false;
    private Thread m_driveThread = null;

    private CRealPlayFuncMdl m_realplayMdl = new CRealPlayFuncMdl();
    private CPlayBackFuncMdl m_playbackMdl = new CPlayBackFuncMdl();
    private CTalkFuncMdl m_talkMdl = new CTalkFuncMdl();
    private CDeviceFuncMdl m_deviceMdl = new CDeviceFuncMdl();
    private CConfigFuncMdl m_configMdl = new CConfigFuncMdl();
    private CControlFuncMdl m_ctrlMdl = new CControlFuncMdl();
    private CPushFuncMdl m_pushMdl = new CPushFuncMdl();
    private CSysInfoMdl m_sysInfoMdl = new CSysInfoMdl();
    private CUserInfoFuncMdl m_userInfoMdl = new CUserInfoFuncMdl();
    private CIOControlFuncMdl m_ioConMdl = new CIOControlFuncMdl();
    private CAlarmSubscibeFuncMdl m_alarmMdl = new CAlarmSubscibeFuncMdl();
    private CCaptureFuncMdl m_captureMdl = new CCaptureFuncMdl();
    private LogicControler logicControler = new LogicControler();
    private CDeviceSearchMdl m_deviceSearchMdl = new CDeviceSearchMdl();
    private CsysOperationFuncMdl m_sysCsysOperationFuncMdl = new CsysOperationFuncMdl();
    private CAccessControlFuncMdl m_accessControl = new CAccessControlFuncMdl();
    private CRemoteDeviceFuncMdl m_remoteDeviceMdl = new CRemoteDeviceFuncMdl();
    /**
     * Keys are the proxy types, 1 for the China server and 2 for the overseas server. The map is
     * filled by startup's background thread and emptied by cleanup().
     */
    private Map<Integer,ProxyClient> mProxyClientMap = new HashMap<>();

    private AV_IN_NetParam m_netParam = new AV_IN_NetParam();

    public static CManager instance() {
        if (m_instance == null)
            m_instance = new CManager();

        return m_instance;
    }

    public boolean getInit() {
        return m_bInit;
    }

    /**
     * Returns true only when this call brings the manager up. It returns false when the manager is
     * already initialized or when TPObject.startup fails. Proxy setup runs on its own thread and
     * does not affect the result, so the proxy map can still be empty right after this returns.
     */
    public boolean startup() {
        if (!m_bInit) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 1: China proxy server, 2: overseas proxy server
                    ProxyClient clientChina = new ProxyClient(1,new DHProxyClient());
                    mProxyClientMap.put(1,clientChina);
                    ProxyClient clientOverseas = new ProxyClient(2,new DHProxyClient());
                    mProxyClientMap.put(2,clientOverseas);
                    initDahuaProxy(clientChina);
                    initDahuaProxy(clientOverseas);

                }
            }).start();

            // A negative result counts as failure: no drive thread is started and m_bInit stays
            // false.
            int nRet = TPObject.startup(1);
            if (nRet < 0) {
                LogHelper.d("init", "----> 初始化网络库失败", new Throwable().getStackTrace()[0]);
            } else {
                LogHelper.d("init", "----> 初始化网络库成功", new Throwable().getStackTrace()[0]);
                // cleanup() sets this to null, so each new startup creates a fresh Thread; a
                // Thread object cannot be started twice.
                if (m_driveThread == null) {
                    m_driveThread = new Thread(this);
                }
                m_bExit = false;
                m_driveThread.start();
                m_bInit = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the host for the client's type and takes its first IPv4 address. It then
     * initializes the client on port 8800 and stores the outcome with setInit. The result is false
     * if the host is unknown or has no IPv4 address.
     */
    public boolean initDahuaProxy(ProxyClient proxyClient) {
         boolean ret = false;
         String strP2P_Server = "203.0.113.10";
         boolean GetIpOK = false;
         String server = P2P_SERVER_CHINA;

         // Any type other than 1 or 2 keeps the China host set above.
         switch (proxyClient.getType())
         {
             case 1:
                 server = P2P_SERVER_CHINA;
                 break;
             case 2:
                 server = P2P_SERVER_OVERSEAS;
                 break;
             default:
                 break;
         }

         try {
             InetAddress[] x = InetAddress.getAllByName(server);
             // use the first IPv4 address of the server
             for (int i = 0; i < x.length; i++) {
                 if (x[i] instanceof Inet4Address) {
                     strP2P_Server = x[i].getHostAddress();
                     GetIpOK = true;
                     break;
                 }
             }

             // If the host resolves only to IPv6 addresses, the client is never initialized and
             // setInit is not called.
             if (GetIpOK == false ) {
                 return false;
             }
             boolean init = proxyClient.getProxyClient().init(strP2P_Server,8800,"YOUR_PROXY_KEY");
             proxyClient.setInit(init);
             ret = init;
         } catch (UnknownHostException e) {
             e.printStackTrace();
         }
         return ret;
     }

    /**
     * Does nothing unless startup() succeeded.
     */
    public void cleanup() {
        if (m_bInit) {
            // T2u.Exit runs on its own thread, and the join below waits for it at most 3000 ms.
            Thread t = new Thread() {
                @Override
                public void run() {
                    T2u.Exit();
                }
            };
            t.start();

            Iterator<Map.Entry<Integer, ProxyClient>> iterator = mProxyClientMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Integer, ProxyClient> entry = iterator.next();
                entry.getValue().getProxyClient().exit();
            }
            mProxyClientMap.clear();
            TPObject.cleanup();
            // Set after the library cleanup. The join below can wait up to one 2-second sleep plus
            // a heartbeat before run() sees the flag.
            m_bExit = true;
            try {
                t.join(3000);
                m_driveThread.join();
                m_driveThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_bInit = false;
        }
    }

    /**
     * Synchronized together with getLastError because the shared HashMap is not thread-safe. A new
     * code replaces any unread one for the same thread.
     */
    public synchronized void setLastError(int nErr) {
        m_lastErrorMap.put(Thread.currentThread().getId(), nErr);
    }

    /**
     * Maps an F6 error code to an SDK code. 1 becomes -1; 2, 3 and 4 become the AVNetSDK
     * illegal-parameter, cannot-set-now and no-permission codes; any other value, such as 0 or 5,
     * becomes -2.
     */
    public int translateErrorForF6(int f6ErrorCode) {
        int ret = 0;

        switch (f6ErrorCode) {
        case 1:
            ret = -1;
            break;
        case 2:	// 非法参数
            ret = AVNetSDK.AV_Illegal_Param;
            break;
        case 3:			// 当前不能设置
            ret = AVNetSDK.AV_CAN_NOT_SET_NOW;
            break;
        case 4:			// 越权操作
            ret = AVNetSDK.AV_NO_PERMISSION;
            break;
        default:
            ret = -2;
            break;
        }

        return ret;
    }

    /**
     * Returns 0 when nothing is recorded for this thread. Because reading clears the entry, a
     * second call in a row also returns 0.
     */
    public synchronized int getLastError() {
        Integer ret = 0;
        Long threadID = Thread.currentThread().getId();
        if (m_lastErrorMap.containsKey(threadID)) {
            ret = m_lastErrorMap.get(threadID);
            m_lastErrorMap.remove(threadID);
        }
        return ret;
    }

    public CRealPlayFuncMdl getReaplayMdl() {
        return m_realplayMdl;
    }

    public CPlayBackFuncMdl getPlaybakMdl() {
        return m_playbackMdl;
    }

    public CTalkFuncMdl getTalkMdl() {
        return m_talkMdl;
    }

    public CDeviceFuncMdl getDeviceMdl() {
        return m_deviceMdl;
    }

    public CConfigFuncMdl getConfigMdl() {
        return m_configMdl;
    }

    public CPushFuncMdl getPushMdl() { return m_pushMdl;}

    public CControlFuncMdl getCtrlMdl() {
        return m_ctrlMdl;
    }

    public CSysInfoMdl getSysInfoMdl() {
        return m_sysInfoMdl;
    }

    public CUserInfoFuncMdl getUserInfoMdl() { return m_userInfoMdl;}

    public CIOControlFuncMdl getIOCtrMdl() {return m_ioConMdl;}

    public CAlarmSubscibeFuncMdl getAlarmMdl() {return m_alarmMdl;}

    public CCaptureFuncMdl getCaptureMdl() {return m_captureMdl;}

    public CDeviceSearchMdl getDeviceSearchMdl() {return m_deviceSearchMdl;}

    public CAccessControlFuncMdl getAccessControlMdl() {return m_accessControl;}

    public CRemoteDeviceFuncMdl getRemoteDeviceFuncMdl(){return m_remoteDeviceMdl;}

    /**
     * Returns null for a type not in the map, for example before startup's background thread has
     * added it or after cleanup().
     */
    public ProxyClient getProxyClientByType(int type){
       return mProxyClientMap.get(type);
    }

    /**
     * Replaces the stored reference and always returns 0.
     */
    public int setNetWorkParam(AV_IN_NetParam netParam){
        m_netParam = netParam;
        return  0;
    }

    public CsysOperationFuncMdl getSysCsysOperationFuncMdl() {
        return m_sysCsysOperationFuncMdl;
    }

    public AV_IN_NetParam getNetWorkParam(){
        return m_netParam;
    }

    public void setLogicControler(LogicControler logicControler) {
        this.logicControler = logicControler;
    }

    public LogicControler getLogicControler() {
        return logicControler;
    }

    /**
     * Sleeps before each heartbeat, so the first allHeartBeat happens about two seconds after
     * start. The exit flag is checked only once per cycle.
     */
    @Override
    public void run() {
        while (!m_bExit) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            m_deviceMdl.allHeartBeat();
        }
    }
}

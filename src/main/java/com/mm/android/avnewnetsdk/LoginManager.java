package com.mm.android.avnewnetsdk;

import android.os.SystemClock;
import android.util.Log;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.SDKDEV_SYSTEM_ATTR_CFG;
import com.mm.android.ddns.DDNSDevice;
import com.mm.android.ddns.DDNSHelper;
import com.mm.android.ddns.ProxyClient;
import com.mm.android.avnewnetsdk.param.AV_IN_GetDevConfig;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetDevConfig;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.dhproxy.client.DHProxyClient;
import com.vveye.T2u;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginManager {
    private static final String P2P_SERVER_CHINA = "cn.p2p-cloud.example";
    private static final String P2P_SERVER_OVERSEAS = "intl.p2p-cloud.example";
    private static final String VV_SERVER = "vv.cloud.example";

    /**
     * Lazily created single instance; instance() creates it on the first call and returns the same
     * object afterwards.
     */
    private static LoginManager mManager;
    private boolean mIsInit = false;
    private LogicControler mLogicControler = null;
    /**
     * Proxy clients keyed by type: initDahuaProxy gives key 1 the China domain and key 2 the
     * overseas domain. The map is filled only by the thread that startup launches.
     */
    private Map<Integer, ProxyClient> mProxyClientMap = new HashMap<Integer, ProxyClient>();

    public static LoginManager instance() {
        if (mManager == null) {
            mManager = new LoginManager();
            return mManager;
        }
        return mManager;
    }

    public boolean getInit() {
        return mIsInit;
    }

    public void setLogicControler(LogicControler aLogicContronler) {
        mLogicControler = aLogicContronler;
    }

    /**
     * Returns true on the first call and false on every later one. mIsInit is set as soon as the
     * thread starts, so the map can still be empty for a short time after startup returns.
     */
    public boolean startup() {
        boolean blRet = true;
        if (!mIsInit) {
            //启动时就初始化国内和国际的代理服务器
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ProxyClient chinaClient = new ProxyClient(1, new DHProxyClient());
                    mProxyClientMap.put(1, chinaClient);
                    ProxyClient overseasClient = new ProxyClient(2, new DHProxyClient());
                    mProxyClientMap.put(2, overseasClient);
                    initDahuaProxy(chinaClient);
                    initDahuaProxy(overseasClient);
                }
            }).start();
            mIsInit = true;
        } else {
            blRet = false;
        }
        return blRet;
    }

    /**
     * Resolves the server domain for the client's type (1 China, 2 overseas, anything else keeps
     * the China default), takes the first IPv4 address found, and initialises the proxy client on
     * port 8800. It returns false without calling setInit when no IPv4 address exists or the name
     * cannot be resolved.
     */
    public boolean initDahuaProxy(ProxyClient proxyClient) {
        boolean blRet = false;
        String domain = "cn.p2p-cloud.example";
        String ip = "203.0.113.10";
        switch (proxyClient.getType()) {
            case 1:
                domain = P2P_SERVER_CHINA;
                break;
            case 2:
                domain = P2P_SERVER_OVERSEAS;
                break;
        }
        try {
            InetAddress[] addrs = InetAddress.getAllByName(domain);
            boolean isV4 = false;
            for (int i = 0; i < addrs.length; i++) {
                if (addrs[i] instanceof Inet4Address) {
                    ip = addrs[i].getHostAddress();
                    isV4 = true;
                    break;
                }
            }
            if (!isV4) {
                return false;
            }
            blRet = proxyClient.getProxyClient().init(ip, 8800, "PROXY_KEY_PLACEHOLDER");
            // Recording the result lets connectByDH skip initialising again a client that already
            // succeeded.
            proxyClient.setInit(blRet);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return blRet;
    }

    /**
     * 登录入口
     */
    public long login(AV_IN_Login refInParam, AV_OUT_Login refOutParam) {

        long nLoginID = 0;

        if (null == refInParam) {
            refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
            return 0;
        }

        // Set before the switch so that the default path reports the caller's type unchanged; the
        // proxy path overwrites it.
        refOutParam.nDeviceType = refInParam.deviceType;

        switch (refInParam.deviceType) {
            case 1:
            case 2:
                DDNSDevice ddnsDevice = DDNSHelper.getInstance().getDeviceByDomainName(refInParam.strDevIP);
                if (ddnsDevice == null) {
                    refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
                    return 0;
                }
                refInParam.nDevPort = ddnsDevice.port;
                break;
            case 0:
            case 4:
                // For types 0 and 4, strDevIP holds a serial number that is looked up per type,
                // and the record's p2pType picks the proxy. A value of 1 uses the overseas client
                // and reports type 0; 2 uses the China client and reports type 4. Any other
                // non-zero value leaves bindPort at 0 and fails with a connect error.
                ddnsDevice = DDNSHelper.getInstance().getDeviceBySequence(refInParam.deviceType, refInParam.strDevIP);
                if (ddnsDevice == null) {
                    refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
                    return 0;
                }
                int bindPort = 0;
                int deviceType = 0;
                if (ddnsDevice.p2pType == 0) {
                    refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
                    return 0;
                } else if (ddnsDevice.p2pType == 1) {/*p2p代理，大华海外-连接获取绑定端口*/
                    ProxyClient proxyClient = mProxyClientMap.get(2);
                    bindPort = connectByDH(proxyClient, ddnsDevice.devSequence, ddnsDevice.port);
                    deviceType = 0;
                } else if (ddnsDevice.p2pType == 2) {/*p2p代理，大华国内-连接获取绑定端口*/
                    ProxyClient proxyClient = mProxyClientMap.get(1);
                    bindPort = connectByDH(proxyClient, ddnsDevice.devSequence, ddnsDevice.port);
                    deviceType = 4;
                }

                // A positive bind port is the local end of the tunnel, so the SDK connects to the
                // loopback address on that port instead of the device.
                if (bindPort > 0) {
                    refInParam.strDevIP = "127.0.0.1";
                    refInParam.nDevPort = bindPort;
                    refOutParam.nDeviceType = deviceType;
                    break;
                } else {
                    refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
                    return 0;
                }
            // Any other type, such as 3, logs in directly with the caller's address and port.
            default:
                break;
        }
        NET_DEVICEINFO deviceInfo = new NET_DEVICEINFO();
        Integer error = new Integer(0);
        // A non-zero ID means logged in.
        nLoginID = INetSDK.LoginEx(refInParam.strDevIP, refInParam.nDevPort, refInParam.strUsername, refInParam.strPassword, 20, null, deviceInfo, error);
        if (nLoginID == 0) {
            // The Integer holder cannot carry the code back, so the SDK is asked for it.
            refOutParam.emErrorCode = INetSDK.GetLoginError();
        }
        if (nLoginID != 0) {
            // A device that fails the filter is logged out at once, so no session stays open while
            // 0 is returned.
            boolean bFiltrate = filtrateDevice(nLoginID, deviceInfo);
            if (bFiltrate) {
                refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Wrong_NoSupport;
                logout(nLoginID);
                nLoginID = 0;
            }
        }

        return nLoginID;
    }

    public boolean logout(long lLoginID) {
        boolean blRet = false;
        blRet = INetSDK.Logout(lLoginID);
        return blRet;
    }

    /*大华P2P-连接获取绑定端口*/
    private int connectByDH(ProxyClient proxyClient, String szSn, int remotePort) {
        // Returns a local port tunnelled to the device, or -1. It first waits for proxy status 3
        // (11 checks 200 ms apart, about 2.2 s), then for the serial to be found (7 queries 500 ms
        // apart). It then makes up to 10 addPort attempts, each polled up to 20 times a second
        // apart: status 1 returns the port, status 2 abandons it, and an abandoned or timed-out
        // port is deleted before the next attempt.
        int nRet = -1;
        // A fixed locale keeps the upper-casing independent of the device language, whose rules
        // can change letters such as i.
        szSn = szSn.toUpperCase(java.util.Locale.US);

        // A client whose initialisation at startup failed is tried again here on every call.
        if (!proxyClient.isInit()) {
            boolean isInit = initDahuaProxy(proxyClient);
            if (!isInit)
                return nRet;
        }

        DHProxyClient proxyClientClient = proxyClient.getProxyClient();
        int nTry = 0;
        boolean bDetectOK = false;

        while (true) {
            int nStatus = proxyClientClient.status();
            if (nStatus == 3) {
                bDetectOK = true;
                break;
            }
            SystemClock.sleep(200);
            if (++nTry > 10)
                break;
        }

        if (bDetectOK) {
            int nQueryOK = 0;
            nTry = 0;
            while (true) {
                if (proxyClientClient.query(szSn) == 1) {
                    nQueryOK = 1;
                    break;
                }
                SystemClock.sleep(500);
                if (++nTry > 6)
                    break;
            }
            if (nQueryOK == 1) {
                for (nTry = 0; nTry < 10; ++nTry) {
                    int nPort = proxyClientClient.addPort(szSn, remotePort, 0);
                    for (int nTry2 = 0; nTry2 < 20; ++nTry2) {
                        int nPortStatus = proxyClientClient.portStatus(nPort);
                        if (nPortStatus == 2)
                            break;
                        if (nPortStatus == 1) {
                            nRet = nPort;
                            return nRet;
                        }
                        SystemClock.sleep(1000);
                    }
                    proxyClientClient.delPort(nPort);
                }
            }
        }
        return nRet;
    }

    /*VV-连接获取绑定端口*/
    private int connectByVV(String szSn, int remotePort) {
        // Follows the same steps through the T2u calls. It makes up to 5 status checks a second
        // apart, waiting for 1, then one query, then one AddPort polled up to 20 times a second
        // apart before the port is deleted and -1 returned. A non-positive AddPort result is
        // passed back as is, and -1 is returned when the status or the query fails.
        int nRet = -1;
        szSn = szSn.toUpperCase(java.util.Locale.US);

        int nRets = -1;
        int nTry = 5;
        int nSleepTime = 1000;
        for (int i = 0; i < nTry; i++) {
            nRets = T2u.Status();
            Log.d("VV", "ret = " + nRets);
            if (nRets == 1) {
                break;
            } else {
                try {
                    Thread.sleep(nSleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (nRets == 1) {
            if (T2u.Query(szSn) == 1) {
                // The char casts keep the low 16 bits, which covers the whole port range 0 to
                // 65535; for example, 37777 passes unchanged.
                nRet = T2u.AddPort(szSn, (char) remotePort, (char) 0);
                if (nRet <= 0) {
                    return nRet;
                }

                int nTest = 1;
                while (T2u.PortStatus((char) nRet) != 1) {
                    if (nTest > 20) {
                        T2u.DelPort((char) nRet);
                        return -1;
                    }
                    nTest++;
                    SystemClock.sleep(1000);
                }
            }
        }

        return nRet;
    }


    /**
     * Returns true, meaning reject the device, only when a logic controller is set, its identifier
     * is not "KL", and reading the system attribute config (command 1, channel 0) fails; a
     * successful read never filters.
     */
    private boolean filtrateDevice(long nLoginID, NET_DEVICEINFO deviceInfo) {
        boolean bIsFilter = true;
        if (null == mLogicControler) {
            bIsFilter = false;
            return bIsFilter;
        }
        String strIdentifier = mLogicControler.identifier;
        if ("KL".equals(strIdentifier)) {
            bIsFilter = false;
            return bIsFilter;
        }
        AV_IN_GetDevConfig inParams = new AV_IN_GetDevConfig();
        inParams.nCommand = 1;
        inParams.nChannelID = 0;
        AV_OUT_GetDevConfig outParams = new AV_OUT_GetDevConfig();
        outParams.outData = new SDKDEV_SYSTEM_ATTR_CFG();

        boolean nRet = AVNewNetSDK.AV_GetDevConfig(nLoginID, inParams, outParams);
        if (nRet) {
            String strDevType = ((SDKDEV_SYSTEM_ATTR_CFG) outParams.outData).szDevType.toString();
            //读取到设备属性后，任何设备类型都不过滤
            bIsFilter = false;
        }
        return bIsFilter;
    }
}

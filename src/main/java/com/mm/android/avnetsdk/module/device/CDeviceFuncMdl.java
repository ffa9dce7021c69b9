/*
 * Logs in to network video devices and keeps the set of logged-in devices. login first resolves
 * some device types through a DDNS lookup; for types 0 and 4 it also opens a local port through a
 * peer-to-peer proxy client, so the later connection goes to 127.0.0.1. loginDevice then connects
 * the main socket and sends a login request, resending it as an MD5 digest when the device asks
 * for one. addDevice queries system info and media capability, opens sub-connections for protocol
 * version 5 and puts the device in a shared list. logout, containDevice and allHeartBeat work on
 * that same list, and every access to it synchronizes on it.
 */
package com.mm.android.avnetsdk.module.device;

import android.os.SystemClock;
import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.ParamHelper;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.HeartBeatRequest;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.LoginRequest;
import com.mm.android.avnetsdk.protocolstack.LoginResponse;
import com.mm.android.avnetsdk.protocolstack.LogoutRequest;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.SubConnRegRequest;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;
import com.mm.android.avnetsdk.utilty.MD5Helper;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.ddns.DDNSDevice;
import com.mm.android.ddns.DDNSHelper;
import com.mm.android.ddns.ProxyClient;
import com.mm.android.dhproxy.client.DHProxyClient;
import com.mm.android.tplayer.ITPListener;
import com.vveye.T2u;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Each CDevice returned from login is the AV_HANDLE callers pass back to logout and containDevice.
 */
public class CDeviceFuncMdl extends CFuncMdl {
    /**
     * Result code that, when it comes with a login response marked successful, makes loginDevice
     * resend the credentials as an MD5 digest.
     */
    private static final int MD5ERRORCODE = 13;
    /**
     * Holds every device that got through addDevice. logout checks membership here, so logging out
     * the same handle a second time sets AV_DEV_HAVE_LOGOUT instead of sending another request.
     */
    private List<CDevice> m_allDevice = new LinkedList<CDevice>();
    /**
     * Returns the new device handle, or null with refOutParam.emErrorCode set. refInParam is
     * changed in place: for types 0 and 4 strDevIP and nDevPort become the local proxy address,
     * and for types 1 and 2 nDevPort becomes the port from the DDNS record.
     */
    public AV_HANDLE login(AV_IN_Login refInParam, AV_OUT_Login refOutParam) {
        CDevice retDev = null;
        boolean bFiltrate = false;
        if (refInParam == null) {
            //参数不合法
            refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return retDev;
        }
        LogHelper.d("login", "开始登录，登录信息：" + refInParam.toString(),
                new Throwable().getStackTrace()[0]);

        // Saved before the switch because strDevIP may be overwritten with the loopback address;
        // the value is later stored on the device with setDeviceCode.
        String deviceCode = refInParam.strDevIP;
        // Stays -1 unless a proxy port is opened.
        int p2pType = -1;
        refOutParam.nDeviceType = refInParam.deviceType;
        // nPort is the local proxy port and port is the port the caller asked for. For types 0 and
        // 4 both go into setM_PortMap, e.g. a request for 37777 forwarded through local port 5000
        // gives setM_PortMap(37777, 5000).
        int nPort = 0;
        int port = refInParam.nDevPort;
        int nType = refInParam.deviceType;
        // Device types other than 0, 1, 2 and 4 skip the switch and connect straight to the given
        // address and port.
        switch (refInParam.deviceType) {
            case 0:
            case 4: {
                DDNSDevice device = DDNSHelper.getInstance()
                        .getDeviceBySequence(refInParam.deviceType,
                                refInParam.strDevIP);
                // A missing DDNS record and a p2pType of 0 both end the same way: a Connect error
                // and no handle.
                if (device == null) {
                    refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
                    return retDev;
                } else if (device.p2pType == 0) {
                    refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
                    return retDev;
                }
                // p2pType 1 uses proxy client type 2 and reports device type 0, and p2pType 2 uses
                // client type 1 and reports type 4. Any other p2pType leaves nPort at 0, which the
                // check below treats as a failure.
                if (device.p2pType == 1) {
                    ProxyClient aClient = CManager.instance()
                            .getProxyClientByType(2);
                    nPort = connectByDH(aClient, device.devSequence, device.port);
                    nType = 0;
                } else if (device.p2pType == 2) {
                    ProxyClient aClient = CManager.instance()
                            .getProxyClientByType(1);
                    nPort = connectByDH(aClient, device.devSequence, device.port);
                    nType = 4;
                }
                // Once a port is open, the input is redirected so loginDevice connects to the
                // forwarded port on loopback rather than to the device code.
                if (nPort > 0) {
                    p2pType = device.p2pType;
                    refInParam.strDevIP = "127.0.0.1";
                    refInParam.nDevPort = nPort;
                    refOutParam.nDeviceType = nType;
                } else {
                    //打开代理端口失败，返回失败。
                    refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
                    return retDev;
                }
            }
            break;
            case 1:
            case 2: {
                // Types 1 and 2 are looked up by domain name and take only the port from the DDNS
                // record; strDevIP is kept as given.
                DDNSDevice device = DDNSHelper.getInstance()
                        .getDeviceByDomainName(refInParam.strDevIP);
                if (device == null) {
                    refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
                    return retDev;
                }
                refInParam.nDevPort = device.port;
                refOutParam.nDeviceType = refInParam.deviceType;
            }
            break;

        }
        retDev = this.loginDevice(refInParam, refOutParam);

        // A rejected device has already been logged in and added to the list, so it is logged out
        // to send the logout request, close its sockets and drop it from the list before null is
        // returned.
        if (retDev != null) {
            Log.d("Login", "filtrateDevice");
            bFiltrate = filtrateDevice(retDev);
            if (bFiltrate) {
                LogHelper.d("login", "----> 不支持的设备",
                        new Throwable().getStackTrace()[0]);
                //不支持的设备
                refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Wrong_NoSupport;
                logout(retDev);
                return null;
            } else {
                LogHelper.d("login", "----> 登录成功",
                        new Throwable().getStackTrace()[0]);
            }
        }

        // The P2P type, the original device code and the port map are attached only to handles
        // that passed the filter.
        if (retDev != null) {
            retDev.setP2PType(p2pType);
            retDev.setDeviceCode(deviceCode);
            if (refInParam.deviceType == 0 || refInParam.deviceType == 4) {
                retDev.setM_PortMap(port, nPort);
            }
        }
        return retDev;
    }

    /**
     * Wraps the three-argument overload with a fresh LoginResponse so that its device info,
     * quick-config flag and result code are still available to addDevice. If addDevice fails it
     * has already cleaned the device, and null is returned.
     */
    private CDevice loginDevice(AV_IN_Login refInParam, AV_OUT_Login refOutParam) {
        LoginResponse lp = new LoginResponse();
        CDevice dev = this.loginDevice(refInParam, refOutParam, lp);
        if (dev == null) {
            return null;
        }

        Afk_dvrdevice_info info = lp.getM_stuDevInfo();
        info.mBCloud = refInParam.bCloudLogin;
        dev.updateDeviceInfo(info, refInParam.strDevIP,
                refInParam.nDevPort,
                refInParam.strUsername,
                refInParam.strPassword);
        boolean bAdd = addDevice(dev, refInParam, refOutParam, info, lp);
        if (!bAdd) {
            dev = null;
        }

        return dev;
    }

    /**
     * Returns true to reject the device. Only types whose szDevType contains DVR or NVR are
     * checked. With identifier KL every device passes. Otherwise system info type 8 is read as a
     * version string: if it contains KL the device is rejected, and identifier DH accepts. If
     * isIdentifier parses as true, the device passes only when its version contains the
     * identifier. A failed query, or an isIdentifier that is not true, lets the device pass.
     */
    private boolean filtrateDevice(AV_HANDLE login) {
        String identifier = null;
        String isIdentifier = null;
        boolean bFiltrate = false;

        CDevice device = ((CDevice) login);
        LogHelper.d("login", "----> szDevType:" + device.getDevInfo().szDevType,
                new Throwable().getStackTrace()[0]);
        if (device.getDevInfo().szDevType.contains("DVR") || device.getDevInfo().szDevType.contains("NVR")) {


            identifier = CManager.instance().getLogicControler().identifier;
            if ("KL".equals(identifier)) {
                return false;
            }


            AV_IN_SysInfo kInParam = new AV_IN_SysInfo();
            AV_OUT_SysInfo kOutParam = new AV_OUT_SysInfo();

            kInParam.nType = 8;
            boolean kVersion = CManager.instance().getSysInfoMdl()
                    .getSystemInfo(login, kInParam, kOutParam);

            if (kVersion) {
                String deviceVersionString = (String) kOutParam.val;

                if (deviceVersionString.contains("KL")) {
                    return true;
                } else if ("DH".equals(identifier)) {
                    return false;
                } else {
                    isIdentifier = CManager.instance().getLogicControler().isIdentifier;
                    boolean identifierProject = Boolean.parseBoolean(isIdentifier);
                    if (identifierProject) {
                        if (deviceVersionString.contains(identifier)) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }

        return bFiltrate;
    }

    /**
     * Returns a local port opened by the proxy, or -1. It first waits for client status 3,
     * checking up to 11 times 200 ms apart. It then queries the sequence up to 7 times 500 ms
     * apart until the query returns 1. Last it makes up to 10 addPort attempts. Each attempt polls
     * portStatus up to 20 times a second apart: status 1 returns the port, status 2 abandons that
     * attempt early, and a failed port is deleted before the next attempt.
     */
    private int connectByDH(ProxyClient vClient, String sequence, int nRemotePort) {
        // Upper-casing with Locale.US keeps the sequence the same whatever the default locale is;
        // a Turkish locale, for instance, would map the letter i differently.
        sequence = sequence.toUpperCase(Locale.US);
        int nPort = -1;
        int count = 0;
        // A client that is not yet initialised is set up through CManager; if that fails, -1 is
        // returned before any polling.
        if (!vClient.isInit()) {
            boolean kInit = CManager.instance().initDahuaProxy(vClient);
            if (!kInit) {
                return nPort;
            }
        }

        DHProxyClient client = vClient.getProxyClient();
        int nTry = 0;
        while (true) {
            int mProxyStatus = client.status();
            if (mProxyStatus == 3) {
                count = 1;
                while (client.query(sequence) != 1) {
                    SystemClock.sleep(500);
                    if (count > 6) {
                        return nPort;
                    }
                    count++;
                }
                break;
            }
            SystemClock.sleep(200);

            nTry++;
            if (nTry > 10)
                return nPort;
        }

        for (nTry = 0; nTry < 10; nTry++) {
            int tmp = client.addPort(sequence, nRemotePort, 0);
            for (int i = 0; i < 20; i++) {
                int currentPort = client.portStatus(tmp);
                if (currentPort == 2) {
                    break;
                }

                if (currentPort == 1) {
                    nPort = tmp;
                    return nPort;
                }

                SystemClock.sleep(1000);
            }

            client.delPort(tmp);
        }

        nPort = -1;

        return nPort;
    }

    /**
     * Polls T2u.Status up to 5 times a second apart. If it becomes 1 and the sequence query
     * returns 1, it adds a port and checks its status up to 21 times a second apart, deleting the
     * port and returning -1 if it never reaches 1. The casts to char keep the low 16 bits of each
     * port number unsigned. An interrupted sleep is printed and polling continues.
     */
    private int connectByVV(String sequence, int nRemPort) {
        sequence = sequence.toUpperCase(Locale.US);
        int nCount = 5;
        int nDelay = 1000;
        int nRet = -1;
        int nPort = -1;
        for (int i = 0; i < nCount; i++) {
            nRet = T2u.Status();
            Log.d("VV", "ret = " + nRet);
            if (nRet == 1)
                break;
            // 代理未就绪，重新尝试
            try {
                Thread.sleep(nDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((nRet == 1) && (T2u.Query(sequence) == 1)) {
            int nPolls = 1;
            nPort = T2u.AddPort(sequence, (char) nRemPort, (char) 0);
            if (nPort > 0) {
                while (T2u.PortStatus((char) nPort) != 1) {
                    if (nPolls > 20) {
                        T2u.DelPort((char) nPort);
                        nPort = -1;
                        break;
                    }
                    nPolls++;
                    SystemClock.sleep(1000);
                }
            }
        }

        return nPort;
    }

    /**
     * Returns a device whose main socket is connected and logged in, or null with emErrorCode set.
     * Every failure after the socket connects calls clean on the device before it is dropped.
     */
    private CDevice loginDevice(AV_IN_Login refInParam,
                                AV_OUT_Login refOutParam, LoginResponse refLoginResposne) {
        int nRet = 0;

        //	初始化设备句柄
        CDevice retDev = new CDevice();
        retDev.setConnectStatusListener(refInParam.connStatusListener);

        // Tries up to nConntryNum times, each connect bounded by nConnTime, and stops at the first
        // result of 0.
        for (int i = 0; i < CManager.instance().getNetWorkParam().nConntryNum; i++) {
            nRet = retDev.getMainSocket().connect(refInParam.strDevIP,
                    refInParam.nDevPort, CManager.instance().getNetWorkParam().nConnTime);
            if (nRet == 0) {
                // The device becomes the socket's listener only after a successful connect, so
                // that it receives the main socket's events from then on.
                retDev.getMainSocket().setTpListener(retDev);
                LogHelper.d("login", "Main Connect success " + String.valueOf(i + 1) + ":" + String.valueOf(CManager.instance().getNetWorkParam().nConntryNum),
                        new Throwable().getStackTrace()[0]);
                break;
            } else {
                LogHelper.d("login", "Main Connect failed " + String.valueOf(i + 1) + ":" + String.valueOf(CManager.instance().getNetWorkParam().nConntryNum),
                        new Throwable().getStackTrace()[0]);
            }
        }

        if (nRet != 0) {
            LogHelper.d("login", "---->主连接失败", new Throwable().getStackTrace()[0]);
            //	连接失败，设置错误枚举。
            refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
            retDev = null;
        } else {
            //进行登录操作
            LoginRequest lq = new LoginRequest();
            // The current time in milliseconds, as text, serves as the random value; the same
            // string is sent again in the digest request.
            long nRandom = System.currentTimeMillis();
            final String strRandom = String.valueOf(nRandom);
            lq.m_strOEM = CManager.instance().getLogicControler().oemString;
            lq.setUsername(refInParam.strUsername);
            lq.setPassword(refInParam.strPassword);
            // Cloud logins send an empty password.
            if (refInParam.bCloudLogin) {
                lq.setPassword("");
            }
            lq.setRandom(strRandom);
            lq.mBCloudLogin = refInParam.bCloudLogin;

            COperate op = new COperate(OpType.REQ_LOGIN);
            op.setSendPDU(lq);
            op.setRecvPDU(refLoginResposne);
            // A non-zero result means no response arrived within nWaitTime, which is reported as a
            // timeout.
            int result = this.pushOperate(retDev, op,
                    CManager.instance().getNetWorkParam().nWaitTime);
            if (result != 0) {
                LogHelper.d("login", "---->发送登录操作超时", new Throwable().getStackTrace()[0]);
                refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Timeout;
                retDev.clean();
                retDev = null;
            } else {
                LoginResponse lp = ((LoginResponse) op.getRecvPDU());
                // 用户名或者是密码错误
                if (!lp.isLoginSuccess()) {
                    LogHelper.d("login", "---->得到返回包，但登录失败，错误码："
                            + lp.getM_resultCode(), new Throwable()
                            .getStackTrace()[0]);
                    refOutParam.emErrorCode = ParamHelper
                            .loginErrorConvert(lp.getM_resultCode());
                    retDev.clean();
                    retDev = null;
                } else {
                    // The digest is h1 = MD5("user:realm:password") and then h2 =
                    // MD5("user:random:h1"), with the realm and random taken from the first
                    // response. For user admin, realm R and password p, h1 is MD5 of "admin:R:p".
                    // The same operation is resent with h2 as the password.
                    if (lp.getM_resultCode() == MD5ERRORCODE) { // 用户名或是密码加密需要使用md5加密

                        String encodeStr1 = String.format(Locale.US, "%s:%s:%s",
                                refInParam.strUsername, lp.mRealmStr,
                                refInParam.strPassword);
                        String h1 = MD5Helper.encode(encodeStr1);

                        String encodeStr2 = String.format(Locale.US, "%s:%s:%s",
                                refInParam.strUsername, lp.mRandomStr, h1);
                        String h2 = MD5Helper.encode(encodeStr2);

                        lq.setUsername(refInParam.strUsername);
                        lq.setPassword(h2);
                        lq.setRandom(strRandom);

                        op.setSendPDU(lq);
                        op.setRecvPDU(lp);

                        result = this.pushOperate(retDev, op,
                                CManager.instance().getNetWorkParam().nWaitTime);

                        if (result != 0) {
                            LogHelper.d("login", "---->云登录失败", new Throwable()
                                    .getStackTrace()[0]);
                            refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Timeout;
                            retDev.clean();
                            return null;
                        }

                        // The second response replaces lp, so the device info read below comes
                        // from the digest login.
                        lp = ((LoginResponse) op.getRecvPDU());
                        if (!lp.isLoginSuccess()) {
                            LogHelper.d("login",
                                    "---->云登录得到返回包，但失败，错误码：" + lp.getM_resultCode(),
                                    new Throwable().getStackTrace()[0]);
                            refOutParam.emErrorCode = ParamHelper
                                    .loginErrorConvert(lp.getM_resultCode());
                            retDev.clean();
                            return null;
                        }

                    }
                    //记录原始的设备信息
                    Afk_dvrdevice_info info = lp.getM_stuDevInfo();
                    info.mBCloud = refInParam.bCloudLogin;

                    //设置心跳包
                    IPDU heartbeat = new HeartBeatRequest();
                    retDev.getMainSocket().setKeepLiveBuf(heartbeat.Serialize());
                    retDev.getMainSocket().setDetectDisconnect(true);
                    retDev.getMainSocket().setReconnectEnable(false);
                }
            }
        }

        return retDev;
    }

    /**
     * Returns false only when a sub-connection fails, and in that case the device has been cleaned
     * and not listed. System info type 1, when available, replaces the alarm input and output
     * counts from the login response before they are copied into the output.
     */
    private boolean addDevice(CDevice dev, AV_IN_Login refInParam, AV_OUT_Login refOutParam, Afk_dvrdevice_info info, LoginResponse refLoginResposne) {
        AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
        AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
        vInParam.nType = 1;
        boolean bVersion = CManager.instance().getSysInfoMdl()
                .getSystemInfo(dev, vInParam, vOutParam);
        if (bVersion) {
            ClassDevATTR devAttr = (ClassDevATTR) vOutParam.val;
            if (devAttr != null) {
                info.alarminputcount = devAttr.iAlarmInCaps;
                info.alarmoutputcount = devAttr.iAlarmOutCaps;
            }
        }

        //刷新设备信息
        dev.updateDeviceInfo(info, refInParam.strDevIP,
                refInParam.nDevPort,
                refInParam.strUsername,
                refInParam.strPassword);

        //设置输出参数,并记录设备信息
        refOutParam.nProtocolVersion = info.protocol_version;
        refOutParam.strDeviceType = info.szDevType;
        // PAL gives 0 and any other standard gives 1.
        refOutParam.nVideoStandard = (info.ispal ? 0 : 1);
        refOutParam.nChannelCount = info.channelcount;
        // For example, 16 channels of which 4 are analog give 12 digital channels.
        refOutParam.nDigitalChnNum = info.channelcount - info.AnalogChnNum;
        refOutParam.nAlarmInCount = info.alarminputcount;
        refOutParam.nAlarmOutCount = info.alarmoutputcount;
        refOutParam.isSupportPreview = info.ispreview;

        AV_IN_Config supportInParam = new AV_IN_Config();
        AV_OUT_Config supportOutParam = new AV_OUT_Config();
        //查询设备媒体能力，判断是否支持辅码流。
        supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
        CFG_MediaAbility meidaAblity = new CFG_MediaAbility();
        meidaAblity.nInfoType = -46;
        meidaAblity.nChannelID = 1;
        supportInParam.value = meidaAblity;

        boolean bNor = CManager.instance().getConfigMdl()
                .AV_GetDeviceConfig(dev, supportInParam, supportOutParam);

        if (bNor) {
            int[] CaptureSizeMask = new int[64];
            byte[] values = (byte[]) supportOutParam.value;
            // Bit 0x02 of the returned mask marks sub-stream support. A mask of 0x05 gives 0x05 &
            // 0x02 = 0, so setSupportSub(false) is called. If the query fails, the support flag is
            // left as it was.
            int main = NativeProtocolHelper.getExtStream(values, CaptureSizeMask);
            if ((main & 0X02) == 0) {
                dev.setSupportSub(false);
            }
        }

        //协议版本为5时需要建立子连接
        boolean nRet = false;
        // Sub-connections are opened only for protocol version 5 and only when nSpecCap is neither
        // 2 nor 6.
        if ((info.protocol_version >= 5) && (info.protocol_version < 6)
                && (2 != refInParam.nSpecCap)
                && (6 != refInParam.nSpecCap)) {
            int IsQuickConfig = refLoginResposne.getM_isQuickConfig();
            int result = refLoginResposne.getM_resultCode();
            int i = 0;

            // nSpecCap 3 or 4, or quick config 1, starts at channelcount, which opens the single
            // connection ID channelcount. Otherwise IDs 0 through channelcount are opened: with 4
            // channels that is IDs 0 to 4, five connections.
            if ((3 == refInParam.nSpecCap) || (4 == refInParam.nSpecCap) || (1 == IsQuickConfig)) {
                i = info.channelcount;
            } else {
                i = 0;
            }

            // 打开子连接，如果子连接失败，则登录失败
            boolean bSubConnWaitAck = (8 == result) ? true : false;

            Afk_connect_param_t connParam = new Afk_connect_param_t();
            connParam.strSevIp = dev.getDevIp();
            connParam.nSevPort = dev.getDevPort();
            for (; i < info.channelcount + 1; i++) {
                int nConnectID = i;
                nRet = createOneSubConnect(dev, connParam, nConnectID, bSubConnWaitAck, null);
                if (!nRet) {
                    LogHelper.d("login", "----> 建立子连接失败", new Throwable()
                            .getStackTrace()[0]);
                    refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
                    dev.clean();
                    return false;
                }
            }

            addDeviceToList(dev);
            return true;
        }

        LogHelper.d("login", "----> 登录成功，protocol_version："
                + info.protocol_version, new Throwable().getStackTrace()[0]);
        addDeviceToList(dev);
        return true;
    }

    /**
     * A null handle sets AV_Illegal_Param, and a handle that is not in the list sets
     * AV_DEV_HAVE_LOGOUT. A device without device info returns without setting any error.
     */
    public void logout(AV_HANDLE lLoginID) {
        if (lLoginID == null) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return;
        }

        CDevice device = (CDevice) lLoginID;
        if ((device == null) || (device.getDevInfo() == null)) {
            return;
        }

        if (!this.containDevice(device)) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_HAVE_LOGOUT);
            return;
        }

        // The logout request carries the session id from login. It is pushed before clean, because
        // clean closes the connection the request would go out on.
        LogoutRequest logoutReq = new LogoutRequest();
        logoutReq.setSessionId(device.getDevInfo().sessionId);
        COperate op = new COperate();
        op.setSendPDU(logoutReq);
        device.pushOperate(op);
        //强制关闭连接
        device.clean();
        this.removeDeviceFromList(device);
    }

    /**
     * Opens a TCP connection to connParam's address, retried nConntryNum times nConnSpanTime
     * apart, and registers it with the session id. It returns false when the socket or device is
     * null, when the device is disconnected, or when a required acknowledgement is missing. On
     * success the socket is stored under nConnID as passed; a value of -1 is sent to the device as
     * channelcount.
     */
    public boolean createOneSubConnect(CDevice dev,
                                       Afk_connect_param_t connParam, int nConnID, boolean bSubConnWaitAck, ITPListener tpListener) {
        //根据新添加的连接ID,新建子连接，然后注册
        LogHelper.d("startRealPlay", "0", new Throwable().getStackTrace()[0]);
        boolean nRet = false;
        CTcpSocket subTcpSocket = CTcpSocket.connectWithRetry(connParam.strSevIp,
                connParam.nSevPort, CManager.instance().getNetWorkParam().nConntryNum, CManager.instance().getNetWorkParam().nConnSpanTime);

        if ((subTcpSocket != null) && (dev != null)) {
            if (!dev.isDisConnect()) {
                LogHelper.d("startRealPlay", "0.2 ", new Throwable().getStackTrace()[0]);
                subTcpSocket.setTpListener(tpListener);
                subTcpSocket.m_channel = connParam.nChannel;
                SubConnRegRequest scrReq = new SubConnRegRequest();
                // 打开同步子连接时，需要特殊处理
                scrReq.m_nConnectID = (-1 == nConnID) ? dev.getDevInfo().channelcount
                        : nConnID;
                scrReq.m_nProtocolVersion = dev.getDevInfo().protocol_version;
                scrReq.m_nChannelCount = dev.getDevInfo().channelcount;
                scrReq.m_sessionID = dev.getDevInfo().sessionId;
                byte[] data = scrReq.Serialize();

                // Protocol 6 and above always waits for the acknowledgement and also needs byte 8
                // of it to be zero, otherwise the socket is closed. Below 6 the code waits only
                // when bSubConnWaitAck is set, and without waiting it treats the socket as
                // registered as soon as it is written.
                if (dev.getDevInfo().protocol_version >= 6) {
                    LogHelper.d("startRealPlay", "Version:6 ", new Throwable().getStackTrace()[0]);
                    subTcpSocket.setDetectDisconnect(false);
                    // Writing while holding the lock on m_registerEvent means that an
                    // acknowledgement signalled under the same lock cannot slip in between the
                    // write and the wait. The wait ends after 2 × nWaitTime milliseconds, e.g.
                    // 10000 ms for an nWaitTime of 5000, and bSet is checked afterwards because
                    // the wait can also end without a signal.
                    synchronized (subTcpSocket.m_registerEvent) {
                        try {
                            subTcpSocket.write(0, data);
                            subTcpSocket.m_registerEvent.wait(CManager.instance().getNetWorkParam().nWaitTime * 2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!subTcpSocket.m_registerEvent.bSet
                            || (subTcpSocket.m_registerAck[8] != 0)) {
                        subTcpSocket.close();
                        LogHelper.d("startRealPlay", "2", new Throwable().getStackTrace()[0]);
                        return false;
                    }
                } else {
                    LogHelper.d("startRealPlay", "Version:5", new Throwable().getStackTrace()[0]);
                    subTcpSocket.setDetectDisconnect(false);
                    if (bSubConnWaitAck) {
                        synchronized (subTcpSocket.m_registerEvent) {
                            subTcpSocket.write(0, data);
                            try {
                                subTcpSocket.m_registerEvent
                                        .wait(CManager.instance().getNetWorkParam().nWaitTime * 2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!subTcpSocket.m_registerEvent.bSet) {
                            LogHelper.d("startRealPlay", "3", new Throwable().getStackTrace()[0]);
                            return false;
                        }
                    } else {
                        subTcpSocket.write(0, data);
                    }
                }

                LogHelper.d("startRealPlay", "4", new Throwable().getStackTrace()[0]);
                nRet = true;
                dev.addSubTcpSocket(nConnID, subTcpSocket);
            } else {
                LogHelper.d("startRealPlay", "0.1 ", new Throwable().getStackTrace()[0]);
                return false;
            }

        } else {
            LogHelper.d("startRealPlay", "0.1 ", new Throwable().getStackTrace()[0]);
        }

        return nRet;
    }

    /**
     * There is no duplicate check, so adding the same device twice lists it twice, and each remove
     * call takes out one entry.
     */
    public void addDeviceToList(CDevice dev) {
        synchronized (m_allDevice) {
            m_allDevice.add(dev);
        }
    }

    public void removeDeviceFromList(CDevice dev) {
        synchronized (m_allDevice) {
            if (m_allDevice.contains(dev)) {
                m_allDevice.remove(dev);
            }
        }
    }

    /**
     * Membership is tested with the list's contains, so any AV_HANDLE that equals a listed device
     * counts.
     */
    public boolean containDevice(AV_HANDLE dev) {
        boolean contain = false;
        synchronized (m_allDevice) {
            contain = m_allDevice.contains(dev);
        }
        return contain;
    }

    /**
     * Calls heartbeat on each listed device while holding the list lock, so an add or remove in
     * login or logout waits until the whole pass has finished.
     */
    public void allHeartBeat() {
        synchronized (m_allDevice) {
            CDevice dev = null;
            Iterator<CDevice> iter = m_allDevice.iterator();
            while (iter.hasNext()) {
                dev = iter.next();
                dev.heartbeat();
            }
        }
    }
}

/*
 * Static entry points over the INetSDK library. AV_Init registers three callbacks with INetSDK
 * that forward disconnect, reconnect and sub-connection events to one NetEventListener, then
 * starts LoginManager. Login, logout and the logic controller go to LoginManager. Configuration
 * reads, writes and encode-capability calculation go to ConfigManager's single instance. AV_Login
 * returns handle 0 with AV_Login_Error while LoginManager reports it is not initialised, so
 * AV_Init must be called first.
 */
package com.mm.android.avnewnetsdk;

import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.CB_fHaveReConnect;
import com.company.NetSDK.CB_fSubDisConnect;
import com.company.NetSDK.CFG_ENCODE_INFO;
import com.company.NetSDK.INetSDK;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapabilities;
import com.mm.android.avnewnetsdk.entity.encodeconfig.VideoStandar;
import com.mm.android.avnewnetsdk.param.AV_IN_GetChannelConfig;
import com.mm.android.avnewnetsdk.param.AV_IN_GetDevConfig;
import com.mm.android.avnewnetsdk.param.AV_IN_GetNewDevConfig;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnewnetsdk.param.AV_IN_SetNewDevConfig;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetChannelConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetDevConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetNewDevConfig;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnewnetsdk.param.AV_OUT_SetNewDevConfig;

public class AVNewNetSDK {
    /**
     * Always returns true.
     */
    public static final boolean AV_Init(NetEventListener listener) {
        // The same listener is wrapped three times; a null listener is accepted, since each
        // wrapper checks it before forwarding.
        DeviceDisConnect disConnect = new DeviceDisConnect(listener);
        INetSDK.Init(disConnect);

        DeviceReConnect reConnect = new DeviceReConnect(listener);
        INetSDK.SetAutoReconnect(reConnect);

        DeviceSubDisConnect subDisConnect = new DeviceSubDisConnect(listener);
        INetSDK.SetSubconnCallBack(subDisConnect);
        
        LoginManager.instance().startup();
        return true;
    }

    /**
     * Returns the handle from LoginManager.login; a 0 from the check below means the SDK was not
     * initialised, with refOutParam.emErrorCode set to say so.
     */
    public static final long AV_Login(AV_IN_Login refInParam, AV_OUT_Login refOutParam) {
        if (!LoginManager.instance().getInit()) {
            refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
            return 0;
        }
        
        return LoginManager.instance().login(refInParam, refOutParam);
    }

    public static final boolean AV_Logout(long loginHandle) {
        return LoginManager.instance().logout(loginHandle);
    }
    
    /**
     * Passes the controller on to LoginManager; its defaults come from LogicControler's
     * constructor.
     */
    public static final void AV_SetLogicControler(LogicControler logicControler){
        LoginManager.instance().setLogicControler(logicControler);
    }

    public static final boolean AV_GetDevConfig(long loginHandle, AV_IN_GetDevConfig inParams, AV_OUT_GetDevConfig outParams) {
        return ConfigManager.instance().getDevConfig(loginHandle, inParams, outParams);
    }

    public static final boolean AV_GetNewDevConfig(long loginHandle, AV_IN_GetNewDevConfig inParams, AV_OUT_GetNewDevConfig outParams) {
        return ConfigManager.instance().getNewDevConfig(loginHandle, inParams, outParams);
    }

    public static final boolean AV_SetNewDevConfig(long loginHandle, AV_IN_SetNewDevConfig inParams, AV_OUT_SetNewDevConfig outParams) {
        return ConfigManager.instance().setNewDevConfig(loginHandle, inParams, outParams);
    }

    /**
     * Fills outParams with the video standard, the parsed encode settings and one of two
     * capability structures, as ConfigManager.getChannelConfig decides.
     */
    public static final boolean AV_GetChannelConfig(long loginHandle, AV_IN_GetChannelConfig inParams, AV_OUT_GetChannelConfig outParams) {
        return ConfigManager.instance().getChannelConfig(loginHandle, inParams, outParams);
    }

    /**
     * dspCpas is expected to be the nEncodeCaps object from AV_GetChannelConfig, either an
     * SDKDEV_DSP_ENCODECAP or a CFG_DSPENCODECAP_INFO.
     */
    public static final EncodeCapabilities AV_GetEncodeCapabilities(CFG_ENCODE_INFO encode,Object dspCpas,VideoStandar videoStandard) {
        return ConfigManager.instance().calcEncodeCap(encode, dspCpas, videoStandard);
    }

    /**
     * Adapts INetSDK's disconnect callback to NetEventListener.onDisConnect, passing login id,
     * device IP and port through unchanged.
     */
    public static class DeviceDisConnect implements CB_fDisConnect {
        NetEventListener netEventListener;

        DeviceDisConnect(NetEventListener listener) {
            netEventListener = listener;
        }

        @Override
        public void invoke(long lLoginID, String pchDVRIP, int nDVRPort) {
            if (netEventListener != null)
                netEventListener.onDisConnect(lLoginID, pchDVRIP, nDVRPort);
        }
    }
    
    /**
     * Forwards the automatic-reconnect callback to onReConnect in the same way.
     */
    public static class DeviceReConnect implements CB_fHaveReConnect {
        NetEventListener netEventListener;

        DeviceReConnect(NetEventListener listener) {
            netEventListener = listener;
        }

        @Override
        public void invoke(long lLoginID, String pchDVRIP, int nDVRPort) {
            if (netEventListener != null)
                netEventListener.onReConnect(lLoginID, pchDVRIP, nDVRPort);
        }
    }
    
    /**
     * Forwards sub-connection state changes, including the online flag and operation handle, to
     * onSubDisConnect.
     */
    public static class DeviceSubDisConnect implements CB_fSubDisConnect {
        NetEventListener netEventListener;

        DeviceSubDisConnect(NetEventListener listener) {
            netEventListener = listener;
        }

        @Override
        public void invoke(int emInterfaceType, boolean bOnline, long lOperateHandle, long lLoginID) {
            if (netEventListener != null)
                netEventListener.onSubDisConnect(emInterfaceType, bOnline, lOperateHandle, lLoginID);
        }
    }

}

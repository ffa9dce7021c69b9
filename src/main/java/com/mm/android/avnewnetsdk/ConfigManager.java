/*
 * Runs configuration requests against a logged-in device through INetSDK, each bounded by a 5000
 * ms wait and, for string-based configs, a 30720-char buffer. Reads fetch raw config text into the
 * buffer and then parse it into the caller's object; writes pack the object into the buffer before
 * sending. getChannelConfig chains several of these to collect the video standard, encode settings
 * and encode capabilities. calcEncodeCap turns those three into main- and extra-stream option
 * limits. Failures return false with an error code in the out-parameter.
 */
package com.mm.android.avnewnetsdk;

import com.company.NetSDK.CFG_DSPENCODECAP_INFO;
import com.company.NetSDK.CFG_ENCODE_INFO;
import com.company.NetSDK.FinalVar;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.SDKDEV_DSP_ENCODECAP;
import com.company.NetSDK.SDKDEV_SYSTEM_ATTR_CFG;
import com.company.NetSDK.SDK_DEV_ENABLE_INFO;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapOption;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapabilities;
import com.mm.android.avnewnetsdk.entity.encodeconfig.LocalConfigCapUtil;
import com.mm.android.avnewnetsdk.entity.encodeconfig.VideoStandar;
import com.mm.android.avnewnetsdk.param.AV_IN_GetChannelConfig;
import com.mm.android.avnewnetsdk.param.AV_IN_GetDevConfig;
import com.mm.android.avnewnetsdk.param.AV_IN_GetNewDevConfig;
import com.mm.android.avnewnetsdk.param.AV_IN_SetNewDevConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetChannelConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetDevConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetNewDevConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_SetNewDevConfig;

public class ConfigManager {
    /**
     * Created lazily on the first instance() call and shared afterwards.
     */
    private static ConfigManager mConfigManager;
    private final static int mWaitTime = 5000;
    /**
     * 30 * 1024 = 30720 chars, the fixed size of every string config buffer and the length passed
     * with it.
     */
    private final static int mBufferLen = 30 * 1024;

    public static ConfigManager instance() {
        if (mConfigManager == null) {
            mConfigManager = new ConfigManager();
        }
        return mConfigManager;
    }

    public boolean getDevConfig(long loginHandle, AV_IN_GetDevConfig inParams, AV_OUT_GetDevConfig outParams) {
        // Holds the error code INetSDK reports; it is copied to nErrorCode only when the call
        // fails.
        Integer error = new Integer(0);
        if (!INetSDK.GetDevConfig(loginHandle, inParams.nCommand, inParams.nChannelID, outParams.outData, error, mWaitTime)) {
            outParams.nErrorCode = error;
            return false;
        }

        return true;
    }

    public boolean getNewDevConfig(long loginHandle, AV_IN_GetNewDevConfig inParams, AV_OUT_GetNewDevConfig outParams) {
        Integer error = new Integer(0);
        char[] szBuffer = new char[mBufferLen];
        if (!INetSDK.GetNewDevConfig(loginHandle, inParams.nStrCommand, inParams.nChannelID, szBuffer, mBufferLen, error, mWaitTime)) {
            outParams.nErrorCode = error;
            return false;
        }

        // The fetched text is parsed into the caller's outData; a parse failure is reported as -1.
        if (!INetSDK.ParseData(inParams.nStrCommand, szBuffer, outParams.outData, null)) {
            outParams.nErrorCode = -1;
            return false;
        }
        return true;
    }

    public boolean setNewDevConfig(long loginHandle, AV_IN_SetNewDevConfig inParams, AV_OUT_SetNewDevConfig outParams) {
        Integer error = new Integer(0);
        Integer restart = new Integer(0);
        char[] szBuffer = new char[mBufferLen];

        // Packs inParams.nCommandObject into text first; if packing fails, the method returns -1
        // without contacting the device.
        boolean ret = INetSDK.PacketData(inParams.nCommand, inParams.nCommandObject, szBuffer, mBufferLen);
        if (!ret) {
            outParams.nErrorCode = -1;
            return false;
        }

        // Sends the packed buffer with its full allocated length.
        if (!INetSDK.SetNewDevConfig(loginHandle, inParams.nCommand, inParams.nChannelID, szBuffer, (long) mBufferLen, error, restart, mWaitTime)) {
            outParams.nErrorCode = error;
            return false;
        }
        return true;
    }

    public boolean getChannelConfig(long loginHandle, AV_IN_GetChannelConfig inParams, AV_OUT_GetChannelConfig outParams) {
        // Step one reads the legacy config with command 1 into SDKDEV_SYSTEM_ATTR_CFG, only to get
        // byVideoStandard, which both success paths return.
        AV_IN_GetDevConfig deviceCFGInParams = new AV_IN_GetDevConfig();
        deviceCFGInParams.nCommand = 1;
        deviceCFGInParams.nChannelID = 0;

        AV_OUT_GetDevConfig deviceCFGOutParams = new AV_OUT_GetDevConfig();
        deviceCFGOutParams.outData = new SDKDEV_SYSTEM_ATTR_CFG();

        boolean nRet = AVNewNetSDK.AV_GetDevConfig(loginHandle, deviceCFGInParams, deviceCFGOutParams);
        if (!nRet) {
            outParams.nErrorCode = deviceCFGOutParams.nErrorCode;
            return false;
        }

        int videoStandard = ((SDKDEV_SYSTEM_ATTR_CFG) deviceCFGOutParams.outData).byVideoStandard;

        SDK_DEV_ENABLE_INFO stQuery = new SDK_DEV_ENABLE_INFO();
        boolean threeProDev = false;
        // Step two treats a failed system-info query like a cleared flag, so the device falls back
        // to the state query further down.
        if (INetSDK.QuerySystemInfo(loginHandle, 26, stQuery, mWaitTime)) {
            if (stQuery.IsFucEnable[30] == 0) {
                threeProDev = false;
            } else {
                threeProDev = true;
            }
        } else {
            threeProDev = false;
        }

        Integer error = new Integer(0);
        char[] szBuffer = new char[mBufferLen];
        // Step three fetches the encode config, which both paths need; failure here ends the call
        // with the device's error code.
        if (!INetSDK.GetNewDevConfig(loginHandle, FinalVar.CFG_CMD_ENCODE, inParams.nChannelID, szBuffer, mBufferLen, error, mWaitTime)) {
            outParams.nErrorCode = error;
            return false;
        }

        CFG_ENCODE_INFO encodeInfo = new CFG_ENCODE_INFO();
        if (!INetSDK.ParseData(FinalVar.CFG_CMD_ENCODE, szBuffer, encodeInfo, null)) {
            outParams.nErrorCode = -1;
            return false;
        }
        SDKDEV_DSP_ENCODECAP stDspInfo = new SDKDEV_DSP_ENCODECAP();
        // Step four: when the flag is set, the DSP capability config is tried first. On success
        // nEncodeCaps is a CFG_DSPENCODECAP_INFO; on failure control falls through to the state
        // query.
        if (threeProDev) {
            AV_IN_GetNewDevConfig dspInParams = new AV_IN_GetNewDevConfig();
            dspInParams.nStrCommand = FinalVar.CFG_CMD_HDVR_DSP;
            dspInParams.nChannelID = inParams.nChannelID;

            AV_OUT_GetNewDevConfig dspOutParams = new AV_OUT_GetNewDevConfig();
            dspOutParams.outData = new CFG_DSPENCODECAP_INFO();
            if (AVNewNetSDK.AV_GetNewDevConfig(loginHandle, dspInParams, dspOutParams)) {
                CFG_DSPENCODECAP_INFO stDspInfo1 = (CFG_DSPENCODECAP_INFO) dspOutParams.outData;
                outParams.nVideoStandard = videoStandard;
                outParams.nEncode = encodeInfo;
                outParams.nEncodeCaps = stDspInfo1;
                return true;
            }
        }

        // Fallback: nEncodeCaps becomes an SDKDEV_DSP_ENCODECAP, so callers must check its type,
        // as calcEncodeCap does.
        if (!INetSDK.QueryDevState(loginHandle, 17, stDspInfo, mWaitTime)) {
            outParams.nErrorCode = -1;
            return false;
        }
        outParams.nVideoStandard = videoStandard;
        outParams.nEncode = encodeInfo;
        outParams.nEncodeCaps = stDspInfo;
        return true;
    }

    /**
     * Both branches fill the same fields and differ only in the capability type dspCpas is cast
     * to. Any object other than SDKDEV_DSP_ENCODECAP is cast to CFG_DSPENCODECAP_INFO. Only index
     * 0 of each stream array is read or filled.
     */
    public EncodeCapabilities calcEncodeCap(CFG_ENCODE_INFO encode, Object dspCpas, VideoStandar videoStandard) {
        EncodeCapabilities capabilities = new EncodeCapabilities();

        if (dspCpas instanceof SDKDEV_DSP_ENCODECAP) {
            capabilities.mainFormat[0] = new EncodeCapOption();
            capabilities.mainFormat[0].VideoCompressionTypes = LocalConfigCapUtil.getBaseEncode(((SDKDEV_DSP_ENCODECAP) dspCpas).dwEncodeModeMask);
            capabilities.mainFormat[0].VideoResolutionTypes = LocalConfigCapUtil.getResolutionType(((SDKDEV_DSP_ENCODECAP) dspCpas).dwImageSizeMask);

            // The current main-stream width and height, with the video standard, give an index
            // into dwImageSizeMask_Assi. The extra stream's allowed resolutions therefore depend
            // on the main stream's present resolution.
            int resolutionIndex = LocalConfigCapUtil.resolutionInttoSize(encode.stuMainStream[0].stuVideoFormat.nWidth, encode.stuMainStream[0].stuVideoFormat.nHeight, videoStandard);
            int imageSizeMaskAssi = ((SDKDEV_DSP_ENCODECAP) dspCpas).dwImageSizeMask_Assi[resolutionIndex];

            capabilities.extraFormat[0] = new EncodeCapOption();
            capabilities.extraFormat[0].VideoCompressionTypes = LocalConfigCapUtil.getBaseEncode(((SDKDEV_DSP_ENCODECAP) dspCpas).dwEncodeModeMask);
            capabilities.extraFormat[0].VideoResolutionTypes = LocalConfigCapUtil.getResolutionType(imageSizeMaskAssi);

        } else {
            capabilities.mainFormat[0] = new EncodeCapOption();
            capabilities.mainFormat[0].VideoCompressionTypes = LocalConfigCapUtil.getBaseEncode(((CFG_DSPENCODECAP_INFO) dspCpas).dwEncodeModeMask);
            capabilities.mainFormat[0].VideoResolutionTypes = LocalConfigCapUtil.getResolutionType(((CFG_DSPENCODECAP_INFO) dspCpas).dwImageSizeMask);

            int resolutionIndex = LocalConfigCapUtil.resolutionInttoSize(encode.stuMainStream[0].stuVideoFormat.nWidth, encode.stuMainStream[0].stuVideoFormat.nHeight, videoStandard);
            int imageSizeMaskAssi = ((CFG_DSPENCODECAP_INFO) dspCpas).dwImageSizeMask_Assi[resolutionIndex];

            capabilities.extraFormat[0] = new EncodeCapOption();
            capabilities.extraFormat[0].VideoCompressionTypes = LocalConfigCapUtil.getBaseEncode(((CFG_DSPENCODECAP_INFO) dspCpas).dwEncodeModeMask);
            capabilities.extraFormat[0].VideoResolutionTypes = LocalConfigCapUtil.getResolutionType(imageSizeMaskAssi);
        }

        // videoStandar 1 gives a 30 fps cap and any other value gives 25; the same cap applies to
        // both streams.
        int i = videoStandard.videoStandar == 1 ? 30 : 25;
        capabilities.mainFormat[0].FPSMax = i;
        capabilities.extraFormat[0].FPSMax = i;

        // Each result is read as a pair from that stream's own video format: element 0 is the
        // minimum bit rate and element 1 the maximum.
        int[] mainBitRate = LocalConfigCapUtil.getImageBitRate(encode.stuMainStream[0].stuVideoFormat);
        int[] extraBitRate = LocalConfigCapUtil.getImageBitRate(encode.stuExtraStream[0].stuVideoFormat);

        capabilities.mainFormat[0].BitRateMin = mainBitRate[0];
        capabilities.mainFormat[0].BitRateMax = mainBitRate[1];
        capabilities.extraFormat[0].BitRateMin = extraBitRate[0];
        capabilities.extraFormat[0].BitRateMax = extraBitRate[1];

        return capabilities;
    }

}

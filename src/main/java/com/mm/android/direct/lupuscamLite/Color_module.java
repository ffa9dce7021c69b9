/*
 * Holds one channel's picture colour settings (brightness, contrast, saturation, hue) read from a
 * device, lets callers change them in memory and then sends them back. getColorConfig must run
 * first. It stores the device handle and channel, fetches the raw config bytes, parses them into
 * one CONFIG_COLOR per channel, and copies the chosen channel's first COLOR_PARAM into the four
 * public fields. The setters and resert edit that parsed array in place, and only setColorConfig
 * (called directly, or by resert) turns the array back into bytes and writes it to the device.
 * Until a read succeeds, the public fields keep their default of 50 and every setter returns
 * false.
 */
package com.mm.android.direct.lupuscamLite;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.classstruct.COLOR_PARAM;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_COLOR;

public class Color_module {
    /**
     * Index into mConfigColor of the channel being edited, set only by getColorConfig and used by
     * every setter and by setColorConfig.
     */
    private int mChannelNum;
    private int mChannelCount;
    private CONFIG_COLOR mConfigColor[];
    /**
     * Raw bytes from the last successful read; setColorConfig writes the edited array back into
     * this same buffer and sends it, so it must come from getColorConfig.
     */
    private byte mColorData[];
    private AV_HANDLE mDevice;
    /**
     * The four public fields mirror the channel's first COLOR_PARAM after a read; 50 is both the
     * value kept when no read succeeded and the value resert restores.
     */
    public int mBrightness = 50;
    public int mContrast = 50;
    public int mSaturation = 50;
    public int mHue = 50;

    public boolean getColorConfig(AV_HANDLE Device, int chnNum) {
        boolean reval = false;
        if (Device == null || chnNum == -1) {
            return reval;
        }
        // Cleared before the read so that a failed read leaves the setters returning false instead
        // of editing data from an earlier device or channel.
        mConfigColor = null;
        mDevice = Device;
        mChannelNum = chnNum;
        // Device must actually be a CDevice; its channel count tells the parser how many
        // per-channel records to decode from the bytes.
        mChannelCount = ((CDevice)mDevice).getDevInfo().channelcount;
        AV_IN_Config  VideoInParam  = new AV_IN_Config();
        AV_OUT_Config VideoOutParam = new AV_OUT_Config();
        VideoInParam.type = E_ConfigType.SYS_CFG;
        // color configuration
        VideoInParam.nNormalCfgType = 126;
        reval= AVNetSDK.AV_GetDeviceConfig(mDevice, VideoInParam, VideoOutParam);
        if (reval) {
            mColorData = (byte[])VideoOutParam.value;
            mConfigColor = NativeProtocolHelper.getConfigColor(mColorData, 0, mChannelCount);
            if (mConfigColor != null) {
                // Only -1 is rejected above, so chnNum must also be below the parsed array length
                // or this index throws.
                CONFIG_COLOR color = mConfigColor[mChannelNum];
                COLOR_PARAM color_param = color.Color[0];
                mBrightness = color_param.Brightness;
                mContrast = color_param.Contrast;
                mSaturation = color_param.Saturation; 
                mHue = color_param.Hue;
            }   
        }
        // True whenever the device read succeeds, even if parsing gave null; in that case the
        // fields keep their old values and later setters return false.
        return reval;
    }

    /**
     * Records the value and patches the parsed struct only, and nothing reaches the device until
     * setColorConfig. The byte cast keeps 0 to 127 unchanged but stores 200 as -56.
     */
    public boolean setBrightness(int mBrightness) {
        boolean reval = false;
        if (mConfigColor == null || mDevice == null) {
            return reval;
        } 
        this.mBrightness = mBrightness;
        CONFIG_COLOR color = mConfigColor[mChannelNum];
        COLOR_PARAM color_param = color.Color[0];
        color_param.Brightness = (byte)this.mBrightness;
        reval = true;
        return reval;
    }

    /**
     * Same pattern as setBrightness, applied to Contrast.
     */
    public boolean setContrast(int mContrast){
        boolean reval = false;
        if (mConfigColor == null || mDevice == null) {
            return reval;
        } 
        this.mContrast = mContrast;
        CONFIG_COLOR color = mConfigColor[mChannelNum];
        COLOR_PARAM color_param = color.Color[0];
        color_param.Contrast = (byte)this.mContrast;
        reval = true;
        return reval;
    }

    /**
     * Same pattern as setBrightness, applied to Saturation.
     */
    public boolean setSaturation(int mSaturation) {
        boolean reval = false;
        if (mConfigColor == null || mDevice == null) {
            return reval;
        } 
        this.mSaturation = mSaturation;
        CONFIG_COLOR color = mConfigColor[mChannelNum];
        COLOR_PARAM color_param = color.Color[0];
        color_param.Saturation = (byte)this.mSaturation;
        reval = true;
        return reval;
    }

    /**
     * Same pattern as setBrightness, applied to Hue.
     */
    public boolean setHue(int mHue) {
        boolean reval = false;
        if (mConfigColor == null || mDevice == null) {
            return reval;
        } 
        this.mHue = mHue;
        CONFIG_COLOR color = mConfigColor[mChannelNum];
        COLOR_PARAM color_param = color.Color[0];
        color_param.Hue = (byte)this.mHue;
        reval = true;
        return reval;
    }

    /**
     * Sets all four values to 50 and writes them to the device at once, unlike the single setters.
     */
    public boolean resert() {
        boolean reval = false;
        if (mConfigColor == null || mDevice == null) {
            return reval;
        }
        mBrightness = mContrast = mSaturation = mHue = 50;	
        CONFIG_COLOR color = mConfigColor[mChannelNum];
        COLOR_PARAM color_param = color.Color[0];
        color_param.Brightness = (byte)mBrightness;
        color_param.Contrast = (byte)mContrast;
        color_param.Saturation = (byte)mSaturation; 
        color_param.Hue = (byte)mHue;
        // The fields and struct stay at 50 even if this write fails.
        reval = setColorConfig();
        return  reval;
    }

    public boolean setColorConfig() {
        boolean reval = false;
        if (mConfigColor == null) {
            return reval;
        }
        // Channel numbers above 16 report success without converting or sending anything; 16
        // itself is still written.
        if (mChannelNum > 16) {
            reval = true;
        } else {
            // Must run before the buffer is attached below, so the sent bytes carry the edited
            // values for mChannelNum.
            NativeProtocolHelper.setConfigColor(mColorData, mConfigColor, mChannelNum);
            AV_IN_Config  VideoInParam = new AV_IN_Config();
            AV_OUT_Config VideoOutParam = new AV_OUT_Config();
            VideoInParam.type   = E_ConfigType.SYS_CFG;
            VideoInParam.nNormalCfgType = 126;
            VideoInParam.setBuffer = mColorData;
            reval = AVNetSDK.AV_SetDeviceConfig(mDevice, VideoInParam, VideoOutParam);
        }
        return reval;
    }
}

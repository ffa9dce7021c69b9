package com.mm.android.avnewnetsdk.param;

import com.company.NetSDK.CFG_ENCODE_INFO;

/**
 * nEncodeCaps is an SDKDEV_DSP_ENCODECAP or a CFG_DSPENCODECAP_INFO; nVideoStandard is 0 PAL, 1
 * NTSC.
 */
public class AV_OUT_GetChannelConfig {
    public int nErrorCode;
    public int nVideoStandard;
    public CFG_ENCODE_INFO nEncode;
    public Object nEncodeCaps;
}

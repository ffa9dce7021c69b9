// Stands in for the vendor network SDK's constants: the config names sent to the device.
package com.company.NetSDK;

public class FinalVar {
    public static final String CFG_CMD_ENCODE = "Encode";
    public static final String CFG_CMD_CHANNELTITLE = "ChannelTitle";
    public static final String CFG_CMD_HDVR_DSP = "HDVR_DSP";
}

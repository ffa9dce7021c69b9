// Stands in for the vendor network SDK's DSP encode capability struct (config form).
package com.company.NetSDK;

/**
 * The masks mean the same as in SDKDEV_DSP_ENCODECAP.
 */
public class CFG_DSPENCODECAP_INFO {
    public int dwEncodeModeMask;
    public int dwImageSizeMask;
    public int[] dwImageSizeMask_Assi = new int[64];
}

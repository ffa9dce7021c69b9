// Stands in for the vendor network SDK's DSP encode capability struct (device state query).
package com.company.NetSDK;

/**
 * Bit i of dwEncodeModeMask is encode mode i, bit i of dwImageSizeMask is image-size id i;
 * dwImageSizeMask_Assi[i] is the sub-stream size mask while the main stream has size id i.
 */
public class SDKDEV_DSP_ENCODECAP {
    public int dwEncodeModeMask;
    public int dwImageSizeMask;
    public int[] dwImageSizeMask_Assi = new int[64];
}

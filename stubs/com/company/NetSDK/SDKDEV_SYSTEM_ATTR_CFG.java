// Stands in for the vendor network SDK's system attribute struct.
package com.company.NetSDK;

/**
 * szDevType is the NUL-padded device type; byVideoStandard is 0 for PAL, 1 for NTSC.
 */
public class SDKDEV_SYSTEM_ATTR_CFG {
    public byte[] szDevType = new byte[32];
    public int byVideoStandard;
}

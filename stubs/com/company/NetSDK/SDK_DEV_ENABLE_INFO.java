// Stands in for the vendor network SDK's function-enable list struct.
package com.company.NetSDK;

/**
 * One flag per function; a nonzero IsFucEnable[30] says the DSP encode caps are read as a config.
 */
public class SDK_DEV_ENABLE_INFO {
    public int[] IsFucEnable = new int[64];
}

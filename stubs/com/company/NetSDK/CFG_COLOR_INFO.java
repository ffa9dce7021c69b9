// Stands in for the vendor network SDK's video colour struct.
package com.company.NetSDK;

public class CFG_COLOR_INFO {
    public int nBrightness;
    public int nContrast;
    public int nSaturation;
    public int nHue;
    public int nGain;
    public boolean bGainEn;
}

// Stands in for the vendor network SDK's colour struct.
package com.company.NetSDK;

public class CFG_RGBA {
    public int nRed;
    public int nGreen;
    public int nBlue;
    public int nAlpha;
}

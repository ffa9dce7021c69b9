// Stands in for the vendor network SDK's rectangle struct.
package com.company.NetSDK;

public class CFG_RECT {
    public int nLeft;
    public int nTop;
    public int nRight;
    public int nBottom;
}

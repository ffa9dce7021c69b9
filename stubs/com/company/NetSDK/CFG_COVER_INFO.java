// Stands in for the vendor network SDK's privacy-mask block struct.
package com.company.NetSDK;

public class CFG_COVER_INFO {
    public boolean abBlockType;
    public boolean abEncodeBlend;
    public boolean abPreviewBlend;
    public CFG_RECT stuRect = new CFG_RECT();
    public CFG_RGBA stuColor = new CFG_RGBA();
    public int nBlockType;
    public int nEncodeBlend;
    public int nPreviewBlend;
}

// Stands in for the vendor network SDK's on-screen title struct.
package com.company.NetSDK;

public class CFG_OSD_INFO {
    public CFG_RGBA stuFrontColor = new CFG_RGBA();
    public CFG_RGBA stuBackColor = new CFG_RGBA();
    public CFG_RECT stuRect = new CFG_RECT();
    public boolean abShowEnable;
    public boolean bShowEnable;
}

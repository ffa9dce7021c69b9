/*
 * Lists integer codes for device product types as plain constants, with no lookup between code and
 * name. The codes are not contiguous: 0 to 12, then 50, 51, 55, 60 to 63 and 65 to 68, then 70.
 * The values 254 and 255 are markers rather than products. All values are distinct, so a code
 * compares to one constant at most.
 */
package com.mm.android.avnetsdk.param;

public class ProductType {
	public static final int DHDVR_H = 0;
    public static final int DHDVR_G = 1;
    public static final int DHDVR_L = 2;
    public static final int DHDVR_N = 3;
    public static final int DHDVR_ATM = 4;
    
    public static final int DHNVS_S = 5;// S系列板卡
    public static final int DHNVS_E = 6;// E系列板卡
    public static final int DHDVR_NB = 7;// 新UI框架DVR
    public static final int DHDVR_LN = 8;//新UI框架LN
    public static final int DHDVR_BAV = 9;
    public static final int DHNVS_B = 10;//新款NVS编码服务器
    public static final int DHNVS_C = 11;//新款NVS编码服务器
    public static final int DHNVD_SERIAL = 12;//数字解码器
    
    public static final int DHIPC = 51;
    public static final int DHSDIP = 50;// 混合操作类型(DVR+IPC)
    
    public static final int DH_NVR = 65;
    public static final int DH_ITSE = 67;
    public static final int DH_ITC = 68;
    public static final int DH_HWS = 70;
    public static final int DH_N51 = 66;
    
    /**
     * 255 and 254 sit above every product code, so they cannot clash with one.
     */
    public static final int DH_DEV_NORMAL_TYPE = 255;//表示将设备类型放入net_device_type中
    
    public static final int DH_DEV_NEW_TYPE = 254;//表示将设备类型放入manufacturerType中
    
    public static final int DH_N5 = 61;
    public static final int DH_IPC_A6 = 60; 
    public static final int DH_IPC_400 = 55;
    public static final int DH_MIX_DVR = 62;//智能分析仪支持IPC和DVR Mix
    public static final int DH_SVR = 63;
}

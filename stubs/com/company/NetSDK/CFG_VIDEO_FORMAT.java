// Stands in for the vendor network SDK's video format struct.
package com.company.NetSDK;

/**
 * Each ab* flag says whether the value beside it was given. emCompression indexes
 * MPEG4, MS-MPEG4, MPEG2, MPEG1, H.263, MJPG, FCC-MPEG4, H.264; emBitRateControl is 0 CBR, 1 VBR;
 * emImageQuality runs 1 to 6; emProfile is 0 none, 1 Baseline, 2 Main, 3 Extended, 4 High.
 */
public class CFG_VIDEO_FORMAT {
    public boolean abCompression;
    public boolean abWidth;
    public boolean abHeight;
    public boolean abBitRateControl;
    public boolean abBitRate;
    public boolean abFrameRate;
    public boolean abIFrameInterval;
    public boolean abImageQuality;
    public boolean abFrameType;
    public boolean abProfile;
    public int emCompression;
    public int nWidth;
    public int nHeight;
    public int emBitRateControl;
    public int nBitRate;
    public float nFrameRate;
    public int nIFrameInterval;
    public int emImageQuality;
    public int nFrameType;
    public int emProfile;
}

// Stands in for the vendor network SDK's channel encode config struct.
package com.company.NetSDK;

/**
 * Three main, extra and snap stream slots, all allocated, like every nested struct.
 */
public class CFG_ENCODE_INFO {
    public int nChannelID;
    public String szChnName;
    public CFG_VIDEOENC_OPT[] stuMainStream = new CFG_VIDEOENC_OPT[3];
    public CFG_VIDEOENC_OPT[] stuExtraStream = new CFG_VIDEOENC_OPT[3];
    public CFG_VIDEOENC_OPT[] stuSnapFormat = new CFG_VIDEOENC_OPT[3];
    public int dwCoverAbilityMask;
    public int dwCoverEnableMask;
    public CFG_VIDEO_COVER stuVideoCover = new CFG_VIDEO_COVER();
    public CFG_OSD_INFO stuChnTitle = new CFG_OSD_INFO();
    public CFG_OSD_INFO stuTimeTitle = new CFG_OSD_INFO();
    public CFG_COLOR_INFO stuVideoColor = new CFG_COLOR_INFO();
    public int emAudioFormat;
    public int nProtocolVer;

    public CFG_ENCODE_INFO() {
        for (int i = 0; i < 3; i++) {
            stuMainStream[i] = new CFG_VIDEOENC_OPT();
            stuExtraStream[i] = new CFG_VIDEOENC_OPT();
            stuSnapFormat[i] = new CFG_VIDEOENC_OPT();
        }
    }
}

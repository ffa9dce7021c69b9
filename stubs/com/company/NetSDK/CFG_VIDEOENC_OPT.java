// Stands in for the vendor network SDK's stream encode option struct.
package com.company.NetSDK;

public class CFG_VIDEOENC_OPT {
    public boolean abVideoEnable;
    public boolean abAudioEnable;
    public boolean abSnapEnable;
    public boolean abAudioAdd;
    public boolean abAudioFormat;
    public boolean bVideoEnable;
    public boolean bAudioEnable;
    public boolean bSnapEnable;
    public boolean bAudioAddEnable;
    public CFG_VIDEO_FORMAT stuVideoFormat = new CFG_VIDEO_FORMAT();
    public CFG_AUDIO_ENCODE_FORMAT stuAudioFormat = new CFG_AUDIO_ENCODE_FORMAT();
}

// Stands in for the vendor network SDK's audio format struct.
package com.company.NetSDK;

/**
 * Each ab* flag says whether the value beside it was given. emCompression indexes G.711A, PCM,
 * G.711Mu, AMR, AAC.
 */
public class CFG_AUDIO_ENCODE_FORMAT {
    public boolean abCompression;
    public boolean abDepth;
    public boolean abFrequency;
    public boolean abMode;
    public boolean abFrameType;
    public boolean abPacketPeriod;
    public int emCompression;
    public int nDepth;
    public int nFrequency;
    public int nMode;
    public int nFrameType;
    public int nPacketPeriod;
}

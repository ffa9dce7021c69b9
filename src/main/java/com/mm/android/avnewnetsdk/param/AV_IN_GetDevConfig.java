package com.mm.android.avnewnetsdk.param;

/**
 * nCommand is the INetSDK config command (1 = system attributes).
 */
public class AV_IN_GetDevConfig {
    public int nCommand;
    public int nChannelID;
}

/*
 * Picks a config by string command name plus a channel id.
 */
package com.mm.android.avnewnetsdk.param;

public class AV_IN_GetNewDevConfig {
    public String nStrCommand;
    public int nChannelID;
}

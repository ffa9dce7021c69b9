/*
 * String command, channel id and the config object, typed as Object.
 */
package com.mm.android.avnewnetsdk.param;

public class AV_IN_SetNewDevConfig {
    public String nCommand;
    public int nChannelID;
    public Object nCommandObject;
}

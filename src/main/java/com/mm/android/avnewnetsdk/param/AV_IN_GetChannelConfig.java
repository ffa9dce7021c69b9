/*
 * Holds a single input, the channel id the query is about.
 */
package com.mm.android.avnewnetsdk.param;

public class AV_IN_GetChannelConfig {
    public int nChannelID;
}

package com.mm.android.avnetsdk.protocolstack.entity.config;

/**
 * One PTZ link of an event handler: the action type (e.g. "None", "Preset"), up to three
 * parameters and the channel it acts on.
 */
public class PtzLink
{
    public String type;
    public int param1;
    public int param2;
    public int param3;
    public int channelNum;
}

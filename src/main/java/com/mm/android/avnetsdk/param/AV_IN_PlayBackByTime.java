/*
 * Input of network playback by time: channel, record type and time window, view, listeners, user
 * parameter, file path and two flags.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.IPlayView;

/** Input of network playback by time. nRecordType 0 = all video, 9 = pictures. */
public class AV_IN_PlayBackByTime {
	/**
	 * Must lie in [0, channelcount) of the logged-in device, or playback fails with
	 * AV_Illegal_Param.
	 */
	public int nChannelID;
	public int nRecordType;
	public int nSubType;
	public AV_Time stuStartTime;
	public AV_Time stuEndTime;
	public IPlayView playView;
	public IAV_PlayerEventListener playerEventListener;
	public IAV_NetWorkListener netWorkListener;
	public IAV_DownFileListener downLoadListener;
	public Object pUserParam;
	public String FilePath;
	public boolean bOneFile;
	public boolean bAutoDown;
}

/*
 * Input of starting a talk: nTranfer, channel numbers, audio encoding and sampling, three
 * listeners and a user parameter.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Talk {
	public int nTranfer;
	public int nChannelNum;
	public int nChannelID;
	public int nEncodeType;
	public int nBitsPerSample;
	public int nSamplesPerSecond;
	public IAV_DataListener dataListener;
	public IAV_NetWorkListener netWorkListener;
	public IAV_PlayerEventListener playerEventListener;
	public Object pUserParam;
}

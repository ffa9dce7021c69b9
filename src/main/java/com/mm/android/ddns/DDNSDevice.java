/*
 * Plain data holder for one DDNS device; p2pType defaults to 1, the value of
 * DDNSHelper.DEVICE_QUICK.
 */
package com.mm.android.ddns;

public class DDNSDevice {
	public String devname;

	public String ip;

	public int port;

	public int httpport;

	public int rtspport;

	public String url;

	public long validdays;

	public boolean isAdd;

	public String devSequence;

	public int p2pType = 1;
	
	public String loginUserName;
	
	public String loginUserPassword;
}

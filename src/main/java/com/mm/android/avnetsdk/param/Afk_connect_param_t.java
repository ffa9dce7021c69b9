/*
 * Connection parameters: server address and port, connection and interface types, channel, connect
 * id and user data.
 */
package com.mm.android.avnetsdk.param;

public class Afk_connect_param_t {
	public String strSevIp;
	public int nSevPort;
	public int nConnType;
	public int nInterfaceType;
	public int nChannel;
	public int nConnectID;
	public Object userdata;
}

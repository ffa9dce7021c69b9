/*
 * Carries login input for one device: address and port, credentials, reconnect flag, status
 * listener, caller object, capability flags and a cloud flag; toString prints every field.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Login {
	
	/**
	 * Defaults to 3 unless the caller sets it.
	 */
	public int deviceType = 3;
	public String strDevIP;           // 设备的IP地址
	public int nDevPort; 			   	// 设备端口号
	public String strUsername;        // 用户名
	public String strPassword;        // 密码
	public boolean bReconnect;     	// 是否是重连模式
	public ConnectStatusListener connStatusListener;         // 连接回调
	public Object refUserParam;
	public int nSpecCap;            // 特殊能力集
	/**
	 * Defaults to off, so plain login is used unless set.
	 */
	public boolean bCloudLogin = false; //云登陆
	
	@Override
	public String toString() {
		return "AV_IN_Login [deviceType=" + deviceType + ", strDevIP="
				+ strDevIP + ", nDevPort=" + nDevPort + ", strUsername="
				+ strUsername + ", strPassword=" + strPassword
				+ ", bReconnect=" + bReconnect + ", connStatusListener="
				+ connStatusListener + ", refUserParam=" + refUserParam
				+ ", nSpecCap=" + nSpecCap + ", bCloudLogin=" + bCloudLogin
				+ "]";
	}
	
}

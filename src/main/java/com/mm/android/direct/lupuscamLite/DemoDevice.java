/*
 * Holds fixed connection fields for a demo device, all as public strings, including port, channel
 * and device type.
 */
package com.mm.android.direct.lupuscamLite;

public class DemoDevice {
	public String name = "Demo Site";
	public String address = "203.0.113.10";
	public String port = "40000";
	public String userName = "admin";
	public String passWord = "PASSWORD_PLACEHOLDER";
	public String channel = "16";
	public String deviceType = "3";
}

/*
 * Collects settings for registering alarm push for one device. They cover device identity, the
 * subscribed alarms, developer account fields, a validity period and the client registration ID.
 * The auth, main and backup push servers each have an address and a port, all preset.
 */
package com.mm.android.avnetsdk.param;

import java.util.ArrayList;
import java.util.HashMap;

public class AV_IN_PushAlarm {

	public int nProtocolVersion = 1;	                       //协议版本
	public String strDevID;                                    //设备ID
	public String strDevName;                                  //设备名称
	public String strConfigName;                               //流媒体配置信息名
	/**
	 * Each key maps to a list of integer values, so one entry can subscribe several values at
	 * once.
	 */
	public HashMap<String, ArrayList<Integer>> mapPushList;    //订阅的报警信息<key, value + ...>
	public String strDeveloperEmail;                           //开发者邮箱地址
	public String strDeveloperPassword;                        //开发者密码
	public long nPeriodOfValidity;	                           //报警生命周期
	public String strRegisterId;	                              //客户端注册号  
	public String strAuthServerAddress = "https://www.google.com/accounts/ClientLogin";   //Auth服务器地址
	/**
	 * All three server ports default to 443.
	 */
	public int nAuthServerPort = 443;          //Auth服务器端口
	public String strPushServerAddress = "https://android.apis.google.com/c2dm/send";   //备份推送服务器地址
	public int nPushServerPort = 443;          //备份推送服务器端口
	/**
	 * Main and backup push addresses default to the same value.
	 */
	public String strPushServerAddressMain = "https://android.apis.google.com/c2dm/send";   //主推送服务器地址
	public int nPushServerPortMain = 443;          //主推送服务器端口
	/**
	 * Both count and app ID are strings preset to "0".
	 */
	public String strNoAnsweredNumbers = "0";                  //未接来电个数
	public String strAppID = "0";                              //APP端ID
	
}

/*
 * String constants naming SDK modules, such as login and real-time play.
 */
package com.mm.android.avnetsdk.globaldefine;

public class GlobalDefine {
	// 模块定义
	public static final String LOGIN_MDL = "login";
	
	public static final String STAR_TREALPLAY_MDL = "startRealPlay";
}

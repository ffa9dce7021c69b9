/*
 * Input of a config call: kind, value, normal-config type number and buffer to set.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Config {
	public E_ConfigType type;
	public Object value;
	public int nNormalCfgType;
	public Object setBuffer;
}

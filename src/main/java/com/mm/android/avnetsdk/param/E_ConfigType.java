/*
 * Kinds of config that AV_IN_Config can name in its type field.
 */
package com.mm.android.avnetsdk.param;

public enum E_ConfigType {
	NORMAL_CFG,
	CHANNEL_NAME,
	MEDIA_CAPABILITY,
	SYS_CFG,
	MMS_CFG
}

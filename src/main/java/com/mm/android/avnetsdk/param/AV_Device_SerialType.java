/*
 * Device series values, in order: DVR, NVR and IPC.
 */
package com.mm.android.avnetsdk.param;

public enum AV_Device_SerialType {
	AV_Device_DVR,
	AV_Device_NVR,
	AV_Device_IPC
}

/*
 * Output of getSystemInfo: ClassDevATTR, ClassDevDiskState[], String or raw bytes, by type.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_SysInfo {
	public Object val;
}

package com.mm.android.avnetsdk.param;

public class AV_IN_SysInfo {
	public int nType; // 1 device attributes, 2 disks, 8 version
}

package com.mm.android.avnetsdk.protocolstack.classstruct;

/** State of one device disk (system info type 2): number from 0, status code, sizes in MB. */
public class ClassDevDiskState {
	public int bDiskNum;
	public int dwStatus;
	public int dwVolume;
	public int dwFreeSpace;
}

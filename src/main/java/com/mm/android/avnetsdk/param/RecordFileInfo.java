package com.mm.android.avnetsdk.param;

import java.util.Locale;

/** One record file on the device (mirrors classstruct.DIRINFO2, with AV_Time start and end). */
public class RecordFileInfo {
	public AV_Time startTime;
	public AV_Time endTime;
	public byte nDriveNo;
	public byte nCardNo;
	public byte nAudioOrVideo;
	public byte HInt;
	public byte alarm;
	public byte RecType;
	public byte ImportantRecID;
	public int nStartCluster;
	public int nFileSize;
	public boolean bDownloadFinished;

	@Override
	public String toString() {
		return String.format(Locale.US, "Type:%d %s-%s size=%d", RecType, startTime, endTime, nFileSize);
	}
}

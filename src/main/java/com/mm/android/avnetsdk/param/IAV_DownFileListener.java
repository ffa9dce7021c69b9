package com.mm.android.avnetsdk.param;

import java.util.List;

/** Listener of a picture playback: the record list, then each finished download. */
public interface IAV_DownFileListener {
	/** count = number of files in the list, index = the file just downloaded. */
	int onDownPos(int count, int index);

	void onRecordInfo(Object userParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> recordList);
}

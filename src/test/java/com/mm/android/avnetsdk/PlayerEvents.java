/*
 * Records a player's callbacks in blocking queues so a test can wait for each kind with a timed
 * poll. Play events, play positions, record lists and finished handles each go to their own queue
 * in arrival order. The resolution, frame-rate, frame-loss and encoding callbacks are ignored.
 */
package com.mm.android.avnetsdk;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avplaysdk.PlayEvent;

/** A player's listener that keeps what it hears: events, play positions, record lists and ends, in order. */
public class PlayerEvents implements IAV_PlayerEventListener {
	public final LinkedBlockingQueue<PlayEvent> events = new LinkedBlockingQueue<PlayEvent>();
	public final LinkedBlockingQueue<AV_PlayPosInfo> positions = new LinkedBlockingQueue<AV_PlayPosInfo>();
	public final LinkedBlockingQueue<List<RecordFileInfo>> records = new LinkedBlockingQueue<List<RecordFileInfo>>();
	public final LinkedBlockingQueue<AV_HANDLE> finished = new LinkedBlockingQueue<AV_HANDLE>();

	public void onPlayEvent(AV_HANDLE h, PlayEvent e) {
		events.add(e);
	}

	public void onResolutionChange(AV_HANDLE h, int w, int hgt) {
	}

	public void onFrameRateChange(AV_HANDLE h, int n) {
	}

	public void onFrameLost(AV_HANDLE h) {
	}

	public void onNotSupportedEncode(AV_HANDLE h) {
	}

	public int onPlayPos(AV_HANDLE h, AV_PlayPosInfo pos, Object user) {
		positions.add(pos);
		return 0;
	}

	public void onRecordInfo(Object user, AV_Time start, AV_Time end, List<RecordFileInfo> list) {
		// Only the list is kept; the user object and the start and end times are dropped.
		records.add(list);
	}

	public void playBackFinish(AV_HANDLE h) {
		finished.add(h);
	}
}

/*
 * Tests playback by time window and by local file, and watches the results through the
 * PlayerEvents queues: records, positions and finished. Positions arrive on another thread, so the
 * tests poll them with timeouts. Before clearing the queue, they sleep so that events already on
 * their way have arrived. A picture query downloads one JPEG through IAV_DownFileListener, and a
 * window on the next day shows the no-record error.
 */
package com.mm.android.avnetsdk.module.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.PlayerEvents;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_DownFileListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.PlayView;
import com.mm.android.avnetsdk.StandInSession;
import com.mm.android.stubs.device.StandInDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Record query and playback by time, with pause and seek, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class CPlayBackFuncMdlTest {
	@Rule
	public StandInSession.Login m_session = new StandInSession.Login();
	/**
	 * JUnit builds a new test instance per method, so each test starts with empty event queues.
	 */
	private final PlayerEvents m_events = new PlayerEvents();


	/**
	 * Builds a channel-1 query for the given whole hours on one fixed day, with this test's
	 * m_events as listener. Passing the same hour twice gives an empty window, which the picture
	 * test then widens by one minute.
	 */
	private AV_IN_PlayBackByTime byTime(int nStartHour, int nEndHour) {
		AV_IN_PlayBackByTime in = new AV_IN_PlayBackByTime();
		in.nChannelID = 1;
		in.nRecordType = 0;
		in.nSubType = 1;
		in.stuStartTime = new AV_Time(2024, 3, 5, nStartHour, 0, 0, 0);
		in.stuEndTime = new AV_Time(2024, 3, 5, nEndHour, 0, 0, 0);
		in.playerEventListener = m_events;
		in.pUserParam = 0;
		return in;
	}

	/**
	 * Times are compared as second counts from ProtocolDefine.getSeconds, not as AV_Time objects.
	 */
	private static long seconds(AV_Time t) {
		return ProtocolDefine.getSeconds(t);
	}

	@Test
	public void playsTheRecordsOfAWindowWithPauseAndSeek() throws Exception {
		AV_HANDLE player = AVNetSDK.AV_PlayBackByTime(m_session.handle, byTime(10, 11), null);
		assertNotNull(player);
		// records.poll() has no timeout, so the record list must already be queued when
		// AV_PlayBackByTime returns. The window from 10 to 11 holds two records, and the second
		// starts at 10:30.
		List<RecordFileInfo> records = m_events.records.poll();
		assertEquals(2, records.size());
		assertEquals(seconds(new AV_Time(2024, 3, 5, 10, 30, 0, 0)), seconds(records.get(1).startTime));

		AV_Time first = m_events.positions.poll(3, TimeUnit.SECONDS).curTime;
		// The first position reported is the window start, 10:00.
		assertEquals(seconds(new AV_Time(2024, 3, 5, 10, 0, 0, 0)), seconds(first));

		AV_IN_Pause pause = new AV_IN_Pause();
		pause.bPause = true;
		AVNetSDK.AV_PausePlayBack(player, pause, null);
		// The 200 ms sleep lets positions sent before the pause arrive before the queue is
		// cleared. The next 400 ms with no position then shows that the pause holds.
		Thread.sleep(200);
		m_events.positions.clear();
		Thread.sleep(400);
		assertTrue(m_events.positions.isEmpty());

		AV_IN_Seek seek = new AV_IN_Seek();
		seek.stuPlayPos = new AV_Time(2024, 3, 5, 10, 45, 0, 0);
		// A seek to 10:45, inside the window, returns 0.
		assertEquals(0, AVNetSDK.AV_SeekPlayBack(player, seek, null));
		pause.bPause = false;
		AVNetSDK.AV_PausePlayBack(player, pause, null);
		AV_Time afterSeek = m_events.positions.poll(3, TimeUnit.SECONDS).curTime;
		// After resuming, the first position is the seek point.
		assertEquals(seconds(seek.stuPlayPos), seconds(afterSeek));

		seek.stuPlayPos = new AV_Time(2024, 3, 5, 12, 0, 0, 0);
		// A seek to 12:00, past the 11:00 end of the window, returns 2.
		assertEquals(2, AVNetSDK.AV_SeekPlayBack(player, seek, null));
		AVNetSDK.AV_StopPlayBack(player);
	}

	@Test
	public void singleFramesAndSpeedSteps() throws Exception {
		AV_HANDLE player = AVNetSDK.AV_PlayBackByTime(m_session.handle, byTime(10, 11), null);
		// Waits until playback is running before switching to one-frame mode.
		assertNotNull(m_events.positions.poll(3, TimeUnit.SECONDS));
		AVNetSDK.AV_SetPlayOneFrameMode(player, true);
		Thread.sleep(200);
		m_events.positions.clear();
		AVNetSDK.AV_PlayOneFrame(player);
		// Each AV_PlayOneFrame yields one position, and no more follow within the next 300 ms.
		assertNotNull(m_events.positions.poll(2, TimeUnit.SECONDS));
		Thread.sleep(300);
		assertTrue(m_events.positions.isEmpty());

		for (int i = 0; i < 3; i++) {
			AVNetSDK.AV_SetPlaySpeed(player, 1);
		}
		// Each call moves one speed step: three steps up from the start read 4.
		assertEquals(4, AVNetSDK.AV_getPlaySpeed(player));
		for (int i = 0; i < 3; i++) {
			AVNetSDK.AV_SetPlaySpeed(player, -1);
		}
		// Three steps down from 4 read -2.
		assertEquals(-2, AVNetSDK.AV_getPlaySpeed(player));
		AVNetSDK.AV_StopPlayBack(player);
	}

	@Test
	public void picturesAreListedAndDownloadedAsJpegFiles() throws Exception {
		final LinkedBlockingQueue<Integer> done = new LinkedBlockingQueue<Integer>();
		final List<List<RecordFileInfo>> lists = new java.util.ArrayList<List<RecordFileInfo>>();
		AV_IN_PlayBackByTime in = byTime(10, 10);
		// The window is 10:00 to 10:01 for record type 9, with no player listener.
		in.stuEndTime = new AV_Time(2024, 3, 5, 10, 1, 0, 0);
		in.nRecordType = 9;
		in.playerEventListener = null;
		// A nanoTime suffix gives each run its own folder, and the trailing slash is there because
		// file names are appended directly to FilePath.
		in.FilePath = new File(System.getProperty("java.io.tmpdir"), "sdkmod-pictures-" + System.nanoTime()).getPath() + "/";
		in.downLoadListener = new IAV_DownFileListener() {
			public int onDownPos(int count, int index) {
				done.add(index);
				return 0;
			}

			public void onRecordInfo(Object user, AV_Time start, AV_Time end, List<RecordFileInfo> list) {
				lists.add(list);
			}
		};
		AV_HANDLE player = AVNetSDK.AV_PlayBackByTime(m_session.handle, in, null);
		assertNotNull(player);
		// The list is read right after the call without waiting, so onRecordInfo has run by then,
		// and it holds six pictures.
		assertEquals(6, lists.get(0).size());

		RecordFileInfo third = lists.get(0).get(2);
		AVNetSDK.AV_StartDownloadFile(player, third);
		// Downloading the third picture reports index 2 through onDownPos.
		assertEquals(Integer.valueOf(2), done.poll(3, TimeUnit.SECONDS));
		// The file name is the picture's startTime.toString() plus ".jpg" under FilePath.
		byte[] jpeg = Files.readAllBytes(new File(in.FilePath + third.startTime.toString() + ".jpg").toPath());
		assertEquals(third.nFileSize, jpeg.length);
		// The file has the size from nFileSize and begins with the JPEG start-of-image marker FF
		// D8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		AVNetSDK.AV_StopPlayBack(player);
		new File(in.FilePath + third.startTime.toString() + ".jpg").delete();
		// The folder is deleted after its one file, since File.delete only removes an empty
		// directory.
		new File(in.FilePath).delete();
	}

	@Test
	public void aLocalRecordingIsPlayedWithItsTimesToTheEnd() throws Exception {
		PlayerEvents events = new PlayerEvents();
		// lStart is 09:00 in milliseconds.
		long lStart = seconds(new AV_Time(2024, 3, 5, 9, 0, 0, 0)) * 1000;
		File file = File.createTempFile("sdkmod", ".dav");
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < 30; i++) {
			// Writes 30 frames 100 ms apart, each without its first HEADER_LEN bytes, so the file
			// holds frame data only.
			byte[] pkt = StandInDevice.mediaFrame(0, 0, lStart + i * 100, i);
			out.write(pkt, ProtocolDefine.HEADER_LEN, pkt.length - ProtocolDefine.HEADER_LEN);
		}
		out.close();
		AV_IN_PlayBackByFile in = new AV_IN_PlayBackByFile();
		in.FilePath = file.getPath();
		in.playView = new PlayView(RuntimeEnvironment.getApplication(), null);
		in.playerEventListener = events;
		AV_HANDLE player = AVNetSDK.AV_PlayBackByFile(in, new AV_OUT_PlayBackByFile());
		assertNotNull(player);
		AV_PlayPosInfo pos = events.positions.poll(3, TimeUnit.SECONDS);
		// The start is the first frame's second, and the last frame, stamped lStart + 2900 ms,
		// gives an end of lStart/1000 + 2 in whole seconds.
		assertEquals(lStart / 1000, seconds(pos.startTime));
		assertEquals(lStart / 1000 + 2, seconds(pos.endTime));
		assertEquals(player, events.finished.poll(10, TimeUnit.SECONDS)); // played at its pace, 3 s
		AVNetSDK.AV_StopPlayBack(player);
		file.delete();

		// With the file deleted, the same input gives no player.
		assertNull(AVNetSDK.AV_PlayBackByFile(in, new AV_OUT_PlayBackByFile()));
	}

	@Test
	public void aWindowWithoutRecordsGivesNoRecord() {
		AV_IN_PlayBackByTime in = byTime(10, 11);
		// The window is a day past the device's wall clock, so it holds no records, and
		// AV_NO_Record is left as the last error.
		long lTomorrow = StandInDevice.wallClockMs() / 1000 + 86400;
		in.stuStartTime = ProtocolDefine.getAV_Time(lTomorrow);
		in.stuEndTime = ProtocolDefine.getAV_Time(lTomorrow + 3600);
		assertNull(AVNetSDK.AV_PlayBackByTime(m_session.handle, in, null));
		assertEquals(AVNetSDK.AV_NO_Record, AVNetSDK.AV_GetLastError());
	}
}

/*
 * Each test starts a local device with StandInSession, stores it and four channels in the app
 * database, and plays channel 1 into window 0 of the RealplayerManager singleton. The Events
 * listener turns the play result and the first resolution into latches that the test thread waits
 * on. The tests then check the reported size, a stop followed at once by a replay, the snapshot
 * size, playback of a two-second recording to its end, and export of a recording to MP4. Because
 * the managers and DBHelper are singletons, tearDown must undo setUp in reverse order.
 */
package com.mm.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.PlayerEvents;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.PlayView;
import com.mm.android.convert.ConvertInterface;
import com.mm.android.convert.ConvertListener;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.avnetsdk.StandInSession;
import com.mm.android.stubs.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Live view of the stand-in device's channel through RealplayerManager, with snapshot, recording, local playback and export. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealplayerManagerTest {
	/**
	 * Snapshot and export outputs go here and are deleted after each test.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private StandInDevice m_dev;
	private Channel m_channel;
	/**
	 * JUnit makes a new test instance for each test, so each test starts with fresh latches.
	 */
	private final Events m_events = new Events();

	/** What the manager reports to the live preview screen. */
	private static class Events implements IPlayerEventListenr {
		/**
		 * Only the first onPlayResult releases the latch; any later one just overwrites success.
		 */
		final CountDownLatch played = new CountDownLatch(1);
		final CountDownLatch resolution = new CountDownLatch(1);
		/**
		 * Volatile so the test thread sees values written by whichever thread delivers the
		 * callback.
		 */
		volatile boolean success;
		volatile int width, height;

		public void onPlayResult(boolean bSuccess, int player, Channel channel, AV_Login_ErrorCode errorCode, boolean isReconnect) {
			success = bSuccess;
			played.countDown();
		}

		public void onResolutionChange(int player, int nWidth, int nHeight) {
			// The size is stored before countDown, so it is visible once await returns.
			width = nWidth;
			height = nHeight;
			resolution.countDown();
		}

		public void onFrameLost(int losedFrames) {
		}

		public void onFrameRateChange(int oldFrameRate, int newFrameRate) {
		}

		public void onPlayPosition(int player, int a, int b, int c) {
		}

		public void onPlayStatus(PlayEvent eventType, int player) {
		}

		public void onNotSupportedEncode(int player) {
		}
	}

	@Before
	public void setUp() throws Exception {
		// The device is started first because its port goes into the Device record below.
		m_dev = StandInSession.startDevice();

		Application app = RuntimeEnvironment.getApplication();
		DBHelper.instance().init(app);
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
		LoginHandleManager.instance().setLoginHandleStateChangeListener(LoginHandleStateChangeProcessor.instance());
		Device device = new Device();
		device.setDeviceName("Stand-in");
		device.setIp("127.0.0.1");
		device.setPort(String.valueOf(m_dev.getPort()));
		device.setUserName("admin");
		device.setPassWord("admin");
		device.setChannelCount(4);
		device.setUid("uid-stand-in");
		device.setDeviceType(Device.DEV_TYPE_IP);
		DeviceManager.instance().addDevice(device);
		// The devices sequence is taken as the new device's id, which is used to create its four
		// channels and fetch channel 1.
		int nDeviceId = DBHelper.instance().getSequence("devices");
		ChannelManager.instance().insertChannelsByDid(nDeviceId, 4, "Channel");
		m_channel = ChannelManager.instance().getChannelByDIDAndNum(nDeviceId, 1);
	}

	@After
	public void tearDown() {
		// Players go first, then logins, then the device they talk to; the database is closed last
		// and reopened by the next setUp.
		RealplayerManager.instance().removeAllPlayers();
		LoginHandleManager.instance().logoutAllDevice();
		m_dev.stop();
		DBHelper.instance().close();
	}

	/** LivePreviewFragment's start of a window: the channel opens and reports its (sub stream) size. */
	private PlayView playChannel() throws Exception {
		RealplayerManager manager = RealplayerManager.instance();
		// The listener is set before playing, so the first results cannot be missed.
		manager.setEventListener(m_events);
		manager.addPlayerItem(new PlayerItem(m_channel), 0);
		PlayView view = new PlayView(RuntimeEnvironment.getApplication(), null);
		manager.playOneChannel(0, view);
		// Each wait gives up after 10 seconds; success is read only after the play latch has
		// opened.
		assertTrue(m_events.played.await(10, TimeUnit.SECONDS));
		assertTrue(m_events.success);
		assertTrue(m_events.resolution.await(10, TimeUnit.SECONDS));
		return view;
	}

	/**
	 * Records the live window for about two seconds, as LivePreviewFragment does, into a folder
	 * that exists (UIUtility.checkInit makes the app's); the path is relative because CRealPlay
	 * makes the folders of a path from the working directory.
	 */
	private File record(String strName) throws Exception {
		playChannel();
		File dav = new File("target/player-test/" + strName + ".dav");
		dav.getParentFile().mkdirs();
		// An old file is removed so the length check at the end reflects only this recording.
		dav.delete();
		assertTrue(RealplayerManager.instance().startRecord(0, dav.getPath()));
		// About two seconds of stream are written before the recording stops.
		Thread.sleep(2200);
		assertTrue(RealplayerManager.instance().stopRecord(0));
		assertTrue(dav.length() > 0);
		return dav;
	}

	@Test
	public void aChannelOpensIntoAWindowWithItsResolution() throws Exception {
		playChannel();
		// For example, a 352 by 288 sub stream reported by the device arrives here as width 352
		// and height 288.
		assertEquals(352, m_events.width);
		assertEquals(288, m_events.height);
	}

	@Test
	public void aWindowStoppedAndPlayedAgainAtOnceKeepsPlaying() throws Exception {
		PlayView view = playChannel();
		RealplayerManager manager = RealplayerManager.instance();
		manager.stopOneChannel(0);
		// The replay is issued right after the stop; after 1.5 seconds the player must still be in
		// PLAYED.
		manager.playOneChannel(0, view);
		Thread.sleep(1500);
		assertEquals(RealPlayer.State.PLAYED, manager.getRealPlayer(0).state);
	}

	@Test
	public void aSnapshotIsAJpegOfTheFrameSize() throws Exception {
		playChannel();
		File jpg = new File(m_tmp.getRoot(), "snap.jpg");
		assertTrue(RealplayerManager.instance().snapShot(0, jpg.getPath()));
		// ImageIO must read the file as an image whose size equals the decoded frame.
		BufferedImage image = ImageIO.read(jpg);
		assertEquals(352, image.getWidth());
		assertEquals(288, image.getHeight());
	}

	@Test
	public void aRecordingPlaysBackAsALocalFileUpToItsEnd() throws Exception {
		File dav = record("playback");
		PlayerEvents events = new PlayerEvents();
		AV_IN_PlayBackByFile in = new AV_IN_PlayBackByFile();
		in.FilePath = dav.getPath();
		in.playView = new PlayView(RuntimeEnvironment.getApplication(), null);
		in.playerEventListener = events;
		AV_HANDLE playBack = AVNetSDK.AV_PlayBackByFile(in, new AV_OUT_PlayBackByFile());
		assertNotNull(playBack);
		// Waits up to 20 seconds for playback to report that it reached the end of the file.
		assertNotNull(events.finished.poll(20, TimeUnit.SECONDS));
		AVNetSDK.AV_StopPlayBack(playBack);

		// FilePlayBackActivity refuses a file without key frames, then takes the range from the
		// first position and the progress from each.
		assertTrue(events.events.peek().IFrameListSize > 0);
		List<AV_PlayPosInfo> positions = new ArrayList<AV_PlayPosInfo>(events.positions);
		AV_PlayPosInfo first = positions.get(0);
		AV_PlayPosInfo last = positions.get(positions.size() - 1);
		// The first position gives the file's range: its start must come before its end, and
		// playback must begin at the start.
		assertTrue(ProtocolDefine.timeCmp(first.startTime, first.endTime) < 0);
		assertEquals(0, ProtocolDefine.timeCmp(first.startTime, first.curTime));
		// The last reported position must have reached the end time of the range.
		assertEquals(0, ProtocolDefine.timeCmp(first.endTime, last.curTime));
	}

	@Test
	public void exportOfARecordingGivesAnMp4() throws Exception {
		File dav = record("export");
		// Holds the size in slot 0 and the progress in slot 1, as an array because the anonymous
		// listener cannot assign locals.
		final int[] progress = { 0, 0 };
		final List<Integer> errors = new CopyOnWriteArrayList<Integer>();
		// GridVideoFragment.run: one file into the mp4 folder, named after the recording.
		new ConvertInterface().ConvertDavToMp4(new ConvertListener() {
			public void notifyPosition(int nFileSize, int nFileProgress) {
				progress[0] = nFileSize;
				progress[1] = nFileProgress;
			}

			public void notifyError(int nErrorCode) {
				errors.add(nErrorCode);
			}
		}, dav.getPath(), m_tmp.getRoot().getPath() + "/", "export");

		assertTrue(errors.isEmpty());
		// Progress equal to the file size in both values means the whole recording was read.
		assertEquals(dav.length(), progress[0]);
		assertEquals(dav.length(), progress[1]);
		DataInputStream in = new DataInputStream(new FileInputStream(new File(m_tmp.getRoot(), "export.mp4")));
		// An MP4 file opens with a box: a 4-byte size, skipped here, followed by the 4-byte type
		// ftyp.
		in.readInt();
		byte[] type = new byte[4];
		in.readFully(type);
		in.close();
		assertEquals("ftyp", new String(type, "US-ASCII"));
	}

	@Test
	public void aFileThatIsNoRecordingFailsToExport() throws Exception {
		File notDav = m_tmp.newFile("note.dav");
		// Plain text, so the file holds no frames for the converter.
		java.nio.file.Files.write(notDav.toPath(), "no frames here".getBytes("US-ASCII"));
		final List<Integer> errors = new CopyOnWriteArrayList<Integer>();
		new ConvertInterface().ConvertDavToMp4(new ConvertListener() {
			public void notifyPosition(int nFileSize, int nFileProgress) {
			}

			public void notifyError(int nErrorCode) {
				errors.add(nErrorCode);
			}
		}, notDav.getPath(), m_tmp.getRoot().getPath() + "/", "note");
		assertEquals(1, errors.size());
		// Exactly one error, code 2, and no MP4 file is left behind.
		assertEquals(2, (int) errors.get(0));
		assertFalse(new File(m_tmp.getRoot(), "note.mp4").exists());
	}
}

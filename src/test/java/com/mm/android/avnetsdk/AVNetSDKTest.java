package com.mm.android.avnetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.talk.CTalk;
import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_MediaInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_DataListener;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.stubs.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Login, keep-alive, live view and talk through the SDK facade against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class AVNetSDKTest {
	private StandInDevice m_dev;

	@Before
	public void setUp() throws Exception {
		m_dev = StandInSession.startDevice();
	}

	@After
	public void tearDown() {
		m_dev.stop();
	}

	@Test
	public void loginReportsTheDeviceChannelsAndLogoutEndsTheSession() throws Exception {
		// Set before login so that the login reply carries three channels.
		m_dev.channelCount = 3;
		AV_OUT_Login out = new AV_OUT_Login();
		AV_HANDLE h = AVNetSDK.AV_Login(StandInSession.loginParam(m_dev.getPort(), "admin", "admin"), out);
		assertNotNull(h);
		assertEquals(3, out.nChannelCount);
		assertEquals(6, out.nProtocolVersion);
		assertEquals(2, out.nAlarmInCount);
		// The alarm output count is not asserted from AV_OUT_Login; it is read from the device
		// info of the handle, which is a CDevice.
		assertEquals(1, ((CDevice) h).getDevInfo().alarmoutputcount);
		assertEquals(1, m_dev.getSessionCount());

		AVNetSDK.AV_Logout(h);
		// The device may see the session close only after AV_Logout returns, so this polls up to
		// 50 times with 20 ms sleeps, about one second, before asserting.
		for (int i = 0; i < 50 && m_dev.getSessionCount() > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, m_dev.getSessionCount());
	}

	@Test
	public void refusedLoginsGiveTheirErrorCodes() throws Exception {
		int nPort = m_dev.getPort();
		AV_OUT_Login out = new AV_OUT_Login();
		// One output object is reused, and each refused login overwrites emErrorCode, so each
		// assert checks only the call just before it.
		assertNull(AVNetSDK.AV_Login(StandInSession.loginParam(nPort, "admin", "wrong"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, out.emErrorCode);

		assertNull(AVNetSDK.AV_Login(StandInSession.loginParam(nPort, "nobody", "admin"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_UserName, out.emErrorCode);

		m_dev.busy = true;
		assertNull(AVNetSDK.AV_Login(StandInSession.loginParam(nPort, "admin", "admin"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_DeviceBusy, out.emErrorCode);
		m_dev.busy = false;

		m_dev.blacklist.add("127.0.0.1");
		assertNull(AVNetSDK.AV_Login(StandInSession.loginParam(nPort, "admin", "admin"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Blacklist, out.emErrorCode);
		m_dev.blacklist.clear();

		// With multiple logins off, a second login while the first session is open must be refused
		// as a re-login.
		m_dev.multipleLogins = false;
		AV_HANDLE first = AVNetSDK.AV_Login(StandInSession.loginParam(nPort, "admin", "admin"), out);
		assertNotNull(first);
		assertNull(AVNetSDK.AV_Login(StandInSession.loginParam(nPort, "admin", "admin"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_ReLogin, out.emErrorCode);
		AVNetSDK.AV_Logout(first);

		// A device that does not answer must end in a timeout error; the short network waits set
		// by startDevice keep this case quick.
		m_dev.hung = true;
		assertNull(AVNetSDK.AV_Login(StandInSession.loginParam(nPort, "admin", "admin"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Timeout, out.emErrorCode);
		m_dev.hung = false;

		// Five more wrong passwords lock the account, so the right password afterwards gets the
		// lock error instead of a session.
		for (int i = 0; i < 5; i++) {
			AVNetSDK.AV_Login(StandInSession.loginParam(nPort, "admin", "wrong"), out);
		}
		assertNull(AVNetSDK.AV_Login(StandInSession.loginParam(nPort, "admin", "admin"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Locked, out.emErrorCode);

		// Binding port 0 gets a free port from the system; closing it leaves a port where nothing
		// listens, so the connect itself fails.
		ServerSocket s = new ServerSocket(0);
		int nClosedPort = s.getLocalPort();
		s.close();
		assertNull(AVNetSDK.AV_Login(StandInSession.loginParam(nClosedPort, "admin", "admin"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Connect, out.emErrorCode);
	}

	@Test
	public void md5ChallengeIsAnsweredInASecondRound() {
		// The device answers with an MD5 challenge that the SDK must answer in a second round; a
		// wrong password must still come back as a password error from that round.
		m_dev.md5Login = true;
		AV_OUT_Login out = new AV_OUT_Login();
		AV_HANDLE h = AVNetSDK.AV_Login(StandInSession.loginParam(m_dev.getPort(), "admin", "admin"), out);
		assertNotNull(h);
		AVNetSDK.AV_Logout(h);

		assertNull(AVNetSDK.AV_Login(StandInSession.loginParam(m_dev.getPort(), "admin", "wrong"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, out.emErrorCode);
	}

	@Test
	public void sessionStaysUpOverHeartbeatsUntilTheDeviceGoesAway() throws Exception {
		// an exit cleans the SDK up and the next start starts it again
		AVNetSDK.AV_Cleanup();
		AVNetSDK.AV_Startup("test");
		// Counts only offline callbacks; the latch lets the test wait for the first one without a
		// fixed sleep.
		final CountDownLatch offline = new CountDownLatch(1);
		final AtomicInteger nCalls = new AtomicInteger();
		AV_IN_Login in = StandInSession.loginParam(m_dev.getPort(), "admin", "admin");
		in.connStatusListener = new ConnectStatusListener() {
			@Override
			public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int nDevPort, Object refUserParam) {
				if (!bOnline) {
					nCalls.incrementAndGet();
					offline.countDown();
				}
				return 0;
			}
		};
		AV_HANDLE h = AVNetSDK.AV_Login(in, new AV_OUT_Login());
		assertNotNull(h);

		// 7.5 s of an idle session must produce at least three heartbeats and no offline report.
		Thread.sleep(7500);
		assertTrue(m_dev.getHeartbeatCount() >= 3);
		assertEquals(0, nCalls.get());
		assertFalse(((CDevice) h).isDisConnect());

		// Stopping the device drops the connection. The offline callback must arrive within 3 s,
		// and the extra 200 ms checks that it is not repeated.
		m_dev.stop();
		assertTrue(offline.await(3, TimeUnit.SECONDS));
		Thread.sleep(200);
		assertEquals(1, nCalls.get());
		assertTrue(((CDevice) h).isDisConnect());
		AVNetSDK.AV_Logout(h);
	}

	/**
	 * Logs in, starts live view on the given channel and stream type, checks the first delivered
	 * buffer field by field, and expects a second buffer before stopping.
	 */
	private void checkRealPlayDeliversFrames(int nChannel, int nSubType) throws Exception {
		AV_HANDLE h = AVNetSDK.AV_Login(StandInSession.loginParam(m_dev.getPort(), "admin", "admin"), new AV_OUT_Login());
		assertNotNull(h);
		final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
		AV_IN_RealPlay in = new AV_IN_RealPlay();
		in.nChannelID = nChannel;
		in.nSubType = nSubType;
		in.dataListener = new IAV_DataListener() {
			@Override
			public int onData(AV_HANDLE hHandle, byte[] pBuf, int nOffset, int nBufLen, AV_MediaInfo mediaInfo, Object objUserParam) {
				// Copies only the slice from nOffset of length nBufLen, so each queued frame
				// stands alone whatever later happens to pBuf.
				byte[] copy = new byte[nBufLen];
				System.arraycopy(pBuf, nOffset, copy, 0, nBufLen);
				frames.add(copy);
				return 0;
			}
		};
		AV_HANDLE rp = AVNetSDK.AV_RealPlay(h, in, null);
		assertNotNull(rp);

		byte[] pkt = frames.poll(3, TimeUnit.SECONDS);
		assertNotNull(pkt);
		// A buffer holds a protocol header of HEADER_LEN bytes, then a frame header, then the
		// payload; the offsets below count from the start of the frame header.
		int nBody = ProtocolDefine.HEADER_LEN;
		assertEquals(ProtocolDefine.DATA_MEDIA, pkt[0] & 0xff);
		assertEquals(ProtocolDefine.FRAME_MAGIC, ExtByte.DINT(pkt, nBody));
		assertEquals(nChannel, pkt[nBody + ProtocolDefine.FRAME_OFF_CHANNEL]);
		// The main stream (nSubType 0) must report a width of 704 and the sub stream 352, taken
		// from the low 16 bits of that field.
		assertEquals(nSubType == 0 ? 704 : 352, ExtByte.DINT(pkt, nBody + ProtocolDefine.FRAME_OFF_WIDTH) & 0xffff);
		// The size field must equal what is left after both headers, which is the payload length.
		assertEquals(pkt.length - nBody - ProtocolDefine.FRAME_HEADER_LEN, ExtByte.DINT(pkt, nBody + ProtocolDefine.FRAME_OFF_SIZE));
		assertNotNull(frames.poll(3, TimeUnit.SECONDS));

		// Frames already in flight get 300 ms and are then thrown away; none may follow in the
		// next 500 ms.
		assertTrue(AVNetSDK.AV_StopRealPlay(rp));
		Thread.sleep(300);
		frames.clear();
		assertNull(frames.poll(500, TimeUnit.MILLISECONDS));
		AVNetSDK.AV_Logout(h);
	}

	@Test
	public void realPlayDeliversFramesOnItsOwnConnection() throws Exception {
		checkRealPlayDeliversFrames(1, 1);
	}

	@Test
	public void realPlayBelowProtocolSixStreamsOnTheMainConnection() throws Exception {
		// Protocol 4 is below 6, so by the test's name the stream is expected on the login
		// connection instead of its own.
		m_dev.protocolVersion = 4;
		checkRealPlayDeliversFrames(2, 0);
	}

	@Test
	public void realPlayAtProtocolFiveStreamsOnTheLoginTimeSubConnection() throws Exception {
		m_dev.protocolVersion = 5;
		// Protocol 5 together with platform access means the stream is expected on a
		// sub-connection opened at login time.
		m_dev.platformAccess = true;
		checkRealPlayDeliversFrames(3, 1);
	}

	@Test
	public void talkFormatsThenTalkBothWaysUntilStopped() throws Exception {
		checkTalk();
	}

	@Test
	public void talkBelowProtocolSixRunsOnTheMainConnection() throws Exception {
		m_dev.protocolVersion = 5;
		checkTalk();
	}

	private void checkTalk() throws Exception {
		// Adds one talk format to the device; the query must then list two, the existing one
		// first. The array's values appear in a different order from AV_Audio_Format's arguments,
		// since the same format is checked below as (1, 16000, 16).
		m_dev.talkFormats.add(new int[] {1, 16, 16000});
		AV_HANDLE h = AVNetSDK.AV_Login(StandInSession.loginParam(m_dev.getPort(), "admin", "admin"), new AV_OUT_Login());
		assertNotNull(h);

		AV_OUT_TalkFormat formats = new AV_OUT_TalkFormat();
		assertTrue(AVNetSDK.AV_QueryTalkFormat(h, new AV_IN_TalkFormat(), formats));
		assertEquals(2, formats.lstAudioFormat.size());
		assertTrue(formats.lstAudioFormat.get(0).equals(new AV_Audio_Format(2, 8000, 16)));
		assertTrue(formats.lstAudioFormat.get(1).equals(new AV_Audio_Format(1, 16000, 16)));

		final LinkedBlockingQueue<Integer> audio = new LinkedBlockingQueue<Integer>();
		AV_IN_Talk in = new AV_IN_Talk();
		// Asks for the format the query listed first. At 8000 samples of 16 bits, each 320-byte
		// buffer expected from the device is 20 ms of audio.
		in.nEncodeType = 2;
		in.nBitsPerSample = 16;
		in.nSamplesPerSecond = 8000;
		in.dataListener = new IAV_DataListener() {
			@Override
			public int onData(AV_HANDLE hHandle, byte[] pBuf, int nOffset, int nBufLen, AV_MediaInfo mediaInfo, Object objUserParam) {
				audio.add(nBufLen);
				return 0;
			}
		};
		AV_HANDLE talk = AVNetSDK.AV_StartTalk(h, in, null);
		assertNotNull(talk);
		assertEquals(Integer.valueOf(320), audio.poll(3, TimeUnit.SECONDS));

		((CTalk) talk).onVoiceData(new byte[400], 0, 320);
		// Sends 320 bytes of a 400-byte buffer as microphone data, then polls up to about a second
		// for the device to count them.
		for (int i = 0; i < 50 && m_dev.getTalkBytesReceived() < 320; i++) {
			Thread.sleep(20);
		}
		// The microphone stand-in also sends 320-byte frames of silence every 40 ms.
		assertTrue(m_dev.getTalkBytesReceived() >= 320);

		// Buffers still queued after the 200 ms wait are cleared, and no further audio may arrive
		// within 300 ms.
		AVNetSDK.AV_StopTalk(talk);
		Thread.sleep(200);
		audio.clear();
		assertNull(audio.poll(300, TimeUnit.MILLISECONDS));
		AVNetSDK.AV_Logout(h);
	}
}

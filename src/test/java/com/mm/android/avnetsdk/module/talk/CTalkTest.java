/*
 * Starts a device and a login inside the test, runs a talk session for 1.5 s, then checks both
 * directions. It checks the bytes the device received from the microphone side and the PCM the SDK
 * wrote to an AudioTrack. That PCM is captured through Robolectric's ShadowAudioTrack listener
 * into m_played.
 */
package com.mm.android.avnetsdk.module.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.StandInSession;
import com.mm.android.stubs.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/** Talk without a data listener, as LivePreviewFragment starts it: device audio is played and the microphone is sent. */
@RunWith(RobolectricTestRunner.class)
public class CTalkTest {
	private StandInDevice m_dev;
	/**
	 * The listener writes to m_played on the audio thread, and the test reads it at the end under
	 * the same lock.
	 */
	private final ByteArrayOutputStream m_played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener m_track = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
			synchronized (m_played) {
				m_played.write(audioData, 0, audioData.length);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		m_dev = StandInSession.startDevice();
		// The listener is registered before each test and removed in tearDown, so it does not stay
		// on the shared ShadowAudioTrack list for later tests.
		ShadowAudioTrack.addAudioDataListener(m_track);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(m_track);
		// The device is stopped after the listener is removed, and the test has already logged
		// out.
		m_dev.stop();
	}

	@Test
	public void deviceAudioIsPlayedAndTheMicrophoneIsSent() throws Exception {
		AV_HANDLE h = AVNetSDK.AV_Login(StandInSession.loginParam(m_dev.getPort(), "admin", "admin"), new AV_OUT_Login());
		assertNotNull(h);

		// The device's format: G.711 A-law, 16 bit, 8000 Hz.
		AV_IN_Talk in = new AV_IN_Talk();
		in.nEncodeType = 2;
		in.nBitsPerSample = 16;
		in.nSamplesPerSecond = 8000;
		AV_HANDLE talk = AVNetSDK.AV_StartTalk(h, in, null);
		assertNotNull(talk);
		// 1.5 s lets frames flow both ways before the talk is stopped.
		Thread.sleep(1500);
		AVNetSDK.AV_StopTalk(talk);
		AVNetSDK.AV_Logout(h);

		// Microphone: 40 ms frames of A-law silence, 320 bytes each.
		assertTrue(m_dev.getTalkBytesReceived() >= 320 * 10);
		// The received total must be a whole number of 320-byte frames, and the assertion above
		// needs at least ten.
		assertEquals(0, m_dev.getTalkBytesReceived() % 320);
		// Speaker: the device's A-law bytes (0xD5 ^ n % 16) as 16-bit PCM; 0xD5 is +8, 0xD4 is +24.
		byte[] pcm;
		synchronized (m_played) {
			pcm = m_played.toByteArray();
		}
		// At least 4096 bytes of PCM must have been written to the track.
		assertTrue(pcm.length >= 4096);
		// Samples are little-endian: the low byte is masked and the high byte is shifted with its
		// sign, then cast to short.
		assertEquals(8, (short) ((pcm[0] & 0xff) | pcm[1] << 8));
		assertEquals(24, (short) ((pcm[2] & 0xff) | pcm[3] << 8));
	}
}

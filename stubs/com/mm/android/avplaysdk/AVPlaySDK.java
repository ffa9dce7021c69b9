// Stand-in for the native player/renderer: reads the stand-in device's frames, reports them, fills the view with a plain colour.
package com.mm.android.avplaysdk;

import android.graphics.Bitmap;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.avplaysdk.render.AudioRender;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * No picture is decoded: each frame's header gives its size and time, which are reported to the
 * listener, and the view shows one plain colour while frames arrive. A device's stream is shown as
 * it arrives (the device paces it); a recorded file's frames are shown at their times, and
 * inputData holds its caller until they are, as a full buffer does. Snapshots are JPEGs of that
 * colour at the frame's size. Talk audio (G.711 or PCM) is played through AudioRender, and the
 * microphone gives silence in the asked format.
 */
public class AVPlaySDK {
	public enum SAMPLE_PERSEC {
		SAMPLE_PERSEC_8000, SAMPLE_PERSEC_16000, SAMPLE_PERSEC_48000
	}

	public enum BIT_PERSAMPLE {
		BIT_PERSAMPLE_8, BIT_PERSAMPLE_16
	}

	public enum CHANNEL {
		CHANNEL_MONO
	}

	public enum AUDIO_ENC_TYPE {
		AET_PCM16, AET_G711A, AET_G711U
	}

	/** The colour shown in place of the picture (the converter's MP4 shows it too). */
	public static final int FILL_COLOR = 0xFF203040;

	/** MsgHelper's codes: -2 unknown error, -9 snapshot failed (check the SD card). */
	private static final int ERR_UNKNOWN = -2;
	private static final int ERR_SNAPSHOT = -9;

	private static final int RECORD_FRAME_MS = 40;
	private static final int TALK_SAMPLE_RATE = 8000;

	private static int s_nLastError = 0;

	private static volatile Thread s_recordThread = null;
	/** The talk encoding last asked of the microphone; talk streams carry audio in it. */
	private static AUDIO_ENC_TYPE s_emTalkEnc = AUDIO_ENC_TYPE.AET_PCM16;

	private static class PlayStream implements IPlayHandle {
		int m_nBufSize;
		boolean m_bTalk;
		IPlayView m_view = null;
		IPlayListener m_listener = null;
		boolean m_bPlaying = false;
		boolean m_bRender = true;
		byte[] m_buf = new byte[0];
		int m_nBufLen = 0;
		int m_nWidth = 0;
		int m_nHeight = 0;
		/** Seconds on ProtocolDefine's scale; -1 before the first frame. */
		long m_lStart = -1;
		long m_lEnd = -1;
		long m_lLastPos = -1;
		/** A recorded file given to openStream: its first and last times and key frame count. */
		boolean m_bFile = false;
		long m_lFileStart;
		long m_lFileEnd;
		int m_nKeyFrames;
		/** A file's pace: frame time m_lBaseMs is due at wall time m_lBaseWall (-1: at the next frame). */
		long m_lBaseMs;
		long m_lBaseWall = -1;
		/** 0 holds the frames; playOneFrame then lets one through per call. */
		float m_fSpeed = 1;
		int m_nSteps = 0;
		float m_fScale = 1;
		float m_fTranslateX = 0;
		float m_fTranslateY = 0;
		AudioRender m_audio = null;
	}

	/**
	 * obj: the path of a recorded file whose frames will be input (its times and key frames are
	 * read at once), or null for a stream. nBufKB: the largest frame accepted, in KB.
	 */
	public static IPlayHandle openStream(Object obj, int nBufKB, int nMode, boolean bTalk, Object objUser) {
		PlayStream s = new PlayStream();
		s.m_nBufSize = nBufKB * 1024;
		s.m_bTalk = bTalk;
		if (obj instanceof String) {
			try {
				RandomAccessFile file = new RandomAccessFile((String) obj, "r");
				SynFrame f;
				while ((f = SynFrame.next(file)) != null) {
					if (!s.m_bFile) {
						s.m_lFileStart = f.m_lTimeMs / 1000;
						s.m_bFile = true;
					}
					s.m_lFileEnd = f.m_lTimeMs / 1000;
					s.m_nKeyFrames += f.m_bKey ? 1 : 0;
				}
				file.close();
			} catch (IOException e) {
				s_nLastError = ERR_UNKNOWN;
				return null;
			}
		}
		return s;
	}

	public static boolean play(IPlayHandle h, IPlayView view, IPlayListener listener) {
		if (!(h instanceof PlayStream)) {
			return false;
		}
		PlayStream s = (PlayStream) h;
		synchronized (s) {
			s.m_view = view;
			s.m_listener = listener;
			s.m_bPlaying = true;
			s.m_nBufLen = 0;
			s.m_nWidth = 0;
			s.m_nHeight = 0;
			s.m_lStart = -1;
			s.m_lEnd = -1;
			s.m_lLastPos = -1;
			s.m_lBaseWall = -1;
		}
		if (s.m_bFile && listener != null) {
			PlayEvent evt = new PlayEvent();
			evt.IFrameListSize = s.m_nKeyFrames;
			listener.onPlayStatus(evt);
		}
		return true;
	}

	public static boolean stop(IPlayHandle h) {
		if (!(h instanceof PlayStream)) {
			return false;
		}
		PlayStream s = (PlayStream) h;
		synchronized (s) {
			boolean bWasPlaying = s.m_bPlaying;
			s.m_bPlaying = false;
			s.m_nBufLen = 0;
			fill(s, 0);
			s.m_view = null;
			s.m_listener = null;
			s.notifyAll();
			return bWasPlaying;
		}
	}

	public static boolean closeStream(IPlayHandle h) {
		if (!(h instanceof PlayStream)) {
			return false;
		}
		stop(h);
		closeAudio(h);
		return true;
	}

	/**
	 * Takes any piece of the stream; frames split over several calls are joined. Bytes that are
	 * no frame are skipped and reported as a lost frame.
	 */
	public static int inputData(IPlayHandle h, byte[] buf, int nOffset, int nLen) {
		if (!(h instanceof PlayStream) || nLen <= 0) {
			return -1;
		}
		PlayStream s = (PlayStream) h;
		synchronized (s) {
			if (!s.m_bPlaying) {
				return -1;
			}
			if (s.m_bTalk) {
				playTalkAudio(s, buf, nOffset, nLen);
				return 0;
			}
			if (s.m_buf.length < s.m_nBufLen + nLen) {
				byte[] grown = new byte[s.m_nBufLen + nLen];
				System.arraycopy(s.m_buf, 0, grown, 0, s.m_nBufLen);
				s.m_buf = grown;
			}
			System.arraycopy(buf, nOffset, s.m_buf, s.m_nBufLen, nLen);
			s.m_nBufLen += nLen;

			int nPos = 0;
			while (s.m_bPlaying) {
				SynFrame f = SynFrame.read(s.m_buf, nPos, s.m_nBufLen, s.m_nBufSize);
				if (f == null) {
					break;
				}
				if (f.m_nLength < 0) {
					// A frame header whose size does not fit the buffer: the player is out of memory.
					if (SynFrame.find(s.m_buf, nPos, nPos + 4) == nPos && s.m_view instanceof PlayView
							&& ((PlayView) s.m_view).getViewListener() != null) {
						((PlayView) s.m_view).getViewListener().onViewMessage(1, (PlayView) s.m_view, 0);
					}
					int nNext = SynFrame.find(s.m_buf, nPos + 1, s.m_nBufLen);
					nPos = nNext < 0 ? Math.max(nPos, s.m_nBufLen - 3) : nNext;
					if (s.m_listener != null) {
						s.m_listener.onLostFrame(s);
					}
					continue;
				}
				if (s.m_bFile && !waitFrame(s, f)) {
					break;
				}
				showFrame(s, f);
				nPos += f.m_nLength;
			}
			// A listener may have stopped the stream, which empties the buffer.
			if (s.m_bPlaying) {
				s.m_nBufLen -= nPos;
				System.arraycopy(s.m_buf, nPos, s.m_buf, 0, s.m_nBufLen);
			}
		}
		return 0;
	}

	/** Waits (the stream's lock released) until a file's frame is due; false once the stream stops. */
	private static boolean waitFrame(PlayStream s, SynFrame f) {
		while (s.m_bPlaying) {
			long lWait = 0;
			if (s.m_fSpeed > 0) {
				long lNow = System.currentTimeMillis();
				if (s.m_lBaseWall < 0) {
					s.m_lBaseWall = lNow;
					s.m_lBaseMs = f.m_lTimeMs;
				}
				lWait = s.m_lBaseWall + (long) ((f.m_lTimeMs - s.m_lBaseMs) / s.m_fSpeed) - lNow;
				if (lWait <= 0) {
					return true;
				}
			} else if (s.m_lStart < 0) {
				return true; // held, it still shows the picture where it stands
			} else if (s.m_nSteps > 0) {
				s.m_nSteps--;
				return true;
			}
			try {
				s.wait(lWait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/** A recorded file plays at fSpeed times its pace; 0 holds it (pause). */
	public static void setPlaySpeed(IPlayHandle h, float fSpeed) {
		if (h instanceof PlayStream) {
			synchronized (h) {
				PlayStream s = (PlayStream) h;
				s.m_fSpeed = fSpeed;
				s.m_nSteps = fSpeed > 0 ? 0 : s.m_nSteps;
				s.m_lBaseWall = -1;
				h.notifyAll();
			}
		}
	}

	/** Shows the next frame of a held file. */
	public static void playOneFrame(IPlayHandle h) {
		if (h instanceof PlayStream) {
			synchronized (h) {
				((PlayStream) h).m_nSteps++;
				h.notifyAll();
			}
		}
	}

	private static void showFrame(PlayStream s, SynFrame f) {
		if (f.m_nWidth != s.m_nWidth || f.m_nHeight != s.m_nHeight) {
			s.m_nWidth = f.m_nWidth;
			s.m_nHeight = f.m_nHeight;
			if (s.m_listener != null) {
				s.m_listener.onSolutionChanged(s, f.m_nWidth, f.m_nHeight);
			}
		}
		if (s.m_bRender) {
			fill(s, FILL_COLOR);
		}
		long lSec = f.m_lTimeMs / 1000;
		if (s.m_lStart < 0) {
			s.m_lStart = lSec;
		}
		s.m_lEnd = Math.max(s.m_lEnd, lSec);
		// One report per second of stream time; a recorded file reports its own first and last.
		if (lSec != s.m_lLastPos && s.m_listener != null) {
			s.m_lLastPos = lSec;
			s.m_listener.onPlayPosition(s, (int) (s.m_bFile ? s.m_lFileStart : s.m_lStart),
					(int) (s.m_bFile ? s.m_lFileEnd : s.m_lEnd), (int) lSec);
		}
	}

	private static void fill(PlayStream s, int nColor) {
		if (s.m_view instanceof PlayView) {
			((PlayView) s.m_view).fill(nColor);
		}
	}

	public static boolean openAudio(IPlayHandle h) {
		if (!(h instanceof PlayStream)) {
			return false;
		}
		PlayStream s = (PlayStream) h;
		synchronized (s) {
			if (s.m_audio == null) {
				AudioRender audio = new AudioRender();
				if (!audio.playSound(1, 16, TALK_SAMPLE_RATE)) {
					return false;
				}
				s.m_audio = audio;
			}
		}
		return true;
	}

	public static boolean closeAudio(IPlayHandle h) {
		if (!(h instanceof PlayStream)) {
			return false;
		}
		PlayStream s = (PlayStream) h;
		AudioRender audio;
		synchronized (s) {
			audio = s.m_audio;
			s.m_audio = null;
		}
		if (audio != null) {
			audio.stopSound();
		}
		return true;
	}

	/** Talk audio in the talk encoding, decoded to 16-bit PCM for AudioRender. */
	private static void playTalkAudio(PlayStream s, byte[] buf, int nOffset, int nLen) {
		if (s.m_audio == null) {
			return;
		}
		if (s_emTalkEnc == AUDIO_ENC_TYPE.AET_PCM16) {
			s.m_audio.inputData(buf, nOffset, nLen);
			return;
		}
		byte[] pcm = new byte[nLen * 2];
		for (int i = 0; i < nLen; i++) {
			int v = s_emTalkEnc == AUDIO_ENC_TYPE.AET_G711A ? alaw2linear(buf[nOffset + i] & 0xff) : ulaw2linear(buf[nOffset + i] & 0xff);
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		s.m_audio.inputData(pcm, 0, pcm.length);
	}

	private static int alaw2linear(int a) {
		a ^= 0x55;
		int t = (a & 0x0f) << 4;
		int nSeg = (a & 0x70) >> 4;
		if (nSeg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (nSeg - 1);
		}
		return (a & 0x80) != 0 ? t : -t;
	}

	private static int ulaw2linear(int u) {
		u = ~u & 0xff;
		int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
	}

	/** A JPEG of the last frame's size, in the colour shown for it. */
	public static boolean snapPicture(IPlayHandle h, String strFileName, int nQuality) {
		if (!(h instanceof PlayStream)) {
			s_nLastError = ERR_UNKNOWN;
			return false;
		}
		int nWidth, nHeight;
		synchronized (h) {
			nWidth = ((PlayStream) h).m_nWidth;
			nHeight = ((PlayStream) h).m_nHeight;
		}
		if (nWidth <= 0 || nHeight <= 0) {
			s_nLastError = ERR_UNKNOWN;
			return false;
		}
		Bitmap bmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(FILL_COLOR);
		try {
			FileOutputStream out = new FileOutputStream(strFileName);
			boolean bRet = bmp.compress(Bitmap.CompressFormat.JPEG, nQuality, out);
			out.close();
			if (!bRet) {
				s_nLastError = ERR_SNAPSHOT;
			}
			return bRet;
		} catch (IOException e) {
			s_nLastError = ERR_SNAPSHOT;
			return false;
		} finally {
			bmp.recycle();
		}
	}

	public static void enableRender(IPlayHandle h, boolean bRender) {
		if (h instanceof PlayStream) {
			synchronized (h) {
				((PlayStream) h).m_bRender = bRender;
				if (!bRender) {
					fill((PlayStream) h, 0);
				}
			}
		}
	}

	/** Smoothing of large pictures; a plain colour looks the same either way. */
	public static void EnableImageScale(IPlayHandle h, boolean bScale) {
	}

	/** Multiplies the zoom, about the picture's centre. */
	public static void scale(IPlayHandle h, float fScale) {
		if (h instanceof PlayStream) {
			((PlayStream) h).m_fScale *= fScale;
		}
	}

	/** Moves the picture by x, y in view units (the view spans -1..1). */
	public static void translate(IPlayHandle h, float x, float y) {
		if (h instanceof PlayStream) {
			((PlayStream) h).m_fTranslateX += x;
			((PlayStream) h).m_fTranslateY += y;
		}
	}

	public static void setIdentity(IPlayHandle h) {
		if (h instanceof PlayStream) {
			((PlayStream) h).m_fScale = 1;
			((PlayStream) h).m_fTranslateX = 0;
			((PlayStream) h).m_fTranslateY = 0;
		}
	}

	public static float getScale(IPlayHandle h) {
		return h instanceof PlayStream ? ((PlayStream) h).m_fScale : 1;
	}

	public static float getTranslateX(IPlayHandle h) {
		return h instanceof PlayStream ? ((PlayStream) h).m_fTranslateX : 0;
	}

	public static float getTranslateY(IPlayHandle h) {
		return h instanceof PlayStream ? ((PlayStream) h).m_fTranslateY : 0;
	}

	/** Start and end of a pan gesture; scale and translate apply at once here. */
	public static void startEPTZ(IPlayHandle h) {
	}

	public static void stopEPTZ(IPlayHandle h) {
	}

	public static int getLastError() {
		return s_nLastError;
	}

	/** Gives the listener 40 ms frames of silence in the asked format until closeAudioRecord. */
	public static synchronized boolean openAudioRecord(final IVoiceIntercomListener listener, SAMPLE_PERSEC emRate,
			BIT_PERSAMPLE emBits, CHANNEL emChannel, AUDIO_ENC_TYPE emEnc) {
		closeAudioRecord();
		int nRate = emRate == SAMPLE_PERSEC.SAMPLE_PERSEC_48000 ? 48000 : (emRate == SAMPLE_PERSEC.SAMPLE_PERSEC_16000 ? 16000 : 8000);
		boolean bPcm8 = emEnc == AUDIO_ENC_TYPE.AET_PCM16 && emBits == BIT_PERSAMPLE.BIT_PERSAMPLE_8;
		int nSampleBytes = emEnc == AUDIO_ENC_TYPE.AET_PCM16 && !bPcm8 ? 2 : 1;
		final byte[] frame = new byte[nRate * RECORD_FRAME_MS / 1000 * nSampleBytes];
		// Silence: 0 for 16-bit PCM, 0x80 for 8-bit PCM, 0xD5 for A-law, 0xFF for u-law.
		byte bySilence = bPcm8 ? (byte) 0x80 : emEnc == AUDIO_ENC_TYPE.AET_G711A ? (byte) 0xD5
				: emEnc == AUDIO_ENC_TYPE.AET_G711U ? (byte) 0xFF : 0;
		java.util.Arrays.fill(frame, bySilence);
		s_emTalkEnc = emEnc;
		s_recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Like a microphone, each frame is given once its 40 ms have passed.
				while (s_recordThread == Thread.currentThread()) {
					try {
						Thread.sleep(RECORD_FRAME_MS);
					} catch (InterruptedException e) {
						return;
					}
					if (s_recordThread == Thread.currentThread()) {
						listener.onVoiceData(frame, 0, frame.length);
					}
				}
			}
		}, "AudioRecord");
		s_recordThread.setDaemon(true);
		s_recordThread.start();
		return true;
	}

	public static void closeAudioRecord() {
		Thread t;
		synchronized (AVPlaySDK.class) {
			t = s_recordThread;
			s_recordThread = null;
		}
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}

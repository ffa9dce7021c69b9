/*
 * Plays raw PCM audio through an Android AudioTrack in streaming mode. Callers push bytes with
 * inputData, which gathers them in a staging buffer and, once at least 4096 bytes have built up,
 * hands a copy as one chunk to a lock-guarded queue. A worker thread running run() drains that
 * queue and writes each chunk to the track. playSound must be called first to create the track and
 * start the worker, and stopSound ends the worker, releases the track and discards all buffered
 * audio.
 */
package com.mm.android.avplaysdk.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AudioRender implements Runnable {
	/**
	 * The chunk threshold: staged bytes are queued once their count reaches this value, so each
	 * track write carries at least 4096 bytes.
	 */
	private final static int MAX_SMOOTH_AUDIO_LEN = 4096;
	private final static int MAX_SMOOTH_BUF_LEN  = MAX_SMOOTH_AUDIO_LEN+1024;
	
	private boolean  m_bStop = false;
	/**
	 * Staging buffer of 2*(4096+1024) = 10240 bytes. The staged total plus each nLen passed to
	 * inputData must fit within it, or arraycopy throws. stopSound drops it and inputData rebuilds
	 * it on demand.
	 */
	private byte[] m_smoothBuf = new byte[MAX_SMOOTH_BUF_LEN*2];
	private int m_nCurAudioLen = 0;
	
	private int m_nBufSize = 0;
	private AudioTrack m_audioTrack = null;
	/**
	 * Chunks waiting for the worker. Both inputData's hand-off and run's draining lock on this
	 * list.
	 */
	private List<byte[]> m_lstAudioData = new ArrayList<byte[]>();
	private Thread m_audioPlayThread;
	
	public AudioRender()
	{
		
	}
	
	public void clearBuffer()
	{
		synchronized (m_lstAudioData)
		{
			m_lstAudioData.clear();
		}
	}
	
	/**
	 * nChannels 1-单声道，2-立体声
	 * nBitsPerSample :8或者16
	 * nSamplesPerSecond ： 采样频率
	 */
	public boolean playSound(int nChannels,int nBitsPerSample,int nSamplesPerSecond)
	{
		boolean bRet = true;
		
		// Channel counts other than 1 or 2 fall back to mono rather than failing.
		int nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		if (nChannels == 1)
		{
			nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}
		else if (nChannels == 2)
		{
			nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}
		
		int nDatabits = AudioFormat.ENCODING_PCM_8BIT;
		if (nBitsPerSample == 8)
		{
			nDatabits = AudioFormat.ENCODING_PCM_8BIT;
		}
		else if (nBitsPerSample == 16)
		{
			nDatabits = AudioFormat.ENCODING_PCM_16BIT;
		}
		else
		{
			// Unsupported sample sizes are rejected before stopSound runs, so an existing playback
			// keeps going.
			return false;
		}
		int nSampleRate = nSamplesPerSecond;
		
		// Tears down any previous track and worker first. stopSound also nulls the thread field,
		// so the check below normally builds a fresh Thread, which is needed because a finished
		// Thread cannot be started again.
		stopSound();
		
		m_nBufSize = AudioTrack.getMinBufferSize(nSampleRate, nChannelConfig, nDatabits);

		try
		{
			// A rate the device can't play gives an error code as the size, and the track throws.
			m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, nChannelConfig,nDatabits, m_nBufSize, AudioTrack.MODE_STREAM);
			m_audioTrack.play();
			m_bStop = false;
			
			// Clears leftovers so audio staged for the previous format is not played with the new
			// one.
			m_lstAudioData.clear();
			m_nCurAudioLen = 0;
			
			if (m_audioPlayThread == null)
			{
				m_audioPlayThread = new Thread(this);
			}
			m_audioPlayThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Returns true only when a track existed and was stopped and released without an exception.
	 * With no track it does nothing and returns false.
	 */
	public boolean stopSound()
	{
		boolean bRet = false;
		
		if (m_audioTrack != null)
		{
			if (m_audioPlayThread != null)
			{
				try
				{
					m_bStop = true;
					// The worker checks the flag between writes, so it normally exits after at
					// most the write in progress.
					m_audioPlayThread.join(4000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			if (m_audioPlayThread != null && m_audioPlayThread.isAlive())
			{
				m_audioPlayThread.stop();
				Log.d("stop", "m_audioPlayThread join failed so stop:");
			}
			m_audioPlayThread = null;
			
			try
			{
				m_audioTrack.stop();
				m_audioTrack.release();
				m_audioTrack = null;
				
				m_lstAudioData.clear();
				m_nCurAudioLen = 0;
				
				if (m_smoothBuf != null)
				{
					m_smoothBuf = null;
				}
				
				bRet = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				m_bStop = true;
				m_audioTrack = null;
				
				m_lstAudioData.clear();
				return bRet;
			}
			
			System.gc();
		}
		
		return bRet;
	}
	
	/**
	 * Returns -1 without copying when no track exists, otherwise 0. Example: with 640-byte calls,
	 * the seventh brings the total to 4480, which is at least 4096, so one 4480-byte chunk is
	 * queued and the count restarts at 0.
	 */
	public int inputData(byte[] data,int nOffset,int nLen)
	{
		int nRet = 0;
		
		if (m_audioTrack == null)
		{
			nRet = -1;
		}
		else
		{	
			if(m_smoothBuf == null)
			{
				m_smoothBuf = new byte[MAX_SMOOTH_BUF_LEN*2];
			}
			
			System.arraycopy(data, nOffset, m_smoothBuf, m_nCurAudioLen, nLen);
			m_nCurAudioLen += nLen;
		
			if(m_nCurAudioLen >= MAX_SMOOTH_AUDIO_LEN)
			{
				// A copy is made because m_smoothBuf is refilled for the next chunk while the
				// worker may still hold this one.
				byte[] byAudioData = new byte[m_nCurAudioLen];
				System.arraycopy(m_smoothBuf, 0, byAudioData, 0, m_nCurAudioLen);
				
				synchronized (m_lstAudioData)
				{
					// Bounds latency: if more than five chunks are still waiting, all are
					// discarded before the new one is added, so playback jumps to the newest
					// audio.
					if (m_lstAudioData.size() > 5)
					{
						m_lstAudioData.clear();
					}
					
					m_lstAudioData.add(byAudioData);
					
					m_nCurAudioLen = 0;
				}
			}
		}
		
		return nRet;
	}
	
	public short getVolume()
	{
		return 0;
	}
	
	public boolean setVolume(short uiVolume)
	{
		boolean bRet = true;
		return bRet;
	}
	
	@Override
	public void run() 
	{
		boolean   bEmpty = false;
		List<byte[]> lstData = new ArrayList<byte[]>();
		while (true)
		{
			if (m_bStop)
			{
				break;
			}
			
			bEmpty = false;
			synchronized (m_lstAudioData)
			{
				if(m_lstAudioData.size() == 0)
				{
					bEmpty = true;
				}
				
				// Takes the whole queue under the lock and writes outside it, so a blocking
				// AudioTrack.write never holds up inputData.
				lstData.clear();
				for (byte[] data : m_lstAudioData)
				{
					lstData.add(data);
				}
				m_lstAudioData.clear();
			}
			
			// A 5 ms pause when nothing was queued keeps the loop from spinning.
			if(bEmpty)
			{
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			while (true)
			{
				if (m_bStop)
				{
					break;
				}
				
				if (lstData.size() == 0)
				{
					break;
				}
				
				byte[] data = lstData.get(0);
				lstData.remove(0);
				
				// Checked again right before the write so a stop request skips the remaining
				// chunks.
				if (m_bStop)
				{
					break;
				}
				m_audioTrack.write(data,0, data.length);
				
				data = null;
			}
		}
	}
}

/*
 * Runs a two-way audio talk session with one device. startTalk negotiates with the device in one
 * of two ways. Below protocol version 6 it sends a request pair on the main connection. From
 * version 6 it opens a sub connection and sends a sequence-matched F4 request. It then opens local
 * recording, whose captured frames come back through onVoiceData and are pushed to the device the
 * same way. Device audio passed to onData goes to the caller's data listener or to a local
 * playback stream. m_playerState gates onData and makes stopTalk undo everything only once, with
 * the device's operate data holding this talk in between.
 */
package com.mm.android.avnetsdk.module.talk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.playback.PlayerState;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataRequest;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataSend;
import com.mm.android.avnetsdk.protocolstack.AudioTalkF4Request;
import com.mm.android.avnetsdk.protocolstack.AudioTalkRequest;
import com.mm.android.avnetsdk.protocolstack.AudioTalkResponse;
import com.mm.android.avnetsdk.protocolstack.SessionResponse;
import com.mm.android.avnetsdk.utilty.SequenceHelper;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;

public class CTalk implements AV_HANDLE, IVoiceIntercomListener, IPlayListener {
	
	private CDevice m_device = null;
	
	/**
	 * Set by startTalk and read without a null check by stopTalk, onData and onVoiceData, so those
	 * need startTalk to have run first; onDisConnect and onPlayStatus check it for null.
	 */
	private AV_IN_Talk m_inParam = null;
	
	private IPlayHandle m_hPlayHandle = null;
	
	/**
	 * Starts as Stop, so stopTalk before a successful start does nothing; only the end of
	 * startTalk sets Playing.
	 */
	private PlayerState m_playerState = PlayerState.Stop;
	
	/**
	 * Stays -1 until protocol 6 and up creates a sub connection; then it addresses voice sends and
	 * the socket removal.
	 */
	private int m_nConnectID = -1;
	
	public CTalk (CDevice device) {
		m_device = device;
	}
	
	public boolean startTalk (AV_IN_Talk inParam, AV_OUT_Talk outParam) {
		
		m_inParam = inParam;
		
		// Version decides the mode: below 6 is channel mode on the main connection, 6 and up is
		// independent mode on its own sub connection.
		if (m_device.getDevInfo().protocol_version < 6)
		{
			AudioTalkRequest atReq = new AudioTalkRequest();
	    	atReq.m_nTransfer = inParam.nTranfer;
	    	atReq.m_nChannelNum = inParam.nChannelNum;
	    	atReq.m_bStart = true;
	    	atReq.m_nEncodeType = inParam.nEncodeType;
	    	
	    	COperate talkOp = new COperate(OpType.REQ_AUDIO_TALK);
			talkOp.setSendPDU(atReq);
			talkOp.setRecvPDU(new AudioTalkResponse());
			
	    	// Waits up to the configured network wait time; a negative return and a reply with
	    	// m_success false both fail with AV_Illegal_Param.
	    	int nRet = m_device.pushOperate(talkOp, CManager.instance().getNetWorkParam().nWaitTime);
			if (nRet < 0) {
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				return false;
			}
			
			if (nRet >= 0 && !((AudioTalkResponse)talkOp.getRecvPDU()).m_success) {
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);   
				return false;
			}
			
			AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
	    	atdReq.m_bStart = true;
	    	atdReq.m_nChannelID = inParam.nChannelID;
	    	atdReq.m_nEncodeType = inParam.nEncodeType;
	    	
	    	// The data-start request has no reply PDU, so only a negative push result counts as
	    	// failure.
	    	COperate talkDataOp = new COperate();
	    	talkDataOp.setSendPDU(atdReq);
	    	
	    	if (m_device.pushOperate(talkDataOp) < 0) {
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				return false;
			}
		} 
		else
		{
			Afk_connect_param_t stuConnParam = new Afk_connect_param_t();
			stuConnParam.nConnType = 0;
			stuConnParam.nInterfaceType = 1;
			if (!CManager.instance().getConfigMdl().SetupSession(m_device, inParam.nChannelID, stuConnParam))
			{
				return false;
			}
			
			// The nConnectID read from stuConnParam after these calls names the sub connection and
			// is kept in m_nConnectID.
			if (!CManager.instance().getDeviceMdl().createOneSubConnect(m_device, stuConnParam, stuConnParam.nConnectID, true, null))
			{
				return false;
			}
			
			m_nConnectID = stuConnParam.nConnectID;
			
			// A fresh sequence ID lets pushAsSequenceOperate match the SessionResponse to this
			// request.
			int nSequenceID = SequenceHelper.getNextID();
			
			AudioTalkF4Request sReq = new AudioTalkF4Request();
			sReq.m_bStart = true;
			sReq.m_nEncodeType = inParam.nEncodeType;
			sReq.mChannel = inParam.nChannelID;
			sReq.mConnectID = m_nConnectID;;
			sReq.mTransactionID = nSequenceID;
			SessionResponse sRep = new SessionResponse();
			int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
			// A non-zero error code, or a FaultCode other than "OK" (a missing key gives null,
			// which also fails), removes the sub socket before returning false.
			int nErrorCode = m_device.pushAsSequenceOperate(sReq,sRep,nSequenceID,nWaitTime);
			if(nErrorCode != 0)
			{
				m_device.removeSubTcpSocket(m_nConnectID);
				return false;
			}
			String result = sRep.mMap.get("FaultCode");
			if(!"OK".equals(result))
			{
				m_device.removeSubTcpSocket(m_nConnectID);
				return false;
			}
		}
		
		// Recording is fixed at 8000 Hz, 16-bit mono; only the encoding follows inParam. On
		// failure, protocol 6 and up removes its sub socket.
		if (!AVPlaySDK.openAudioRecord(this, getSamplePerSecondEnum(8000), getBitPerSampleEnum(16), 
				AVPlaySDK.CHANNEL.CHANNEL_MONO, getEncodeType(inParam.nEncodeType))) {
			if (m_device.getDevInfo().protocol_version >= 6) {
				m_device.removeSubTcpSocket(m_nConnectID);
			}
			return false;
		}
		
		// stopTalk removes this registration as its last step.
		m_device.getOperateData().setTalk(this);
		
		// With no caller listener, device audio is played locally through a stream opened here;
		// with one, no stream is opened and onData hands data to the listener.
		if (inParam.dataListener == null)
		{
			m_hPlayHandle = AVPlaySDK.openStream(null, 500, 0, true, null);
			if (m_hPlayHandle == null)
			{
				// stopTalk returns at once while the state is Stop, so Playing is set first to
				// make it close recording and send the stop requests.
				m_playerState = PlayerState.Playing;
				stopTalk();
				return false;
			}
			
			if (!AVPlaySDK.play(m_hPlayHandle, null,this))
			{
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				m_playerState = PlayerState.Playing;
				stopTalk();
				return false;
			}
			
			AVPlaySDK.openAudio(m_hPlayHandle);
				
		}

		// Playing is set only after every step succeeded; from here onData forwards data and
		// stopTalk will run.
		synchronized (m_playerState)
		{
			m_playerState = PlayerState.Playing;
		}
		
		return true;
	}
	
	public void stopTalk () {

		// Checking and setting Stop under the lock makes a second call return at once.
		synchronized (m_playerState)
		{
			if (PlayerState.Stop == m_playerState)
			{
				return;
			}
				
			m_playerState = PlayerState.Stop;
		}	

		synchronized (m_playerState)
		{

			// Local recording and any playback stream are closed before the device is told to
			// stop.
			AVPlaySDK.closeAudioRecord();
			
			if (m_inParam.dataListener == null && m_hPlayHandle != null)
			{						
	        	synchronized (m_playerState)
	        	{
								
					m_playerState = PlayerState.Stop;
					AVPlaySDK.closeAudio(m_hPlayHandle);
					AVPlaySDK.stop(m_hPlayHandle);
					AVPlaySDK.closeStream(m_hPlayHandle);
					
				}							
			}
						
		}
		
		// Below 6, the stop talk and stop data requests are pushed without waiting for replies.
		// From 6, the F4 stop waits at most 2000 ms, its result is ignored, and the sub socket is
		// then removed.
		if (m_device.getDevInfo().protocol_version < 6) {
			AudioTalkRequest atReq = new AudioTalkRequest();
	    	atReq.m_bStart = false;
	    	atReq.m_nEncodeType = m_inParam.nEncodeType;
	    	
	    	COperate talkStopOp = new COperate();
			talkStopOp.setSendPDU(atReq);
			m_device.pushOperate(talkStopOp);
			
			AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
	    	atdReq.m_bStart = false;
	    	atdReq.m_nChannelID = m_inParam.nChannelID;
	    	atdReq.m_nEncodeType = m_inParam.nEncodeType;
	    	
	    	COperate talkDataStopOp = new COperate();
	    	talkDataStopOp.setSendPDU(atdReq);
	    	m_device.pushOperate(talkDataStopOp);
		}
		else
		{
			int nSequenceID = SequenceHelper.getNextID();
			
			AudioTalkF4Request sReq = new AudioTalkF4Request();
			sReq.m_bStart = false;
			sReq.m_nEncodeType = m_inParam.nEncodeType;
			sReq.mChannel = m_inParam.nChannelID;
			sReq.mConnectID = m_nConnectID;;
			sReq.mTransactionID = nSequenceID;
			SessionResponse sRep = new SessionResponse();
			m_device.pushAsSequenceOperate(sReq,sRep,nSequenceID,2000);
			
			m_device.removeSubTcpSocket(m_nConnectID);
		}
		
		m_device.getOperateData().removeTalk();
		
	}
	
	/**
	 * Always returns 0; data is dropped while stopped, and the listener gets this object as handle
	 * plus the caller's pUserParam.
	 */
	public int onData (byte[] buffer,int nOffset, int nBufLen) {
    	
    	synchronized (m_playerState)
    	{
	    	if (m_playerState != PlayerState.Stop) {
	    		if (m_inParam.dataListener != null) {
	    			m_inParam.dataListener.onData(this, buffer, nOffset, nBufLen, null, m_inParam.pUserParam);
	    		}
	    		else
	    		{
		    		AVPlaySDK.inputData(m_hPlayHandle, buffer, nOffset, nBufLen);	 
	    		}
	    	}
    	}
    	
    	return 0;
    }

	/**
	 * Each captured frame is wrapped with channel 0 and the session's encoding. Below 6 it goes on
	 * the main connection, otherwise on the sub connection m_nConnectID.
	 */
	@Override
	public void onVoiceData(byte[] voiceData, int nOffset, int nDataLength) {
		
		int nProtocalVer = m_device.getDevInfo().protocol_version;
		
		AudioTalkDataSend pdu = new AudioTalkDataSend();
		pdu.m_audioBuf = voiceData;
		pdu.m_nBufLen = nDataLength;
		pdu.m_nBufOffset = nOffset;
		pdu.m_nChannel = 0;
		pdu.m_nEncodeType = m_inParam.nEncodeType;
		
		COperate op = new COperate();
		op.setSendPDU(pdu);

		if (nProtocalVer < 6)
		{ //通道模式
			if (m_device != null) {
				m_device.pushOperate(op);
			}	
		}
		else
		{ //独立模式
			if (m_device != null) {
				m_device.pushSubOperate(op, m_nConnectID);
			}
		}
		
	}

    /**
     * 8000, 16000 and 48000 map to their enums; anything else, such as 8192, falls back to 8000.
     */
    private AVPlaySDK.SAMPLE_PERSEC getSamplePerSecondEnum(int nSamplePerSecond) {
    	
    	AVPlaySDK.SAMPLE_PERSEC emSamplePerSecond;
    	
    	if (nSamplePerSecond == AV_Audio_Format.AT_BITRATE_8000) {
    		emSamplePerSecond = AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
    	} else if (nSamplePerSecond == AV_Audio_Format.AT_BITRATE_16000) {
    		emSamplePerSecond = AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_16000;
    	} else if (nSamplePerSecond == AV_Audio_Format.AT_BITRATE_48000) {
    		emSamplePerSecond = AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_48000;
    	} else {
    	    emSamplePerSecond = AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
    	}
    	
    	return emSamplePerSecond;
    }
    
    /**
     * 8 and 16 map directly; any other depth becomes 16-bit.
     */
    private AVPlaySDK.BIT_PERSAMPLE getBitPerSampleEnum(int nBitPerSample) {
    	
    	AVPlaySDK.BIT_PERSAMPLE emBitPerSample;
    	
    	switch (nBitPerSample) {
    	    case AV_Audio_Format.AT_DEPTH_8:
    		    emBitPerSample = AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_8;
    		    break;
    	    case AV_Audio_Format.AT_DEPTH_16:
    		    emBitPerSample = AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_16;
    		    break;
    	    default:
    		    emBitPerSample = AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_16;
    		    break;
    	}
    	
    	return emBitPerSample;
    }
    
    
    /**
     * Listed codes map to their player encodings; any other value falls back to PCM16.
     */
    private AVPlaySDK.AUDIO_ENC_TYPE getEncodeType(int nType) {
    	
    	AVPlaySDK.AUDIO_ENC_TYPE emType;
    	
    	switch (nType) {
    	    case AV_Audio_Format.AT_ENCODE_FORMAT_PCM:
    		    emType = AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16;
    		    break;
    	    case AV_Audio_Format.AT_ENCODE_FORMAT_G711A:
    		    emType = AVPlaySDK.AUDIO_ENC_TYPE.AET_G711A;
    		    break;
    	    case 4:
    		    emType = AVPlaySDK.AUDIO_ENC_TYPE.AET_G711U;
    		    break;
    	    default:
    		    emType = AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16;
    		    break;
    	}
    	
    	return emType;
    }

	/**
	 * Tells netWorkListener the connection is down (false) with the device; nothing happens
	 * without start params or a listener.
	 */
	public void onDisConnect() {
		if ((m_inParam != null) && (m_inParam.netWorkListener != null))
		{
			m_inParam.netWorkListener.onConnectStatus(this, false, m_device, null);	
		}
	}
    
    /**
     * These playback callbacks are ignored and return 0.
     */
    @Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth,
			int nHeigth) {
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime,
			int nEndTime, int nCurTime) {
		return 0;
	}

	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		return 0;
	}

	/**
	 * Only events flagged NotSupportAudioFormat reach playerEventListener; all return 0.
	 */
	@Override
	public int onPlayStatus(PlayEvent playEvent) {

		if (playEvent.NotSupportAudioFormat) {
			if ((m_inParam != null) && (m_inParam.playerEventListener != null)) {
				m_inParam.playerEventListener.onPlayEvent(this,playEvent);
			}
		}
		
		return 0;
	}

}

/*
 * Runs one live-view session for one channel of a device: the constructor registers it in the
 * device's operate data, and startRealPlay sets up the connection and pushes a media start
 * request. startRealPlay then opens an AVPlaySDK stream when a view is given. Incoming media
 * buffers pass through onData, which may write them to a record file. onData then feeds them to
 * the player or hands them to the caller's data listener, depending on whether playView is set.
 * stopRealPlay sends the matching stop request, unregisters the session, releases the
 * sub-connection and player, and resets m_playerState, which gates onData and is checked inside
 * blocks synchronized on it.
 */
package com.mm.android.avnetsdk.module.realplay;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.device.CTcpSocket;
import com.mm.android.avnetsdk.module.playback.PlayerState;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.protocolstack.ForceIframeRequest;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.MediaRequest;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.tplayer.ITPListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CRealPlay implements AV_HANDLE, IPlayListener, ITPListener{

	/**
	 * Owning device; supplies protocol version, channel count, sub-sockets and the operate queue
	 * used for every request.
	 */
	private CDevice m_device = null;

	private int m_nChannelID = -1;

	/**
	 * Stays -1 unless protocol_version >= 6, where it takes stuConnParam.nConnectID;
	 * createMediaRequestPDU and removeSubTcpSocket use it on those devices.
	 */
	private int m_nConnectID = -1;

	/**
	 * Kept from startRealPlay; stopRealPlay and onData read its fields, so they rely on
	 * startRealPlay having been called.
	 */
	private AV_IN_RealPlay m_realplayInParam = null;

	/**
	 * Non-null only for a session started with a playView, between a successful start and stop.
	 */
	private IPlayHandle m_hPlayHandle = null;

	/**
	 * Playing only after startRealPlay fully succeeds; onData drops data while it is Stop.
	 */
	private PlayerState m_playerState = PlayerState.Stop;


	/**
	 * Open record file between startRecord and stopRecord; null means no recording.
	 */
	private FileOutputStream m_output = null;


	/**
	 * Registers with the device's operate data here; removeRealplay is called from stopRealPlay,
	 * or by CRealPlayFuncMdl when the start fails.
	 */
	public CRealPlay(CDevice  device, int m_nChannelID) {
		super();
		this.m_device = device;
		this.m_nChannelID = m_nChannelID;
		device.getOperateData().addRealplay(this);
	}

	public AV_IN_RealPlay getRealplayInParam(){
		return m_realplayInParam;
	}

	//查看通道号
	public int getChannelID() {
		return m_nChannelID;
	}

	/**
	 * 描述：开启监视
	 *
	 * 参数；refInParam，输入参数
	 * 		refOutParam，输出参数
	 *
	 * 返回：成功返回true，失败返回false
	 */

	public boolean startRealPlay(AV_IN_RealPlay refInParam, AV_OUT_RealPlay refOutParam) {

		LogHelper.d("startRealPlay", "监视输入参数信息："+refInParam.toString(), new Throwable().getStackTrace()[0]);

		LogHelper.d("startRealPlay", "----> 1：", new Throwable().getStackTrace()[0]);
		// Stored first so callbacks that arrive during setup can reach the listeners.
		m_realplayInParam = refInParam;
		Afk_connect_param_t stuConnParam = new Afk_connect_param_t();
		stuConnParam.nConnType = 0;
		stuConnParam.nInterfaceType = 1;
		stuConnParam.nChannel = refInParam.nChannelID;

		//动态获取设备IP端口
		if(!CManager.instance().getConfigMdl().SetupSession(m_device,refInParam.nChannelID,stuConnParam)){
			LogHelper.d("startRealPlay", "---->2： 动态获取设备IP端口失败"+refInParam.nChannelID, new Throwable().getStackTrace()[0]);
			return false;
		}
		// A zero port after SetupSession falls back to the device's own port.
		if(stuConnParam.nSevPort == 0){
			stuConnParam.nSevPort = m_device.getDevPort();
		}

		int nChannelID = refInParam.nChannelID;


		// Allows 0..channelcount-1 or -1; e.g. with channelcount 4, channels 0–3 and -1 pass, 4
		// fails with AV_Illegal_Param.
		if(!((nChannelID < m_device.getDevInfo().channelcount && nChannelID >= 0) || nChannelID == -1)){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}

		// Protocol 5 quick-config devices that are not auto-registered reuse the channel's
		// existing sub-socket (attaching this as listener) or create one. The loop body runs once,
		// since every path returns or breaks.
		if(m_device.getDevInfo().protocol_version == 5 && m_device.getDevInfo().IsQuickConfig == 1 && !m_device.getDevInfo().bAutoRegister) {
			for(;;) {
				int nConnectID = nChannelID;
				CTcpSocket subTcpSocket = m_device.getSubTcpSocket(nConnectID);
				if (subTcpSocket == null) {
					LogHelper.d("startRealPlay", "---->3："+refInParam.nChannelID, new Throwable().getStackTrace()[0]);
					boolean bRegisterAck = m_device.getMainSocket().m_registerAck[9] == 8;//注册应答第9字节为8时表示平台接入

					boolean bRet = CManager.instance().getDeviceMdl().createOneSubConnect(m_device, stuConnParam, nChannelID, bRegisterAck,this);

					LogHelper.d("startRealPlay", "----> 3.1：", new Throwable().getStackTrace()[0]);

					if (!bRet) {
						LogHelper.d("startRealPlay", "---->:4：建立子连接失败", new Throwable().getStackTrace()[0]);
						return false;
					}
				}else{
					subTcpSocket.setTpListener(this);
				}
				break;
			}
		}

		// Protocol 6+ always creates a sub-connection keyed by stuConnParam.nConnectID, passing
		// true where the v5 path passes the registration-ack check.
		if(m_device.getDevInfo().protocol_version >= 6) {
			//IP复用方式如果连接没有建立，则建立连接
			LogHelper.d("startRealPlay", "----> 5：", new Throwable().getStackTrace()[0]);
			boolean bRet = CManager.instance().getDeviceMdl().createOneSubConnect(m_device, stuConnParam,
					stuConnParam.nConnectID, true,this);
			if(!bRet) {
				LogHelper.d("startRealPlay", "---->6： ", new Throwable().getStackTrace()[0]);
				return false;
			}

			m_realplayInParam = refInParam;
			m_nConnectID = stuConnParam.nConnectID;
		}

		if(!m_device.getSupportSub()){// 不支持双码流和细码流时,置0
			refInParam.nSubType = 0;
		}

		m_device.getOperateData().setDevice(m_device);

		// Must follow the assignment of m_nConnectID, because the v6+ request carries it.
		IPDU pdu = createMediaRequestPDU(m_device, refInParam, true);

		LogHelper.d("startRealPlay", "---->7： ", new Throwable().getStackTrace()[0]);

		COperate op = new COperate();
		op.setSendPDU(pdu);

		int nPushId = m_device.pushOperate(op);

		// A negative push id means the request was not queued; on v6+ the sub-socket created above
		// is removed so it is not left open.
		if(nPushId < 0) {
			LogHelper.d("startRealPlay", "---->8： ", new Throwable().getStackTrace()[0]);
			if(m_device.getDevInfo().protocol_version >= 6) {
				m_device.removeSubTcpSocket(m_nConnectID);
			}
			return false;
		}

		//强制I帧请求
		COperate forceIFrameOperate = new COperate();
		ForceIframeRequest forceIFramePDU = new ForceIframeRequest(refInParam.nChannelID);
		forceIFrameOperate.setSendPDU(forceIFramePDU);

		// With a view, media is decoded by AVPlaySDK with this as listener; without one, onData
		// forwards raw buffers to dataListener instead.
		if(m_realplayInParam.playView != null) {

			m_hPlayHandle = AVPlaySDK.openStream(null, 500, 0, false, null);
			if (m_hPlayHandle == null) {
				if(m_device.getDevInfo().protocol_version >= 6) {
					m_device.removeSubTcpSocket(m_nConnectID);
				}
				return false;
			}

			if (!AVPlaySDK.play(m_hPlayHandle, m_realplayInParam.playView, this)) {
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				if(m_device.getDevInfo().protocol_version >= 6) {
					m_device.removeSubTcpSocket(m_nConnectID);
				}
				return false;
			}
		}

		// Switched only after every step succeeded, so onData ignores anything received during
		// setup.
		synchronized (m_playerState) {
			m_playerState = PlayerState.Playing;
		}

		return true;

	}

	/**
	 * 描述：停止监视
	 *
	 */

	public boolean stopRealPlay() {

		// Runs before the state check so a recording is closed even for a session that is already
		// stopped.
		stopRecord();

		synchronized (m_playerState) {
			// A second stop, or a stop before any start, returns false and sends nothing.
			if (PlayerState.Stop == m_playerState) {
				return false;
			}
		}

		// Stop reuses the start parameters with bStart false, so it addresses the same channel and
		// connection.
		IPDU pdu = createMediaRequestPDU(m_device, m_realplayInParam, false);

		COperate op = new COperate();
		op.setSendPDU(pdu);

		m_device.pushOperate(op);

		m_device.getOperateData().removeRealplay(this);

		if(m_device.getDevInfo().protocol_version >= 6) {
			m_device.removeSubTcpSocket(m_nConnectID);
		}


		if(m_realplayInParam.playView != null) {
			synchronized (m_playerState) {//等待有数据返回的回调执行完毕，然后在closestream
				AVPlaySDK.stop(m_hPlayHandle);
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				m_playerState = PlayerState.Stop;
			}
		} else {
			synchronized (m_playerState) {
				m_playerState = PlayerState.Stop;
			}
		}

		return true;
	}

	public boolean startRecord(AV_IN_StartRecord inPara, AV_OUT_StartRecord outPara) {
		try {
			// Closes any current recording first, so at most one file is open per session.
			stopRecord();
			String strFileName = inPara.filePath;
			// Takes the directory part up to the last '/', e.g. "/sdcard/rec/a.dav" gives
			// "/sdcard/rec/". A name without '/' gives "", for which createFilePath returns false
			// and recording fails.
			int nIndex = strFileName.lastIndexOf('/');
			String strFilePath = strFileName.substring(0, nIndex + 1);
			if (!createFilePath(null, strFilePath)) {
				return false;
			}
			m_output = new FileOutputStream(strFileName);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean stopRecord() {
		// Returns false when nothing is recording; m_output is cleared only when close succeeds.
		if (null == m_output) {
			return false;
		}

		try {
			m_output.close();
			m_output = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean snapPicture(String strFileName, int nQuality) {
		// Passing the full file name is enough: the last segment has no trailing '/', so it is
		// never made a directory, and the returned flag is ignored.
		createFilePath(null, strFileName);
		return AVPlaySDK.snapPicture(m_hPlayHandle, strFileName, nQuality);
	}

	public void enableImageScale(boolean isScale) {
		AVPlaySDK.EnableImageScale(m_hPlayHandle, isScale);
	}

	public void enableRender(boolean bRender){
		AVPlaySDK.enableRender(m_hPlayHandle, bRender);
	}

	/**
	 * Creates one directory level per call, then recurses on the rest with that level as parent.
	 * Returns false if the text has no '/' or mkdir fails; deeper results are ignored. E.g.
	 * "/x/y/" strips the leading '/', then builds File("x") and File("x/y").
	 */
	private boolean createFilePath(File file, String filePath) {
		int index = filePath.indexOf("/");

		if (index == -1) {
			return false;
		}

		if (index == 0) {
			filePath = filePath.substring(index + 1, filePath.length());
			index = filePath.indexOf("/");
			if (index == -1) {
				return true;
			}
		}

		String path = filePath.substring(0, index);
		File fPath = null;
		if (file == null) {
			fPath = new File(path);
		} else {
			fPath = new File(file.getPath() + "/" + path);
		}
		if (!fPath.exists()) {
			if (!fPath.mkdir()) {
				return false;
			}
		}

		// Recurses only when text follows the separator, so a trailing '/' ends the walk.
		if (index < filePath.length() - 1) {
			String exPath = filePath.substring(index + 1, filePath.length());
			createFilePath(fPath, exPath);
		}

		return true;
	}

	/**
	 * Audio needs a player handle; a session without a view returns false.
	 */
	public boolean openAudio() {
		return m_hPlayHandle != null ? AVPlaySDK.openAudio(m_hPlayHandle) : false;
	}

	public boolean closeAudio() {
		return m_hPlayHandle != null ? AVPlaySDK.closeAudio(m_hPlayHandle) : false;
	}



	/**
	 * Builds one of three request forms. Before protocol 6 with at most 16 channels, it marks
	 * every channel 2 and the target 1 on start or 0 on stop, with its subtype; e.g. 4 channels,
	 * channel 1 start gives {2,1,2,2}, and channel -1 leaves all 2. Before 6 with more channels it
	 * uses form 1. Protocol 6+ uses form 2 with m_nConnectID and previewNo zeroed on stop.
	 */
	public IPDU createMediaRequestPDU(CDevice device,  AV_IN_RealPlay refInParam, boolean bStart) {
		IPDU pdu = null;

		int nProtocalVer = device.getDevInfo().protocol_version;
		int nChannelCount = device.getDevInfo().channelcount;
		if(nProtocalVer < 6){
			if(nChannelCount <= 16){

				byte[] nChannelNum = new byte[nChannelCount];
				byte[] nMediaType = new byte[nChannelCount];
				Arrays.fill(nChannelNum, (byte)0);
				Arrays.fill(nMediaType, (byte)0);

				for(int i = 0; i < nChannelCount; i++){

					nChannelNum[i] = 2;
					if(refInParam.nChannelID == i){
						nChannelNum[i] = (byte)(bStart?1:0);
						nMediaType[i] = (byte)refInParam.nSubType;
					}

				}
				pdu = new MediaRequest(0,nChannelNum,nMediaType, refInParam.previewNo, refInParam.previewType);
			}
			else{
				pdu = new MediaRequest(1, refInParam.nChannelID, (bStart?1:0), refInParam.nChannelID,refInParam.nSubType, refInParam.previewNo, refInParam.previewType);
			}
		}else{
			int previewNo1 = bStart?refInParam.previewNo:0;
			pdu = new MediaRequest(2, refInParam.nChannelID, (bStart?1:0), m_nConnectID,refInParam.nSubType, previewNo1, refInParam.previewType);

		}

		return pdu;
	}

	/**
	 * Skips the first 32 bytes for both the record file and the player. A write failure becomes an
	 * SDCardFull event and ends recording, but only when playerEventListener is set.
	 */
	public int onData(byte[] buffer, int nBufLen) {

		int nRet = 0;

		if (m_output != null) {
			try {
				m_output.write(buffer, 32, nBufLen - 32);	
			} catch (IOException e) {
				e.printStackTrace();
				if (m_realplayInParam != null && m_realplayInParam.playerEventListener != null) {
					PlayEvent evt = new PlayEvent();
					evt.SDCardFull = true;
					m_realplayInParam.playerEventListener.onPlayEvent(this, evt);
					stopRecord();
				}
			}
		}

		// Without a view, the whole buffer, including the first 32 bytes, goes to dataListener and
		// its result is returned; with a view the result is 0.
		if (m_realplayInParam.playView == null) {
			synchronized (m_playerState) {
				if (m_playerState == PlayerState.Stop) {
					return nRet;
				}
			}

			if (m_realplayInParam.dataListener != null) {
				nRet = m_realplayInParam.dataListener.onData(this, buffer, 0, nBufLen, null, m_realplayInParam.objUserParam);
			}

		} else {
			synchronized (m_playerState) {
				if (m_playerState != PlayerState.Stop) {
					// Buffers of 32 bytes or fewer carry nothing past the skipped bytes and are
					// dropped.
					int nAVDataLen = nBufLen - 32;
					if(nAVDataLen > 0) {
						AVPlaySDK.inputData(m_hPlayHandle, buffer, 32, nBufLen - 32);
					}
				}
			}
		}

		return nRet;
	}

	/**
	 * Reported to playerEventListener as a PlayEvent with NoRight set.
	 */
	public void onHasNoRight() {
		if (m_realplayInParam != null && m_realplayInParam.playerEventListener != null) {
			PlayEvent evt = new PlayEvent();
			evt.NoRight = true;
			m_realplayInParam.playerEventListener.onPlayEvent(this, evt);
		}
	}

	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight) {
		if (m_realplayInParam != null && m_realplayInParam.playerEventListener != null) {
			m_realplayInParam.playerEventListener.onResolutionChange(this, nWidth, nHeight);
		}
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime, int nEndTime, int nCurTime) {
		return 0;
	}

	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		if (m_realplayInParam != null && m_realplayInParam.playerEventListener != null) {
			m_realplayInParam.playerEventListener.onFrameLost(this);
		}
		
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		if (m_realplayInParam != null && m_realplayInParam.playerEventListener != null) {
			m_realplayInParam.playerEventListener.onNotSupportedEncode(this);
		}
		return 0;
	}

	@Override
	public int onPlayStatus(PlayEvent playEvent) {
		return 0;
	}

	/**
	 * Each view-transform and EPTZ call does nothing when there is no player handle.
	 */
	public void scale(float scale) {
		if(m_hPlayHandle != null) {
			AVPlaySDK.scale(m_hPlayHandle, scale);
		}
	}

	public void translate(float x, float y) {
		if(m_hPlayHandle != null) {
			AVPlaySDK.translate(m_hPlayHandle, x, y);
		}
	}

	public void setIdentity() {
		if(m_hPlayHandle != null) {
			AVPlaySDK.setIdentity(m_hPlayHandle);
		}
	}

	public void startEPTZ() {
		if(m_hPlayHandle != null) {
			AVPlaySDK.startEPTZ(m_hPlayHandle);
		}
	}

	public void stopEPTZ() {
		if(m_hPlayHandle != null) {
			AVPlaySDK.stopEPTZ(m_hPlayHandle);
		}
	}

	@Override
	public int onData(int nConnId, byte[] buffer, int nLen) {
		return 0;
	}

	@Override
	public int onSendDataAck(int nConnId, int nId) {
		return 0;
	}

	/**
	 * Reports the lost connection to netWorkListener without changing m_playerState; the session
	 * must still be stopped by the caller.
	 */
	@Override
	public int onDisconnect(int nConnId) {
		if (m_realplayInParam != null && m_realplayInParam.netWorkListener != null) {
			m_realplayInParam.netWorkListener.onConnectStatus(this, false, m_device, null);
		}
		return 0;
	}

	@Override
	public int onReconnect(int nConnId) {
		return 0;
	}
}

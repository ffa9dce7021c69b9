/*
 * Runs one playback and is itself the handle callers control it with: a device recording by time
 * window, picture records fetched one at a time, or a local recording file. startByTime clips the
 * window to the given records, reports them, and for video opens an optional sub connection and
 * the player, registers with the device's operate data and asks the device to play; afterwards
 * onData feeds each matching packet to the record file, the player and the position listener.
 * Pause, speed, seek and frame step go to the device as CMD_PLAYBACK_CTRL requests. For a local
 * file, a reader thread pushes chunks into the player and paceFile sets the player's speed
 * instead. The object's monitor guards the play handle and the file, which the reader thread,
 * onData, seek and stop all touch.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.ModuleRequest;
import com.mm.android.avnetsdk.protocolstack.ModuleResponse;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.tplayer.ITPListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One playback session: network playback by time (video, or pictures downloaded one by one) or a
 * local file. The object is the handle given to callers. Network data (DATA_PLAYBACK) reaches it
 * through the device's operate data; the device does the pacing, pausing and single frames. A local
 * file's player does them.
 */
public class CPlayBack implements AV_HANDLE, IPlayListener, ITPListener {
	/** Speed levels stepped through by setPlaySpeed(+1/-1). */
	private static final int[] SPEEDS = { -4, -2, 1, 2, 4 };
	/**
	 * Bytes read from a local file per input to the player.
	 */
	private static final int FILE_CHUNK = 64 * 1024;
	/**
	 * Milliseconds the file reader waits between reads once it is at the end of the file.
	 */
	private static final int FILE_CHUNK_INTERVAL = 100;

	private final CDevice m_device;
	private AV_IN_PlayBackByTime m_inParam;
	private AV_IN_PlayBackByFile m_fileParam;
	/**
	 * -1 until startByTime. onData matches it against packet byte 8.
	 */
	private int m_nChannelID = -1;
	/**
	 * Stays -1 unless a sub connection was made (protocol 6 and up). control() then sends it
	 * instead of the channel, and onData matches it against bytes 12..15.
	 */
	private int m_nConnectID = -1;
	private List<RecordFileInfo> m_records;
	private AV_Time m_startTime;
	private AV_Time m_endTime;
	private IPlayHandle m_hPlayHandle = null;
	private volatile PlayerState m_playerState = PlayerState.Stop;
	/**
	 * Index 2 is speed 1, normal play.
	 */
	private int m_nSpeedIndex = 2;
	private FileOutputStream m_output = null;
	private RandomAccessFile m_file = null;
	private volatile boolean m_bOneFrameMode = false;
	/** Set by a local file's seek, which stops the player: the reader plays it again before its next input. */
	private boolean m_bReplay = false;

	/** Listens on the playback's own sub connection to report its loss. */
	private final ITPListener m_subListener = new ITPListener() {
		public int onData(int nConnId, byte[] data, int nLen) {
			return 0;
		}

		public int onSendDataAck(int nConnId, int n) {
			return 0;
		}

		public int onDisconnect(int nConnId) {
			// Only a loss during playback is reported: stop() sets Stop before removing the sub
			// connection, so its own close reports nothing.
			if (m_playerState != PlayerState.Stop && m_inParam.netWorkListener != null) {
				m_inParam.netWorkListener.onConnectStatus(CPlayBack.this, false, m_device, null);
			}
			return 0;
		}

		public int onReconnect(int nConnId) {
			return 0;
		}
	};

	public CPlayBack(CDevice device) {
		m_device = device;
	}

	/** Asks the device for the records of a channel in a time window; null with the last error set. */
	static List<RecordFileInfo> queryRecords(CDevice dev, AV_IN_PlayBackByTime in) {
		// Header bytes 8–10 hold channel, record type and sub type, each cut to a byte; the body
		// holds the window.
		ModuleRequest req = new ModuleRequest(ProtocolDefine.CMD_RECORD_QUERY);
		req.m_header[8] = (byte) in.nChannelID;
		req.m_header[9] = (byte) in.nRecordType;
		req.m_header[10] = (byte) in.nSubType;
		req.m_body = ModuleRequest.timeSpan(in.stuStartTime, in.stuEndTime);
		ModuleResponse rsp = CFuncMdl.request(dev, OpType.REQ_RECORD_QUERY, req, new ModuleResponse());
		if (rsp == null) {
			return null;
		}
		// A nonzero status sets -2. A body too short for one record sets AV_NO_Record. A null
		// reply sets no error here.
		if (rsp.m_nStatus != 0 || rsp.m_body.length < ProtocolDefine.RECORD_LEN) {
			CManager.instance().setLastError(rsp.m_nStatus != 0 ? -2 : AVNetSDK.AV_NO_Record);
			return null;
		}
		List<RecordFileInfo> list = new ArrayList<RecordFileInfo>();
		// Only whole records are parsed. For a body of 2 × RECORD_LEN + 5 bytes, two records are
		// read and the last 5 bytes are dropped.
		for (int nOff = 0; nOff + ProtocolDefine.RECORD_LEN <= rsp.m_body.length; nOff += ProtocolDefine.RECORD_LEN) {
			list.add(ModuleRequest.getRecord(rsp.m_body, nOff));
		}
		return list;
	}

	/**
	 * Reports the records, then (video only) opens the stream and asks the device to play the
	 * window. Picture playback stops after the records: pictures are fetched by startDownloadFile.
	 */
	boolean startByTime(AV_IN_PlayBackByTime in, List<RecordFileInfo> records) {
		m_inParam = in;
		m_nChannelID = in.nChannelID;
		m_records = records;
		// Needs a nonempty list. The first record's start and the last record's end bound what was
		// recorded.
		AV_Time first = records.get(0).startTime;
		AV_Time last = records.get(records.size() - 1).endTime;
		// The played window is the overlap of request and records; for example, asking 10:00–12:00
		// with records 10:30–11:40 gives 10:30–11:40.
		m_startTime = ProtocolDefine.timeCmp(in.stuStartTime, first) > 0 ? in.stuStartTime : first;
		m_endTime = ProtocolDefine.timeCmp(in.stuEndTime, last) < 0 ? in.stuEndTime : last;
		if (in.playerEventListener != null) {
			in.playerEventListener.onRecordInfo(in.pUserParam, m_startTime, m_endTime, records);
		}
		if (in.downLoadListener != null) {
			in.downLoadListener.onRecordInfo(in.pUserParam, m_startTime, m_endTime, records);
		}
		// Pictures get no stream. The state is still set to Playing so that seek and stop act on
		// the session.
		if (isPictureMode()) {
			m_playerState = PlayerState.Playing;
			return true;
		}

		// Devices below protocol version 6 share the main connection, and m_nConnectID stays -1.
		if (m_device.getDevInfo().protocol_version >= 6) {
			Afk_connect_param_t param = new Afk_connect_param_t();
			param.nChannel = in.nChannelID;
			if (!CManager.instance().getConfigMdl().SetupSession(m_device, in.nChannelID, param)) {
				return false;
			}
			// A port of 0 from the session setup means the device's own port.
			if (param.nSevPort == 0) {
				param.nSevPort = m_device.getDevPort();
			}
			if (!CManager.instance().getDeviceMdl().createOneSubConnect(m_device, param, param.nConnectID, true, m_subListener)) {
				return false;
			}
			m_nConnectID = param.nConnectID;
		}

		// Without a view no player is opened; packets are still recorded and positions still
		// reported.
		if (in.playView != null && !openPlayer(null, in.playView)) {
			// Undoes the sub connection before failing.
			stopNet();
			return false;
		}
		m_playerState = PlayerState.Playing;
		// Registered before the play request is sent, so packets arriving right after the device's
		// reply already reach onData.
		m_device.getOperateData().addPlayback(this);

		ModuleRequest req = new ModuleRequest(ProtocolDefine.CMD_PLAYBACK);
		req.m_header[8] = (byte) in.nChannelID;
		req.m_header[9] = (byte) in.nSubType;
		req.m_header[10] = (byte) in.nRecordType;
		// Bytes 12..15 carry the connect id (-1 on older devices), the same value onData later
		// filters on.
		ExtByte.DWORD(req.m_header, 12, m_nConnectID);
		req.m_body = ModuleRequest.timeSpan(m_startTime, m_endTime);
		ModuleResponse rsp = CFuncMdl.request(m_device, OpType.REQ_PLAYBACK, req, new ModuleResponse());
		if (rsp == null || rsp.m_nStatus != 0) {
			if (rsp != null) {
				CManager.instance().setLastError(AVNetSDK.AV_NO_Record);
			}
			// stop() sends PB_STOP, unregisters, drops the sub connection and closes the player.
			stop();
			return false;
		}
		return true;
	}

	/** Opens a local recording and feeds it to the player on a reader thread. */
	boolean startByFile(AV_IN_PlayBackByFile in) {
		m_fileParam = in;
		try {
			m_file = new RandomAccessFile(in.FilePath, "r");
		} catch (IOException e) {
			return false;
		}
		if (in.playView != null && !openPlayer(in.FilePath, in.playView)) {
			closeFile();
			return false;
		}
		m_playerState = PlayerState.Playing;
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				feedFile();
			}
		}, "PlayBackFile");
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	/** strFile: a local recording, which the player reads for its times and key frames. */
	private boolean openPlayer(String strFile, IPlayView view) {
		m_hPlayHandle = AVPlaySDK.openStream(strFile, 500, 0, false, null);
		if (m_hPlayHandle == null) {
			return false;
		}
		// On failure the stream is closed, so m_hPlayHandle stays null.
		if (!AVPlaySDK.play(m_hPlayHandle, view, this)) {
			AVPlaySDK.closeStream(m_hPlayHandle);
			m_hPlayHandle = null;
			return false;
		}
		return true;
	}

	/**
	 * The player paces the file: it holds each input until its frames are shown. At the end the
	 * playback stays open, so that seek, pause, frame step and snapshot still act.
	 */
	private void feedFile() {
		byte[] buf = new byte[FILE_CHUNK];
		boolean bEnd = false;
		// Runs until stop() sets Stop; reaching the end of the file does not end it.
		while (m_playerState != PlayerState.Stop) {
			int nRead;
			IPlayHandle hPlayHandle;
			// Reading and taking the handle under the monitor keeps seekFile and stop() from
			// moving or closing the file during a read.
			synchronized (this) {
				if (m_bReplay) {
					m_bReplay = false;
					AVPlaySDK.play(m_hPlayHandle, m_fileParam.playView, this);
				}
				try {
					nRead = m_file == null ? -1 : m_file.read(buf);
				} catch (IOException e) {
					nRead = -1;
				}
				hPlayHandle = m_hPlayHandle;
			}
			if (nRead > 0 && hPlayHandle != null) {
				AVPlaySDK.inputData(hPlayHandle, buf, 0, nRead);
			} else if (nRead <= 0) {
				// bEnd makes playBackFinish fire once per arrival at the end. A seek that yields
				// data again re-arms it.
				if (!bEnd && m_fileParam.playerEventListener != null) {
					m_fileParam.playerEventListener.playBackFinish(this);
				}
				sleep(FILE_CHUNK_INTERVAL);
			}
			bEnd = nRead <= 0;
		}
	}

	private static void sleep(int nMs) {
		try {
			Thread.sleep(nMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	boolean isPictureMode() {
		// Picture mode is record type 9 or any download listener. It has no stream, so the control
		// methods skip the device.
		return m_inParam != null && (m_inParam.nRecordType == 9 || m_inParam.downLoadListener != null);
	}

	boolean isLocalFile() {
		return m_fileParam != null;
	}

	public void stop() {
		stopRecord();
		// A second stop returns here, though stopRecord has already run.
		if (m_playerState == PlayerState.Stop && m_hPlayHandle == null && m_file == null) {
			return;
		}
		// Set first so that the reader thread, onData and the sub-connection listener stop acting.
		m_playerState = PlayerState.Stop;
		if (m_device != null && !isPictureMode()) {
			COperate op = new COperate();
			// PB_STOP is queued on the device without waiting for a reply, and the sub connection
			// is then removed.
			op.setSendPDU(control(ProtocolDefine.PB_STOP, 0, null));
			m_device.pushOperate(op);
			stopNet();
		}
		synchronized (this) {
			if (m_hPlayHandle != null) {
				AVPlaySDK.stop(m_hPlayHandle);
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
			}
			closeFile();
		}
	}

	private void stopNet() {
		m_device.getOperateData().removePlayback(this);
		if (m_nConnectID != -1) {
			m_device.removeSubTcpSocket(m_nConnectID);
		}
	}

	private void closeFile() {
		if (m_file != null) {
			try {
				m_file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_file = null;
		}
	}

	public void pause(boolean bPause) {
		if (m_playerState == PlayerState.Stop) {
			return;
		}
		if (m_device != null && !isPictureMode()) {
			request(bPause ? ProtocolDefine.PB_PAUSE : ProtocolDefine.PB_RESUME, 0, null);
		}
		m_playerState = bPause ? PlayerState.Pause : PlayerState.Playing;
		// For a local file, the player's speed follows the new state.
		paceFile();
	}

	/** A local file's player holds its frames while paused or in one-frame mode, else plays at the speed. */
	private void paceFile() {
		if (isLocalFile()) {
			int nSpeed = getPlaySpeed();
			// 0 holds the frames. A positive level plays at that rate, and a negative one plays at
			// its inverse: -2 gives 0.5 and -4 gives 0.25.
			AVPlaySDK.setPlaySpeed(m_hPlayHandle, m_playerState == PlayerState.Pause || m_bOneFrameMode ? 0
					: nSpeed > 0 ? nSpeed : -1f / nSpeed);
		}
	}

	/** 0 = done, 2 = no record at or after the time, -1 = failed. */
	public int seek(AV_Time time) {
		if (isLocalFile()) {
			return seekFile(time);
		}
		// A time outside the played window returns 2 without asking the device.
		if (ProtocolDefine.timeCmp(time, m_endTime) > 0 || ProtocolDefine.timeCmp(time, m_startTime) < 0) {
			return 2;
		}
		// Picture mode has no stream position to move.
		if (isPictureMode()) {
			return 0;
		}
		// An 8-byte body holds the target time.
		byte[] body = new byte[8];
		ModuleRequest.putTime(body, 0, time);
		int nStatus = request(ProtocolDefine.PB_SEEK, 0, body);
		if (nStatus == 0) {
			// The player is reset only after a successful seek, so a refused seek keeps its
			// buffered frames.
			resetPlayer(m_inParam.playView);
		}
		// The device's statuses other than 0 and 2 become -1.
		return nStatus == 0 || nStatus == 2 ? nStatus : -1;
	}

	/** Drops what the player has buffered, so the picture continues from the new position. */
	private synchronized void resetPlayer(IPlayView view) {
		if (m_hPlayHandle != null) {
			AVPlaySDK.stop(m_hPlayHandle);
			AVPlaySDK.play(m_hPlayHandle, view, this);
		}
	}

	/** Local files have no index: the position is taken in proportion to the file length. */
	private synchronized int seekFile(AV_Time time) {
		// m_startTime is set only by the player's position callback, so a seek before the first
		// position report fails.
		if (m_file == null || m_startTime == null) {
			return -1;
		}
		try {
			// nSpan is at least 1 second, which avoids division by zero. For example, with a span
			// of 3600 s and a 360 MB file, a seek to 900 s after the start lands at 90 MB, and the
			// result is clamped to [0, length].
			long nSpan = Math.max(1, ProtocolDefine.getSeconds(m_endTime) - ProtocolDefine.getSeconds(m_startTime));
			long nPos = (ProtocolDefine.getSeconds(time) - ProtocolDefine.getSeconds(m_startTime)) * m_file.length() / nSpan;
			m_file.seek(Math.max(0, Math.min(nPos, m_file.length())));
			// Drops what the player holds, also the reader's input read before the seek.
			AVPlaySDK.stop(m_hPlayHandle);
			// The reader thread starts the player again before its next input.
			m_bReplay = true;
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public void setPlaySpeed(int nStep) {
		// The index is clamped to the table; for example, at speed 4 (index 4) a +1 step stays at
		// 4.
		m_nSpeedIndex = Math.max(0, Math.min(SPEEDS.length - 1, m_nSpeedIndex + nStep));
		if (m_device != null && !isPictureMode()) {
			// The speed level goes in header byte 9 as a signed byte.
			request(ProtocolDefine.PB_SPEED, SPEEDS[m_nSpeedIndex], null);
		}
		paceFile();
	}

	public int getPlaySpeed() {
		return SPEEDS[m_nSpeedIndex];
	}

	public void setPlayOneFrameMode(boolean bOneFrame) {
		m_bOneFrameMode = bOneFrame;
		if (m_device != null && !isPictureMode()) {
			// On the device, one-frame mode is a pause; each playOneFrame then sends PB_STEP.
			request(bOneFrame ? ProtocolDefine.PB_PAUSE : ProtocolDefine.PB_RESUME, 0, null);
		}
		paceFile();
	}

	public void playOneFrame() {
		if (m_device != null && !isPictureMode()) {
			request(ProtocolDefine.PB_STEP, 0, null);
		} else {
			AVPlaySDK.playOneFrame(m_hPlayHandle);
		}
	}

	/** Fetches one picture on a worker thread, stores it as FilePath + start time + ".jpg". */
	public void startDownloadFile(final RecordFileInfo info) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ModuleRequest req = new ModuleRequest(ProtocolDefine.CMD_DOWNLOAD);
				req.m_body = new byte[ProtocolDefine.RECORD_LEN];
				ModuleRequest.putRecord(req.m_body, 0, info);
				ModuleResponse rsp = CFuncMdl.request(m_device, OpType.REQ_DOWNLOAD, req, new ModuleResponse());
				if (rsp == null || rsp.m_nStatus != 0) {
					LogHelper.d("startDownloadFile", "download failed " + info, new Throwable().getStackTrace()[0]);
					return;
				}
				// FilePath is a plain prefix with no separator added before the start time.
				String strFile = m_inParam.FilePath + info.startTime.toString() + ".jpg";
				try {
					File parent = new File(strFile).getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					FileOutputStream out = new FileOutputStream(strFile);
					out.write(rsp.m_body);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				// The index is that of the last record with the same start time, or 0 when none
				// matches.
				int nIndex = 0;
				for (int i = 0; i < m_records.size(); i++) {
					if (ProtocolDefine.timeCmp(m_records.get(i).startTime, info.startTime) == 0) {
						nIndex = i;
					}
				}
				if (m_inParam.downLoadListener != null) {
					m_inParam.downLoadListener.onDownPos(m_records.size(), nIndex);
				}
			}
		}, "PlayBackDownload").start();
	}

	private ModuleRequest control(int nOp, int nSpeed, byte[] body) {
		ModuleRequest req = new ModuleRequest(ProtocolDefine.CMD_PLAYBACK_CTRL);
		req.m_header[8] = (byte) nOp;
		req.m_header[9] = (byte) nSpeed;
		// Sessions without a sub connection are addressed by channel.
		ExtByte.DWORD(req.m_header, 12, m_nConnectID == -1 ? m_nChannelID : m_nConnectID);
		if (body != null) {
			req.m_body = body;
		}
		return req;
	}

	/** Sends a playback control and returns the device's status, or -1 without a reply. */
	private int request(int nOp, int nSpeed, byte[] body) {
		ModuleResponse rsp = CFuncMdl.request(m_device, OpType.REQ_PLAYBACK_CTRL, control(nOp, nSpeed, body),
				new ModuleResponse());
		return rsp == null ? -1 : rsp.m_nStatus;
	}

	/**
	 * A DATA_PLAYBACK packet of this session ([8] channel, [12..15] connect id): recorded, fed to
	 * the player and reported as the position; the end-of-stream bit finishes the playback.
	 */
	@Override
	public int onData(int nChannel, byte[] packet, int nLen) {
		// Ignores other packet types, other channels and other connections, and ignores everything
		// once stopped.
		if ((packet[0] & 0xff) != ProtocolDefine.DATA_PLAYBACK || (packet[8] & 0xff) != m_nChannelID
				|| ExtByte.DINT(packet, 12) != m_nConnectID || m_playerState == PlayerState.Stop) {
			return 0;
		}
		IAV_PlayerEventListener listener = m_inParam.playerEventListener;
		// Bit 0 of byte 9 marks the end of the stream: playBackFinish is reported and the packet
		// carries no frames.
		if ((packet[9] & 1) != 0) {
			if (listener != null) {
				listener.playBackFinish(this);
			}
			return 0;
		}
		if (m_output != null) {
			try {
				// Only the body after the header goes to the record file.
				m_output.write(packet, ProtocolDefine.HEADER_LEN, nLen - ProtocolDefine.HEADER_LEN);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write ends recording and is reported as a full card, while playback
				// goes on.
				stopRecord();
				if (listener != null) {
					PlayEvent evt = new PlayEvent();
					evt.SDCardFull = true;
					listener.onPlayEvent(this, evt);
				}
			}
		}
		synchronized (this) {
			// Packets with no body are not fed to the player.
			if (m_hPlayHandle != null && nLen > ProtocolDefine.HEADER_LEN) {
				AVPlaySDK.inputData(m_hPlayHandle, packet, ProtocolDefine.HEADER_LEN, nLen - ProtocolDefine.HEADER_LEN);
			}
		}
		if (listener != null) {
			AV_PlayPosInfo pos = new AV_PlayPosInfo();
			pos.startTime = m_startTime;
			pos.endTime = m_endTime;
			// The packet's current time is read at offset 16.
			pos.curTime = ModuleRequest.getTime(packet, 16);
			listener.onPlayPos(this, pos, m_inParam.pUserParam);
		}
		return 0;
	}

	public boolean startRecord(AV_IN_StartRecord inPara, AV_OUT_StartRecord outPara) {
		// Any running recording is closed first, so at most one file is open.
		stopRecord();
		try {
			File parent = new File(inPara.filePath).getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			m_output = new FileOutputStream(inPara.filePath);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean stopRecord() {
		if (m_output == null) {
			return false;
		}
		try {
			m_output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_output = null;
		return true;
	}

	public boolean snapPicture(String strFileName, int nQuality) {
		File parent = new File(strFileName).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// The parent directories are created even when there is no player.
		return m_hPlayHandle != null && AVPlaySDK.snapPicture(m_hPlayHandle, strFileName, nQuality);
	}

	public void enableImageScale(boolean bScale) {
		AVPlaySDK.EnableImageScale(m_hPlayHandle, bScale);
	}

	public void enableRender(boolean bRender) {
		AVPlaySDK.enableRender(m_hPlayHandle, bRender);
	}

	public boolean openAudio() {
		return m_hPlayHandle != null && AVPlaySDK.openAudio(m_hPlayHandle);
	}

	public boolean closeAudio() {
		return m_hPlayHandle != null && AVPlaySDK.closeAudio(m_hPlayHandle);
	}

	private IAV_PlayerEventListener eventListener() {
		// Network sessions use m_inParam and local files use m_fileParam.
		return m_inParam != null ? m_inParam.playerEventListener : m_fileParam.playerEventListener;
	}

	/** Local files report positions from the player (seconds on the ProtocolDefine scale). */
	@Override
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime, int nEndTime, int nCurTime) {
		if (isLocalFile()) {
			// The player's int seconds are read as unsigned before conversion.
			m_startTime = ProtocolDefine.getAV_Time(nStartTime & 0xffffffffL);
			m_endTime = ProtocolDefine.getAV_Time(nEndTime & 0xffffffffL);
			if (m_fileParam.playerEventListener != null) {
				AV_PlayPosInfo pos = new AV_PlayPosInfo();
				pos.startTime = m_startTime;
				pos.endTime = m_endTime;
				pos.curTime = ProtocolDefine.getAV_Time(nCurTime & 0xffffffffL);
				m_fileParam.playerEventListener.onPlayPos(this, pos, null);
			}
		}
		return 0;
	}

	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight) {
		if (eventListener() != null) {
			eventListener().onResolutionChange(this, nWidth, nHeight);
		}
		return 0;
	}

	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		if (eventListener() != null) {
			eventListener().onFrameLost(this);
		}
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		if (eventListener() != null) {
			eventListener().onNotSupportedEncode(this);
		}
		return 0;
	}

	@Override
	public int onPlayStatus(PlayEvent playEvent) {
		// The key frame count of a local file; FilePlayBackActivity fails a file without one.
		if (isLocalFile() && m_fileParam.playerEventListener != null) {
			m_fileParam.playerEventListener.onPlayEvent(this, playEvent);
		}
		return 0;
	}

	@Override
	public int onSendDataAck(int nConnId, int n) {
		return 0;
	}

	@Override
	public int onDisconnect(int nConnId) {
		return 0;
	}

	@Override
	public int onReconnect(int nConnId) {
		return 0;
	}
}

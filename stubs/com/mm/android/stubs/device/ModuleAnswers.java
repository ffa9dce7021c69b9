// Stand-in for a device's answers to the SDK function modules: configs, rights, password, IO, PTZ, disks, records, playback, pictures, push.
package com.mm.android.stubs.device;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.ModuleRequest;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with every StandInDevice (found by name). State lives in {@link ModuleState}; the
 * byte layouts are the module commands of ProtocolDefine.
 */
public class ModuleAnswers {
	/** Frames per second of a playback stream at speed 1. */
	private static final int FPS = 10;

	private final StandInDevice m_device;
	private final ModuleState m_state;
	/** Playback streams by session and connect id (or channel). */
	private final Map<String, Stream> m_streams = new ConcurrentHashMap<String, Stream>();

	private ModuleAnswers(StandInDevice device) {
		m_device = device;
		m_state = ModuleState.of(device);
	}

	public static void register(StandInDevice device) {
		final ModuleAnswers a = new ModuleAnswers(device);
		StandInDevice.CommandHandler handler = new StandInDevice.CommandHandler() {
			public boolean handle(StandInDevice.Connection c, byte[] p) throws IOException {
				if (c.getSession() == null) {
					return false;
				}
				try {
					return a.answer(c, p);
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		};
		int[] commands = { ProtocolDefine.CMD_JSON, ProtocolDefine.CMD_TEXT, ProtocolDefine.CMD_SYSINFO,
				ProtocolDefine.CMD_CONFIG_GET, ProtocolDefine.CMD_CONFIG_SET, ProtocolDefine.CMD_IO_STATE,
				ProtocolDefine.CMD_IO_CONTROL, ProtocolDefine.CMD_PTZ, ProtocolDefine.CMD_MODIFY_PW,
				ProtocolDefine.CMD_RECORD_QUERY, ProtocolDefine.CMD_PLAYBACK, ProtocolDefine.CMD_PLAYBACK_CTRL,
				ProtocolDefine.CMD_DOWNLOAD };
		for (int nCommand : commands) {
			device.register(nCommand, handler);
		}
	}

	private boolean answer(StandInDevice.Connection c, byte[] p) throws IOException, JSONException {
		switch (p[0] & 0xff) {
			case ProtocolDefine.CMD_JSON:
				return onJson(c, p);
			case ProtocolDefine.CMD_TEXT:
				return onSms(c, p);
			case ProtocolDefine.CMD_SYSINFO: {
				if (p[8] != 2) {
					return false;
				}
				byte[] body = new byte[m_state.disks.size() * 16];
				for (int i = 0; i < m_state.disks.size(); i++) {
					for (int j = 0; j < 4; j++) {
						ExtByte.DWORD(body, i * 16 + j * 4, m_state.disks.get(i)[j]);
					}
				}
				byte[] rsp = StandInDevice.packet(ProtocolDefine.RSP_SYSINFO, body);
				rsp[8] = 2;
				c.send(rsp);
				return true;
			}
			case ProtocolDefine.CMD_CONFIG_GET:
			case ProtocolDefine.CMD_CONFIG_SET: {
				boolean bGet = (p[0] & 0xff) == ProtocolDefine.CMD_CONFIG_GET;
				boolean bColour = ExtByte.DINT(p, 8) == ProtocolDefine.CFG_COLOR;
				if (bColour && !bGet) {
					m_state.setColour(body(p));
				}
				byte[] rsp = StandInDevice.packet(bGet ? ProtocolDefine.RSP_CONFIG_GET : ProtocolDefine.RSP_CONFIG_SET,
						bColour && bGet ? m_state.colour() : null);
				System.arraycopy(p, 8, rsp, 8, 4);
				rsp[12] = (byte) (bColour ? 0 : 1);
				c.send(rsp);
				return true;
			}
			case ProtocolDefine.CMD_IO_STATE:
			case ProtocolDefine.CMD_IO_CONTROL:
				onIO(c, p);
				return true;
			case ProtocolDefine.CMD_PTZ:
				// The command is only stored in ptzCommands for later inspection; no camera moves
				// and nothing is sent back.
				m_state.ptzCommands.add(new int[] { p[8], p[9], p[10], p[11], p[12], p[13] });
				return true;
			case ProtocolDefine.CMD_MODIFY_PW: {
				String[] parts = new String(body(p), StandInDevice.UTF8).split(":", -1);
				int nResult = 1;
				if (parts.length == 4) {
					String stored = m_device.getPassword(parts[0]);
					nResult = stored == null || !stored.equals(parts[1]) ? 2 : !parts[2].equals(parts[3]) ? 3 : 0;
					if (nResult == 0) {
						m_device.setPassword(parts[0], parts[2]);
					}
				}
				byte[] rsp = StandInDevice.packet(ProtocolDefine.RSP_MODIFY_PW, null);
				rsp[8] = (byte) nResult;
				c.send(rsp);
				return true;
			}
			case ProtocolDefine.CMD_RECORD_QUERY: {
				byte[] body = body(p);
				List<long[]> records = m_state.records(p[9], ProtocolDefine.getSeconds(ModuleRequest.getTime(body, 0)),
						ProtocolDefine.getSeconds(ModuleRequest.getTime(body, 8)));
				byte[] out = new byte[records.size() * ProtocolDefine.RECORD_LEN];
				for (int i = 0; i < records.size(); i++) {
					ModuleRequest.putRecord(out, i * ProtocolDefine.RECORD_LEN, record(p[8], p[9], records.get(i)));
				}
				c.send(StandInDevice.packet(ProtocolDefine.RSP_RECORD_QUERY, out));
				return true;
			}
			case ProtocolDefine.CMD_PLAYBACK:
				onPlayBack(c, p);
				return true;
			case ProtocolDefine.CMD_PLAYBACK_CTRL:
				onPlayBackControl(c, p);
				return true;
			case ProtocolDefine.CMD_DOWNLOAD: {
				RecordFileInfo info = ModuleRequest.getRecord(body(p), 0);
				// Only picture records (type 9) are served, and each one gets the same generated
				// 16×16 JPEG; a video record gets status 1 and no data, where a recorder would
				// send the recorded file.
				boolean bPicture = info.RecType == 9;
				byte[] rsp = StandInDevice.packet(ProtocolDefine.RSP_DOWNLOAD, bPicture ? ModuleState.jpeg() : null);
				rsp[12] = (byte) (bPicture ? 0 : 1);
				c.send(rsp);
				return true;
			}
			default:
				return false;
		}
	}

	private static byte[] body(byte[] p) {
		byte[] body = new byte[p.length - ProtocolDefine.HEADER_LEN];
		System.arraycopy(p, ProtocolDefine.HEADER_LEN, body, 0, body.length);
		return body;
	}

	private RecordFileInfo record(int nChannel, int nRecordType, long[] span) throws IOException {
		RecordFileInfo info = new RecordFileInfo();
		info.nCardNo = (byte) nChannel;
		info.nAudioOrVideo = (byte) (nRecordType == 9 ? 0 : 1);
		info.startTime = ModuleState.time(span[0]);
		info.endTime = ModuleState.time(span[1]);
		info.RecType = (byte) nRecordType;
		info.nStartCluster = (int) (span[0] / 10);
		info.nFileSize = nRecordType == 9 ? ModuleState.jpeg().length : (int) (span[1] - span[0]) * 1024;
		return info;
	}

	// ---- F6 JSON ----
	private boolean onJson(StandInDevice.Connection c, byte[] p) throws IOException, JSONException {
		JSONObject req = new JSONObject(StandInDevice.body(p));
		String method = req.optString("method");
		JSONObject params = req.optJSONObject("params");
		if (params == null) {
			params = new JSONObject();
		}
		JSONObject out = new JSONObject();
		int nCode = 0;
		if ("configManager.getConfig".equals(method)) {
			JSONArray entries = m_state.config(params.optString("name"));
			if (entries == null) {
				nCode = 2;
			} else if (params.has("channel")) {
				JSONObject entry = entries.optJSONObject(params.optInt("channel"));
				nCode = entry == null ? 2 : 0;
				out.put("table", entry);
			} else {
				out.put("table", entries);
			}
		} else if ("configManager.setConfig".equals(method)) {
			nCode = setConfig(params) ? 0 : 2;
		} else if ("configManager.getMemberNames".equals(method)) {
			out.put("names", new JSONArray().put("ChannelTitle").put("Encode").put("MotionDetect").put("BlindDetect")
					.put("Alarm").put("Record").put("DDNS").put("FlashLight"));
		} else if ("System.listMethod".equals(method)) {
			out.put("method", new JSONArray().put("configManager.getConfig").put("configManager.setConfig")
					.put("encode.getConfigCaps").put("alarm.getAlarmCaps").put("userManager.queryRight")
					.put("push.start").put("push.stop"));
		} else if ("encode.getConfigCaps".equals(method)) {
			JSONObject cap = new JSONObject().put("VideoCompressionTypes", new JSONArray().put("H.264"))
					.put("VideoResolutionTypes", new JSONArray().put("1080P").put("720P").put("D1").put("CIF"))
					.put("H264Profile", new JSONArray().put("Main")).put("BitRateMin", 64).put("BitRateMax", 4096)
					.put("FPSMax", 25);
			JSONArray formats = new JSONArray().put(cap);
			out.put("caps", new JSONObject().put("MainFormat", formats).put("ExtraFormat", formats).put("SnapFormat", formats));
		} else if ("alarm.getAlarmCaps".equals(method)) {
			out.put("caps", new JSONObject().put("AlarmPir", true).put("Flash", true));
		} else if ("userManager.queryRight".equals(method)) {
			Boolean right = m_state.rights.get(params.optString("right"));
			out.put("hasRight", right == null || right);
		} else if ("push.start".equals(method)) {
			m_state.getPushRegistrations().put(params.optString("registerId"), params);
		} else if ("push.stop".equals(method)) {
			m_state.getPushRegistrations().remove(params.optString("registerId"));
		} else if ("accessControl.getCallState".equals(method)) {
			out.put("state", m_state.callState);
		} else if ("accessControl.attachCallState".equals(method)) {
			m_state.callWatchers.add(c);
		} else if ("accessControl.detachCallState".equals(method)) {
			m_state.callWatchers.remove(c);
		} else if ("accessControl.disconnect".equals(method)) {
			m_state.callState = "Idle";
		} else if ("remoteDevice.getInfo".equals(method)) {
			JSONArray devices = new JSONArray();
			for (int i = 0; i < m_device.channelCount; i++) {
				devices.put(new JSONObject().put("DeviceType", m_device.doorStations.contains(i) ? "VTO" : "IPC"));
			}
			out.put("devices", devices);
		} else if (!method.startsWith("accessControl.") && !method.startsWith("WLAN.")) {
			return false;
		}
		JSONObject rsp = new JSONObject().put("id", req.optInt("id")).put("session", req.optInt("session"))
				.put("result", nCode == 0).put("params", out);
		byte[] pkt = StandInDevice.packet(ProtocolDefine.RSP_JSON, rsp.toString().getBytes(StandInDevice.UTF8));
		System.arraycopy(p, 8, pkt, 8, 4);
		pkt[12] = (byte) nCode;
		c.send(pkt);
		return true;
	}

	/**
	 * An object applies to "channel" (0 if absent); an array element-wise when it has one element
	 * per entry, otherwise its first element applies to "channel".
	 */
	private boolean setConfig(JSONObject params) throws JSONException {
		JSONArray entries = m_state.config(params.optString("name"));
		Object table = params.opt("table");
		if (entries == null || table == null) {
			return false;
		}
		int nChannel = params.optInt("channel", 0);
		synchronized (m_state) {
			if (table instanceof JSONArray && ((JSONArray) table).length() == entries.length()) {
				for (int i = 0; i < entries.length(); i++) {
					entries.put(i, ((JSONArray) table).getJSONObject(i));
				}
				return true;
			}
			JSONObject entry = table instanceof JSONArray ? ((JSONArray) table).optJSONObject(0) : (JSONObject) table;
			if (entry == null || nChannel < 0 || nChannel >= entries.length()) {
				return false;
			}
			entries.put(nChannel, entry);
		}
		return true;
	}

	// ---- F4 text: event message (SMS) receivers ----
	private boolean onSms(StandInDevice.Connection c, byte[] p) throws IOException {
		Map<String, String> f = StandInDevice.textFields(p);
		String name = f.get("ParameterName");
		if (name == null || !name.endsWith(".EventMessageSending.Cfg")) {
			return false;
		}
		String tid = f.get("TransactionID");
		if ("SetParameterValues".equals(f.get("Method"))) {
			StringBuilder receivers = new StringBuilder();
			for (String line : StandInDevice.body(p).split("\r\n")) {
				if (line.startsWith("Receivers:")) {
					receivers.append(receivers.length() > 0 ? "," : "").append(line.substring(10).trim());
				}
			}
			m_state.sms.put("Enable", String.valueOf(f.get("Enable")));
			m_state.sms.put("Type", String.valueOf(f.get("Type")));
			m_state.sms.put("Title", String.valueOf(f.get("Title")));
			m_state.sms.put("Receivers", receivers.toString());
			c.send(StandInDevice.textReply(tid));
		} else {
			c.send(StandInDevice.textReply(tid, "Enable:" + m_state.sms.get("Enable"), "Type:" + m_state.sms.get("Type"),
					"Title:" + m_state.sms.get("Title"), "Receivers:" + m_state.sms.get("Receivers")));
		}
		return true;
	}

	// ---- IO: type 1 alarm inputs (read only), 2 outputs as 1/0, 7 outputs as 1 on / 2 off ----
	private void onIO(StandInDevice.Connection c, byte[] p) throws IOException {
		int nType = p[8];
		boolean bQuery = (p[0] & 0xff) == ProtocolDefine.CMD_IO_STATE;
		byte[] body = null;
		int nStatus = m_state.unsupportedIOTypes.contains(nType) || (nType != 1 && nType != 2 && nType != 7) ? 1 : 0;
		if (nStatus == 0 && bQuery) {
			if (nType == 1) {
				body = new byte[m_device.alarmInCount];
			} else {
				boolean[] outs = m_state.alarmOut();
				body = new byte[outs.length];
				for (int i = 0; i < outs.length; i++) {
					body[i] = (byte) (outs[i] ? 1 : nType == 7 ? 2 : 0);
				}
			}
		} else if (nStatus == 0) {
			byte[] states = body(p);
			synchronized (m_state) {
				boolean[] outs = m_state.alarmOut();
				for (int i = 0; i < Math.min(states.length, outs.length) && nType != 1; i++) {
					outs[i] = states[i] == 1;
				}
			}
			nStatus = nType == 1 ? 1 : 0;
		}
		byte[] rsp = StandInDevice.packet(bQuery ? ProtocolDefine.RSP_IO_STATE : ProtocolDefine.RSP_IO_CONTROL, body);
		rsp[8] = (byte) nType;
		rsp[12] = (byte) nStatus;
		c.send(rsp);
	}

	// ---- playback streams ----
	/** One stream of a session: its records, position and controls; the sender thread reads them. */
	private class Stream implements Runnable {
		final StandInDevice.Connection out;
		final int nChannel;
		final int nConnectID;
		final List<long[]> records;
		final long lEndMs;
		volatile long lPosMs;
		volatile boolean bPaused = false;
		volatile int nSpeed = 1;
		volatile int nSteps = 0;

		Stream(StandInDevice.Connection out, int nChannel, int nConnectID, List<long[]> records, long lStart, long lEnd) {
			this.out = out;
			this.nChannel = nChannel;
			this.nConnectID = nConnectID;
			this.records = records;
			lPosMs = Math.max(lStart, records.get(0)[0]) * 1000;
			lEndMs = Math.min(lEnd, records.get(records.size() - 1)[1]) * 1000;
		}

		/** The first time at or after t (ms) that lies in a record, or -1. */
		long recordedFrom(long t) {
			for (long[] r : records) {
				if (r[1] * 1000 > t) {
					return Math.max(t, r[0] * 1000);
				}
			}
			return -1;
		}

		public void run() {
			int nIndex = 0;
			try {
				while (!Thread.currentThread().isInterrupted()) {
					if (bPaused && nSteps == 0) {
						Thread.sleep(20);
						continue;
					}
					long t = recordedFrom(lPosMs);
					if (t < 0 || t >= lEndMs) {
						out.send(header(StandInDevice.packet(ProtocolDefine.DATA_PLAYBACK, null), lEndMs, true));
						return;
					}
					// Playback frames come from the same synthetic builder as live frames, so
					// their payload is not the recorded video a recorder would play back.
					byte[] frame = StandInDevice.mediaFrame(nChannel, 0, t, nIndex++);
					frame[0] = (byte) ProtocolDefine.DATA_PLAYBACK;
					out.send(header(frame, t, false));
					lPosMs = t + 1000 / FPS;
					if (nSteps > 0) {
						nSteps--;
					}
					Thread.sleep(nSpeed > 0 ? 1000 / FPS / nSpeed : 1000 / FPS * -nSpeed);
				}
			} catch (InterruptedException e) {
				// stopped
			} catch (IOException e) {
				// connection gone
			}
		}

		private byte[] header(byte[] pkt, long lTimeMs, boolean bEnd) {
			pkt[8] = (byte) nChannel;
			pkt[9] = (byte) (bEnd ? 1 : 0);
			ExtByte.DWORD(pkt, 12, nConnectID);
			for (int i = 16; i < 24; i++) {
				pkt[i] = 0;
			}
			ModuleRequest.putTime(pkt, 16, ModuleState.time(lTimeMs / 1000));
			return pkt;
		}
	}

	private static String streamKey(StandInDevice.Connection c, int nKey) {
		return "playback-" + c.getSession().id + "-" + nKey;
	}

	private void onPlayBack(StandInDevice.Connection c, byte[] p) throws IOException {
		int nChannel = p[8];
		int nConnectID = ExtByte.DINT(p, 12);
		byte[] body = body(p);
		long lStart = ProtocolDefine.getSeconds(ModuleRequest.getTime(body, 0));
		long lEnd = ProtocolDefine.getSeconds(ModuleRequest.getTime(body, 8));
		List<long[]> records = m_state.records(p[10], lStart, lEnd);
		StandInDevice.Connection out = nConnectID == -1 ? c : c.getSession().subs.get(nConnectID);
		byte[] rsp = StandInDevice.packet(ProtocolDefine.RSP_PLAYBACK, null);
		rsp[12] = (byte) (records.isEmpty() || out == null || nChannel >= m_device.channelCount ? 1 : 0);
		c.send(rsp);
		if (rsp[12] == 0) {
			String key = streamKey(c, nConnectID == -1 ? nChannel : nConnectID);
			Stream stream = new Stream(out, nChannel, nConnectID, records, lStart, lEnd);
			m_streams.put(key, stream);
			out.startSending(key, stream);
		}
	}

	private void onPlayBackControl(StandInDevice.Connection c, byte[] p) throws IOException {
		String key = streamKey(c, ExtByte.DINT(p, 12));
		Stream stream = m_streams.get(key);
		int nStatus = 0;
		if (stream == null) {
			nStatus = 1;
		} else {
			switch (p[8]) {
				case ProtocolDefine.PB_STOP:
					m_streams.remove(key);
					stream.out.stopSending(key);
					return;
				case ProtocolDefine.PB_PAUSE:
					stream.bPaused = true;
					break;
				case ProtocolDefine.PB_RESUME:
					stream.bPaused = false;
					break;
				case ProtocolDefine.PB_SEEK: {
					AV_Time time = ModuleRequest.getTime(body(p), 0);
					long t = stream.recordedFrom(ProtocolDefine.getSeconds(time) * 1000);
					if (t < 0 || t >= stream.lEndMs) {
						nStatus = 2;
					} else {
						stream.lPosMs = t;
					}
					break;
				}
				case ProtocolDefine.PB_SPEED:
					stream.nSpeed = p[9] == 0 ? 1 : p[9];
					break;
				case ProtocolDefine.PB_STEP:
					stream.nSteps++;
					break;
				default:
					nStatus = 1;
					break;
			}
		}
		byte[] rsp = StandInDevice.packet(ProtocolDefine.RSP_PLAYBACK_CTRL, null);
		rsp[12] = (byte) nStatus;
		c.send(rsp);
	}
}

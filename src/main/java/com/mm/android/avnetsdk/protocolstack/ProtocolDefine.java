package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_Time;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The one command table that the SDK and the stand-in device share, the reply-to-operate map and
 * the time scale used by playback positions.
 *
 * Framing (every socket, both directions): a 32-byte header, then a body whose length is the
 * unsigned little-endian int at header bytes 4..7.
 *
 * Values marked [P] are provisional choices (the device's real values are not known here); change
 * them only in this table.
 */
public class ProtocolDefine {
	public static final int HEADER_LEN = 32;
	/** Packets whose body is longer than this are treated as a broken connection. */
	public static final int MAX_BODY_LEN = 16 * 1024 * 1024;

	// ---- client -> device, values fixed by the request classes ----
	public static final int CMD_LOGIN = 0xA0;
	public static final int CMD_MEDIA = 0x11;
	public static final int CMD_MODIFY_PW = 0xA6;
	public static final int CMD_SUBCONN_V5 = 0xF1;
	public static final int CMD_TEXT = 0xF4;
	public static final int CMD_JSON = 0xF6;

	// ---- core commands [P] ----
	public static final int RSP_TEXT = 0xF4;           // "Key:Value\r\n" replies, matched by TransactionID
	public static final int RSP_JSON = 0xF6;           // JSON replies, matched by sequence at [8..11]
	public static final int CMD_HEARTBEAT = 0xE0;
	public static final int RSP_HEARTBEAT = 0xE1;      // optional, ignored
	public static final int CMD_LOGOUT = 0xE2;         // [8..11] session
	public static final int CMD_FORCE_IFRAME = 0xE3;   // [8] channel
	public static final int CMD_TALK_FORMAT = 0xE4;
	public static final int RSP_TALK_FORMAT = 0xE5;    // body: n x {LE16 encode, LE16 bits, LE32 rate}
	public static final int CMD_AUDIO_TALK = 0xE6;     // [8] start, [9] channelNum, [10] encode, [11] transfer
	public static final int RSP_AUDIO_TALK = 0xE7;     // [8] 0 = success
	public static final int CMD_TALK_DATA_CTRL = 0xE8; // [8] start, [9] channel, [10] encode
	public static final int CMD_TALK_DATA = 0xE9;      // [8] channel, [9] encode, body = audio
	public static final int DATA_TALK = 0xEA;          // [9] encode, body = audio
	public static final int DATA_MEDIA = 0xEB;         // [8] channel, [9] stream type, body = one frame
	public static final int RSP_LOGIN = 0xEC;
	public static final int RSP_SUBCONN = 0xED;        // [8] 0 = accepted
	public static final int CMD_SYSINFO = 0xC0;        // [8] type
	public static final int RSP_SYSINFO = 0xC1;        // [8] type, [12] status (0 ok); body per type
	public static final int CMD_CONFIG_GET = 0xC2;     // [8..11] LE32 cfgType, [12..15] LE32 channel (-1 all)
	public static final int RSP_CONFIG_GET = 0xC3;     // [8..11] cfgType, [12] status (0 ok), body = config blob

	/** Login reply [9] codes (ParamHelper maps the refusals to AV_Login_ErrorCode). */
	public static final int LOGIN_OK = 0;
	public static final int LOGIN_ERR_PASSWORD = 1;
	public static final int LOGIN_ERR_USERNAME = 2;
	public static final int LOGIN_ERR_TIMEOUT = 3;
	public static final int LOGIN_ERR_RELOGIN = 4;
	public static final int LOGIN_ERR_LOCKED = 5;
	public static final int LOGIN_ERR_BLACKLIST = 6;
	public static final int LOGIN_ERR_BUSY = 7;
	public static final int LOGIN_PLATFORM_ACCESS = 8;
	public static final int LOGIN_ERR_MAXUSER = 9;
	public static final int LOGIN_ERR_VERSION = 10;
	public static final int LOGIN_ERR_NOSUPPORT = 11;
	public static final int LOGIN_MD5 = 13;

	/** Media capability blob (CMD_CONFIG_GET type -46): LE32 stream mask + 64 x LE32 capture size mask. */
	public static final int CFG_MEDIA_CAPABILITY = -46;

	/**
	 * Synthetic stream frame, the body of a DATA_MEDIA packet (offsets from the body start):
	 * "SYNF" magic, LE16 width, LE16 height, LE64 time in ms on the getSeconds scale, LE32 size of
	 * the data that follows the frame header, frame type (1 = key frame), channel, stream type,
	 * frames per second; then `size` data bytes.
	 */
	public static final int FRAME_MAGIC = 0x464E5953; // "SYNF" read as LE32
	public static final int FRAME_OFF_WIDTH = 4;
	public static final int FRAME_OFF_HEIGHT = 6;
	public static final int FRAME_OFF_TIME = 8;
	public static final int FRAME_OFF_SIZE = 16;
	public static final int FRAME_OFF_TYPE = 20;
	public static final int FRAME_OFF_CHANNEL = 21;
	public static final int FRAME_OFF_STREAM = 22;
	public static final int FRAME_OFF_FPS = 23;
	public static final int FRAME_HEADER_LEN = 24;

	// ==== module commands (sdkmod): add constants below this line ====
	// [P] Replies put the status at [12] (0 = ok) like the core replies. Times are T8: LE16 year,
	// then month (1..12), day, hour, minute, second, 0.
	public static final int CMD_CONFIG_SET = 0xC4;     // as CMD_CONFIG_GET, body = blob
	public static final int RSP_CONFIG_SET = 0xC5;     // [12] status
	public static final int CMD_IO_STATE = 0xC6;       // [8] type (1 alarm in, 2 alarm out old, 7 alarm out)
	public static final int RSP_IO_STATE = 0xC7;       // [8] type, [12] status (1 = type not supported), body = one state byte per channel
	public static final int CMD_IO_CONTROL = 0xC8;     // [8] type, body = one state byte per channel
	public static final int RSP_IO_CONTROL = 0xC9;     // [12] status
	public static final int CMD_PTZ = 0xCA;            // [8] channel, [9] type, [10..12] param1..3, [13] stop; no reply
	public static final int CMD_RECORD_QUERY = 0xCC;   // [8] channel, [9] record type, [10] sub type; body = start T8, end T8
	public static final int RSP_RECORD_QUERY = 0xCD;   // [12] status, body = n x RECORD_LEN records
	public static final int CMD_PLAYBACK = 0xCE;       // [8] channel, [9] sub type, [10] record type, [12..15] connect id (-1 = main socket); body = start T8, end T8
	public static final int RSP_PLAYBACK = 0xCF;       // [12] status
	public static final int DATA_PLAYBACK = 0xD0;      // [8] channel, [9] bit0 = end of stream, [12..15] connect id, [16..23] frame time T8; body = frame
	public static final int CMD_PLAYBACK_CTRL = 0xD1;  // [8] op (PB_*), [9] speed level, [12..15] connect id (channel when -1 was used); body = T8 for a seek
	public static final int RSP_PLAYBACK_CTRL = 0xD2;  // [12] status: 0 ok, 2 no record at or after the seek time
	public static final int CMD_DOWNLOAD = 0xD3;       // body = the file's record
	public static final int RSP_DOWNLOAD = 0xD4;       // [12] status, body = the file
	public static final int RSP_MODIFY_PW = 0xD5;      // [8] result (AV_ModifyPW_ErrorCode order)
	public static final int PB_STOP = 0, PB_PAUSE = 1, PB_RESUME = 2, PB_SEEK = 3, PB_SPEED = 4, PB_STEP = 5;
	/** Colour blob type of CMD_CONFIG_GET/SET: 4 bytes (brightness, contrast, saturation, hue) per channel. */
	public static final int CFG_COLOR = 126;
	/**
	 * Record of CMD_RECORD_QUERY / CMD_DOWNLOAD: drive, card, audio/video, HInt, start T8 at 4,
	 * end T8 at 12, alarm, record type, important id, 0, LE32 start cluster at 24, LE32 size at 28.
	 */
	public static final int RECORD_LEN = 32;

	// ==== end of module commands ====

	private static final Map<Integer, OpType> m_replyTypes = new HashMap<Integer, OpType>();

	static {
		m_replyTypes.put(RSP_LOGIN, OpType.REQ_LOGIN);
		m_replyTypes.put(RSP_TALK_FORMAT, OpType.REQ_SI_AUDIO_TALK_FORMAT);
		m_replyTypes.put(RSP_AUDIO_TALK, OpType.REQ_AUDIO_TALK);
		m_replyTypes.put(RSP_SYSINFO, OpType.REQ_SI_SYSINFO);
		m_replyTypes.put(RSP_CONFIG_GET, OpType.REQ_CFG_BLOB_GET);
		// ==== module replies (sdkmod): m_replyTypes.put(RSP_X, OpType.REQ_X); below this line ====
		m_replyTypes.put(RSP_CONFIG_SET, OpType.REQ_CONFIG_SET);
		m_replyTypes.put(RSP_IO_STATE, OpType.REQ_IO_STATE);
		m_replyTypes.put(RSP_IO_CONTROL, OpType.REQ_IO_CONTROL);
		m_replyTypes.put(RSP_RECORD_QUERY, OpType.REQ_RECORD_QUERY);
		m_replyTypes.put(RSP_PLAYBACK, OpType.REQ_PLAYBACK);
		m_replyTypes.put(RSP_PLAYBACK_CTRL, OpType.REQ_PLAYBACK_CTRL);
		m_replyTypes.put(RSP_DOWNLOAD, OpType.REQ_DOWNLOAD);
		m_replyTypes.put(RSP_MODIFY_PW, OpType.REQ_MODIFY_PW);

		// ==== end of module replies ====
	}

	/** The operate kind a reply command answers, or null for data and unknown commands. */
	public static OpType getOpType(int nCommand) {
		return m_replyTypes.get(nCommand & 0xff);
	}

	private static Calendar newCalendar() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		return c;
	}

	/**
	 * Seconds of a wall-clock time counted without any time zone offset, so hour boundaries fall on
	 * multiples of 3600. Months are 1-based.
	 */
	public static long getSeconds(AV_Time t) {
		Calendar c = newCalendar();
		c.set(t.nYear, t.nMonth - 1, t.nDay, t.nHour, t.nMinute, t.nSecond);
		return c.getTimeInMillis() / 1000;
	}

	public static AV_Time getAV_Time(long sec) {
		Calendar c = newCalendar();
		c.setTimeInMillis(sec * 1000);
		return new AV_Time(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0);
	}

	public static int timeCmp(AV_Time a, AV_Time b) {
		long d = getSeconds(a) - getSeconds(b);
		return d < 0 ? -1 : (d > 0 ? 1 : 0);
	}
}

/*
 * Generic request packet for the module commands, plus static codecs shared by requests and
 * replies. putTime and getTime convert AV_Time to and from the 8-byte T8 form, and putRecord and
 * getRecord do the same between RecordFileInfo and a 32-byte record slot. Callers set the header
 * bytes after byte 0 in place and assign m_body; Serialize then joins the two and writes the body
 * length.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.utilty.ExtByte;

/**
 * A binary module request (ProtocolDefine module commands): a 32-byte header whose byte 0 is the
 * command and whose other bytes the module fills, followed by a body. Also packs the T8 times and
 * the 32-byte record files these commands carry.
 */
public class ModuleRequest implements IPDU {
	/**
	 * Byte 0 holds the command from the constructor; callers fill bytes 1..31 directly in this
	 * array.
	 */
	public final byte[] m_header = new byte[ProtocolDefine.HEADER_LEN];
	public byte[] m_body = new byte[0];

	public ModuleRequest(int nCommand) {
		m_header[0] = (byte) nCommand;
	}

	@Override
	public byte[] Serialize() {
		// The body length is stamped over header bytes 4..7, replacing any value a caller put
		// there.
		byte[] data = new byte[ProtocolDefine.HEADER_LEN + m_body.length];
		System.arraycopy(m_header, 0, data, 0, ProtocolDefine.HEADER_LEN);
		ExtByte.DWORD(data, 4, m_body.length);
		System.arraycopy(m_body, 0, data, ProtocolDefine.HEADER_LEN, m_body.length);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}

	public static void putTime(byte[] data, int nOffset, AV_Time time) {
		// The year is split into low and high bytes, so 2024 (0x07E8) gives 0xE8 then 0x07; the
		// other fields are cut to one byte, and the eighth byte is zero.
		data[nOffset] = (byte) time.nYear;
		data[nOffset + 1] = (byte) (time.nYear >> 8);
		data[nOffset + 2] = (byte) time.nMonth;
		data[nOffset + 3] = (byte) time.nDay;
		data[nOffset + 4] = (byte) time.nHour;
		data[nOffset + 5] = (byte) time.nMinute;
		data[nOffset + 6] = (byte) time.nSecond;
		data[nOffset + 7] = 0;
	}

	public static AV_Time getTime(byte[] data, int nOffset) {
		// The year is rebuilt unsigned from both bytes, but the other fields are read as signed
		// bytes, so values up to 127 come back unchanged; the last AV_Time argument is always 0.
		return new AV_Time((data[nOffset] & 0xff) | (data[nOffset + 1] & 0xff) << 8, data[nOffset + 2], data[nOffset + 3],
				data[nOffset + 4], data[nOffset + 5], data[nOffset + 6], 0);
	}

	/** Body of start and end time. */
	public static byte[] timeSpan(AV_Time start, AV_Time end) {
		// Start goes at offset 0 and end at 8, the T8 pair that record query and playback bodies
		// carry.
		byte[] data = new byte[16];
		putTime(data, 0, start);
		putTime(data, 8, end);
		return data;
	}

	public static void putRecord(byte[] data, int nOffset, RecordFileInfo info) {
		data[nOffset] = info.nDriveNo;
		data[nOffset + 1] = info.nCardNo;
		data[nOffset + 2] = info.nAudioOrVideo;
		data[nOffset + 3] = info.HInt;
		// The slot follows the ProtocolDefine.RECORD_LEN layout, and byte 23 is not written. data
		// must hold nOffset + 32 bytes.
		putTime(data, nOffset + 4, info.startTime);
		putTime(data, nOffset + 12, info.endTime);
		data[nOffset + 20] = info.alarm;
		data[nOffset + 21] = info.RecType;
		data[nOffset + 22] = info.ImportantRecID;
		ExtByte.DWORD(data, nOffset + 24, info.nStartCluster);
		ExtByte.DWORD(data, nOffset + 28, info.nFileSize);
	}

	/**
	 * Inverse of putRecord; bDownloadFinished is not part of the wire record and stays false.
	 */
	public static RecordFileInfo getRecord(byte[] data, int nOffset) {
		RecordFileInfo info = new RecordFileInfo();
		info.nDriveNo = data[nOffset];
		info.nCardNo = data[nOffset + 1];
		info.nAudioOrVideo = data[nOffset + 2];
		info.HInt = data[nOffset + 3];
		info.startTime = getTime(data, nOffset + 4);
		info.endTime = getTime(data, nOffset + 12);
		info.alarm = data[nOffset + 20];
		info.RecType = data[nOffset + 21];
		info.ImportantRecID = data[nOffset + 22];
		info.nStartCluster = ExtByte.DINT(data, nOffset + 24);
		info.nFileSize = ExtByte.DINT(data, nOffset + 28);
		return info;
	}
}

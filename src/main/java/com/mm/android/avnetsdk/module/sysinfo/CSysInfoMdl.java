/*
 * Fetches system information of the type the caller asks for and decodes the raw reply body. A
 * nonzero reply status is reported as AV_Unsupport_Error. Type 1 is read as two 4-byte ints, type
 * 2 as 16-byte disk records, and type 8 as UTF-8 text. Any other type is returned as the raw body
 * bytes in outParam.val.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.SysInfoRequest;
import com.mm.android.avnetsdk.protocolstack.SysInfoResponse;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDiskState;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.charset.Charset;

/**
 * System information: type 1 device attributes (ClassDevATTR), 2 disks (ClassDevDiskState[]),
 * 8 version string.
 */
public class CSysInfoMdl extends CFuncMdl {
	/**
	 * Each disk record is four 4-byte ints, read at offsets 0, 4, 8 and 12.
	 */
	private static final int DISK_RECORD_LEN = 16;

	public boolean getSystemInfo(AV_HANDLE hLoginID, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		CDevice dev = check(hLoginID, inParam, outParam);
		if (dev == null) {
			return false;
		}

		SysInfoRequest req = new SysInfoRequest();
		req.m_nType = inParam.nType;
		// A null response ends the call without setting a new last error here.
		SysInfoResponse rsp = request(dev, OpType.REQ_SI_SYSINFO, req, new SysInfoResponse());
		if (rsp == null) {
			return false;
		}
		if (rsp.m_nStatus != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Unsupport_Error);
			return false;
		}

		byte[] body = rsp.m_body;
		switch (inParam.nType) {
			case 1: {
				// A body shorter than the two ints fails without setting a last error.
				if (body.length < 8) {
					return false;
				}
				ClassDevATTR attr = new ClassDevATTR();
				attr.iAlarmInCaps = ExtByte.DINT(body, 0);
				attr.iAlarmOutCaps = ExtByte.DINT(body, 4);
				outParam.val = attr;
				return true;
			}
			case 2: {
				// Integer division drops any trailing partial record; a 40-byte body gives 2 disks
				// and ignores the last 8 bytes, and an empty body gives an empty array.
				ClassDevDiskState[] disks = new ClassDevDiskState[body.length / DISK_RECORD_LEN];
				for (int i = 0; i < disks.length; i++) {
					// The second disk starts at offset 16, the third at 32.
					int nOff = i * DISK_RECORD_LEN;
					disks[i] = new ClassDevDiskState();
					disks[i].bDiskNum = ExtByte.DINT(body, nOff);
					disks[i].dwStatus = ExtByte.DINT(body, nOff + 4);
					disks[i].dwVolume = ExtByte.DINT(body, nOff + 8);
					disks[i].dwFreeSpace = ExtByte.DINT(body, nOff + 12);
				}
				outParam.val = disks;
				return true;
			}
			case 8:
				outParam.val = new String(body, Charset.forName("UTF-8"));
				return true;
			default:
				outParam.val = body;
				return true;
		}
	}
}

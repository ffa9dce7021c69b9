package com.mm.android.avnetsdk.module.control;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.protocolstack.ModuleRequest;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

/**
 * PTZ control. Commands are sent without waiting for a reply, because several callers run on the
 * UI thread; a move is a start command followed by a stop command.
 */
public class CControlFuncMdl extends CFuncMdl {

	public boolean controlPTZ(AV_HANDLE hLoginID, AV_IN_PTZ inParam, AV_OUT_PTZ outParam) {
		CDevice dev = check(hLoginID, inParam);
		if (dev == null) {
			return false;
		}
		ModuleRequest req = new ModuleRequest(ProtocolDefine.CMD_PTZ);
		req.m_header[8] = (byte) inParam.nChannelID;
		req.m_header[9] = (byte) inParam.nType;
		req.m_header[10] = (byte) inParam.nParam1;
		req.m_header[11] = (byte) inParam.nParam2;
		req.m_header[12] = (byte) inParam.nParam3;
		req.m_header[13] = (byte) (inParam.bStop ? 1 : 0);
		COperate op = new COperate();
		op.setSendPDU(req);
		if (dev.pushOperate(op) != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
		return true;
	}
}

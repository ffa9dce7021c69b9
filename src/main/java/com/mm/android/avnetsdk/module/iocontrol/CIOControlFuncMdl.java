/*
 * Queries and sets alarm channel states on a logged-in device, each call being one request and
 * reply. Both methods put the alarm type in header byte 8 and carry the states as one byte per
 * channel, indexed from 0. A device status of 1 becomes AV_ALARM_NOT_SUPPORT and any other nonzero
 * status becomes -2, both set as the manager's last error.
 */
package com.mm.android.avnetsdk.module.iocontrol;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.protocolstack.ModuleRequest;
import com.mm.android.avnetsdk.protocolstack.ModuleResponse;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

/**
 * Alarm input/output states (type 1 alarm in, 2 alarm out of older devices, 7 alarm out) and
 * switching of the outputs. States travel as one byte per channel.
 */
public class CIOControlFuncMdl extends CFuncMdl {
	/**
	 * Device status meaning the device does not handle the asked alarm type.
	 */
	private static final int STATUS_NOT_SUPPORT = 1;

	public boolean queryIOControlState(AV_HANDLE hLoginID, AV_IN_QueryIOControlState inParam,
			AV_OUT_QueryIOControlState outParam) {
		CDevice dev = check(hLoginID, inParam, outParam);
		if (dev == null) {
			return false;
		}
		ModuleRequest req = new ModuleRequest(ProtocolDefine.CMD_IO_STATE);
		req.m_header[8] = (byte) inParam.emType;
		// A null reply ends the call with false, and this method sets no error for it.
		ModuleResponse rsp = request(dev, OpType.REQ_IO_STATE, req, new ModuleResponse());
		if (rsp == null) {
			return false;
		}
		if (rsp.m_nStatus == STATUS_NOT_SUPPORT) {
			CManager.instance().setLastError(AVNetSDK.AV_ALARM_NOT_SUPPORT);
			return false;
		}
		if (rsp.m_nStatus != 0) {
			CManager.instance().setLastError(-2);
			return false;
		}
		// A device without alarm outputs has nothing to switch.
		if (rsp.m_body.length == 0 && (inParam.emType == 2 || inParam.emType == 7)) {
			CManager.instance().setLastError(AVNetSDK.AV_ALARM_OUT_NULL);
			return false;
		}
		// The body length is the channel count, and & 0xff keeps states 128–255 positive; for
		// example, body {0, 1, 0} gives 3 channels and modes {0→0, 1→1, 2→0}.
		outParam.maxAlarmChannelCout = rsp.m_body.length;
		outParam.modes.clear();
		for (int i = 0; i < rsp.m_body.length; i++) {
			outParam.modes.put(i, rsp.m_body[i] & 0xff);
		}
		return true;
	}

	public boolean ioControl(AV_HANDLE hLoginID, AV_IN_IOControl inParam) {
		CDevice dev = check(hLoginID, inParam, inParam == null ? null : inParam.states);
		if (dev == null) {
			return false;
		}
		// The body spans 0 to the highest key; for example, keys {0, 3} give 4 bytes with channels
		// 1 and 2 sent as 0. An empty map gives an empty body, and negative keys are never sent.
		int nCount = 0;
		for (Integer nChannel : inParam.states.keySet()) {
			nCount = Math.max(nCount, nChannel + 1);
		}
		ModuleRequest req = new ModuleRequest(ProtocolDefine.CMD_IO_CONTROL);
		req.m_header[8] = (byte) inParam.emType;
		req.m_body = new byte[nCount];
		for (int i = 0; i < nCount; i++) {
			Integer state = inParam.states.get(i);
			// Each state is cut to its low byte.
			req.m_body[i] = (byte) (state == null ? 0 : state);
		}
		ModuleResponse rsp = request(dev, OpType.REQ_IO_CONTROL, req, new ModuleResponse());
		if (rsp == null) {
			return false;
		}
		if (rsp.m_nStatus != 0) {
			CManager.instance().setLastError(rsp.m_nStatus == STATUS_NOT_SUPPORT ? AVNetSDK.AV_ALARM_NOT_SUPPORT : -2);
			return false;
		}
		return true;
	}
}

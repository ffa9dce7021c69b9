package com.mm.android.avnetsdk.module;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.protocolstack.IPDU;

/**
 * Base of the function modules.
 */
public class CFuncMdl {
	public CFuncMdl() {
	}

	/**
	 * Resets the operate's event first, so an operate that is sent again (the MD5 login round)
	 * waits for its new reply.
	 */
	protected static int pushOperate(CDevice dev, COperate op, int nWaitTime) {
		op.getWaitEvent().resetEvent();
		return dev.pushOperate(op, nWaitTime);
	}

	/**
	 * The logged-in device, or null with the last error set: AV_Illegal_Param when the handle or a
	 * param is null, AV_DEV_DISCONNECT when the device is disconnected.
	 */
	protected CDevice check(AV_HANDLE hLoginID, Object... params) {
		boolean bNull = hLoginID == null;
		for (Object param : params) {
			bNull |= param == null;
		}
		if (bNull) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		CDevice dev = (CDevice) hLoginID;
		if (dev.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return null;
		}
		return dev;
	}

	/**
	 * Sends req and waits for its reply, read into rsp: rsp, or null with the last error
	 * AV_NET_WAIT_TIMEOUT when no reply came.
	 */
	public static <T extends IPDU> T request(CDevice dev, OpType type, IPDU req, T rsp) {
		COperate op = new COperate(type);
		op.setSendPDU(req);
		op.setRecvPDU(rsp);
		if (pushOperate(dev, op, CManager.instance().getNetWorkParam().nWaitTime) != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return null;
		}
		return rsp;
	}
}

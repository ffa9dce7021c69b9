/*
 * Asks the device for the devices behind its channels. It sends an F6 "remoteDevice.getInfo"
 * request with empty params on the login's session and a fresh sequence number. It then waits up
 * to the configured nWaitTime for the reply with that sequence. On success, the parsed remote
 * device list is placed in outParam.
 */
package com.mm.android.avnetsdk.module.remotedevice;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_GetDeviceInfo;
import com.mm.android.avnetsdk.param.AV_OUT_GetDeviceInfo;
import com.mm.android.avnetsdk.protocolstack.DeviceInfoGetResponse;
import com.mm.android.avnetsdk.protocolstack.json.F6Request;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import org.json.JSONObject;

/** Devices behind the channels (F6 "remoteDevice.getInfo"), one entry per channel in order. */
public class CRemoteDeviceFuncMdl extends CFuncMdl {

	public boolean getRemoteDeviceInfo(AV_HANDLE hLoginID, AV_IN_GetDeviceInfo inParam, AV_OUT_GetDeviceInfo outParam) {
		CDevice dev = check(hLoginID, inParam, outParam);
		if (dev == null) {
			return false;
		}
		// The same nSeq goes into the request and into the wait, which pairs the reply with this
		// call.
		int nSeq = SequenceHelper.getNextID();
		DeviceInfoGetResponse rsp = new DeviceInfoGetResponse();
		F6Request req = new F6Request("remoteDevice.getInfo", new JSONObject(), nSeq, dev.getDevInfo().sessionId);
		// Any nonzero result is reported as AV_NET_WAIT_TIMEOUT, whatever the cause.
		if (dev.pushAsSequenceOperate(req, rsp, nSeq, CManager.instance().getNetWorkParam().nWaitTime) != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		outParam.remoteDevices = rsp.m_remoteDevices;
		return true;
	}
}

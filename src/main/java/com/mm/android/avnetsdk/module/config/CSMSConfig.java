/*
 * Reads and writes the device's event message receivers through text requests that are matched by
 * sequence number. getConfig sends an SMReceiverGetRequest and returns the parsed reply map as it
 * is. setConfig turns the caller's map into an SMReceiverSetRequest. Both go through send, which
 * waits for the reply with the same id and accepts it only when FaultCode is "OK".
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SMReceiverGetRequest;
import com.mm.android.avnetsdk.protocolstack.SMReceiverSetRequest;
import com.mm.android.avnetsdk.protocolstack.SessionResponse;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import java.util.Map;

/**
 * Event message (SMS) receivers over F4 text. Get: out.value = the reply lines as a
 * Map (Enable, Type, Title, Receivers). Set: in.value = a Map with the same keys, Receivers
 * comma-separated.
 */
class CSMSConfig implements IConfig {

	@Override
	public boolean getConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam) {
		SMReceiverGetRequest req = new SMReceiverGetRequest();
		// The id is stored on the request and also passed to send, where the reply is matched
		// against it.
		req.m_sequence = SequenceHelper.getNextID();
		SessionResponse rsp = new SessionResponse();
		if (!send(dev, req, rsp, req.m_sequence)) {
			return false;
		}
		// The whole reply map is handed out, including its FaultCode entry.
		outParam.value = rsp.mMap;
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean setConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam) {
		if (!(inParam.value instanceof Map)) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		Map<String, String> map = (Map<String, String>) inParam.value;
		SMReceiverSetRequest req = new SMReceiverSetRequest();
		req.m_transactionID = SequenceHelper.getNextID();
		try {
			// Integer.parseInt throws NumberFormatException both for a missing key (null) and for
			// non-numeric text, so either one is reported as an illegal parameter.
			req.m_enable = Integer.parseInt(map.get("Enable"));
			req.m_type = Integer.parseInt(map.get("Type"));
		} catch (NumberFormatException e) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		req.m_title = map.get("Title");
		String receivers = map.get("Receivers");
		// A null or empty Receivers sends no numbers. Otherwise "a,b" becomes two numbers, with no
		// trimming, so "a, b" keeps the leading space.
		req.m_mobileNumbers = receivers == null || receivers.length() == 0 ? new String[0] : receivers.split(",");
		return send(dev, req, new SessionResponse(), req.m_transactionID);
	}

	private boolean send(CDevice dev, IPDU req, SessionResponse rsp, int nSequence) {
		// A negative return means no reply came in time. A reply whose FaultCode is not "OK",
		// including one without that key, is a generic failure (-2).
		if (dev.pushAsSequenceOperate(req, rsp, nSequence, CManager.instance().getNetWorkParam().nWaitTime) < 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		if (!"OK".equals(rsp.mMap.get("FaultCode"))) {
			CManager.instance().setLastError(-2);
			return false;
		}
		return true;
	}
}

/*
 * Fetches a channel's media capability blob over the binary config-blob request and returns it
 * unchanged; writing is always refused. The get checks the input, then sends a REQ_CFG_BLOB_GET
 * operate carrying the info type and channel taken from the CFG_MediaAbility. It waits up to the
 * network wait time and checks the reply status before copying the blob out.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.protocolstack.ConfigBlobRequest;
import com.mm.android.avnetsdk.protocolstack.ConfigBlobResponse;

/**
 * Media capability of a channel: out.value gets the capability blob that
 * NativeProtocolHelper.getExtStream reads. Read only.
 */
public class CMediaAbility implements IConfig {

	@Override
	public boolean getConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam) {
		// A null inParam.value also fails the instanceof test, so it is reported as an illegal
		// parameter, the same as a wrong type.
		if (!(inParam.value instanceof CFG_MediaAbility) || outParam == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		CFG_MediaAbility ability = (CFG_MediaAbility) inParam.value;
		ConfigBlobRequest req = new ConfigBlobRequest();
		req.m_nCfgType = ability.nInfoType;
		req.m_nChannel = ability.nChannelID;
		COperate op = new COperate(OpType.REQ_CFG_BLOB_GET);
		op.setSendPDU(req);
		op.setRecvPDU(new ConfigBlobResponse());
		// Any nonzero return from pushOperate is reported as a timeout, whatever caused it.
		if (dev.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime) != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		ConfigBlobResponse rsp = (ConfigBlobResponse) op.getRecvPDU();
		// A nonzero status means the device answered but refused, so it is reported as unsupported
		// rather than as a timeout.
		if (rsp.m_nStatus != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Unsupport_Error);
			return false;
		}
		outParam.value = rsp.m_blob;
		return true;
	}

	@Override
	public boolean setConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam) {
		CManager.instance().setLastError(AVNetSDK.AV_Unsupport_Error);
		return false;
	}
}

package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.protocolstack.ConfigBlobRequest;
import com.mm.android.avnetsdk.protocolstack.ConfigBlobResponse;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.ModuleRequest;
import com.mm.android.avnetsdk.protocolstack.ModuleResponse;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.ExtByte;

/**
 * Binary config blob of the type in nNormalCfgType (126 = colour) for all channels: the get gives
 * out.value = byte[], the set sends (byte[]) setBuffer.
 */
class SysConfig implements IConfig {

	@Override
	public boolean getConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam) {
		ConfigBlobRequest req = new ConfigBlobRequest();
		req.m_nCfgType = inParam.nNormalCfgType;
		req.m_nChannel = -1;
		ConfigBlobResponse rsp = new ConfigBlobResponse();
		if (!send(dev, OpType.REQ_CFG_BLOB_GET, req, rsp) || rsp.m_nStatus != 0) {
			setError(rsp.m_nStatus);
			return false;
		}
		outParam.value = rsp.m_blob;
		return true;
	}

	@Override
	public boolean setConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam) {
		if (!(inParam.setBuffer instanceof byte[])) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		ModuleRequest req = new ModuleRequest(ProtocolDefine.CMD_CONFIG_SET);
		ExtByte.DWORD(req.m_header, 8, inParam.nNormalCfgType);
		ExtByte.DWORD(req.m_header, 12, -1);
		req.m_body = (byte[]) inParam.setBuffer;
		ModuleResponse rsp = new ModuleResponse();
		if (!send(dev, OpType.REQ_CONFIG_SET, req, rsp) || rsp.m_nStatus != 0) {
			setError(rsp.m_nStatus);
			return false;
		}
		return true;
	}

	/** Sends a typed binary request and waits; false (last error = timeout) when no reply came. */
	static boolean send(CDevice dev, OpType type, IPDU req, IPDU rsp) {
		return CFuncMdl.request(dev, type, req, rsp) != null;
	}

	/** A reply that never came (status -1) is a timeout; a refused one a generic failure. */
	private static void setError(int nStatus) {
		CManager.instance().setLastError(nStatus < 0 ? AVNetSDK.AV_NET_WAIT_TIMEOUT : -2);
	}
}

/*
 * Device configuration entry points for a logged-in device handle. Each public AV_ method first
 * validates its arguments and the connection, and records AV_Illegal_Param or AV_DEV_DISCONNECT on
 * CManager when a check fails. It then builds a fresh helper for that one call and returns the
 * helper's result, so helpers share no state between calls. SetupSession fills connection
 * parameters for a media channel: for protocol 6 and later it asks the device through a session
 * request, then may swap in a local proxy port via getBindPort and connectByDH. The proxy helpers
 * block the calling thread with sleeps while they poll.
 */
package com.mm.android.avnetsdk.module.config;

import android.os.SystemClock;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.CSequenceOperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_IN_Transmit;
import com.mm.android.avnetsdk.param.AV_OUT_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_Transmit;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.AudioFormatRequest;
import com.mm.android.avnetsdk.protocolstack.AudioFormatResponse;
import com.mm.android.avnetsdk.protocolstack.SessionRequest;
import com.mm.android.avnetsdk.protocolstack.SessionResponse;
import com.mm.android.avnetsdk.protocolstack.entity.config.Alarm;
import com.mm.android.avnetsdk.protocolstack.entity.config.BlindDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.DDNS;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.Record;
import com.mm.android.ddns.ProxyClient;
import com.mm.android.dhproxy.client.DHProxyClient;
import com.vveye.T2u;

import java.util.Locale;

public class CConfigFuncMdl extends CFuncMdl {
	/**
	 * Held only for callers through the getter and setter below; no other method in this class
	 * reads it.
	 */
	private int m_ChnNameProtocolVer = 0;  // get/set通道名使用的协议版本

	/** 获取ChannelName设置协议版本 */
	public int getChnNameProtolcolVer() {
		return m_ChnNameProtocolVer;
	}

	/** 设置ChannelName设置协议版本 */
	public void setChnNameProtolcolVer(int nVer) {
		m_ChnNameProtocolVer = nVer;
	}


	/**
	 * 函数功能：获取支持的音频对讲编码列表。
	 *
	 * @param hLoginID			已登录的设备句柄（入参）
	 * @param inParam 			未使用，但不能为NULL（入参）
	 * @param outParam 			所有支持的对讲编码信息（出参）
	 * @return boolean 			true 表示成功; false 表示失败
	 */
	public boolean AV_QueryTalkFormat(AV_HANDLE hLoginID, AV_IN_TalkFormat inParam, AV_OUT_TalkFormat outParam) {

		// inParam is checked for null but never read after that.
		if (hLoginID == null || inParam == null || outParam == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;

		}
		// The handle is assumed to be a CDevice; any other AV_HANDLE implementation fails this
		// cast with a ClassCastException.
		CDevice dev = (CDevice) hLoginID;

		if (dev.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;

		}

		AudioFormatRequest afReq = new AudioFormatRequest();
		COperate op = new COperate(OpType.REQ_SI_AUDIO_TALK_FORMAT);
		op.setSendPDU(afReq);

		// The empty response PDU is filled by pushOperate when the reply arrives, and is read back
		// through op.getRecvPDU().
		op.setRecvPDU(new AudioFormatResponse());
		int nRet = dev.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);

		// A negative result means the request failed; this method sets no error code itself on
		// that path and leaves outParam unchanged.
		if (nRet < 0) {
		} else {
			AudioFormatResponse afRep = (AudioFormatResponse) op.getRecvPDU();
			// Entries are appended without clearing lstAudioFormat first, so reusing one outParam
			// across calls accumulates formats.
			for (int i = 0; i < afRep.m_audioFormatCount; i++) {
				outParam.lstAudioFormat.add(afRep.m_audioFormat[i]);
			}
		}

		if (nRet < 0)
			return false;
		else
			return true;

	}

	/** 获取服务器ip和端口，返回false检测errorID */
	public boolean SetupSession(CDevice pDev, int nChannelID, Afk_connect_param_t stuConnParam) {

		// Only pDev is null-checked; stuConnParam is written without a check on every path past
		// this point.
		if (pDev == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);

			return false;

		}

		// >=6协议时，使用session获取port和channel
		if (6 <= pDev.getDevInfo().protocol_version) {

			SessionRequest   sReq = new SessionRequest();
			SessionResponse  sRep = new SessionResponse();

			// The sequence ID taken from the request lets the device layer match the reply to this
			// request.
			CSequenceOperate op = new CSequenceOperate();
			op.setSRPDU(sReq, sRep);
			op.setSequenceID(sReq.mSequence);

			int nRet = pDev.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
			// 请求失败或者FaultCode不为OK时，获取失败
			if (nRet != 0) {
				return false;
			} else {
				String fault = sRep.mMap.get("FaultCode");
				if (!fault.equals("OK")) {
					return false;
				}
			}

			// The IP is the device's own address. If "Port" is absent, nSevPort keeps whatever
			// value the caller put there.
			stuConnParam.strSevIp = pDev.getDevIp();

			String value = sRep.mMap.get("Port");
			if (value != null) {
				stuConnParam.nSevPort = Integer.parseInt(value);
			}

			// P2P type 0 makes the method return false even though strSevIp and nSevPort have
			// already been written. Types other than 0, 1 and 2 skip the proxy and keep the
			// device's port.
			int nDahuaProxyPort = -1;
			if (pDev.getP2PType() == 0) {
				return false;
			}
			// P2P类型1和2分别对应proxy类型2和1
			if (pDev.getP2PType() == 1){
				ProxyClient proxyClient = CManager.instance().getProxyClientByType(2);
				nDahuaProxyPort = getBindPort(pDev, stuConnParam, proxyClient);
			}else if(pDev.getP2PType() == 2){
				ProxyClient proxyClient = CManager.instance().getProxyClientByType(1);
				nDahuaProxyPort = getBindPort(pDev, stuConnParam, proxyClient);
			}

			// Only a positive proxy port replaces the device port. For example, a binding that
			// returns 40001 sets nSevPort to 40001, while a failed binding (-1) keeps the parsed
			// "Port" value.
			if(nDahuaProxyPort >0){
				stuConnParam.nSevPort = nDahuaProxyPort;
			}

			// ConnectionID
			String strConnectId = sRep.mMap.get("ConnectionID");
			if(strConnectId!=null)
				stuConnParam.nConnectID = Integer.parseInt(strConnectId);

			stuConnParam.userdata = pDev;

		}else {
			stuConnParam.strSevIp = pDev.getDevIp();
			stuConnParam.nSevPort = pDev.getDevPort();
			stuConnParam.nConnectID = nChannelID;
			stuConnParam.userdata = pDev;
		}

		return true;
	}

	/** 查找绑定信息 **/
	private int getBindPort(CDevice pDev, Afk_connect_param_t stuConnParam, ProxyClient proxyClient){
		// The port map is keyed by the device-side port currently in nSevPort. A cached proxy port
		// is reused only while its status is 1; otherwise a new binding is made. New bindings are
		// not written back into the map here.
		int  res = -1;
		//查找端口绑定表
		if(pDev.getPortMap().containsKey(stuConnParam.nSevPort)){
			// The map's values are assumed to be Integer objects for this cast.
			res = (Integer) pDev.getPortMap().get(stuConnParam.nSevPort);
			//查找proxy端口绑定状态
			int nStatus = proxyClient.getProxyClient().portStatus(res);

			//状态不是1  重新绑定
			if(nStatus != 1){
				res = connectByDH(proxyClient, pDev.getDeviceCode(), stuConnParam.nSevPort);
			}
		}else{
			//表中没有，重新绑定
			res = connectByDH(proxyClient, pDev.getDeviceCode(), stuConnParam.nSevPort);
		}
		return res;
	}

	public boolean AV_SetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam,
			AV_OUT_Config outParam) {
		boolean result = false;
		// A value is required for every type except NORMAL_CFG and SYS_CFG. For example,
		// CHANNEL_NAME with a null value is rejected as an illegal parameter.
		if (hLoginID == null || inParam == null || inParam.type == null
				|| (inParam.type != E_ConfigType.NORMAL_CFG
				&& inParam.type != E_ConfigType.SYS_CFG && inParam.value == null))
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		else {
			CDevice dev = (CDevice) hLoginID;

			if (dev.isDisConnect())
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			else {
				// A type without a helper gives null, so the method returns false without setting
				// any error code.
				IConfig config = getConfigObj(inParam.type);
				if (config != null)
					result = config.setConfig(dev, inParam, outParam);
			}

		}
		return result;
	}

	public boolean AV_GetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam,
			AV_OUT_Config outParam) {
		boolean result = false;
		if (hLoginID == null || inParam == null || inParam.type == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);

		} else {
			CDevice dev = (CDevice) hLoginID;

			if (dev.isDisConnect()) {
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			} else {
				IConfig config = getConfigObj(inParam.type);
				if (config != null) {
					result = config.getConfig(dev, inParam, outParam);
				}

			}

		}
		return result;
	}

	/**
	 * A new helper is made on each call. Types not listed in the switch fall to default and return
	 * null.
	 */
	private IConfig getConfigObj(E_ConfigType type) {
		IConfig config = null;
		switch (type) {
		case NORMAL_CFG:
			config = new CNormalConfig();
			break;

		case CHANNEL_NAME:
			config = new CChannelNameConfig();
			break;
		case MEDIA_CAPABILITY:
			config = new CMediaAbility();
			break;
		case SYS_CFG:
			config = new SysConfig();
			break;
		case  MMS_CFG:
			config = new CSMSConfig();
			break;
		default:
			break;
		}
		return config;
	}

	/** 获取配置新协议 */
	public boolean AV_GetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		boolean result = false;

		if (hLoginID == null || inParam == null || inParam.strCfgName == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		} else {
			CDevice dev = (CDevice) hLoginID;

			if (dev.isDisConnect()) {
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			} else {

				CNewConfig cfgNew = new CNewConfig();
				result = cfgNew.getNewConfig(dev, inParam, outParam);
			}
		}

		return result;
	}

	/** 设置配置新协议 */
	public boolean AV_SetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		boolean result = false;

		// Unlike the getter, setting also requires setBuffer to be non-null.
		if (hLoginID == null || inParam == null || inParam.strCfgName == null || inParam.setBuffer == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		} else {
			CDevice dev = (CDevice) hLoginID;

			if (dev.isDisConnect()) {
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			} else {

				CNewConfig cfgNew = new CNewConfig();
				result = cfgNew.setNewConfig(dev, inParam, outParam);
			}
		}

		return result;
	}

	/** 按配置名获取扩展配置信息 */
	public boolean AV_GetNewDeviceConfigEx(AV_HANDLE hLoginID, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		boolean result = false;

		if (hLoginID == null || inParam == null || inParam.strCfgName == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		} else {
			CDevice dev = (CDevice) hLoginID;

			if (dev.isDisConnect()) {
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			} else {

				// 音视频编码配置
				if (inParam.strCfgName.equals("Encode")) {

					CEncodeConfig encode = new CEncodeConfig();
					result = encode.getConfig(dev, inParam, outParam);
				}
				//DDNS设置
				else if ("DDNS".equals(inParam.strCfgName)) {
					CDDNSConfig ddnsConfig = new CDDNSConfig();
					result = ddnsConfig.getConfig(dev, inParam, outParam);
				}
				//移动侦测
				else if("MotionDetect".equals(inParam.strCfgName)){
					CMotionDetectConfig motionDetectConfig = new CMotionDetectConfig();
					result = motionDetectConfig.getConfig(dev, inParam, outParam);
				}
				//录像设置
				else if("Record".equals(inParam.strCfgName)){
					CRecordPlanConfig recordConfig = new CRecordPlanConfig();
					result = recordConfig.getConfig(dev, inParam, outParam);
				}
				//遮挡检测
				else if("BlindDetect".equals(inParam.strCfgName)){
					CBlindDetectConfig blindDetectConfig = new CBlindDetectConfig();
					result = blindDetectConfig.getConfig(dev, inParam, outParam);
				}
				//本地报警设置
				else if("Alarm".equals(inParam.strCfgName)){
					CAlarmConfig alarmConfig = new CAlarmConfig();
					result = alarmConfig.getConfig(dev, inParam, outParam);
				}
				//F6补光灯
				else if(inParam.strCfgName.equals("FlashLight")){
					// FlashLight is adapted to the older AV_IN_NewConfig form. The helper's value
					// is copied into retBuffer whether or not the call succeeded.
					AV_IN_NewConfig f6InParam = new AV_IN_NewConfig();
					AV_OUT_NewConfig f6OutParam = new AV_OUT_NewConfig();

					f6InParam.strMethod = "configManager.getConfig";
					f6InParam.strCfgName = inParam.strCfgName;
					f6InParam.nChannelID = inParam.nChannelID;
					CF6Config alarmConfig = new CF6Config();

					result = alarmConfig.getF6Config(dev, f6InParam, f6OutParam);

					// 返回 f6的需要 改成新接口的返回 结构
					outParam.retBuffer = f6OutParam.value;
				} else if (inParam.strCfgName.equals("StorageFailure")) {
					CStorageFailureConfig storageFailure = new CStorageFailureConfig();

					result = storageFailure.getConfig(dev, inParam, outParam);
				} else if (inParam.strCfgName.equals("StorageNotExist")) {
					CStorageNotExist storageNotExist = new CStorageNotExist();

					result = storageNotExist.getConfig(dev, inParam, outParam);
				} else if (inParam.strCfgName.equals("StorageLowSpace")) {
					CStorageLowSpace storageLowSpace = new CStorageLowSpace();

					result = storageLowSpace.getConfig(dev, inParam, outParam);
				}
			}
		}

		return result;
	}

	/** 按配置名设置扩展配置 */
	public boolean AV_SetNewDeviceConfigEx(AV_HANDLE hLoginID, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		boolean result = false;

		if(hLoginID == null || inParam == null || inParam.strCfgName == null || inParam.setBuffer == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		} else {
			CDevice dev = (CDevice) hLoginID;

			if(dev.isDisConnect())
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			else {
				if ("Encode".equals(inParam.strCfgName)) {
					// 音视频编码配置
					CEncodeConfig encode = new CEncodeConfig();
					result = encode.setConfig(dev, inParam, outParam);
				}
				//DDNS设置
				else if ("DDNS".equals(inParam.strCfgName) && inParam.setBuffer instanceof DDNS) {
					CDDNSConfig ddnsConfig = new CDDNSConfig();
					result = ddnsConfig.setConfig(dev, inParam, outParam);
				}
				//移动侦测
				else if ("MotionDetect".equals(inParam.strCfgName) && inParam.setBuffer instanceof MotionDetect){
					CMotionDetectConfig motionDetectConfig = new CMotionDetectConfig();
					result = motionDetectConfig.setConfig(dev, inParam, outParam);
				}
				//录像设置
				else if("Record".equals(inParam.strCfgName) && inParam.setBuffer instanceof Record){
					CRecordPlanConfig recordConfig = new CRecordPlanConfig();
				    result = recordConfig.setConfig(dev, inParam, outParam);
				}
				//遮挡检测
				else if("BlindDetect".equals(inParam.strCfgName) && inParam.setBuffer instanceof BlindDetect){
					CBlindDetectConfig blindDetectConfig = new CBlindDetectConfig();
					result = blindDetectConfig.setConfig(dev, inParam, outParam);
				}
				//本地报警设置
				else if("Alarm".equals(inParam.strCfgName) && inParam.setBuffer instanceof Alarm){
					CAlarmConfig alarmConfig = new CAlarmConfig();
					result = alarmConfig.setConfig(dev, inParam, outParam);
				}
				//F6补光灯
				else if(inParam.strCfgName.equals("FlashLight")){
					CF6Config alarmConfig = new CF6Config();
					AV_IN_NewConfig f6InParam = new AV_IN_NewConfig();
					AV_OUT_NewConfig f6OutParam = new AV_OUT_NewConfig();

				    f6InParam.strMethod = "configManager.getConfig";
				    f6InParam.strCfgName = inParam.strCfgName;
				    f6InParam.nChannelID = inParam.nChannelID;
				    // setBuffer is passed through as value. f6OutParam is then discarded, so
				    // outParam receives nothing on this path.
				    f6InParam.value =inParam.setBuffer;

				    result = alarmConfig.setF6Config(dev, f6InParam, f6OutParam);
				} else if (inParam.strCfgName.equals("StorageFailure")) {
					CStorageFailureConfig storageFailure = new CStorageFailureConfig();
					result = storageFailure.setConfig(dev, inParam, outParam);
				} else if (inParam.strCfgName.equals("StorageNotExist")) {
					CStorageNotExist storageNotExist = new CStorageNotExist();
					result = storageNotExist.setConfig(dev, inParam, outParam);
				} else if (inParam.strCfgName.equals("StorageLowSpace")) {
					CStorageLowSpace storageLowSpace = new CStorageLowSpace();
					result = storageLowSpace.setConfig(dev, inParam, outParam);
				}
			}
		}

		return result;
	}

	/** 编码配置能力 */
	public boolean AV_GetConfigCaps(AV_HANDLE hLoginID, AV_IN_ConfigCaps inParam, AV_OUT_ConfigCaps outParam) {
		boolean result = false;

		// encodeArray must be present; it is handed to CEncodeConfig.getConfigCaps along with the
		// rest of inParam.
		if (hLoginID == null || inParam == null || inParam.encodeArray == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		} else {
			CDevice dev = (CDevice) hLoginID;

			if (dev.isDisConnect()) {
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			} else {
				CEncodeConfig encode = new CEncodeConfig();
				result = encode.getConfigCaps(dev, inParam, outParam);
			}
		}

		return result;
	}

	/** 获取设备报警能力信息 */
	public boolean AV_GetAlarmCaps(AV_HANDLE hLoginID, AV_IN_AlarmCaps inParam, AV_OUT_AlarmCaps outParam) {
		boolean result = false;

		if (hLoginID == null || inParam == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		} else {
			CDevice dev = (CDevice) hLoginID;

			if (dev.isDisConnect()) {
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			} else {
				CAlarmCapsConfig alarmCaps = new CAlarmCapsConfig();
				result = alarmCaps.getAlarmCaps(dev, inParam, outParam);
			}
		}

		return result;
	}

	/** 获取所有支持的方法名或配置名 */
	public boolean AV_GetMethodNames(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		boolean result = false;

		if (hLoginID == null || inParam == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		} else {
			CDevice dev = (CDevice) hLoginID;

			if (dev.isDisConnect()) {
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			} else {
				// Method and config names come through CF6Config.getMemberNames, using the same
				// new-protocol parameter types.
				CF6Config alarmCaps = new CF6Config();
				result = alarmCaps.getMemberNames(dev, inParam, outParam);
			}
		}

		return result;
	}

	// WLAN_GET
	// WLAN_SET
	// WLAN_SEARCH
	/** 转发命令
	 *
	 * @return boolean true 表示成功; false 表示失败 */
	public boolean AV_Transmit(AV_HANDLE handle, AV_IN_Transmit in, AV_OUT_Transmit out) {
		boolean result = false;

		if (handle == null || in == null || in.methodName == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		} else {
			CDevice dev = (CDevice) handle;

			if (dev.isDisConnect()) {
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			} else {
				// Only these three method names are handled, each by a new CWLANConfig. Any other
				// name returns false without setting an error code.
				if (in.methodName.equals("WLAN_GET")) {
					CWLANConfig wlanConfig = new CWLANConfig();
					result = wlanConfig.getConfig(dev, in, out);
				} else if (in.methodName.equals("WLAN_SET")) {
					CWLANConfig wlanConfig = new CWLANConfig();
					result = wlanConfig.setConfig(dev, in, out);
				} else if (in.methodName.equals("WLAN_SEARCH")) {
					CWLANConfig wlanConfig = new CWLANConfig();
					result = wlanConfig.search(dev, in, out);
				}

			}
		}
		return result;

	}

	/** DH proxy绑定 */
	private int connectByDH(ProxyClient proxyClient, String sn, int port) {
		int nRes = -1;
		// Upper-casing with Locale.US keeps the serial independent of the default locale; a
		// Turkish default locale, for instance, would map 'i' differently.
		sn = sn.toUpperCase(Locale.US);
		//初始化proxy
		if (! proxyClient.isInit()) {
			// The proxy client is initialized lazily on first use; if that fails, -1 is returned.
			boolean result =  CManager.instance().initDahuaProxy(proxyClient);
			if(! result){
				return nRes;
			}
		}


		DHProxyClient proxy = proxyClient.getProxyClient();
		int nTry = 1;
		// This waits for status 3. The loop sleeps before each limit check and gives up after the
		// 11th 200 ms sleep, about 2.2 seconds.
		while (proxy.status() != 3) {
			SystemClock.sleep(200);
			if(nTry>10){
				return nRes;
			}
			nTry++;
		}

		nTry = 1;
		// The serial must query as 1. The method gives up after the 7th 500 ms sleep, about 3.5
		// seconds.
		while (proxy.query(sn) != 1) {
			SystemClock.sleep(500);
			if(nTry >6){
				return nRes;
			}
			nTry++;
		}

		// There are up to 10 binding attempts, and each polls up to 20 times at 1 s intervals. In
		// the worst case the call blocks for roughly 200 seconds.
		for (int j = 0; j < 10; j++) {
			int nProxyPort =proxy.addPort(sn,port, 0);
			//查看绑定状态
			int nPolls = 1;
			while(true){
				int state = proxy.portStatus(nProxyPort);
				// State 2 ends polling at once and moves on to the next attempt. State 1 returns
				// the proxy port.
				if(state == 2){
					//绑定失败继续重绑定
					break;
				}
				else if(state == 1){
					//绑定成功
					nRes = nProxyPort;
					return nRes;
				}
				nPolls++;
				SystemClock.sleep(1000);
				if(nPolls > 20){
					break;
				}
			}
			// The port is removed before the next attempt, after both an explicit failure and a
			// polling timeout.
			proxy.delPort(nProxyPort);  //当port无效时delPort
		}

		return nRes;

	}

	/** vvProxy绑定 */
	private int connectByVV(String sn,int port){
		sn = sn.toUpperCase(Locale.US);
		int nRes = -1;

		int nTry = 5;
		int nTimeOut = 1000;
		boolean inited = false;
		int proxyStatus = -1;
		// Status is checked up to 5 times, with a 1 s sleep after each miss, including the last
		// one. An interrupt is only printed and the loop carries on.
		for (int i = 0; i<nTry; i++){
			proxyStatus = T2u.Status();
			if(proxyStatus == 1){
				inited = true;
				break;
			}
			try {
				Thread.sleep(nTimeOut);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if(!inited){
			return nRes;
		}

		int queryRes = T2u.Query(sn);
		if(queryRes == 1){
			// Ports are cast to char, which is 16-bit unsigned, so values up to 65535 pass through
			// unchanged. A non-positive AddPort result is returned as it is, not as -1.
			int nProxyPort = T2u.AddPort(sn, (char)port, (char)0);
			if(nProxyPort <= 0){
				return nProxyPort;
			}
			//查询绑定状态
			int nCount = 1;
			// Status 1 returns the proxy port. After 20 sleeps, on the 21st check, the port is
			// deleted and -1 is returned.
			while(true){
				int state = T2u.PortStatus((char)nProxyPort);
				if(state == 1){

					nRes = nProxyPort;
					break;
				}

				if(nCount > 20){
					T2u.DelPort((char)nProxyPort);
					nRes = -1;
					break;
				}
				nCount++;

				SystemClock.sleep(1000);
			}

		}
		return nRes;

	}
}

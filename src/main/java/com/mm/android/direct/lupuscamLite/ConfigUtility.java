/*
 * Switches on motion detection, BlindDetect or an external alarm input for a device channel by a
 * read-modify-write through the SDK's named configuration calls. Each method fetches the named
 * config, checks that the returned structure has a usable table, sets one table entry's enable
 * flag to true, and writes the whole structure back under the same name and channel. Each returns
 * true only when both the read and the write report success, and the other settings in the
 * structure go back exactly as read.
 */
package com.mm.android.direct.lupuscamLite;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.protocolstack.entity.config.Alarm;
import com.mm.android.avnetsdk.protocolstack.entity.config.BlindDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetect;

public class ConfigUtility {
	/**
	 * Returns false without writing if the read fails or gives no tables.
	 */
	public static boolean enableVideoMotion(AV_HANDLE device, int chn) {
		
		//返回值
		boolean result = false;
		
		AV_IN_NewConfigEx getCfgInParam = new AV_IN_NewConfigEx();
		getCfgInParam.strCfgName = "MotionDetect";
		getCfgInParam.nChannelID = chn;
		
		AV_OUT_NewConfigEx getCfgOutParam = new AV_OUT_NewConfigEx();
		boolean bRet = AVNetSDK.AV_GetNewDeviceConfigEx(device, getCfgInParam, getCfgOutParam);
		if (bRet) {
			// The read result arrives in retBuffer and is cast to MotionDetect; the same object is
			// edited and sent back as the write payload.
			MotionDetect motionDetect = (MotionDetect)getCfgOutParam.retBuffer;
			if ((null == motionDetect) || (null == motionDetect.tables) || (motionDetect.tables.length == 0)) {
				return result;
			}
			
			/**
			 * 动检可以配置多个区域, 这里只启用第一个区域
			 */
			motionDetect.tables[0].enable = true;
			AV_IN_NewConfigEx setCfgInParam = new AV_IN_NewConfigEx();
			AV_OUT_NewConfigEx setCfgOutParam = new AV_OUT_NewConfigEx();
			setCfgInParam.strCfgName = "MotionDetect";
			setCfgInParam.nChannelID = chn;
			setCfgInParam.setBuffer = (Object)motionDetect;
			bRet = AVNetSDK.AV_SetNewDeviceConfigEx(device, setCfgInParam, setCfgOutParam);
			result = bRet;
		}
		
		return result;
	}
	
	/**
	 * Same read-modify-write as enableVideoMotion, applied to the BlindDetect config and its first
	 * table entry.
	 */
	public static boolean enableVideoBlind(AV_HANDLE device, int chn) {
		//返回值
		boolean result = false;
		
		AV_IN_NewConfigEx getCfgInParam = new AV_IN_NewConfigEx();
		getCfgInParam.strCfgName = "BlindDetect";
		getCfgInParam.nChannelID = chn;
		
		AV_OUT_NewConfigEx getCfgOutParam = new AV_OUT_NewConfigEx();
		boolean bRet = AVNetSDK.AV_GetNewDeviceConfigEx(device, getCfgInParam, getCfgOutParam);
		if (bRet) {
			BlindDetect blindDetect = (BlindDetect)getCfgOutParam.retBuffer;
			if ((null == blindDetect) || (null == blindDetect.tables) || (blindDetect.tables.length == 0)) {
				return result;
			}
			
			blindDetect.tables[0].enable = true;
			AV_IN_NewConfigEx setCfgInParam = new AV_IN_NewConfigEx();
			AV_OUT_NewConfigEx setCfgOutParam = new AV_OUT_NewConfigEx();
			setCfgInParam.strCfgName = "BlindDetect";
			setCfgInParam.nChannelID = chn;
			setCfgInParam.setBuffer = (Object)blindDetect;
			bRet = AVNetSDK.AV_SetNewDeviceConfigEx(device, setCfgInParam, setCfgOutParam);
			result = bRet;
		}
		
		return result;
	}
	
	public static boolean enableExternalAlarm(AV_HANDLE device, int chn) {
		/***
		 * 注意: 外部报警的config参数为全部通道的配置, 所以获取全部通道的config数据, 修改特定通道之后, 再设置全部通道的config数据
		 */
		
		AV_OUT_NewConfigEx getCfgOutParam = new AV_OUT_NewConfigEx();
		AV_IN_NewConfigEx getCfgInParam = new AV_IN_NewConfigEx();
		// Here chn is not sent to the device but only indexes the returned table; for example, chn
		// 1 sets tables[1].enable and leaves tables[0] as read.
		getCfgInParam.nChannelID = -1;
		getCfgInParam.strCfgName = "Alarm";
		boolean bRet = AVNetSDK.AV_GetNewDeviceConfigEx(device, getCfgInParam, getCfgOutParam);
		
		boolean result = false;
		
		if (!bRet) {
			return result;
		} else {
			Alarm alarmCfg = (Alarm)getCfgOutParam.retBuffer;
			// chn indexes the all-channel table and must be below its length. A null result from
			// the read returns false without writing.
			if ((null == alarmCfg) || (null == alarmCfg.tables) || (chn >= alarmCfg.tables.length)) {
				return result;
			}
			alarmCfg.tables[chn].enable = true;

			AV_OUT_NewConfigEx setCfgOutParam = new AV_OUT_NewConfigEx();
			AV_IN_NewConfigEx setCfgInParam = new AV_IN_NewConfigEx();
			// Writing with the same -1 sends every channel's entry back, so entries for other
			// channels are rewritten with their values as read.
			setCfgInParam.nChannelID = -1;
			setCfgInParam.strCfgName = "Alarm";
			setCfgInParam.setBuffer = (Object)alarmCfg;
			bRet = AVNetSDK.AV_SetNewDeviceConfigEx(device, setCfgInParam, setCfgOutParam);
			result = bRet;
		}
		
		return result;
	}
}

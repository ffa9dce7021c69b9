/*
 * Reads and writes a device's "Encode" configuration through AVNetSDK and reduces the device's
 * capabilities for one stream to a SimpleEncodeAbility. getEncodeConfig fetches the configuration
 * list into the caller's list, then getCapOption queries capabilities for that list and fills the
 * ability with sorted resolutions, a frame-rate list and bit-rate bounds. setEncodeConfig first
 * runs checkEncod, which repeats that capability query and clamps the first entry's frame rate and
 * bit rate in place, then sends the same list back. The remaining helpers translate between list
 * positions and strings.
 */
package com.mm.android.net;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapOption;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapabilities;
import com.mm.android.avnetsdk.protocolstack.entity.config.EncodeOption;
import com.mm.android.manager.ResolutionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EncodeManger
{
	/**
	 * Bit-rate choices in ascending order, from 10 to 8192.
	 */
	public static int[] BITRATE = new int[] { 10, 20, 32, 48, 64, 80,
			96, 128, 160, 192, 224, 256, 384, 448, 512, 640, 768,
			896, 1024, 1280, 1536, 1792, 2048, 4096, 6144, 8192 };

	/**
	 * A mode's position in this array is its index for getEncodeMode and getEncodeModeIndex, e.g.
	 * 7 is "H.264".
	 */
	public static String[] ENCODE_MODE = new String[]{"MPEG4","MS-MPEG4","MPEG2","MPEG1","H.263","MJPG","FCC-MPEG4","H.264"};

	/**
	 * Returns 0 when the query succeeds and permission is granted, AV_NO_PERMISSION when it
	 * succeeds without permission, and AV_NET_WAIT_TIMEOUT when the SDK call fails; only the
	 * failure case records a last error.
	 */
	public static final int querryUserInfo(AV_HANDLE handle, AuthType authType){
		AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
		inParam.authTpe = authType;
		AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
        boolean bResult = AVNetSDK.AV_QuerryUserInfo(handle, inParam, outParam);
        if(!bResult){
        	CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return AVNetSDK.AV_NET_WAIT_TIMEOUT;
        }
        if(!outParam.bHasPermission){
			return AVNetSDK.AV_NO_PERMISSION;
		}
        return 0;
	}
	/**
	 * 获取device 指定通道号下码流的设置能力信息 
	 * 具体参考 AV_IN_ConfigCaps 和AV_OUT_ConfigCaps定义
	 * @param handle
	 * @param nChannel
	 * @param subType
	 * @param ability
	 * @param encodeArray
	 */
	public static final boolean getEncodeConfig(AV_HANDLE handle, int nChannel, int subType, SimpleEncodeAbility ability, List<Encode> encodeArray)
	{
		// Only devices whose type string contains "NVR" send the real channel; all others send -1.
		int nChannelID = -1;
		boolean mIsNVR = ((CDevice) handle).getDevInfo().szDevType.contains("NVR");
		if(mIsNVR){
			nChannelID = (nChannel);
		}
		
		AV_IN_NewConfigEx encodeInParam = new AV_IN_NewConfigEx();
		AV_OUT_NewConfigEx encodeOutParam = new AV_OUT_NewConfigEx();
		encodeInParam.nChannelID = (nChannelID);
		encodeInParam.strCfgName = ("Encode");

		boolean retEncode = AVNetSDK.AV_GetNewDeviceConfigEx(handle, encodeInParam, encodeOutParam);
		
		boolean retBoolean = false;
		if(retEncode)
		{
			// The caller's list is replaced only after a successful fetch; on failure it keeps its
			// old contents.
			encodeArray.clear();
			encodeArray.addAll((List<Encode>)encodeOutParam.retBuffer);
			// The capability query decides the result, so this returns false even though
			// encodeArray was already refilled.
			retBoolean = getCapOption(handle, nChannel, subType, encodeArray, ability);
		}
		
		return retBoolean;
	}

	public static boolean getCapOption(AV_HANDLE handle, int nChannel, int subType, List<Encode> encodeArray, SimpleEncodeAbility ability){
		AV_IN_ConfigCaps capInParam = new AV_IN_ConfigCaps();
		AV_OUT_ConfigCaps capOutParam = new AV_OUT_ConfigCaps();
		capInParam.channelId = (nChannel);
		capInParam.encodeArray = (encodeArray);
		boolean retCap = AVNetSDK.AV_GetConfigCaps(handle, capInParam, capOutParam);
		if(!retCap)
			return false;
		
		List<EncodeCapabilities> encodeCaps = capOutParam.Capabilities;
		EncodeCapOption capOption = null;
		// subType 0 selects the main stream and any other value the extra stream; only the first
		// capability entry and its first format are read.
		if(subType == 0)
			capOption = encodeCaps.get(0).mainFormat[0];
		else
			capOption = encodeCaps.get(0).extraFormat[0];
		
		//按照分辨率由小到大排序
		if(null != capOption.VideoResolutionTypes && capOption.VideoResolutionTypes.size() > 0)
		{
			ResolutionComparator resolutionComparator = new ResolutionComparator();
	        Collections.sort(capOption.VideoResolutionTypes,resolutionComparator);         
		}
		
		ability.resolutions = (capOption.VideoResolutionTypes);
		// FPSMax 25 gives the list "1" through "25".
		ability.freamRate = getFreamRate(capOption.FPSMax);
		ability.minBitRate = capOption.BitRateMin;
		ability.maxBitRate = capOption.BitRateMax;
		
		return true;
	}
	
	public static boolean setEncodeConfig(AV_HANDLE handle, int nChannel, int subType, List<Encode> encodeArray){
	
		// Clamping changes encodeArray before it is sent; if the capability query fails, the
		// values go out unchanged.
		checkEncod(handle, nChannel, subType, encodeArray);
		
		AV_IN_NewConfigEx videoInParam = new AV_IN_NewConfigEx();
		AV_OUT_NewConfigEx videoOutParam = new AV_OUT_NewConfigEx();
		// The channel is sent as given, with no NVR check and no -1.
		videoInParam.nChannelID = (nChannel);
	    videoInParam.strCfgName = ("Encode");
	    videoInParam.setBuffer = encodeArray;
	    return AVNetSDK.AV_SetNewDeviceConfigEx(handle, videoInParam, videoOutParam);
		
	}
	private static void checkEncod(AV_HANDLE handle, int nChannel, int subType, List<Encode> encodeArray)
	{
		SimpleEncodeAbility ability = new SimpleEncodeAbility();
		boolean nRet = getCapOption(handle, nChannel, subType, encodeArray, ability);
		if(nRet)
		{
			EncodeOption encodeOption = null;
			if(subType == 0)
			{
				encodeOption = encodeArray.get(0).mainFormat[0];
			}
			else
			{
				encodeOption = encodeArray.get(0).extraFormat[0];
			}
			
			//检查帧率
			int freamRate = encodeOption.VideoFPS;
			// With a list of "1" to "25", a requested 30 becomes 25 and 0 becomes 1.
			encodeOption.VideoFPS = checkFreamRate(freamRate, ability.freamRate);
			
			//检查码率
			int bitRate = encodeOption.VideoBitRate;
			// The maximum is applied first and the minimum second, so if minBitRate exceeds
			// maxBitRate the minimum wins; 9000 against a maximum of 8192 becomes 8192.
			if(bitRate > ability.maxBitRate)
				bitRate = ability.maxBitRate;
			
			if(bitRate < ability.minBitRate)
				bitRate = ability.minBitRate;
			
			encodeOption.VideoBitRate = bitRate;
		}
	}
	
	/**
	 * Assumes the list holds ascending numeric strings, so its first and last entries are the
	 * bounds; an empty list throws IndexOutOfBoundsException.
	 */
	private static int checkFreamRate(int freamRate, List<String> freamRateList){
		int fream = freamRate;
		int min = Integer.valueOf(freamRateList.get(0));
		int max = Integer.valueOf(freamRateList.get(freamRateList.size()-1));
		
		if(fream < min)
			return min;
		else if(fream > max)
			return max;
		
		return fream;
	}
	
	/**
	 * 从字符串列表中根据值来取下标值  
	 * @param list
	 * @param string 需要查找的字符串
	 * @return  返回找到的下标值，未找到返回0
	 * 
	 */
	public static int getPositionByString(List<String> list, String string)
	{
		for(int i=0; i< list.size(); i++)
		{
			// A null search string throws NullPointerException here, since equals is called on it.
			if(string.equals(list.get(i)))
				return i;
		}
		
		// A miss returns 0, the same as a match on the first entry.
		return 0;
	}
	
	/**
	 * 根据帧率的范围来等到帧率的列表
	 * @param maxFreamRate 帧率范围的最大值
	 */
	private static List<String> getFreamRate(int maxFreamRate){
		List<String> freamRateList = new ArrayList<String>();
		
		// A maximum of 0 or less yields an empty list.
		for(int i=1; i<maxFreamRate+1; i++)
			freamRateList.add(String.valueOf(i));
		
		return freamRateList;
	}
	
	public static String getEncodeMode(int index){
		if(index >= 0 && index < ENCODE_MODE.length)
		{
			return ENCODE_MODE[index];
		}
		
		return null;
	}

	public static int getEncodeModeIndex(String strMode){
		for(int i = 0; i < ENCODE_MODE.length; i++){
			if(ENCODE_MODE[i].equals(strMode))
			{
				return i;
			}
		}

		// An unknown or null mode returns 0, the same as "MPEG4".
		return 0;
	}
}

/*
 * Exposes live view through opaque AV_HANDLE values. Each method checks the handle, casts it to
 * CRealPlay, or to CDevice for the login handle, and delegates. A null handle is reported only
 * through CManager's last error: AV_Invalid_Handle for the login handle in startRealPlay,
 * AV_Illegal_Param everywhere else. The CRealPlay returned by startRealPlay is the handle callers
 * pass back to every other method.
 */
package com.mm.android.avnetsdk.module.realplay;

import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.dahua.utility.LogHelper;

public class CRealPlayFuncMdl extends CFuncMdl {

	public CRealPlayFuncMdl() {
		super();

	}

	/**
	 * 描述：打开监视
	 *
	 * 参数：hLoginID，登录设备对象
	 * 		refInParam，开启预览的输入参数
	 * 
	 * 返回：监视句柄，失败返回null
	 */
	public AV_HANDLE startRealPlay(AV_HANDLE hLoginID, AV_IN_RealPlay refInParam, AV_OUT_RealPlay refOutParam) {

		Log.d("TIME", "startRealPlay start");
		LogHelper.d("startRealPlay", "startRealPlay start", new Throwable().getStackTrace()[0]);
		CRealPlay refRealPlay = null;

		// A null login handle leaves refRealPlay null, so null is returned.
		if(hLoginID == null){
			CManager.instance().setLastError(AVNetSDK.AV_Invalid_Handle);	
		}
		else{

			// The handle must be a CDevice, otherwise the cast throws ClassCastException.
			CDevice device = (CDevice)hLoginID;

			// Each call creates a new session. On failure it is unregistered and null is returned;
			// CRealPlay sets the last error itself only for an out-of-range channel.
			refRealPlay = new CRealPlay(device, refInParam.nChannelID);

			boolean bRet = refRealPlay.startRealPlay(refInParam, refOutParam); 

			if(!bRet){
				// Undoes the registration made in the CRealPlay constructor so a failed session
				// does not stay in the device's list.
				device.getOperateData().removeRealplay(refRealPlay);
				refRealPlay = null;
			}else{
				Log.d("TIME", "startRealPlay end");
				LogHelper.d("startRealPlay", "startRealPlay end", new Throwable().getStackTrace()[0]);
			}
		}

		return refRealPlay;
	}

	/**
	 * 描述：停止监视
	 *
	 * 参数；hRealPlay，正在监视的句柄
	 *
	 * 返回：true or false
	 */
	public boolean stopRealPlay(AV_HANDLE hRealPlay) {

		boolean bResult = false;

		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;

			// Returns false for a session that was never started or is already stopped.
			bResult = realplay.stopRealPlay();
		}

		return bResult;
	}

	/**
	 * 描述：开启录像
	 *
	 * 参数；hRealPlay，监视的句柄
	 * 	inPara，开启录像的输入参数
	 *  outPara，开启录像的输出参数
	 *  
	 * 返回：true or false
	 */
	public boolean startRecord(AV_HANDLE hRealPlay, AV_IN_StartRecord inPara, AV_OUT_StartRecord outPara){

		boolean bRetValue = false;	

		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return bRetValue;
		}

		CRealPlay realplay = (CRealPlay)hRealPlay;
		// Opens a new file even while another is recording, since CRealPlay closes the old one
		// first.
		bRetValue = realplay.startRecord(inPara,outPara);

		return bRetValue;
	}


	public boolean stopRecord(AV_HANDLE hRealPlay) {

		boolean bResult = false;

		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;

			// False when no recording was open or closing it failed.
			bResult = realplay.stopRecord();
		}

		return bResult;	
	}


	public boolean snapPicture(AV_HANDLE hRealPlay, String strFileName, int nQuality) {

		boolean bResult = false;

		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;

			// Parent directories named in strFileName are created before the snapshot is taken.
			bResult = realplay.snapPicture(strFileName, nQuality);
		}

		return bResult;	
	}

	/**
	 * These void methods give no result; a null handle shows only as the last error.
	 */
	public void enableImageScale(AV_HANDLE hRealPlay, boolean isScale) {
		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;
			realplay.enableImageScale(isScale);
		}
	}

	public void enableRender(AV_HANDLE hRealPlay, boolean bRender){
		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;
			realplay.enableRender(bRender);
		}
	}

	/**
	 * EPTZ wrappers have no effect on a session started without a view, because CRealPlay then
	 * holds no player handle.
	 */
	public void scaleOfEPTZ(AV_HANDLE hRealPlay, float scale) {
		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;
			realplay.scale(scale);
		}
	}


	public void translateOfEPTZ(AV_HANDLE hRealPlay, float x, float y) {
		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;
			realplay.translate(x, y);
		}
	}

	public void setIdentityOfEPTZ(AV_HANDLE hRealPlay) {
		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;
			realplay.setIdentity();
		}
	}

	public void startEPTZ(AV_HANDLE hRealPlay) {
		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;
			realplay.startEPTZ();
		}
	}

	public void stopEPTZ(AV_HANDLE hRealPlay) {
		if(hRealPlay == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);	
		}
		else{
			CRealPlay realplay = (CRealPlay)hRealPlay;
			realplay.stopEPTZ();
		}
	}
}

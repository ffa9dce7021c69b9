package com.mm.android.avnetsdk.module.talk;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;

public class CTalkFuncMdl extends CFuncMdl {

	/**
	 * Starts a talk with the logged-in device; null on failure (the reason is in the last error
	 * when the talk itself set one).
	 */
	public AV_HANDLE startTalk(AV_HANDLE hLoginID, AV_IN_Talk inParam, AV_OUT_Talk outParam) {
		CDevice dev = check(hLoginID, inParam);
		if (dev == null) {
			return null;
		}
		CTalk talk = new CTalk(dev);
		return talk.startTalk(inParam, outParam) ? talk : null;
	}

	public boolean stopTalk(AV_HANDLE hTalk) {
		if (hTalk == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		((CTalk) hTalk).stopTalk();
		return true;
	}
}

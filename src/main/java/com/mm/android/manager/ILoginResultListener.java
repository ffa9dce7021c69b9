/*
 * Receives the outcome of each first login from LoginHandleManager.getLoginHandle, with the device
 * and the SDK's login output.
 */
package com.mm.android.manager;

import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.direct.db.Device;

/** 
 * 登陆结果回调
 */

public interface ILoginResultListener {
	void onLoginResult(boolean bLoginSuccess, Device localDevice, AV_OUT_Login outLoginParam);
}

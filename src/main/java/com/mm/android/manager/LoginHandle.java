/*
 * Holds one device's login state: the SDK session handle, online and logging-in flags, the login
 * output, a reference count, and the two timestamps that LoginHandleManager uses to throttle
 * failed logins and to log out idle sessions.
 */
package com.mm.android.manager;

import android.util.Log;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_OUT_Login;

/**
 * 单个设备的登陆信息
 *
 */
public class LoginHandle {
	private AV_HANDLE handle;//登陆句柄
	private boolean isOnLine = false;//是否在线
	private boolean isLoging = false;//是否正在登陆
	private boolean isSuccuess = false;//登陆结果
	private int deviceID;//设备ID
	
	private AV_OUT_Login loginResult;//设备登陆时回应的值
	private int count;//登陆句柄的引用计数
	/**
	 * Dedicated monitor for the count, apart from this object's own monitor, which
	 * LoginHandleManager holds for a whole login or logout, so addRef and release never wait on
	 * those.
	 */
	private byte[] refLock = new byte[0];
	/**
	 * Zero until the first failure, so the first login attempt is never throttled.
	 */
	private long loginFailedTime = 0;//上次登陆失败的时间
	/**
	 * Stamped only when release brings the count to exactly zero; the manager's idle scan measures
	 * from it.
	 */
	private long noRefTime;//引用计数归零的时间
	public AV_HANDLE getHandle() {
		return handle;
	}
	public void setHandle(AV_HANDLE handle) {
		this.handle = handle;
	}

	
	public AV_OUT_Login getLoginResult() {
		return loginResult;
	}
	public void setLoginResult(AV_OUT_Login loginResult) {
		this.loginResult = loginResult;
	}
	public int getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}

	public int getCount() {
		return count;
	}
	/**
	 * Not guarded by refLock; the manager uses it to zero the count on logout.
	 */
	public void setCount(int count) {
		this.count = count;
	}
	public void addRef(){
		synchronized (refLock) {
			this.count ++;
			Log.d("LoginHandle", "ref=" + this.count);	
		}

	}
	/**
	 * Example: a count of 1 drops to 0 and stamps noRefTime; another call gives -1 and leaves the
	 * stamp as it was.
	 */
	public void release(){
		synchronized (refLock) {
			this.count --;
			if (this.count == 0){
				this.noRefTime = System.currentTimeMillis();
			}
			Log.d("LoginHandle", "ref=" + this.count);
		}

	}
	public boolean isOnLine() {
		return isOnLine;
	}
	public void setOnLine(boolean isOnLine) {
		this.isOnLine = isOnLine;
	}
	public boolean isLoging() {
		return isLoging;
	}
	
	public void setLoging(boolean isLoging) {
		this.isLoging = isLoging;
	}
	public boolean isSuccuess() {
		return isSuccuess;
	}
	public void setSuccuess(boolean isSuccuess) {
		this.isSuccuess = isSuccuess;
	}
	public long getLoginFailedTime() {
		return loginFailedTime;
	}
	public void setLoginFailedTime(long loginFailedTime) {
		this.loginFailedTime = loginFailedTime;
	}
	
	public long getNoRefTime() {
		return noRefTime;
	}
	

	

}

/*
 * Keeps one LoginHandle per device ID in a concurrent map, logs devices in on demand and
 * reference-counts their use. Callers obtain a handle through getLoginHandle and give their
 * reference back with release. A background thread started by the constructor scans the map every
 * five seconds and logs out devices whose count has stayed at zero for a minute. The manager is
 * also the SDK's connection-status listener for every login it makes, and it forwards drops to the
 * registered DisconnectEventListener. Where both locks are held, the map lock is taken before the
 * LoginHandle lock.
 */
package com.mm.android.manager;

import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 登陆句柄管理类，设备的登陆句柄及相关回调
 *
 */
public class LoginHandleManager implements ConnectStatusListener, Runnable{
	/**
	 * Example: a failure stamped at 10000 ms blocks a retry at 11500 ms (gap 1500 < 2000), but a
	 * retry at 12000 ms goes ahead.
	 */
	private static final long MAX_WAIT_TIME = (1000 * 2);//登陆失败后在此时间内不重复登陆
	private ConcurrentHashMap<Integer, LoginHandle> loginHandles;
	private static LoginHandleManager loginHandleManager;
	private DisconnectEventListener disconnetListener;//设备掉线回调
	private ILoginResultListener loginResultListener;//设备登陆结果回调
	private LoginHandleStateChangeListener handleStateChangeListener;
	private Thread scanSleepHandleThread;
	private static byte[] lock = new byte[0];
	private LoginHandleManager(){
		this.loginHandles = new ConcurrentHashMap<Integer, LoginHandle>();
		
		// Creating the singleton also starts the endless idle-logout loop in run().
		this.scanSleepHandleThread = new Thread(this);
		this.scanSleepHandleThread.start();
	}
	
	public static LoginHandleManager instance(){
		if (loginHandleManager == null){
			synchronized (lock) {
				if (loginHandleManager == null){
					loginHandleManager = new LoginHandleManager();
				}
			}
		}
		return loginHandleManager;
	}

	/**
	 * 预览前调用，得到设备登陆句柄。如果第一次调用会执行设备登陆,并创建LoginHandle与deviceId关联.同时登陆句柄的引用计数增加
	 * @param device
	 * @return
	 */
	public LoginHandle getLoginHandle(Device device){
		if (device == null)
			return null;		
		LoginHandle loginHandle = loginHandles.get(device.getId());
		boolean isLogin = false;
		if (loginHandle != null){
			isLogin = true;
		}else{
			isLogin = false;
		}
		
		// Reuse path: an existing handle that is online and not mid-login only gains a reference,
		// with no SDK call and no login-result callback.
		if (isLogin && !loginHandle.isLoging() && loginHandle.isOnLine()){
			loginHandle.addRef();
			Log.d("RealplayerManager", "登陆成功addRef()：" + device.getDeviceName());
			LogHelper.d("RealplayerManager", "登陆成功addRef()：" + device.getDeviceName(), null);
		}else{
			if (isLogin){
				
				Log.d("RealplayerManager", "再次登录：" + device.getDeviceName());
				LogHelper.d("RealplayerManager", "再次登录：" + device.getDeviceName(), null);
				// The handle exists but is offline or mid-login, so loginDevice adds the reference
				// and either blocks on the handle's monitor until the running login ends or
				// retries, subject to the two-second throttle.
				loginDevice(loginHandle, device, loginHandle.getLoginResult());
			}else{
				AV_OUT_Login outLoginParam = null;
				// Double-checked creation: the new handle goes into the map already marked as
				// logging in, so concurrent callers find it and take the path above instead of
				// creating a second one.
				synchronized (this.loginHandles) {
					loginHandle = this.loginHandles.get(device.getId());	
					if (loginHandle == null){
						loginHandle = new LoginHandle();
						loginHandle.setDeviceID(device.getId());
						outLoginParam = new AV_OUT_Login();
						loginHandle.setLoginResult(outLoginParam);
						loginHandle.setLoging(true);
						this.loginHandles.put(device.getId(), loginHandle);
						
					}				
				}
				// A thread that found the handle already created under the lock has no result object of its own.
				AV_HANDLE deviceHandle = loginDevice(loginHandle, device, loginHandle.getLoginResult());
				// Only this creating path reports to loginResultListener, and success means
				// loginDevice returned a non-null SDK handle.
				if (deviceHandle != null){
					if (this.loginResultListener != null){
						this.loginResultListener.onLoginResult(true, device, loginHandle.getLoginResult());
					}
					Log.d("RealplayerManager", "真正登陆成功：" + device.getDeviceName());
				}else{
					if (this.loginResultListener != null){
						this.loginResultListener.onLoginResult(false, device, loginHandle.getLoginResult());
					}
					Log.d("RealplayerManager", "登陆失败：" + AVNetSDK.AV_GetLastError() + device.getDeviceName());
				}
			}	
		}
		// The handle is returned even when login failed, with getHandle() then null; every call
		// with a non-null device adds exactly one reference, which release(deviceID) gives back.
		return loginHandle;
	}
	
	/**
	 * Runs under the handle's monitor, so each device has at most one SDK login in flight and
	 * later callers block here, then return the stored handle. The result is the existing handle,
	 * null when throttled or failed, or the new handle.
	 */
	private AV_HANDLE loginDevice(LoginHandle loginHandle, Device localDevice, AV_OUT_Login outLoginParam){
		AV_HANDLE deviceHandle = null;
		synchronized (loginHandle) {		
			loginHandle.addRef();//每个登陆请求都增加引用计数
			deviceHandle = loginHandle.getHandle();
			
			if (deviceHandle != null){
				Log.d("RealplayerManager", "已登录，不需再次登陆");
				return deviceHandle;
			}
			long currentTime = System.currentTimeMillis();
			if ((currentTime - loginHandle.getLoginFailedTime()) < MAX_WAIT_TIME){
				Log.d("RealplayerManager", "登录失败，2秒内不重复登录");
				return null;
			}
		
			AV_IN_Login inLoginParm = new AV_IN_Login();
			inLoginParm.strDevIP = localDevice.getIp();
			inLoginParm.nDevPort = Integer.valueOf(localDevice.getPort());
			inLoginParm.strUsername = localDevice.getUserName();
			inLoginParm.strPassword = localDevice.getPassWord();
			inLoginParm.nSpecCap = 0;
			// Registers this manager for the session's connection-status callbacks.
			inLoginParm.connStatusListener = this;
			inLoginParm.deviceType = localDevice.getDeviceType();
			
			// AV_Login fills outLoginParam, and a null return means the login failed.
			deviceHandle = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
			if (deviceHandle != null){
				//登陆成功
				loginHandle.setHandle(deviceHandle);
				loginHandle.setOnLine(true);
				loginHandle.setLoging(false);
				loginHandle.setLoginResult(outLoginParam);
				// The call is not null-checked, so setLoginHandleStateChangeListener must have
				// been called before any login succeeds.
				this.handleStateChangeListener.onDeviceRealLogin(loginHandle);
				
				//保存设备类型
				DeviceManager.instance().upDateDeviceType(inLoginParm.deviceType, outLoginParam.nDeviceType, localDevice.getId());

				//处理门口机
				CDevice pDev = (CDevice) deviceHandle;
				
				// The SDK handle is treated as a CDevice to read the type string the device
				// reported.
				if (pDev.getDevInfo().szDevType.contains("VTO")) {
					ChannelManager.instance().updateChannelVTO(1, localDevice.getId(), 0);
				}
			}else{
				// A failure clears the handle and both flags and stamps the time that drives the
				// retry throttle.
				loginHandle.setHandle(null);
				loginHandle.setLoginFailedTime(System.currentTimeMillis());
				loginHandle.setOnLine(false);
				loginHandle.setLoging(false);
			}	
			return deviceHandle;
		}
	}
	
	/**
	 * 释放设备登陆句柄的一个引用
	 * @param deviceID
	 */
	public void release(int deviceID){
		// Unknown IDs are ignored.
		LoginHandle loginHandle = this.loginHandles.get(deviceID);
		if (loginHandle != null){
			loginHandle.release();
		}	
	}
	
	public void registerDisconnectEvent(DisconnectEventListener eventListener){
		this.disconnetListener = eventListener;
	}
	
	public void unRegisterDisconnectEvent(){
		this.disconnetListener = null;
	}
	
	public void registerLoginEvent(ILoginResultListener eventListener){
		this.loginResultListener = eventListener;
	}
	
	public void unRegisterLoginEvent(){
		this.loginResultListener = null;
	}
	
	public void setLoginHandleStateChangeListener(LoginHandleStateChangeListener listener){
		this.handleStateChangeListener = listener;
	}
	
	@Override
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp,
			int devPort, Object refUserParam) {
		// Stays -1 when no entry holds this exact handle object, since the comparison is by
		// reference, and the listener still receives it.
		int deviceId = -1;
		synchronized (loginHandles) {
			//通过登陆会话句柄找到对应的deviceid，通知设备下线
			Iterator<Map.Entry<Integer, LoginHandle>> itr = loginHandles.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry<Integer, LoginHandle> entry =	itr.next();		
				LoginHandle loginHandle = entry.getValue();				
				if (hLoginID == loginHandle.getHandle()){
					deviceId = loginHandle.getDeviceID();
				}			
			}			
		}
		// The listener is called for every status report, whatever the value of bOnline.
		if (this.disconnetListener != null){
			this.disconnetListener.onDisConnect(hLoginID, bOnline, strDevIp, devPort, deviceId);
		}

		Log.d("RealplayerManager", "设备已掉线：" + strDevIp);

		return 0;
	}
	
	@Override
	public void run() {
		// Example: a count that reached zero at 100000 ms leads to logout on the first scan at or
		// after 160000 ms, so at most about 65 s after the last release.
		while(true){
			synchronized (this.loginHandles) {
				Iterator<Map.Entry<Integer, LoginHandle>> itr = loginHandles.entrySet().iterator();
				while(itr.hasNext()){
					Map.Entry<Integer, LoginHandle> entry =	itr.next();
					LoginHandle loginHandle = entry.getValue();
					if (loginHandle.getCount() <= 0 && loginHandle.isOnLine()){
						if (System.currentTimeMillis() - loginHandle.getNoRefTime() >= 60 * 1000){
							// Reentrant locking lets logoutDeviceById take the map lock again, and
							// ConcurrentHashMap's weakly consistent iterator tolerates the removal
							// it makes.
							logoutDeviceById(loginHandle.getDeviceID());
						}
					}		
				}
			}		
			try {
				Thread.sleep(1000 * 5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 登出设备，停止该设备播放器的任务并释放登陆句柄
	 * @param deviceId
	 */
	public  void logoutDeviceById(int deviceId){
		// The map lock is taken before the handle lock, as on the other paths, so the entry cannot
		// be looked up and reused mid-logout.
		synchronized (this.loginHandles) {
			LoginHandle loginHandle = loginHandles.get(deviceId);
			if (loginHandle != null){
				synchronized (loginHandle) {
					Log.d("RealplayerManager", "登出设备：" + loginHandle.getDeviceID());
					if (loginHandle.getHandle() != null){	
						// The device's players have their tasks cleared and awaited before
						// AV_Logout, so no queued task runs against a closed session.
						List<RealPlayer> players = RealplayerManager.instance().getRealPlayersByDeviceId(loginHandle.getDeviceID());
						for (RealPlayer realPlayer : players) {
							if (realPlayer != null){
								realPlayer.cleanTask();
								realPlayer.waitAllTaskFinshed();
							}
						}
						loginHandle.setLoging(true);/* 登出期间暂设为正在登录，不允许其他线程使用 */
						AVNetSDK.AV_Logout(loginHandle.getHandle());
						loginHandle.setCount(0);
						loginHandle.setOnLine(false);
						loginHandle.setLoging(false);
						loginHandles.remove(loginHandle.getDeviceID());
						// The detached object is left with ID -1 and no handle, so any caller
						// still holding it sees it as logged out.
						loginHandle.setDeviceID(-1);
						loginHandle.setLoginResult(null);
						loginHandle.setHandle(null);
						
					}else{//未登陆成功，直接移除
						loginHandles.remove(loginHandle.getDeviceID());
					}
				}
			}
		}
	}
	
	/**所有设备登出**/
	public void logoutAllDevice(){
		synchronized (this.loginHandles) {
			// Removing entries while iterating is allowed by ConcurrentHashMap; entries without an
			// SDK handle are dropped directly, the others go through the full logout.
			Iterator<Map.Entry<Integer, LoginHandle>> itr = loginHandles.entrySet().iterator();	
			LoginHandle loginHandle;
			while(itr.hasNext()){
				Map.Entry<Integer, LoginHandle> entry =	itr.next();
				loginHandle = entry.getValue();
				if (loginHandle.getHandle() == null){
					this.loginHandles.remove(loginHandle.getDeviceID());
				}else{
					logoutDeviceById(loginHandle.getDeviceID());				
				}		
			}			
		}
	}
	
}

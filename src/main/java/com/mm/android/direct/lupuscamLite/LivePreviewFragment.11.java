package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_DetachCallState;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_DetachCallState;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.RealPlayer;
import com.mm.android.manager.RealplayerManager;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewFragment extends Fragment implements IViewListener,
														IAV_NetWorkListener,IAV_PlayerEventListener,
														ConnectStatusListener,
														IPlayerEventListenr,
														ILoginResultListener,
														DisconnectEventListener,
														MainActivity.OnExitListener,
														IAV_NotifyProcess{

	private enum WindowMode{
		CLOUDMODE,
		ONE,
		Four,
		Nine,
		SixTeen,
		NONE,
	}

	private enum ActivityState{
		Pause,
		Resume,
	}

	private RelativeLayout mWidthScreenMenu;
	private Activity mActivity;
	private RealplayerManager realplayerManager;
	/**
	 * Windows are indexed across all pages, up to 256. At most 16 views are on screen, and
	 * getViewIndexBywindowIndex maps a window to its view.
	 */
	private Window_module_new mWindows[] = new Window_module_new[256];
	private Window_widget_module mWindowViews[] = new Window_widget_module[16];
	private boolean mIsPortrait = true;
	private boolean mIsOpenDialog = false;
	private boolean mIsTalking = false;
	private boolean mSoundOn = false;
	private boolean mIsSnapShoting = false;
	private boolean mbHideHorMenu = false;
	private int mShowSecond = 0;
	private Animation mHideHorMenuAnimation;
	private MsgHelper mHelper;
	private ImageView mCurrentMenuView;
	private HideHorMenuThread mHideMenuThread = null;
	private int mCurrentViewId = 0;
	private int mPTZStep = 5;
	private int mCurrentPage = 0;
	private int mTotalPages = 1;
	private int mFragmentMode = 0;
	private WindowMode mCurrentWindowMode = WindowMode.Four;
	private String mTarget = null;

	private AV_HANDLE mTalkDevice;
	private LoginHandleManager loginHandleManager;
	private ImageView mMenuTalk;
	private ImageView menu_hor_talk;
	private ImageView mMenuUnlock;
	public static LivePreviewFragment instance = null;

	@Override
	public void onPlayResult(boolean result, int index, Channel channel,
			AV_Login_ErrorCode errorID, boolean isRepeatChn) {
		dismissDialog();
		mIsOpenDialog = false;

		// The player for this window is already gone, so the late result is dropped.
		if(realplayerManager.getPlayerItem(index) == null)
		{
			return;
		}
		Log.d("realplay", "result:" + result + ",index:" + index);
		
		LogHelper.d("realplay", "监视结果回调：result:" + result + ",index:" + index, null);
		
		Device device = DeviceManager.instance().getDeviceByID(channel.getdId());
		String devName = device.getDeviceName();
		Channel chn = channelManager.getChannelByID(channel.getId());
		// The channel was deleted from the database after playback was requested. The window gets
		// the "channel does not exist" text and stays marked as failed.
		if(chn == null)//play chn is dropped??
		{
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			msg.what = 106;
			b.putInt("num", index);
			
			String error = mActivity.getString(R.string.push_chn_not_exist);
			b.putString("textName", error);
			msg.setData(b);
			mHandler.sendMessage(msg);
			
			mWindows[index].setPlaySuccess(false);
			return;
		}
		String chnName = chn.getName();
		String textName = devName + "-" + chnName;
		
		
		if(result){
			//is vto
			mWindows[index].setVTO(chn.isVTO());
			
			mWindows[index].setPlaySuccess(true);
			
			// A repeated channel is marked as playing right away instead of waiting for
			// onResolutionChange or onPlayPosition to do it.
			if(isRepeatChn){
				mWindows[index].setPlaying(true);
			}
			
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = 107;
			Log.d("fragment", "REALPLAYSUCESS:107----"+this);
			b.putInt("num", index);
			b.putString("textName", textName+"");
			m.setData(b);
			mHandler.sendMessage(m);
			
			if(mSoundOn){
				// With sound on, only the selected window on the visible page keeps audio. Every
				// other window on the page that is playing is muted first.
				for(int i = getStartIndex(); i < getStartIndex()+getShowWindowCount(mCurrentWindowMode); ++ i)
				{
					if(i != getCurrentIndex() && mWindows[i].isPlaySuccess())
					{
						realplayerManager.closeAudio(i);
					}
				}
				if(mWindows[getCurrentIndex()].isPlaySuccess())
				{
					realplayerManager.openAudio(getCurrentIndex());
				}
			}
		}else{
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			msg.what = 106;
			b.putInt("num", index);
			// The failure text is the mapped error message followed by "device-channel".
			int nMsgID = MsgHelper.instance().getMsg(errorID);
			String error = mActivity.getString(nMsgID);
			b.putString("textName", error+" - "+textName);
			msg.setData(b);
			mHandler.sendMessage(msg);
			mWindows[index].setPlaySuccess(false);
		}
	}

	@Override
	public void onLoginResult(boolean result, Device device, AV_OUT_Login outLoginParam) {
		// Only failed logins are reported, as message 105 carrying a string resource id.
		if(!result)
		{
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = 105;
			b.putInt("resId", mHelper.getMsg(outLoginParam.emErrorCode));
			m.setData(b);
			mHandler.sendMessage(m);
		}
		
	}

	@Override
	public void onResolutionChange(final int index, int nWidth, int nHeight) {
		Log.d("RealplayerManager", "码流来了："+index);
		
		// 2073600 is 1920 x 1080, so any stream with more pixels than that closes its window with
		// code 117 instead of being shown.
		if(nWidth*nHeight > 2073600)
		{
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					closeOneWindow(index, 117);
				}
				
			});
			return;
		}
		else{
			mWindows[index].setPlaying(true);
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					mWindowViews[getViewIndexBywindowIndex(index)].setIconMode(AppDefine.CENTER_ICON_MODE.NONE);
				}
				
			});
			return;
		}
	}
		

	@Override
	public void onPlayPosition(int index, int nStartTime, int nEndTime, int nCurTime) {
		// The first position callback marks the window as playing.
		if(!mWindows[index].isPlaying())
		{
			mWindows[index].setPlaying(true);
		}
	}

	@Override
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
		
	}

	@Override
	public void onFrameRateChange(int index, int nFrameRate) {
		
	}

	@Override
	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {
		
	}

	@Override
	public void onFrameLost(AV_HANDLE hHandle) {
		
	}
	
	@Override
	public void onFrameLost(int index) {
		
	}

	@Override
	public void onNotSupportedEncode(final AV_HANDLE hHandle) {
		
	}
	
	@Override
	public void onNotSupportedEncode(int index) {
		
	}

	@Override
	public void onPlayStatus(PlayEvent playEvent, final int index) {
		if(playEvent.SDCardFull)
		{
			// Capture the handle now, before switching to the UI thread. Only the first window
			// using this login has its recording stopped.
			final AV_HANDLE hHandletmp = getLoginHandleByIndex(index, 0);
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					showToast(R.string.common_msg_sdcard_full);
					for(int i = 0; i < 256; ++i)
					{
						if(hHandletmp == getLoginHandleByIndex(i, 0))
						{
							stopRecord(i);
							break;
						}
					}
				}
				
			});
		}
		else if(playEvent.NotSupportAudioFormat)
		{
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(mIsTalking )
					{
						mMenuTalk.setImageResource(R.drawable.menu_first_talkoff);
						menu_hor_talk.setSelected(false);
						stopTalk();
						showToast(R.string.preview_talk_format_not_support);
					}
				}
				
			});
		}
		else if(playEvent.NoRight)
		{
			closeOneWindow(index, 124);
		}
	}

	
	private class HideHorMenuThread extends Thread
	{

		@Override
		public void run() {
			// Counts seconds while the flag is set. The menu hides only when the count reaches
			// exactly 5, and resetting mShowSecond to 0 restarts the countdown.
			while(mbHideHorMenu)
			{
				mShowSecond ++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(mShowSecond == 5)
				{
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							if(!mIsPortrait)
							{
								mWidthScreenMenu.setVisibility(View.GONE);
								mWidthScreenMenu.startAnimation(mHideHorMenuAnimation);
								
							}
						}
						
					});
				}
			}
		}
		
	}
	
	private void startHideHorMenu()
	{
		if(!mIsPortrait)
		{
			mShowSecond = 0;
			mbHideHorMenu = true;
			// Only one countdown thread is started while the reference is held.
			if(null == mHideMenuThread)
			{
				mHideMenuThread = new HideHorMenuThread();
				mHideMenuThread.start();
			}
		}
	}
	
	private void stopHideHorMenu()
	{
		if(!mIsPortrait)
		{
			mbHideHorMenu = false;
			mShowSecond = 0;
			mWidthScreenMenu.clearAnimation();
			// The old thread exits after its current sleep, once it sees the cleared flag.
			// Dropping the reference lets the next start create a new thread.
			mHideMenuThread = null;
		}
	}
	
	private void resetHideHorMenu()
	{
		if(!mIsPortrait)
		{
			mHideHorMenuAnimation.reset();
			mShowSecond = 0;
		}
	}

	

	@Override
	public void onDisConnect(final AV_HANDLE hLoginID, boolean bOnline, final String strDevIp, int devPort, final int deviceID) {
		Log.d("RealplayerManager", "回调到界面层：设备已掉线："+strDevIp);
		
		
		
		if(!bOnline)
		{
			final AV_HANDLE hHandletmp = hLoginID;
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(mIsTalking && hHandletmp == mTalkDevice)
					{
						mMenuTalk.setImageResource(R.drawable.menu_first_talkoff);
						menu_hor_talk.setSelected(false);
						stopTalk();
					}
					
					List<RealPlayer> realPlayers = RealplayerManager.instance().getRealPlayersByDeviceId(deviceID);
					// Pending player tasks for the device are cleared and awaited before its
					// windows close and the device is logged out. Keep this order.
					for(RealPlayer player:realPlayers)
					{
						if(player == null)
						{
							continue;
						}
						player.cleanTask();
						player.waitAllTaskFinshed();
					}
					
					// No break here: every window using the dropped login is closed, unlike the SD
					// card case.
					for(int i = 0; i < 256; ++i)
					{
						if(hHandletmp == getLoginHandleByIndex(i, 0))
						{
							Log.d("RealplayerManager", "关闭窗口"+i);
							closeOneWindow(i, 112);
						}
					}
					
					loginHandleManager.logoutDeviceById(deviceID);
				}
				
			});
		}
	}
	
	private void saveAndcloseAll()
	{
		mCurrentMenuView = null;
		stopEPTZ();
		// Players are saved before the window flags are cleared and the windows closed.
		saveAllPlayer();
		
		for (int i = 0; i < 256; i ++ ){
			mWindows[i].setPlaySuccess(false);
			mWindows[i].setPlaying(false);
			mWindows[i].setVTO(false);
		}
		
		int pageSize = getShowWindowCount(mCurrentWindowMode);
		
		// Cloud mode closes like single-window mode. With one window per page, the page number is
		// also the window index.
		if(mCurrentWindowMode == WindowMode.CLOUDMODE) {
			mCurrentWindowMode = WindowMode.ONE;
		}
		if (mCurrentWindowMode == WindowMode.ONE) {
			closeOneWindow(mCurrentPage, 111);
		} else {
			for (int i = 0; i < pageSize; ++i) {
				closeOneWindow(getCurrentIndex(i), 111);
			}
		}
		
		stopTalk();
		mMenuTalk.setImageResource(R.drawable.menu_first_talkoff);
		menu_hor_talk.setSelected(false);
		
		realplayerManager.removeAllPlayers();
		
		// The page reset is posted to the handler so the views update on its thread.
		mHandler.post(new Runnable(){

			@Override
			public void run() {
				mMemorySwitch.setImageResource(R.drawable.menu_home_openall);
				mTotalPages = 1;
				mCurrentPage = 0;
				setPageTips();
			}
			
		});
		
	}
	
	@Override
	public void onExit() {
		Log.d("RealplayerManager", "返回键回调：实时监视界面");

		saveAndcloseAll();
		
		DBHelper.instance().close();
		// Runs after all windows are closed, so no view is released while it is still drawing.
		for(int i = 0; i < 16; ++ i)
		{
			((IPlayView)mWindowViews[i].surfaceView).uninit();
			mWindowViews[i].surfaceView = null;
		}
		
		System.gc();
	}
	
	private void checkVTOWindow(){
		if(mWindows[getCurrentIndex()].isVTO()){
			enableUnLockMenu(true);
		}else{
			enableUnLockMenu(false);
		}
	}

	//门口机报警监听
	@Override
	public int onNotify(AV_HANDLE hHandle, String callState, Object pUserParam) {
		// Only the "Idle" call state is handled. It detaches the call for mTarget, drops the
		// notify listener and ends any talk session.
		if(callState.equals("Idle")){
			final CDevice device = (CDevice)pUserParam;
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mMsg = null;
					
					
					AV_IN_DetachCallState inParam = new AV_IN_DetachCallState();
					inParam.target = mTarget;
					AV_OUT_DetachCallState outParam = new AV_OUT_DetachCallState();
					boolean bDetachRet = AVNetSDK.AV_DetacgCallState(device, inParam, outParam);
					Log.d("door", "bDetachRet:"+bDetachRet);
					
					device.setNotifyListener(null);
					
					
					if(mIsTalking)
					{
						mMenuTalk.setImageResource(R.drawable.menu_first_talkoff);
						menu_hor_talk.setSelected(false);
						stopTalk();
					}
				}
				
			});
			
			
		}
		return 0;
	}
	
	private void enableUnLockMenu(boolean enable){
		// A disabled unlock button stays visible but is drawn at alpha 50 out of 255.
		if(enable){
			mMenuUnlock.setEnabled(true);
			mMenuUnlock.setAlpha(255);
		}else{
			mMenuUnlock.setEnabled(false);
			mMenuUnlock.setAlpha(50);
		}
	}
	
	private boolean isShowVTOFun(){
		// The config value must be exactly the string "true", and the fragment must be in mode 3.
		return OEMConfig.instance().getEnableVTO().equals("true") && mFragmentMode == 3;
	}
	
	private ChannelManager channelManager;
	
	class ChangeStreamRateListener implements View.OnClickListener{
		private int subType;
		
		public ChangeStreamRateListener(int subType){
			this.subType = subType;
		}
		@Override
		public void onClick(View v) {
			if(mWindows[getCurrentIndex()].isPlaySuccess()){
				
				//如果防区正在录像，弹框提示是否转换码流的对话框
				if(realplayerManager.isRecording(getCurrentIndex()))
				{
					// While the window is recording, switching the stream needs confirmation.
					// Confirming stops the recording first, and cancelling changes nothing.
					new AlertDialog.Builder(mActivity).setMessage(R.string.preview_recoding).setTitle(R.string.common_msg_title).setCancelable(false).
					setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									stopRecord(mCurrentViewId);
									Message startMsg = mHandler.obtainMessage();
									startMsg.what = 118;
									startMsg.arg1 = mCurrentViewId;
									
									mHandler.sendMessage(startMsg);
									realplayerManager.changeOneChannelType(getCurrentIndex(), subType);
								}
							});
						}
					}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
				}
				else{
					Message startMsg = mHandler.obtainMessage();
					startMsg.what = 118;
					startMsg.arg1 = mCurrentViewId;
					
					mHandler.sendMessage(startMsg);
					realplayerManager.changeOneChannelType(getCurrentIndex(), subType);
				}
			}
		}
	} 
	
	private class CloudClickListener implements View.OnClickListener {
		private int mCommand;

		public CloudClickListener(int command) {
			mCommand = command;
		}

		@Override
		public void onClick(View v) {
			if (mWindows[getCurrentIndex()].isPlaySuccess()) {
				AV_IN_PTZ pInParam = new AV_IN_PTZ();
				pInParam.nChannelID = getChannelNumByIndex();
				pInParam.nType = (byte) mCommand;
				pInParam.nParam1 = 0;
				pInParam.nParam2 = mPTZStep;
				pInParam.nParam3 = 0;
				pInParam.bStop = false;
				AV_OUT_PTZ outParam = new AV_OUT_PTZ();
				AVNetSDK.AV_ControlPTZ(getLoginHandleByIndex(getCurrentIndex(),
						0), pInParam, outParam);
				// stop the PTZ movement shortly after it was started
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AV_IN_PTZ pInParam = new AV_IN_PTZ();
						pInParam.nChannelID = getChannelNumByIndex();
						pInParam.nType = (byte) mCommand;
						pInParam.nParam1 = 0;
						pInParam.nParam2 = mPTZStep;
						pInParam.nParam3 = 0;
						pInParam.bStop = true;
						AV_OUT_PTZ outParam = new AV_OUT_PTZ();
						AVNetSDK.AV_ControlPTZ(
								getLoginHandleByIndex(getCurrentIndex(),
										0), pInParam, outParam);
					}
				}, 200);
			}
		}
	}

	private ImageView mMemorySwitch;

	private String mMsg;

	private class CaptureTimerTask extends TimerTask
	{
		int index = 0;
		int count = 0;
		int current = 0;

		public CaptureTimerTask(int mode, int index)
		{
			current = index;
			switch(mode)
			{
			// Mode 1 takes 3 snapshots and mode 2 takes 5. Any other mode leaves count at 0, so
			// the first run cancels the timer.
			case 1:
				count = 3;
				break;
			case 2:
				count = 5;
				break;
			}
		}

		@Override
		public void run()
		{
			// One snapshot per run. For mode 1, runs 1 to 3 capture and run 4 cancels the task and
			// the timer.
			if(index >= count)
			{
				index = 0;
				count = 0;
				if(mCaptureTimerTask != null)
				{
					mCaptureTimerTask.cancel();
					mCaptureTimerTask = null;
				}
				if(mCaptureTimer != null)
				{
					mCaptureTimer.cancel();
					mCaptureTimer = null;
				}
				mIsSnapShoting = false;
				return;
			}
			else
			{
				mIsSnapShoting = true;
				snapShot(current);
				index ++;
			}
		}
	}

	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
}

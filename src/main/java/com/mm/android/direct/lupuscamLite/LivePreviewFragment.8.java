package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_AttachCallState;
import com.mm.android.avnetsdk.param.AV_IN_DetachCallState;
import com.mm.android.avnetsdk.param.AV_IN_Disconnect;
import com.mm.android.avnetsdk.param.AV_IN_GetCallState;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_AttachCallState;
import com.mm.android.avnetsdk.param.AV_OUT_DetachCallState;
import com.mm.android.avnetsdk.param.AV_OUT_Disconnect;
import com.mm.android.avnetsdk.param.AV_OUT_GetCallState;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.direct.db.Group;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.RealplayerManager;
import com.mm.android.ui.widget.FreamSettingView;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class LivePreviewFragment extends Fragment implements IViewListener, IAV_NetWorkListener,IAV_PlayerEventListener,ConnectStatusListener,IPlayerEventListenr,
		ILoginResultListener,DisconnectEventListener, MainActivity.OnExitListener,IAV_NotifyProcess{
	
	/**
	 * Holds windows for all pages in 256 slots while only 16 views exist, so a view's window is
	 * reached through getCurrentIndex.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256];//每个视频窗口
	private Window_widget_module[] mWindowViews = new Window_widget_module[16];//16宫格窗口管理类
	private boolean mIsPortrait = true;//是否竖屏
	private Activity mActivity;
	private AbsoluteLayout mScreenWallLayout;
	private RelativeLayout mTitleLayout; //标题栏
	private RelativeLayout mParentFunctionLayout;
	private RelativeLayout mFunctionLayout; //竖屏菜单栏布局
	private LinearLayout mTipsSwitch;
	private RealplayerManager realplayerManager = null;
	private LoginHandleManager loginHandleManager = null; //登录句柄管理，用于获取句柄
	private boolean mIsFavMode = false; //当前是否是收藏状态
	private RelativeLayout mHeightScreenMenu; //竖屏菜单栏
	private RelativeLayout mWidthScreenMenu; //横屏菜单栏
	private RelativeLayout mWidthScreenLayout; //横屏布局
	private PopupWindow mDeleteWindow;
	private PopupWindow mMenuSecondFavorite;
	private PopupWindow mMenuSecondFavoriteEdit;
	private PopupWindow mStreamSettingView;//码流设置列表
	private ProgressDialog mProgressDialog = null; //进度对话框
	private boolean mIsOpenDialog = false;
	private String mMsg;
	private boolean mIsTalking = false; //当前是否正在对讲
	private boolean mIsEptz = false; //数字云台
	private boolean mHorIsShowSecondMenu = false;//横屏是否显示出二级菜单
	private boolean mIsPlayback = false; //当前是否是回放状态
	private int mCurrentViewId = 0; //当前播放窗口id 0 - 15
	private int mTalkDeviceId = -1; //对讲设备ID
	private int mFragmentMode;
	// Img
	private ImageView mMenuTalk; //对讲
	private ImageView mMenuEPTZ; //数字云台
	private ImageView mMenuPlayback; //回放
	private LinearLayout mFavSelectAll; //收藏界面全选
	private HashMap<Integer,Integer> mFavSelectMap = new HashMap<Integer,Integer>();
	// hor_menu
	private ImageView menu_hor_talk;
	private ImageView menu_hor_EPTZ;
	
	private Group mCurGroup;
    private AV_HANDLE mTalk; 
    private AV_HANDLE mTalkDevice;
    
    /**VTO相关*/
    private String mTarget = null;
    private String mCallID = null;
    /**
     * Last known door unit call state. It starts as "Idle" and changes only when a state query
     * succeeds.
     */
    private String mCallState = "Idle";
    
	/**
	 * 当前窗口模式
	 */
	private WindowMode mCurrentWindowMode=WindowMode.Four;
	
	private enum MenuMode{
		NORMAL, 		//正常状态
		PLAYBACK_WINDOW, //播放录像状态(在播录像窗口)
		PLAYBACK_OTHER_WINDOW, //播放录像状态(非在播录像窗口)
		PUSH_WINDOW,	//广域报警
	};

	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam) {
		return 0;
	}

	@Override
	public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {
		Log.d("RealplayerManager", "录像文件回调:/n" + lstRecordInfo.toString());
	}

	@Override
	public void playBackFinish(final AV_HANDLE hHandle) {
		Log.d("RealplayerManager","playback finish");
		// Posted to mHandler so windows and menus change on its thread. Only windows of the shown
		// page are searched for the finished handle.
		mHandler.post(new Runnable() {
			public void run() {
				for (int i=getStartIndex(); i<getStartIndex()+getShowWindowCount(mCurrentWindowMode); ++i) {
					if((mWindows[i] != null)&&(mWindows[i].getPlaybackPlayer() == hHandle)){
						mIsPlayback = false;
						// The matching window releases its login handle, stops playback and clears
						// its handle, then returns to live preview with the normal menu.
						loginHandleManager.release(realplayerManager.getDeviceID(i));//释放登录句柄
						AVNetSDK.AV_StopPlayBack(mWindows[i].getPlaybackPlayer());
						mWindows[i].setPlaybackPlayer(null);//清除回放播放句柄
						mMenuPlayback.setSelected(false);
						enableMenu(MenuMode.NORMAL);//启用菜单
						switchToPreview(i);//切换为预览
					}
				}
			}
		});
	}

	
	
	@Override
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
	}



	private void onAudioTalk() {
		// Stopping is allowed even when the window no longer plays; starting needs a playing
		// window.
		if ((!mWindows[getCurrentIndex()].isPlaySuccess()) && (!mIsTalking)) return;
		if (!mIsTalking) { //即将开启对讲
			// Blocks a second start while the connecting dialog of the first one is still open.
			if (mIsOpenDialog) return;

			/**VTO相关*/
			if(isShowVTOFun()){
				AV_IN_GetCallState inParam = new AV_IN_GetCallState();
				inParam.callID = mCallID;
				inParam.target  = mTarget;
				LogHelper.d("door", "开始获取门口机状态： callID"+mCallID, null);
				AV_OUT_GetCallState outParam = new AV_OUT_GetCallState();
				boolean bGetStateRet = AVNetSDK.AV_GetCallState(getLoginHandleByIndex(getCurrentIndex(), 0), inParam, outParam);
				
				if(bGetStateRet){
					LogHelper.d("door", "AV_OUT_GetCallState:" + bGetStateRet, null);
					Log.d("door", "AV_OUT_GetCallState:" + bGetStateRet);
					mCallState  = outParam.callState;
					Log.d("door",mCallState);
					LogHelper.d("door",mCallState, null);
					
				}else{
					LogHelper.d("door", "获取门口机状态失败", null);
				}
				
				// 门口机已处于其他会话中时不开启对讲
				if((mCallState != null)&&(!mCallState.equals("Calling"))&&(!mCallState.equals("CallDivert"))){
					showToast(R.string.talk_session_existed);
					return;
				}
			}
			mWindowViews[mCurrentViewId].surfaceTalk.setVisibility(View.VISIBLE); //显示当前正在对讲的窗口
			mMenuTalk.setImageResource(R.drawable.menu_first_talkon);
			menu_hor_talk.setSelected(true);
		
			closeAudio(); //关闭此窗口音频
			mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.common_msg_wait), getString(R.string.common_msg_connecting));
			mProgressDialog.setCancelable(false);
			mIsOpenDialog = true;
			new Thread(){
				public void run() {
					// Runs on a worker thread so the SDK talk calls stay off the UI thread. UI
					// changes are posted back through mHandler.
					final AV_HANDLE logHandle = getLoginHandleByIndex(getCurrentIndex(),1);					
					final boolean start = startTalk(logHandle);					
					if (start) {
						realplayerManager.setTalkIndex(getCurrentIndex());
					}
					mHandler.post(new Runnable() {						
						public void run() {
							// When the activity is closing, only the dialog state is cleared, and
							// the icons set before the thread are left as they are.
							if (mActivity.isFinishing()) {
								dismissDialog();
								mIsOpenDialog = false;
								return;
							}
							if (!start) {
								mMenuTalk.setImageResource(R.drawable.menu_first_talkoff);
								menu_hor_talk.setSelected(false);
								mWindowViews[mCurrentViewId].stopFlashTalkBtn();
								mWindowViews[mCurrentViewId].surfaceTalk.setImageResource(R.drawable.liveperview_talk);
								// The login handle taken for this talk is given back on failure.
								// On success it is kept in mTalkDevice and given back by stopTalk
								// through mTalkDeviceId.
								loginHandleManager.release(realplayerManager.getDeviceID(getCurrentIndex()));//释放登录句柄
								dismissDialog();
								mIsOpenDialog = false; 
							} else {
								mWindowViews[mCurrentViewId].startFlashTalkBtn();
								mTalkDevice = logHandle;
								mTalkDeviceId = realplayerManager.getDeviceID(getCurrentIndex());
								/**VTO相关*/
								if(isShowVTOFun()){
									AV_IN_AttachCallState inParam = new AV_IN_AttachCallState();
									inParam.target = mTarget;
									AV_OUT_AttachCallState outParam = new AV_OUT_AttachCallState();
									LogHelper.d("door", "开始绑定门口机：", null);
									boolean bAttachRet = AVNetSDK.AV_AttachCallState(mTalkDevice, inParam, outParam);
									Log.d("door", "bAttachRet:"+bAttachRet);
									LogHelper.d("door", "bAttachRet:"+bAttachRet, null);
									
									((CDevice)mTalkDevice).setNotifyListener(LivePreviewFragment.this);
								}
								
								dismissDialog();
								mIsOpenDialog = false; 
							}							
						}
					});					
				}
			}.start();
		} else { //stop talk
			mMenuTalk.setImageResource(R.drawable.menu_first_talkoff);	
			menu_hor_talk.setSelected(false);
		
			if(isShowVTOFun()){
				mMsg = null;
		
				// Stop order: detach the call state, drop the notify listener, disconnect the
				// call, then stop the talk stream. stopTalk clears mTalkDevice, so it must come
				// last.
				AV_IN_DetachCallState detachInParam = new AV_IN_DetachCallState();
				detachInParam.target  = mTarget;
				AV_OUT_DetachCallState detachOutParam = new AV_OUT_DetachCallState();
				boolean bDetachRet = AVNetSDK.AV_DetacgCallState(mTalkDevice, detachInParam, detachOutParam);
				Log.d("door", "bDetachRet:"+bDetachRet);
			
				((CDevice)mTalkDevice).setNotifyListener(null);
				
				AV_IN_Disconnect inParam = new AV_IN_Disconnect();
				inParam.target = mTarget;
				inParam.callID = mCallID;
				
				AV_OUT_Disconnect outParam = new AV_OUT_Disconnect();
				boolean bRet = AVNetSDK.AV_VTODisconnect(mTalkDevice, inParam, outParam);
				Log.d("door", "AV_IN_Disconnect:"+bRet);
			}
			stopTalk();
		}		
	}	

	private boolean startTalk(AV_HANDLE device) {
		AV_IN_TalkFormat inParam = new AV_IN_TalkFormat();
		AV_OUT_TalkFormat outParam = new AV_OUT_TalkFormat();
		outParam.lstAudioFormat = new LinkedList<AV_Audio_Format>();
		boolean bRet = AVNetSDK.AV_QueryTalkFormat(device, inParam, outParam);
		if (!bRet) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					showToast(R.string.common_msg_connect_timeout);
				}
			});
			return false;
		}
		
		if (outParam.lstAudioFormat.size() == 0) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					showToast(R.string.preview_talk_not_supportd);
				}
			});
			return false;
		}
		
		//local supported codes
		List<AV_Audio_Format> localSupportedList = new LinkedList<AV_Audio_Format>();
		localSupportedList.add(new AV_Audio_Format(2, 16000, 16));
		localSupportedList.add(new AV_Audio_Format(2, 8000, 16));
		localSupportedList.add(new AV_Audio_Format(3, 16000, 16));
		localSupportedList.add(new AV_Audio_Format(3, 8000, 16));
		localSupportedList.add(new AV_Audio_Format(1, 16000, 16));
		localSupportedList.add(new AV_Audio_Format(1, 8000, 16));
		localSupportedList.add(new AV_Audio_Format(2, 8192, 16));
		localSupportedList.add(new AV_Audio_Format(3, 8192, 16));
		localSupportedList.add(new AV_Audio_Format(1, 8192, 16));
		localSupportedList.add(new AV_Audio_Format(2, 48000, 16));
		localSupportedList.add(new AV_Audio_Format(3, 48000, 16));
		localSupportedList.add(new AV_Audio_Format(1, 48000, 16));
		
		boolean bFind = false;
		// nIndex ends as the position in the device's list of the first local format that matched,
		// so the talk parameters below are copied from the device's own entry. It is reset for
		// each local format and is only read when bFind is true.
		int nIndex = 0;
		for (AV_Audio_Format ecodeFormat: localSupportedList) {
			nIndex = 0;
			for (AV_Audio_Format format: outParam.lstAudioFormat) {
				if (format.equals(ecodeFormat)) {
					bFind = true;
					break;
				}
				nIndex++;
			}
			if (bFind) break;
		}
		
		if (!bFind) {
			showToast(R.string.preview_talk_format_not_support);
			return false;
		}
		
		AV_IN_Talk inTalk = new AV_IN_Talk();
		// For the door unit the talk is relayed (nTranfer 1) on the current channel; otherwise the
		// channel fields stay 0.
		if(isShowVTOFun()){
			inTalk.nTranfer = 1;
			inTalk.nChannelID = getChannelNumByIndex();
			inTalk.nChannelNum = getChannelNumByIndex();
		}else{
			inTalk.nTranfer = 0;
			inTalk.nChannelID = 0;
			inTalk.nChannelNum = 0;
		}
		inTalk.nEncodeType = outParam.lstAudioFormat.get(nIndex).nEncodeType;
		inTalk.nBitsPerSample = outParam.lstAudioFormat.get(nIndex).nBitsPerSample;
		inTalk.nSamplesPerSecond = outParam.lstAudioFormat.get(nIndex).nSamplesPerSecond;		
		inTalk.playerEventListener = this;
		mTalk = AVNetSDK.AV_StartTalk(device, inTalk,null);
		
		if (mTalk == null) {
			showToast(R.string.preview_talk_failed);
			return false;
		}
		mIsTalking = true;
		return true;
	}

	/**
	 * Does nothing when no talk is running. Otherwise it resets all talk state so the next start
	 * begins clean, and the flash is stopped on all 16 views on the UI thread.
	 */
	private void stopTalk() {
		if (mTalk != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					for (int i=0; i<16; i++)
						mWindowViews[i].stopFlashTalkBtn();
				}
			});
			AVNetSDK.AV_StopTalk(mTalk);
			loginHandleManager.release(mTalkDeviceId);
			mTalk = null;
			mIsTalking = false;
			mTalkDeviceId = -1;
			mTalkDevice = null;
			realplayerManager.setTalkIndex(-1);
		}
	}

	private void stopEPTZ() {
		// Picks the EPTZ button for the current orientation. Nothing happens when EPTZ is off.
		View view = mIsPortrait ? mMenuEPTZ : menu_hor_EPTZ;
		if (mIsEptz) {
			mIsEptz = false;
			view.setSelected(false);
			realplayerManager.stopEPTZ(getCurrentIndex());
			realplayerManager.setIdentity(getCurrentIndex());
		} 
	}


	private void getWidthScreen() {
		mTitleLayout.setVisibility(View.GONE);
		mHeightScreenMenu.setVisibility(View.GONE);
		mParentFunctionLayout.setVisibility(View.GONE);
		mFunctionLayout.setVisibility(View.GONE);
		mTipsSwitch.setVisibility(View.GONE);
		mWidthScreenLayout.setVisibility(View.VISIBLE);
		mWidthScreenMenu.bringToFront();
		mWidthScreenMenu.setVisibility(View.VISIBLE);
		
		// Moves an open delete popup to the new anchor on the orientation change.
		if (mDeleteWindow.isShowing()) {
			mDeleteWindow.update(mScreenWallLayout, 0, -mScreenWallLayout.getWidth(), -1,-2);
		}
		
		startHideHorMenu();
	}

	private void getHeightScreen() {		
		// The title bar stays hidden in fragment modes 2 and 3.
		if(mFragmentMode == 3 || mFragmentMode == 2) {
			mTitleLayout.setVisibility(View.GONE);
		} else {
			mTitleLayout.setVisibility(View.VISIBLE);
		}
		mHeightScreenMenu.setVisibility(View.VISIBLE);
		mFunctionLayout.setVisibility(View.VISIBLE);
		mParentFunctionLayout.setVisibility(View.VISIBLE);
		mWidthScreenLayout.setVisibility(View.GONE);
		mWidthScreenMenu.setVisibility(View.GONE);
		
		if (mDeleteWindow.isShowing()) {
			mDeleteWindow.update(mTitleLayout, 0, 0, -1, -2);
		}
		
		stopHideHorMenu();
	}

	private void dismissFreamSettingView() {
		// isShowing is checked at once, but the dismiss itself is posted to mHandler, so this may
		// be called from any thread.
		if (mStreamSettingView != null) {
			if (mStreamSettingView.isShowing()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mStreamSettingView.dismiss();
					}
				});	
			}
		}
	}

	private void dismissFreamProgressView(final FreamSettingView view) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				view.dismissProgress();
			}
		});	
	}

	
	//////fav//////
	private void setFavMode(boolean favMode) {
		// Set in both branches, since either favorite menu is shown as a second-level menu.
		mHorIsShowSecondMenu = true;
		if (favMode) {
			mIsFavMode = true;
			setFavSelect(View.VISIBLE, false);
			mMenuSecondFavorite.dismiss();
			mMenuSecondFavoriteEdit.showAtLocation(mScreenWallLayout, Gravity.BOTTOM, 0, 0);
			
			// Auto-hide of the horizontal menu is stopped while favorites are being edited.
			stopHideHorMenu();
		} else {
			mIsFavMode = false;
			mCurGroup = null;
			setFavSelect(View.GONE, false);
			mFavSelectAll.setSelected(false);
			mMenuSecondFavoriteEdit.dismiss();
			mMenuSecondFavorite.showAtLocation(mScreenWallLayout, Gravity.BOTTOM, 0, 0);
		}
	}
	
	private void setFavSelect(int visibility, boolean select) {
		for (int i=0; i<16; ++i) {
			mWindowViews[i].surfaceFav.setVisibility(visibility);
			// Only views whose window holds a player item can show as selected.
			if (realplayerManager.getPlayerItem(getCurrentIndex(i)) != null) {
				mWindowViews[i].surfaceFav.setSelected(select);
			} else {
				mWindowViews[i].surfaceFav.setSelected(false);
			}
		}
		
		mFavSelectMap.clear();
		if (select) {
			// mFavSelectMap serves as a set of window indexes (0-255) that hold a real player, and
			// the value 0 carries nothing. When select is false the map stays empty.
			for (int i=0; i<256; ++i) {
				if (realplayerManager.getRealPlayer(i) != null) {
					mFavSelectMap.put(i, 0);
				}
			}
		}
	}
	
	@Override
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam) {
		return 0;
	}	

}

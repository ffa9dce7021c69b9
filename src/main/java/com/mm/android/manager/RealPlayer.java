/*
 * Drives one live-video window. It queues open and close requests for a channel's main or sub
 * stream, runs them on a shared task processor, and feeds the network stream into a local decoder
 * that draws on an attached view. requestPlay and requestStop add typed tasks to the tasks list,
 * and they post a processing request only when the list was empty; onTask then drains the list by
 * calling startRealPlay or stopRealPlay. Network data arrives in onData and reaches the decoder
 * only while a view is attached and the state is not CLOSED. init opens the decoder handle that
 * attachPlayView and the image calls use, and unInit closes it when onTask handles deletion.
 */
package com.mm.android.manager;

import android.util.Log;
import android.view.View;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_MediaInfo;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_DataListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class RealPlayer implements IAV_NetWorkListener,ITaskReceiver,IAV_DataListener,IPlayListener,IAV_PlayerEventListener{
	
	public enum State{
		PLAYING,PLAYED,CLOSED
	};
	/**
	 * Stream type codes are 0 for main and 1 for sub, matching MAIN_STREAM and SUB_STREAM, and
	 * both fields start at sub. newStreamType is the type the next requestPlay asks for;
	 * currentStreamType is the one open or being opened.
	 */
	private int currentStreamType = 1;
	private int newStreamType = 1;
	private AV_HANDLE realPlayHandle;
	private View playView;
	private PlayerItem playerItem;
	private IPlayerEventListenr playerEventListenr;
	private DeviceManager deviceManager;
	private boolean needDelete = false;
	private boolean isAttachView = false;			//标记surfaceview是否已贴上
	/**
	 * Decoder handle opened by init. attachPlayView sets it back to null when play fails.
	 */
	private IPlayHandle m_hPlayHandle = null;
	private static final int IMAGEQUALITY = 100;
	
	/**
	 * This lock is static, so attach, detach and data input of every RealPlayer instance share one
	 * lock, not one per player.
	 */
	private static byte[] detachViewLock = new byte[0];//同步解除view的锁
	private int curPlayerTime = 0;
	/**
	 * Each open and close has its own code per stream type, so checkTaskList can match an
	 * identical pending request by type alone.
	 */
	private static final int OPEN_MAIN_STREAM = 0;
	private static final int CLOSE_MAIN_STREAM = 1;
	private static final int OPEN_SUB_STREAM = 2;
	private static final int CLOSE_SUB_STREAM = 3;
	private static final int MAIN_STREAM = 0;
	private static final int SUB_STREAM = 1;
	
	private TaskProcessorCenter taskCenter;
	
	public State state = State.CLOSED;
	private int itemIndex ;
	/**
	 * Set by waitAllTaskFinshed. onTask checks it before each task and clears it once it has run
	 * the deletion check.
	 */
	private boolean isWaitAllTaskFinished = false;
	/**
	 * FIFO queue of pending open and close tasks, guarded by its own monitor. onTask leaves the
	 * head in the list while running it and removes it afterwards, so a non-empty list means a
	 * processing pass is already active.
	 */
	private ArrayList<Task> tasks = new ArrayList<Task>();
	/**
	 * Position just after the first matching task in checkTaskList; -1 means no match.
	 */
	private int startRemoveIndex ;
	public RealPlayer(PlayerItem playerItem,int index){
		this.playerItem = playerItem;
		this.taskCenter = TaskProcessorCenter.instance();
		this.deviceManager = DeviceManager.instance();
		this.itemIndex = index;
		this.startRemoveIndex = -1;
	}
	
	/**
	 * A failure here is only logged, which leaves m_hPlayHandle null for every later decoder call.
	 */
	public void init(){
		m_hPlayHandle  = AVPlaySDK.openStream(null, 500, 0, false, null);
		if (m_hPlayHandle == null) {
			LogHelper.d("startRealPlay", " 初始化播放器失败", new Throwable().getStackTrace()[0]);

		}
		
	}
	
	public void unInit(){
		AVPlaySDK.closeStream(m_hPlayHandle);
	}
	
	public PlayerItem getPlayerItem() {
		return playerItem;
	}
	
	public void setEventListener(IPlayerEventListenr listenr){
		playerEventListenr = listenr;
	}
	
	public void cleanTask() {
		synchronized (tasks) {
			tasks.clear();
		}
	}
	
	/**
	 * Only raises the flag. onTask acts on it before running its next task.
	 */
	public void waitAllTaskFinshed() {
		Log.d("RealplayerManager","等待播放器处理完当前任务");
		synchronized(this) {
			isWaitAllTaskFinished = true;
		}
	}
	
	/**
	 * With the same stream type already open or opening and no close queued, the channel is reused and success is
	 * reported with the reuse flag set, without queuing anything. A different type first queues a
	 * close of the current type.
	 */
	public void requestPlay(){
		synchronized(state) {
			if(state == State.PLAYING || state == State.PLAYED) {
				if(newStreamType == currentStreamType && !isClosePending()) {
					Log.d("RealplayerManager","复用通道，不重新打开视频："+itemIndex);
					playerEventListenr.onPlayResult(true, itemIndex, playerItem.getChannel(),null,true);
					return;
				}else if(newStreamType != currentStreamType) {
					Log.d("RealplayerManager","切换码流成功："+itemIndex+"******************"+currentStreamType+"----->"+newStreamType);
					requestStop();
				}
			}
		}
		currentStreamType = newStreamType;
		int type ;
		if(newStreamType == MAIN_STREAM) {
			type = OPEN_MAIN_STREAM;
		}else {
			type = OPEN_SUB_STREAM;
		}
		//request play
		synchronized(tasks) {
			// An empty list means no processing pass is running, so one is posted. Otherwise the
			// running onTask loop picks up the new task.
			if(tasks.size() == 0) {
				checkTaskList(type);
				requestProcessTask();
			}else {
				checkTaskList(type);
			}
		}
	}
	
	/**
	 * With four or more tasks queued, the list is left unchanged and the request is dropped.
	 * Otherwise, if a task of the same type is already queued, every task after the first match is
	 * removed; if none matches, a new task is appended. Example: [OPEN_SUB, CLOSE_SUB] plus
	 * OPEN_SUB matches at index 0, so startRemoveIndex becomes 1 and CLOSE_SUB is removed, leaving
	 * [OPEN_SUB]. [CLOSE_SUB] plus OPEN_SUB has no match and becomes [CLOSE_SUB, OPEN_SUB].
	 */
	private void checkTaskList(int type) {
		synchronized (tasks) {
			int len = tasks.size();
			if(len < 4) {
				for(int i=0;i<len;i++) {
					Task task = tasks.get(i);
					if(task.getType() == type) {
						startRemoveIndex = i+1;
						break;
					}
				}
				if(startRemoveIndex > 0) {
					ArrayList<Task> tempDeletTasks = new ArrayList<Task>();
					for(int i=startRemoveIndex;i<len;i++) {
						tempDeletTasks.add(tasks.get(i));
					}
					tasks.removeAll(tempDeletTasks);
					startRemoveIndex = -1;
				}else {
					Task newTask = new Task(0,null);
					newTask.setType(type);
					tasks.add(newTask);
				}
			}
		}
	}

	/**
	 * Only the last queued task counts. A close queued before a later open does not make this
	 * true.
	 */
	private boolean isClosePending() {
		synchronized (tasks) {
			if (tasks.isEmpty()) {
				return false;
			}
			int type = tasks.get(tasks.size() - 1).getType();
			return type == CLOSE_MAIN_STREAM || type == CLOSE_SUB_STREAM;
		}
	}

	/**
	 * The close type follows currentStreamType, the stream taken to be open, not newStreamType.
	 */
	public void requestStop(){
		int type ;
		if(currentStreamType == MAIN_STREAM) {
			type = CLOSE_MAIN_STREAM;
		}else {
			type = CLOSE_SUB_STREAM;
		}
		synchronized(tasks) {
			if(tasks.size() == 0) {
				checkTaskList(type);
				requestProcessTask();
			}else {
				checkTaskList(type);
			}
		}
	}
	
	/**
	 * Posts this player as the ITaskReceiver with a null task. onTask ignores its argument and
	 * reads the tasks list instead.
	 */
	private void requestProcessTask(){
		taskCenter.postTask(null,this);
	}
	
	/**
	 * If play fails, the decoder stream is closed and its handle set to null, so init has to run
	 * again before this player can show video.
	 */
	public void attachPlayView(View view){
		synchronized(detachViewLock)
		{
			playView = view;
			boolean bRetValue = AVPlaySDK.play(m_hPlayHandle, (IPlayView)view, this);
			if (!bRetValue) {
				LogHelper.d("startRealPlay", "调用PlaySDK Play方法失败：" + itemIndex +"----"+view.toString(), 
						new Throwable().getStackTrace()[0]);
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				isAttachView = false;
			} else {
				isAttachView = true;
				LogHelper.d("startRealPlay", "关联View成功：" + itemIndex +"----"+view.toString(), 
						new Throwable().getStackTrace()[0]);
				android.util.Log.d("RealplayerManager","关联View成功："+itemIndex+"----"+view.toString());
			}
		}
	}
	
	/**
	 * isAttachView is cleared even when stop fails, so onData stops feeding the decoder either
	 * way. playView is logged here, so attachPlayView must have set it first.
	 */
	public void detachPlayView(){
		synchronized(detachViewLock)
		{
			Boolean nRet = AVPlaySDK.stop(m_hPlayHandle);
			isAttachView = false;

			if (nRet) {
				android.util.Log.d("RealplayerManager","解除View成功："+itemIndex+"----"+playView.toString());
			} else {
				android.util.Log.d("RealplayerManager","解除View失败："+itemIndex+"----"+playView.toString());
			}
		}
	}
	
	/**
	 * onTask calls this for open tasks. It sets PLAYING first, then gets the device's login handle
	 * and opens the live stream with this object as event, data and network listener. The listener
	 * is told the result unless the player is marked for deletion.
	 */
	public AV_HANDLE startRealPlay(int streamType){
		synchronized(state) {
			state = State.PLAYING;
		}
		Channel channel = playerItem.getChannel();
		Device device = deviceManager.getDeviceByID(channel.getdId());
		AV_IN_RealPlay refInParam = new AV_IN_RealPlay();
		// A negative channel number gives channel ID -1 and preview type -num-1. For example, num
		// -3 gives previewType 2, while num 4 gives 4 for both fields.
		refInParam.nChannelID = channel.getNum() >= 0 ? channel.getNum() : -1;//被接入设备内部实际通道号
		refInParam.nSubType = streamType;
		refInParam.playerEventListener = this;
		refInParam.dataListener = this;
		refInParam.netWorkListener = this;
		refInParam.previewNo = channel.getPreviewNo();
		refInParam.previewType = channel.getNum() >= 0 ? channel.getNum() : -channel.getNum()-1;
		
		android.util.Log.d("RealplayerManager","开始请求播放："+itemIndex);
		LoginHandle loginHandle = LoginHandleManager.instance().getLoginHandle(device);
		AV_HANDLE handle = loginHandle.getHandle();
		// A null handle means login failed. The login is released and the error code from its
		// login result is reported.
		if (handle == null) {
			LogHelper.d("startRealPlay", "----> 登录失败，" + "错误码：" 
					+ loginHandle.getLoginResult().emErrorCode, new Throwable().getStackTrace()[0]);
			loginHandle.release();
			synchronized(state) {
				state = State.CLOSED;
			}
			if(!isNeedDelete()) {
				playerEventListenr.onPlayResult(false, itemIndex, playerItem.getChannel(),loginHandle.getLoginResult().emErrorCode,false);
			}
			return null;
		} else {
			realPlayHandle = AVNetSDK.AV_RealPlay(handle, refInParam, null);
			if (realPlayHandle != null) {
				synchronized(state) {
					state = State.PLAYED;
					// currentStreamType records the type actually opened.
					currentStreamType = streamType;
				}
				if(!isNeedDelete()) {
					playerEventListenr.onPlayResult(true, itemIndex, playerItem.getChannel(),loginHandle.getLoginResult().emErrorCode, false);
				}
				android.util.Log.d("RealplayerManager","播放成功："+itemIndex);
			} else {
				loginHandle.release();
				synchronized(state) {
					state = State.CLOSED;
				}
				
				if(!isNeedDelete()) {
					playerEventListenr.onPlayResult(false, itemIndex, playerItem.getChannel(),loginHandle.getLoginResult().emErrorCode,false);
					android.util.Log.d("RealplayerManager","播放失败："+itemIndex+"失败原因:"+loginHandle.getLoginResult().emErrorCode);
				}
			}
		}
		// This is null when AV_RealPlay failed, because the field holds that call's result.
		return realPlayHandle;
	}
	
	/**
	 * When the state is already CLOSED, this does nothing and reports success. It never sets
	 * CLOSED itself; onTask does that after the call, whatever the result.
	 */
	public boolean stopRealPlay(){
		synchronized(state) {
			if(state == State.CLOSED) {
				android.util.Log.d("RealplayerManager","播放器处于停止状态，不需要再停止："+itemIndex);
				return true;
			}
		}
		LoginHandleManager.instance().release(playerItem.getChannel().getdId());
		android.util.Log.d("RealplayerManager","开始请求停止播放："+itemIndex);
		boolean bRet = AVNetSDK.AV_StopRealPlay(realPlayHandle);
		if (bRet) {
			android.util.Log.d("RealplayerManager","停止播放成功："+itemIndex);
		}else {
			android.util.Log.d("RealplayerManager","停止播放失败："+itemIndex);
		}
		return bRet;
	}
	
	public boolean snapShot(String strFileName)
	{
		return AVPlaySDK.snapPicture(m_hPlayHandle, strFileName, IMAGEQUALITY);//图片质量写死
	}
	
	public boolean openAudio(){
		return AVPlaySDK.openAudio(m_hPlayHandle);
	}
	
	public boolean closeAudio(){
		return AVPlaySDK.closeAudio(m_hPlayHandle);
	}
	
	/**
	 * Recording uses the network handle, so it needs a successful startRealPlay. The item's
	 * recording flag changes only when the SDK call succeeds, and the same holds in stopRecord.
	 */
	public boolean startRecord(String videoName){
		
		AV_IN_StartRecord inPara = new AV_IN_StartRecord();
		inPara.filePath = videoName;
		AV_OUT_StartRecord outPara = new AV_OUT_StartRecord();

		boolean bRet = AVNetSDK.AV_StartRecord(realPlayHandle, inPara, outPara);
		if (bRet) {
			getPlayerItem().setRecording(true);//设置录像状态
		}
		return bRet;
	}
	
	public boolean stopRecord(){

		boolean bRet = AVNetSDK.AV_StopRecord(realPlayHandle);
		if (bRet) {
			getPlayerItem().setRecording(false);//设置录像状态
		}
	  return bRet;
	}
	
	public void enableRender(boolean bRender)
	{
        AVPlaySDK.enableRender(m_hPlayHandle, bRender);
	}
	
	public void enableImageScale(boolean isScale)
	{
        AVPlaySDK.EnableImageScale(m_hPlayHandle, isScale);
	}
	
	/**
	 * These image calls pass straight to AVPlaySDK with the decoder handle, so they depend on init
	 * having succeeded.
	 */
	public void startEPTZ(){
		AVPlaySDK.startEPTZ(m_hPlayHandle);
	}
	
	public void translate(float x, float y){
			AVPlaySDK.translate(m_hPlayHandle, x, y);
	}
	
	public void scale(float scale){
			AVPlaySDK.scale(m_hPlayHandle, scale);
	}
	
	public void stopEPTZ(){
		AVPlaySDK.stopEPTZ(m_hPlayHandle);
	}
	
	public void setIdentity(){
		AVPlaySDK.setIdentity(m_hPlayHandle);
	}
	
	public float getScale()
	{
		return AVPlaySDK.getScale(m_hPlayHandle);
	}
	
	public float getTranslateX()
	{
		return AVPlaySDK.getTranslateX(m_hPlayHandle);
	}
	
	public float getTranslateY()
	{
		return AVPlaySDK.getTranslateY(m_hPlayHandle);
	}

	public AV_HANDLE getRealPlayHandle() {
		return realPlayHandle;
	}

	public void setRealPlayHandle(AV_HANDLE realPlayHandle) {
		this.realPlayHandle = realPlayHandle;
	}

	public View getPlayView() {
		return playView;
	}

	public IPlayerEventListenr getPlayerEventListenr() {
		return playerEventListenr;
	}

	public void setPlayerEventListenr(IPlayerEventListenr playerEventListenr) {
		this.playerEventListenr = playerEventListenr;
	}

	public void setPlayerItem(PlayerItem playerItem) {
		this.playerItem = playerItem;
	}
	
	/**
	 * Checked before each play-result callback, so a player being deleted reports nothing. onTask
	 * also checks it to decide on unInit.
	 */
	public boolean isNeedDelete() {
		return needDelete;
	}

	public void setNeedDelete(boolean needdelete) {
		this.needDelete = needdelete;
	}

	/**
	 * Network status changes are ignored.
	 */
	@Override
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,
			AV_HANDLE hLoginID, Object pUserParam) {
		
		return 0;
	}

	/**
	 * Runs tasks from the head of the list one at a time until the list is empty. Each task is
	 * read under the list lock but run outside it, so new requests can queue meanwhile, and it is
	 * removed only after it finishes. When the list empties, or when waitAllTaskFinshed has raised
	 * the flag, a player that is marked for deletion and still in the manager's delete list is
	 * uninitialised and removed from that list.
	 */
	@Override
	public void onTask(Task taskIn) {
		while(true) {
			Task task;
			synchronized(tasks) {
				if(tasks.size() == 0) {
					synchronized(this) {
						isWaitAllTaskFinished = false;
					}
					synchronized(RealplayerManager.instance().getDeletePlayers()) {
						if(isNeedDelete() && RealplayerManager.instance().getDeletePlayers().contains(this)) {
							this.unInit();
							RealplayerManager.instance().getDeletePlayers().remove(this);
							android.util.Log.d("RealplayerManager","成功删除通道："+itemIndex);
						}
					}
					return;
				}
				task = tasks.get(0);
			}
			synchronized(this) {
				if(isWaitAllTaskFinished) {
					isWaitAllTaskFinished = false;
					synchronized(RealplayerManager.instance().getDeletePlayers()) {
						if(isNeedDelete() && RealplayerManager.instance().getDeletePlayers().contains(this)) {
							this.unInit();
							RealplayerManager.instance().getDeletePlayers().remove(this);
							android.util.Log.d("RealplayerManager","成功删除通道："+itemIndex);
						}
					}
					// Continues without removing the head, so that task runs on the next pass once
					// the flag is clear.
					continue;
				}else {
					switch(task.getType()) {
					case OPEN_MAIN_STREAM:
						// A failed open detaches the view, so no further data goes to the decoder.
						if(this.startRealPlay(MAIN_STREAM) == null) {
							if(this.isAttachView()) {
								this.detachPlayView();
							}
						}
						break;
					case OPEN_SUB_STREAM:
						if(this.startRealPlay(SUB_STREAM) == null) {
							if(this.isAttachView()) {
								this.detachPlayView();
							}
						}
						break;
					case CLOSE_MAIN_STREAM:
					case CLOSE_SUB_STREAM:
						this.stopRealPlay();
						// CLOSED is set even if the stop call fails.
						synchronized(state) {
							state = State.CLOSED;
						}
						break;
					}
				}
			}
			// Guarded by isEmpty because cleanTask may have emptied the list while the task ran.
			synchronized(tasks) {
				if(!tasks.isEmpty()) {
					tasks.remove(0);
				}
			}
		}
	}
	
	@Override
	public int onData(AV_HANDLE hHandle, byte[] pBuf, int nOffset,
			int nBufLen, AV_MediaInfo mediaInfo, Object objUerParam) {
		// The shared lock keeps data input from overlapping attach or detach.
		synchronized(detachViewLock) {
			if(isAttachView) {
				synchronized(state) {
					//播放器已经处于停止状态时不输入数据
					if (state != State.CLOSED) {
						// Each buffer starts with a 32-byte header that is skipped. A 1056-byte
						// buffer passes 1024 bytes from offset 32, and buffers of 32 bytes or less
						// are dropped.
						int nAVDataLen = nBufLen - 32;
						if(nAVDataLen > 0){
							AVPlaySDK.inputData(m_hPlayHandle, pBuf, 32, nAVDataLen);
						}
					}
				}
			}
		}

		return 0;
	}

	@Override
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
		
	}

	@Override
	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {
		
	}

	@Override
	public void onFrameLost(AV_HANDLE hHandle) {
		
	}

	@Override
	public void onNotSupportedEncode(AV_HANDLE hHandle) {
		
	}

	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos,
			Object objUserParam) {
		
		return 0;
	}

	@Override
	public void onRecordInfo(Object playBackEvent, AV_Time startDemarcationTime,
			AV_Time endDemarcationTime, List<RecordFileInfo> lstRecordInfo) {
		
	}

	@Override
	public void playBackFinish(AV_HANDLE hHandle) {
		
	}

	/**
	 * Decoder resolution changes are forwarded with this player's index; the network-side
	 * resolution callback does nothing.
	 */
	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight) {
		if (playerEventListenr!=null) {
			playerEventListenr.onResolutionChange(itemIndex,nWidth, nHeight);
		}
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime, int nEndTime,
			int nCurTime) {
		// Stored so getCurPlayerTime can return it, then forwarded to the listener.
		curPlayerTime = nCurTime;
		if (playerEventListenr != null) {
			playerEventListenr.onPlayPosition(itemIndex,nStartTime, nEndTime, nCurTime);
		}
		return 0;
	}

	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		return 0;
	}

	@Override
	public int onPlayStatus(PlayEvent playEvent) {
		if (playerEventListenr != null) {
			playerEventListenr.onPlayStatus(playEvent,itemIndex);
		}
		return 0;
	}

	public int getNewStreamType() {
		return newStreamType;
	}

	public void setNewStreamType(int newStreamType) {
		this.newStreamType = newStreamType;
	}

	public int getCurrentStreamType() {
		return currentStreamType;
	}

	public void setCurrentStreamType(int currentStreamType) {
		this.currentStreamType = currentStreamType;
	}

	public boolean isAttachView() {
		synchronized(detachViewLock)
		{
			return isAttachView;
		}
	}
	public void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
	}
	
	public int getCurPlayerTime() {
		return curPlayerTime;
	}

	/**
	 * Network-side play events go to the same listener method that onPlayStatus uses for decoder
	 * status.
	 */
	@Override
	public void onPlayEvent(AV_HANDLE hHandle, PlayEvent playEvent) {
		if(playerEventListenr != null) {
			playerEventListenr.onPlayStatus(playEvent,itemIndex);
		}
	}


	
}

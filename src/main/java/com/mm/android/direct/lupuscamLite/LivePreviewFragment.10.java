package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.playback.CPlayBack;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.Group;
import com.mm.android.direct.db.GroupManager;
import com.mm.android.direct.db.MemoryChannel;
import com.mm.android.direct.db.MemoryChannelManager;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.LoginHandle;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.RealplayerManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewFragment extends Fragment implements IViewListener,
		IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener,
		IPlayerEventListenr,
		ILoginResultListener, DisconnectEventListener,
		MainActivity.OnExitListener, IAV_NotifyProcess {

	private Activity mActivity;

	/**
	 * Sixteen reusable view slots. Every page draws into the same slots, so a slot index is always
	 * below 16 even when the logical window index is higher.
	 */
	private Window_widget_module[] mWindowViews = new Window_widget_module[16];

	private ArrayList<Thread> mUpdateList = new ArrayList<Thread>();

	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();

	private DeviceManager deviceManager;

	private ChannelManager channelManager;

	private LoginHandleManager loginHandleManager;

	private RealplayerManager realplayerManager;

	private MemoryChannelManager memoryChannelManager;

	private Group mCurGroup;

	private List<Group> mGroupList = new ArrayList<Group>();

	private ImageView[] mTips;

	private ImageView[] mHorTips;

	private boolean mIsPortrait = true;

	private boolean mIsOpenDialog = false;

	private boolean mIsTalking = false;

	private boolean mSoundOn = false;

	private ImageView mMenuTalk;
	private ImageView menu_hor_talk;

	private AV_HANDLE mTalkDevice;

	private boolean mNeedDismiss = false;

	private boolean mIsFirst = true;
	private RelativeLayout mTitleLayout;

	private int mCurrentViewId = 0;
	private int mPTZStep = 5;

	private int mCurrentPage = 0;
	private int mTotalPages = 1;

	private Timer mTalkTimer;
	private TimerTask mTalkTimerTask;

	private int mFragmentMode = 0;

	private HashMap<Integer, Integer> mFavSelectMap = new HashMap<Integer, Integer>();

	/**
	 * Logical player windows, indexed by page * page size + slot, up to 256 in all.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256];
	private WindowMode mCurrentWindowMode = WindowMode.Four;
	private enum ActivityState {
		Pause, Resume
	}

	private enum WindowMode {
		CLOUDMODE, ONE, Four, Nine, SixTeen, NONE
	}

	private ActivityState mState;
	/**
	 * Lock object only. Reads and writes of mState go through it because player callbacks may
	 * check the state off the UI thread.
	 */
	private byte[] mStateFlg = new byte[1];

		/**
		 * 
		 * 关闭指定ID的那一路
		 * 
		 * */
		private void close(final int index, final int type) {

			// Index is used for both mWindows and mWindowViews, so it must be below 16. Type 111
			// only clears the label. Types 112, 114 and 117 put a reason in front of the current
			// label text. Nothing happens unless the window was playing, and any exception is only
			// printed.
			try {
				if (mWindows[index].isPlaySuccess()) {

					// The talk timer is stopped only when the closed window is the selected one
					// and its talk button is showing.
					if (index == mCurrentViewId && mIsTalking
							&& mWindowViews[index].surfaceTalk.getVisibility() == View.VISIBLE) {
						if (mTalkTimerTask != null) {
							mTalkTimerTask.cancel();
							mTalkTimerTask = null;
						}
						if (mTalkTimer != null) {
							mTalkTimer.cancel();
							mTalkTimer = null;
						}
					}

					mWindowViews[index].surfaceTalk
							.setImageResource(R.drawable.liveperview_talk);
					String text = "";
					switch (type) {
					case 111:
						mWindowViews[index].surfaceText.setText("");
						break;
					case 112:
						text = getString(R.string.dev_state_disconnected)
								+ " - "
								+ mWindowViews[index].surfaceText.getText()
										.toString();
						mWindowViews[index].surfaceText.setText(text);
						break;
					case 114:
						text = getString(R.string.common_msg_low_memory)
								+ " - "
								+ mWindowViews[index].surfaceText.getText()
										.toString();
						mWindowViews[index].surfaceText.setText(text);
						break;
					case 117:
						text = getString(R.string.player_resolution_not_supportd)
								+ " - "
								+ mWindowViews[index].surfaceText.getText()
										.toString();
						mWindowViews[index].surfaceText.setText(text);
						break;

					}
					// After 5 s the reason label is cleared, but only if the window has not
					// started playing again in the meantime.
					if (type != 111) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!mWindows[index].isPlaySuccess()) {
									if (mWindowViews[index] != null
											&& mWindowViews[index].surfaceText != null) {
										mWindowViews[index].surfaceText
												.setText("");
									}
								}
							}
						}, 5000);

					}

					realplayerManager.closeAudio(index);
					realplayerManager.removeOneChannel(index);

					mWindowViews[index].close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Covers only the 16 view slots, not all 256 windows.
		 */
		private void closeAll() {
			for (int i = 0; i < 16; i++) {
				close(i, 111);
			}
		}

		/**
		 * View updates are posted to the handler, but stopPlayPage runs at once on the calling
		 * thread, so it can finish before the views are cleared.
		 */
		private void closePrePager() {
			int pageSize = getShowWindowCount(mCurrentWindowMode);
			if (mCurrentWindowMode == WindowMode.ONE || mCurrentWindowMode == WindowMode.CLOUDMODE) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mWindowViews[mCurrentViewId].progressBar
								.setVisibility(View.GONE);
						mWindowViews[mCurrentViewId].surfaceText.setText("");
						mWindowViews[mCurrentViewId].close();
					}
				});
			} else {

				for(int i=0;i<pageSize;i++){
					final int index=i;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mWindowViews[index].progressBar
									.setVisibility(View.GONE);
							mWindowViews[index].surfaceText.setText("");
							mWindowViews[index].close();
						}
					});

				}
			}
			enableUnLockMenu(false);
			realplayerManager.stopPlayPage(pageSize, mCurrentPage);

		}

		/**
		 * Does nothing if the current window is not playing or a dialog is already open. The flag
		 * is cleared only when the dialog result comes back.
		 */
		private void openPoint() {
			if (mWindows[getCurrentIndex()] == null || !mWindows[getCurrentIndex()].isPlaySuccess()) {
				return ;
			}
			if (mIsOpenDialog) {
				return;
			}
			
			Intent i = new Intent();
			i.putExtra("type", 4);
			i.setClass(mActivity, DialogActivity.class);
			Fragment fgMonitor = this;
			fgMonitor.startActivityForResult(i, 119);
			mIsOpenDialog = true;

		}

		/**
		 * Scans all 256 windows and stores the current page size with the open channel ids.
		 * Nothing is saved when no window is open.
		 */
		private void saveAllPlayer() {
			if (realplayerManager.getWindowsNum() != 0) {

				MemoryChannel memoryChannel = new MemoryChannel();
				int splite = getShowWindowCount(mCurrentWindowMode);
				memoryChannel.setSplite(splite);
				List<Integer> channelIds = new ArrayList<Integer>();
				for (int i = 0; i < 256; i++) {
					if (realplayerManager.getPlayerItem(i) != null) {
						channelIds.add(getChannelLocalIdByIndex(i));
					}
				}
				memoryChannel.setChannelIds(channelIds);

				if (memoryChannelManager.getMemoryChannel() == null) {
					memoryChannelManager.addMemoryChannel(memoryChannel);
				} else {
					memoryChannelManager.upDateMemoryChannel(memoryChannel);
				}

			}
		}

		/** 保存分组 **/
		private void addGroup() {
			// Request code and dialog type are both ADD_GROUP, so the result can be routed back to
			// this fragment.
			if (!mIsOpenDialog) {

				Intent i = new Intent();
				i.putExtra("type", DialogActivity.ADD_GROUP);
				i.setClass(mActivity, DialogActivity.class);
				Fragment fgMonitor = this;
				fgMonitor.startActivityForResult(i, DialogActivity.ADD_GROUP);
				mIsOpenDialog = true;

			}
		}

		/**
		 * Type 2 adds the channels picked in mFavSelectMap, keyed by window index, to an existing
		 * group. Any other type adds a new group and takes the last one from getAllGroups as the
		 * new one. The outcome is posted as message 120 with the key "ret".
		 */
		private void saveGroup(Group group, int type) {
			boolean ret;
			if (type == 2) {
				for (int i = 0; i < 256; i++) {
					if (mFavSelectMap.containsKey(i)) {
						Channel channel = realplayerManager.getPlayerItem(i)
								.getChannel();
						int channelId = channel.getId();
						int devId = channel.getdId();
						String channelName = channel.getName();
						String devName = deviceManager.getDeviceByID(devId)
								.getDeviceName();
						String s = devName + "-" + channelName;
						group.getChannelMap().put(channelId, s);
					}
				}
				ret = GroupManager.instance().updateGroup(group);
			} else {
				ret = GroupManager.instance().addGroup(group);
				if (ret) {
					List<Group> groups = GroupManager.instance().getAllGroups();
					mCurGroup = groups.get(groups.size() - 1);
					mGroupList.add(mCurGroup);
					setFavMode(true);
				}
			}

			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();

			m.what = 120;

			b.putBoolean("ret", ret);
			m.setData(b);
			mHandler.sendMessage(m);

		}

		private void exit(boolean appExit) {
			// The layout must be saved before closeAll, because closing removes the channels that
			// saveAllPlayer reads.
			saveAllPlayer();
			stopTalk();
			closeAll();

			// Locked because onConnectStatus removes handles from this list on another thread.
			synchronized (mDeviceList) {
				for (int i = 0; i < mDeviceList.size(); ++i) {
					AVNetSDK.AV_Logout(mDeviceList.get(i));
				}
				mDeviceList.clear();
			}
			mActivity.setResult(Activity.RESULT_OK);
			UIUtility.waitUpdateExit(mUpdateList, mActivity);

		}

		/**
		 * The first resume may start push playback. Later resumes turn rendering and audio back on
		 * for the visible page only.
		 */
		@Override
		public void onResume() {

			mPTZStep = mActivity.getSharedPreferences("dss_config",
					Activity.MODE_PRIVATE).getInt("ptz", 5);

			if (!mIsFirst) {
				for (int i = getStartIndex(); i < getEndIndex(); i++) {
					if (mWindows[i].isPlaySuccess()) {
						realplayerManager.enableRender(i, true);
					}
				}

				if (mSoundOn && mWindows[getCurrentIndex()].isPlaySuccess()) {

					if(mWindows[getCurrentIndex()].getPlaybackPlayer()!=null){
						((CPlayBack)mWindows[getCurrentIndex()].getPlaybackPlayer()).openAudio();
					}else{
						realplayerManager.openAudio(getCurrentIndex());
					}
				}
			} else {

				// Modes 2 and 3 open push playback 1 s after the first resume.
				if (mFragmentMode == 3
						|| mFragmentMode == 2) {

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openPushRealPlay();
						}
					}, 1000);
				}

			}

			mIsFirst = false;
			// Clearing the background before setting it again forces a redraw. The same is done
			// again after 500 ms.
			mTitleLayout.setBackgroundResource(0);
			mTitleLayout.setBackgroundResource(R.drawable.title_bg);
			mTitleLayout.invalidate();

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mTitleLayout.setBackgroundResource(0);
					mTitleLayout.setBackgroundResource(R.drawable.title_bg);
					mTitleLayout.invalidate();

					Window_widget_module window_view = mWindowViews[mCurrentViewId];

				}
			}, 500);

			synchronized (mStateFlg) {
				mState = ActivityState.Resume;
			}

			if (mNeedDismiss) {
				dismissDialog();
				mNeedDismiss = false;
			}

			Bundle bundle = getArguments();
			if (bundle != null) {
				boolean vip = bundle.getBoolean("VIP", false);
				if (vip) {

					final int localChannelId = bundle.getInt("channelId", -1);
					try {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								playChannel(localChannelId);
							}
						}, 200);

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Keys are removed once used, so a later resume does not start the same
					// channels again.
					bundle.remove("VIP");
				}else{
					final ArrayList<Integer> channelIds=  bundle.getIntegerArrayList("gIds");
					if(channelIds!=null){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								playChannels(channelIds,0);
							}
						});
						bundle.remove("gIds");
					}
				}
			}

			Log.d("fragement", "onResume" + this);
			super.onResume();
		}

		/**
		 * Stops rendering and, if sound is on, audio for every playing window on the visible page.
		 */
		@Override
		public void onPause() {

			for (int i = getStartIndex(); i < getEndIndex(); i++) {
				if (mWindows[i].isPlaySuccess()) {
					realplayerManager.enableRender(i, false);
					if (mSoundOn) {
						realplayerManager.closeAudio(i);
						if(mWindows[getCurrentIndex(i)].getPlaybackPlayer()!=null){
							((CPlayBack)mWindows[getCurrentIndex(i)].getPlaybackPlayer()).closeAudio();
						}
					}
				}
			}

			synchronized (mStateFlg) {
				mState = ActivityState.Pause;
			}

			Log.d("fragement", "onPause" + this);
			super.onPause();
		}

		@Override
		public void onDestroy() {
			Log.d("fragement", "onDestroy");
			super.onDestroy();
		}

		/**
		 * Only offline events are handled. Talk stops only if the handle that went offline is the
		 * same object as the talk device. Always returns 0.
		 */
		@Override
		public int onConnectStatus(final AV_HANDLE hLoginID,
				final boolean bOnline, String strDevIp, int devPort,
				Object refUserParam) {
			if (!bOnline) {
				final AV_HANDLE hLoginIDtmp = hLoginID;
				synchronized (mDeviceList) {
					if (mDeviceList.contains(hLoginID)) {
						mDeviceList.remove(hLoginID);
					}
				}
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (mIsTalking && hLoginIDtmp == mTalkDevice) {
							mMenuTalk
									.setImageResource(R.drawable.menu_first_talkoff);
							menu_hor_talk.setSelected(false);
							stopTalk();
						}

					}
				});

			}
			return 0;
		}

		@Override
		public void onPlayEvent(AV_HANDLE hHandle, PlayEvent event) {
		}

		private void setCurrentTip(int selectItems) {
			if (mIsPortrait) {
				for (int i = 0; i < mTips.length; i++) {
					if (i == selectItems) {
						mTips[i].setBackgroundResource(R.drawable.liveperview_selected);
					} else {
						mTips[i].setBackgroundResource(R.drawable.liveperview_unselected);
					}
				}
			} else {
				for (int i = 0; i < mHorTips.length; i++) {
					if (i == selectItems) {
						mHorTips[i]
								.setBackgroundResource(R.drawable.liveperview_selected);
					} else {
						mHorTips[i]
								.setBackgroundResource(R.drawable.liveperview_unselected);
					}
				}
			}
		}

		/**
		 * Gives one entry per visible slot. Without multi-open, a slot with no player gets null so
		 * positions still line up. Example: 10 channels, Four mode, page 2 gives 10 - 8 = 2 views.
		 */
		private ArrayList<View> getShowViews(int totalChannels, boolean isMutiOpen) {
			ArrayList<View> views = new ArrayList<View>();
			if (mCurrentWindowMode == WindowMode.ONE || mCurrentWindowMode == WindowMode.CLOUDMODE) {
				if(isMutiOpen){
					startOpenAndGetView(views, this.mCurrentViewId);
				}else{
					if(realplayerManager.getRealPlayer(mCurrentPage)!=null){
						startOpenAndGetView(views, this.mCurrentViewId);
					}
				}
			} else {
				int total = getShowWindowCount(this.mCurrentWindowMode);
				int size = 0;
				if (totalChannels > this.mCurrentPage * total) {
					size = totalChannels - this.mCurrentPage * total;
				}
				if (size > total) {
					size = total;
				}

				for (int i = 0; i < size; i++) {
					if(isMutiOpen){
						startOpenAndGetView(views, i);
					}else{
						if(realplayerManager.getRealPlayer(getCurrentIndex(i))!=null){
							startOpenAndGetView(views, i);
						}else{
							views.add(null);
						}
					}
				}
			}
			return views;
		}

		/**
		 * Message 118 with arg1 set to the slot index asks the handler to show that slot as
		 * opening.
		 */
		private void startOpenAndGetView(ArrayList<View> views, int index) {
			if (views == null) {
				views = new ArrayList<View>();
			}
			Message startMsg = mHandler.obtainMessage();
			startMsg.what = 118;
			startMsg.arg1 = index;
			mHandler.sendMessage(startMsg);
			views.add(mWindowViews[index].surfaceView);
		}

		/**
		 * Example: Four mode, page 2 gives 8.
		 */
		public int getStartIndex() {
			return this.mCurrentPage * getShowWindowCount(mCurrentWindowMode);
		}

		/**
		 * Capped at 256, the size of mWindows.
		 */
		public int getEndIndex() {
			int total = getStartIndex()
					+ getShowWindowCount(mCurrentWindowMode);
			if (total >= 256) {
				total = 256;
			}
			return total;
		}

		/**
		 * In ONE or CLOUDMODE there is one window per page, so the page number is the window
		 * index. Example: Nine mode, page 1, slot 4 gives 13.
		 */
		public int getCurrentIndex() {
			if (mCurrentWindowMode == WindowMode.ONE || mCurrentWindowMode == WindowMode.CLOUDMODE) {
				return mCurrentPage;
			} else {
				return this.mCurrentPage
						* getShowWindowCount(mCurrentWindowMode)
						+ this.mCurrentViewId;
			}
		}

		/**
		 * In one-window mode the page number replaces the slot only when some window is open.
		 * Otherwise the argument is returned as is.
		 */
		public int getCurrentIndex(int windowIndex) {
			if (mCurrentWindowMode == WindowMode.ONE || mCurrentWindowMode == WindowMode.CLOUDMODE) {
				if (realplayerManager.getWindowsNum() != 0) {
					windowIndex = mCurrentPage;
				}
			} else {
				windowIndex += this.mCurrentPage
						* getShowWindowCount(mCurrentWindowMode);
			}
			return windowIndex;
		}

		/**
		 * Example: Four mode, window 13 gives slot 1.
		 */
		private int getViewIndexBywindowIndex(int index) {
			if (mCurrentWindowMode == WindowMode.ONE || mCurrentWindowMode == WindowMode.CLOUDMODE) {
				return mCurrentViewId;
			} else {
				return index % (getShowWindowCount(mCurrentWindowMode));
			}
		}

		/**
		 * Type 0 releases the login handle right after reading it. Returns null when either the
		 * device or the handle is missing.
		 */
		private AV_HANDLE getLoginHandleByIndex(int windowIndex, int type) {
			Device device = deviceManager.getDeviceByID(realplayerManager
					.getDeviceID(windowIndex));
			if (device != null) {
				LoginHandle loginHandle = loginHandleManager
						.getLoginHandle(device);

				if (loginHandle != null) {
					AV_HANDLE avHangle = loginHandle.getHandle();
					if (type == 0) {
						loginHandle.release();
					}
					return avHangle;
				}
				return null;
			} else {
				return null;
			}
		}

		/**
		 * Returns -1 when the current window has no player.
		 */
		private int getChannelNumByIndex() {
			return realplayerManager.getPlayerItem(getCurrentIndex()) == null ? -1
					: realplayerManager.getPlayerItem(getCurrentIndex())
							.getChannel().getNum();
		}

		private int getChannelLocalIdByIndex(int windowIndex) {
			return realplayerManager.getPlayerItem(windowIndex) == null ? -1
					: realplayerManager.getPlayerItem(windowIndex).getChannel()
							.getId();
		}

		/**
		 * Expects the channel and its device to exist. The label has the form device name, a dash,
		 * then channel name.
		 */
		private String getChannelText(int viewID) {
			Channel channel = channelManager.getChannelByID(
					getChannelLocalIdByIndex(getCurrentIndex(viewID)));
			Device device = DeviceManager.instance().getDeviceByID(
					channel.getdId());
			String textName = device.getDeviceName() + "-"
					+ channel.getName();
			return textName;
		}

		/**
		 * Shows as many page dots as there are pages, using the set that matches the current
		 * orientation.
		 */
		private void showTips() {
			if (mIsPortrait) {
				for (int i = 0; i < mTips.length; i++) {
					if (i < mTotalPages) {
						mTips[i].setVisibility(View.VISIBLE);
					} else {
						mTips[i].setVisibility(View.GONE);
					}
				}
			} else {
				for (int i = 0; i < mHorTips.length; i++) {
					if (i < mTotalPages) {
						mHorTips[i].setVisibility(View.VISIBLE);
					} else {
						mHorTips[i].setVisibility(View.GONE);
					}
				}
			}

		}

		private boolean isOneWindow() {
			return mCurrentWindowMode == WindowMode.ONE
					|| mCurrentWindowMode == WindowMode.CLOUDMODE;
		}

}

package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.Group;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.LoginHandle;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.PlayerItem;
import com.mm.android.manager.RealplayerManager;
import java.util.ArrayList;
import java.util.List;

public class LivePreviewFragment extends Fragment implements IViewListener, IAV_NetWorkListener,
		IAV_PlayerEventListener, ConnectStatusListener, IPlayerEventListenr, ILoginResultListener, DisconnectEventListener,
		MainActivity.OnExitListener, IAV_NotifyProcess{
	public static LivePreviewFragment instance = null;
	private MsgHelper mHelper;
	private RealplayerManager realplayerManager;
	private LoginHandleManager loginHandleManager;
	private DeviceManager deviceManager;

	private AbsoluteLayout mScreenWallLayout;
	private LinearLayout mTipsSwitch;
	private LinearLayout mHorTipsSwitch;
	private Activity mActivity;
	private int mPreviewParentHeight;
	private int mPreviewParentWidth;
	private ImageView mMenuTalk;
	private TextView mCurrentPageText;
	private TextView mHorCurrentPageText;
	private AlarmPopWindow mAlarmPopwindow;
	private ProgressDialog mProgressDialog = null;

	private PopupWindow mPopupWindow;
	private ImageView mFlingView;
	private ImageView mMemorySwitch;
	private Group mCurGroup;
	/**
	 * Window slots are indexed across all pages, while only 16 views are reused per page.
	 * playChannels calls init() on all 256 slots, so every slot must already hold an object.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256];
	private Window_widget_module[] mWindowViews = new Window_widget_module[16];
	private boolean mIsPortrait = true;
	private boolean mIsOpenDialog = false;

	private boolean mIsTalking = false;
	private boolean mSoundOn = false;
	private boolean mIsPlayback = false;
	private AV_HANDLE mTalkDevice;
	private int mCurrentViewId = 0;
	private int mThreadIndex = 0;

	private int mTalkDeviceId = -1;
	private int mCurrentPage = 0;
	private int mTotalPages = 1;
	private ImageView menu_hor_talk;
	private WindowMode mCurrentWindowMode = WindowMode.Four;

	/**
	 * Shows a PTZ gesture hint over the current window's surface. Types 0 to 10 pick the icon and
	 * position; other values show nothing new. Arrows sit 32 px in from the surface edge.
	 */
	private void showFlingIcon(int type) {

		int nOffset = 32;
		int nReduceX;
		int nEnlargeX;
		int[] location = new int[2];
		View view = mWindowViews[mCurrentViewId].surfaceBack;
		view.getLocationOnScreen(location);
		// The icon size falls back to 90 when the view is not yet measured (0) or is larger.
		// Example: a surface at y=200 with height 600 puts the "down" icon at 200+600-90-32 = 678.
		int nImgX = mFlingView.getMeasuredWidth();
		if (nImgX == 0 || nImgX > 90)
			nImgX = 90;
		switch (type) {
		case 0: // up
			mFlingView.setImageResource(R.drawable.ptz_up_h);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER, 0,
					location[1] + nOffset);
			break;

		case 1: // down
			mFlingView.setImageResource(R.drawable.ptz_down_h);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER, 0,
					location[1] + view.getHeight() - nImgX - nOffset);
			break;

		case 2: // left
			mFlingView.setImageResource(R.drawable.ptz_left_h);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT,
					nOffset, location[1] + view.getHeight() / 2 - nImgX / 2);
			break;

		case 3: // right
			mFlingView.setImageResource(R.drawable.ptz_right_h);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT,
					nOffset, location[1] + view.getHeight() / 2 - nImgX / 2);
			break;

		case 4: // left up
			mFlingView.setImageResource(R.drawable.ptz_leftup_h);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT,
					nOffset, location[1] + nOffset);
			break;

		case 5: // right up
			mFlingView.setImageResource(R.drawable.ptz_rightup_h);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT,
					nOffset, location[1] + nOffset);
			break;

		case 6: // left down
			mFlingView.setImageResource(R.drawable.ptz_leftdown_h);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT,
					nOffset, location[1] + view.getHeight() - nImgX - nOffset);
			break;

		case 7: // right down
			mFlingView.setImageResource(R.drawable.ptz_rightdown_h);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT,
					nOffset, location[1] + view.getHeight() - nImgX - nOffset);
			break;

		case 8: // reduce
			mFlingView.setImageResource(R.drawable.ptz_gesture_reduce);
			Bitmap bitReduce = BitmapFactory.decodeResource(getResources(),
					R.drawable.ptz_gesture_reduce);
			nReduceX = bitReduce.getHeight();
			bitReduce.recycle();
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER, 0,
					location[1] + view.getHeight() / 2 - nReduceX / 2);
			break;

		case 9: // enlarge
			mFlingView.setImageResource(R.drawable.ptz_gesture_enlarge);
			Bitmap bitEnlarge = BitmapFactory.decodeResource(getResources(),
					R.drawable.ptz_gesture_reduce);
			nEnlargeX = bitEnlarge.getHeight();
			bitEnlarge.recycle();
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER, 0,
					location[1] + view.getHeight() / 2 - nEnlargeX / 2);
			break;

		case 10: // arrow
			mFlingView.setImageResource(R.drawable.ptz_arrow);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, 0,
					location[1]);
			break;
		default:
			break;
		}

		// The popup is hidden 500 ms after it is shown, for every type including unknown ones.
		// This is skipped once the activity is finishing.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mActivity.isFinishing()) {
					mPopupWindow.dismiss();
				}
			}
		}, 500);
	}

	/**
	 * Moves a 0-100 value by 10 and clamps it. Example: 95 up gives 100, and 5 down gives 0.
	 */
	private int getProgress(int orgProgress, boolean isAdd) {
		int progress;
		if (isAdd) {
			progress = orgProgress + 10;
		} else {
			progress = orgProgress - 10;
		}
		if (progress > 100)
			progress = 100;
		if (progress < 0)
			progress = 0;

		return progress;
	}

	/**
	 * The screen size must be refreshed for the new orientation before getSurfaceSize and the
	 * layout params use it. changeWindow then lays the windows out again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		clearCloudView();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			clearControlView();
			mIsPortrait = false;
			mActivity
					.getWindow()
					.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWidthScreen();

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mIsPortrait = true;
			mActivity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getHeightScreen();
		}
		// The alarm popup is closed and dropped rather than moved to the new layout.
		if (mAlarmPopwindow != null) {
			mAlarmPopwindow.dismiss();
			mAlarmPopwindow = null;
		}

		getSurfaceSize();
		mScreenWallLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				mPreviewParentWidth, mPreviewParentHeight));
		changeWindow(true);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.d("fragement", "onActivityResult");
		mIsOpenDialog = false;
		// Rendering is switched back on for windows on the current page that were playing when
		// another activity was opened.
		for (int i = getStartIndex(); i < getEndIndex(); i++) {
			if (mWindows[i].isPlaySuccess()) {
				realplayerManager.enableRender(i, true);
				Log.d("RealplayerManager", "重新唤醒显示线程");
			}
		}
		// For 101, RESULT_OK carries one "channelId" (-1 if absent) and RESULT_FIRST_USER carries
		// a list under "gIds". Both branches read data directly, so the caller must return an
		// intent.
		if (requestCode == 101 && resultCode != Activity.RESULT_CANCELED) {

			// Single Channel
			if (resultCode == Activity.RESULT_OK) {
				int localChannelId = data
						.getIntExtra("channelId", -1);
				playChannel(localChannelId);
			}

			// Multiple Channel
			else if (resultCode == Activity.RESULT_FIRST_USER) {
				ArrayList<Integer> channelIds = data
						.getIntegerArrayListExtra("gIds");
				playChannels(channelIds, 0);
			}
		}
		// add group
		else if (requestCode == DialogActivity.ADD_GROUP
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String groupName = data.getStringExtra("groupName");
				if (groupName != null) {
					mCurGroup = new Group();
					mCurGroup.setGroupName(groupName);
					saveGroup(mCurGroup, 1);
				}
			}
		}
		// move the PTZ camera to the chosen point
		else if (requestCode == 119
				&& resultCode == Activity.RESULT_OK) {
			// The PTZ command is sent only when the current window is playing. The chosen point
			// goes in nParam2 and defaults to 0.
			int point = data.getIntExtra("point", 0);
			if (mWindows[getCurrentIndex()] != null
					&& mWindows[getCurrentIndex()].isPlaySuccess()) {
				AV_IN_PTZ pInParam = new AV_IN_PTZ();
				pInParam.nChannelID = getChannelNumByIndex();
				pInParam.nType = 16;
				pInParam.nParam1 = 0;
				pInParam.nParam2 = point;
				pInParam.nParam3 = 0;
				pInParam.bStop = false;

				AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
				AVNetSDK.AV_ControlPTZ(
						getLoginHandleByIndex(getCurrentIndex(),0), pInParam, pOutParam);
			}
		}
		// start talking with the chosen device
		else if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
			// The dialog cannot be cancelled. The worker thread dismisses it on both success and
			// failure.
			mProgressDialog = ProgressDialog.show(mActivity,
					getString(R.string.common_msg_wait),
					getString(R.string.common_msg_connecting));
			mProgressDialog.setCancelable(false);
			closeAudio();
			final int deviceId = data.getIntExtra("talkId", -1);
			new Thread("LivePreviewThread_" + (++mThreadIndex)) {
				@Override
				public void run() {
					Device device = deviceManager.getDeviceByID(deviceId);
					final LoginHandle loginHandle = loginHandleManager
							.getLoginHandle(device);
					AV_HANDLE loginId = loginHandle.getHandle();
					// A null handle means login failed. Message 105 carries the resource id of the
					// error text.
					if (loginId == null) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = 105;
						b.putInt("resId",
								mHelper.getMsg(loginHandle.getLoginResult().emErrorCode));
						m.setData(b);
						mHandler.sendMessage(m);
						dismissDialog();

					} else {
						// Any running talk is stopped first, so at most one talk session is
						// active. On failure the login handle is released and the talk icons are
						// reset.
						if (mIsTalking) {
							stopTalk();
						}
						if (!startTalk(loginId)) {
							loginHandle.release();
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mWindowViews[getCurrentIndex()].surfaceTalk
											.setImageResource(R.drawable.liveperview_talk);
									if (mMenuTalk != null) {
										mMenuTalk
												.setImageResource(R.drawable.menu_first_talkoff);
										menu_hor_talk.setSelected(false);
									}

								}
							});

						} else {
							mTalkDevice = loginId;
							mTalkDeviceId = deviceId;
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mMenuTalk != null) {
										mMenuTalk
												.setImageResource(R.drawable.menu_first_talkon);
										menu_hor_talk.setSelected(true);
									}
								}
							});

						}
						dismissDialog();
					}
				}
			}.start();
		}
	}

	/**
	 * 设置提示信息
	 */
	private void setPageTips() {
		// Dots are shown up to 8 pages in portrait and 5 in landscape. Above that a text counter
		// is shown. Example: page index 2 of 12 shows "3/12".
		if (mIsPortrait) {
			if (mTotalPages > 8) {
				String text = (mCurrentPage + 1) + "/" + mTotalPages;
				mCurrentPageText.setText(text);
				mTipsSwitch.setVisibility(View.GONE);
				mCurrentPageText.setVisibility(View.VISIBLE);
			} else {
				mTipsSwitch.setVisibility(View.VISIBLE);
				mCurrentPageText.setVisibility(View.GONE);
				setCurrentTip(mCurrentPage);
				showTips();
			}
		} else {
			if (mTotalPages > 5) {
				String text = (mCurrentPage + 1) + "/" + mTotalPages;
				mHorCurrentPageText.setText(text);
				mHorTipsSwitch.setVisibility(View.GONE);
				mHorCurrentPageText.setVisibility(View.VISIBLE);
			} else {
				mHorTipsSwitch.setVisibility(View.VISIBLE);
				mHorCurrentPageText.setVisibility(View.GONE);
				setCurrentTip(mCurrentPage);
				showTips();
			}
		}

	}

	/**
	 * 播放多个通道
	 * 
	 * @param Ids
	 *            通道或者组ID
	 */
	private void playChannels(final List<Integer> Ids, int type) {
		// An empty list returns before any state is changed.
		final int openLen = Ids.size();
		if (openLen == 0)
			return;
		clearControlView();
		mCurrentPage = 0;
		final int split = getShowWindowCount(mCurrentWindowMode);
		// Pages are rounded up. Example: 10 channels at 4 per page gives 2, plus 1 for the
		// remainder, so 3.
		mTotalPages = openLen / split;
		if (openLen % split > 0) {
			mTotalPages++;
		}

		for (int i = 0; i < 256; i++) {
			mWindows[i].init();
		}

		// View reset runs later on the handler, while player setup continues on this thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				setPageTips();
				for (int i = 0; i < split; i++) {
					mWindowViews[i].surfaceText.setText("");
					mWindowViews[i].close();
				}
				mMemorySwitch.setImageResource(R.drawable.menu_closeall);
			}

		});
		final ArrayList<View> views = getShowViews(openLen, true);
		ArrayList<PlayerItem> playerItems = new ArrayList<PlayerItem>();
		// Channels missing from the store are skipped, so there can be fewer items than Ids. The
		// views are still sized from openLen.
		for (int i = 0; i < openLen; i++) {
			Channel channel = ChannelManager.instance().getChannelByID(
					Ids.get(i));
			if (channel != null) {
				channel.setStreamType(deviceManager.getDeviceByID(channel.getdId()).getPreviewType());
			playerItems.add(new PlayerItem(channel));
			}
		}
		realplayerManager.initPlayerItems(playerItems);
		realplayerManager.startPlayPage(split, 0 ,views);
	}

	/**
	 * 播放通道
	 * 
	 * @param localChannelId
	 *            本地通道ID
	 */
	private void playChannel(final int localChannelId) {
		// Runs off the UI thread. A channel already playing in the current window is stopped
		// first, and its recording is stopped on the UI thread.
		new Thread("LivePreviewThread_" + (++mThreadIndex)) {
			@Override
			public void run() {
				try {

					final int currentIndex = getCurrentIndex();
					if (mWindows[currentIndex].isPlaySuccess()) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopRecord(currentIndex);
							}
						});
						realplayerManager.closeAudio(currentIndex);
						realplayerManager.stopOneChannel(currentIndex);
						mWindows[getCurrentIndex()].setPlaySuccess(false);
					}
				
					ArrayList<View> views = new ArrayList<View>();
					startOpenAndGetView(views, mCurrentViewId);

					Channel channel = ChannelManager.instance()
							.getChannelByID(localChannelId);

					// A deleted channel shows a message in the window, and the message is cleared
					// 5 s later.
					if (channel == null) {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mWindowViews[mCurrentViewId].surfaceText
										.setText("");
							}
						}, 5000);
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						msg.what = 121;
						b.putInt("num", currentIndex);
						b.putString("text",
								getString(R.string.dev_msg_has_deleted));
						msg.setData(b);
						mHandler.sendMessage(msg);
						return;
					}
					
					int split = getShowWindowCount(mCurrentWindowMode);
					int streamType;
					// In 9- and 16-window layouts the player is forced to stream type 1. Otherwise
					// it uses the device preview type. The channel itself always gets the device
					// preview type.
					if (split == 16 || split == 9) {
						streamType = 1;
					} else {
						streamType = deviceManager.getDeviceByID(
								channel.getdId()).getPreviewType();
					}
					channel.setStreamType(deviceManager.getDeviceByID(channel.getdId()).getPreviewType());
					PlayerItem playerItem = new PlayerItem(channel);
					realplayerManager.addPlayerItem(playerItem, currentIndex);
					realplayerManager.getRealPlayer(currentIndex).setNewStreamType(streamType);
					realplayerManager.playOneChannel(currentIndex , views.get(0));
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mMemorySwitch.setImageResource(R.drawable.menu_closeall);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					dismissDialog();
				}
			}
		}.start();

	}

	/**
	 * @param num
	 *            关闭窗口
	 * @param type
	 *            关闭原因
	 */
	private void closeOneWindow(final int num, int type) {
		// The view index is resolved before teardown, because the label it points at is read
		// afterwards. A window with no player item is left untouched.
		final int viewIndex = getViewIndexBywindowIndex(num);
		PlayerItem playerItem = realplayerManager.getPlayerItem(num);
		if (playerItem == null) {
			return;
		}
		Channel channel = playerItem.getChannel();
		Device device = DeviceManager.instance().getDeviceByID(channel.getdId());
		
		String textName = device.getDeviceName() + "-" + channel.getName();
		// Teardown order: live audio, playback audio, talk, recording, playback, then the player
		// slot and window state.
		realplayerManager.closeAudio(num);
		if (mIsPlayback && mSoundOn && (mWindows[num].getPlaybackPlayer() != null)) {
			AVNetSDK.AV_CloseAudio(mWindows[num].getPlaybackPlayer());
		}
		int talkChannelId = realplayerManager.getTalkIndex();
		// The talk index is compared against the window index, not the view index.
		if (num == talkChannelId) {
			stopTalk();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mMenuTalk.setImageResource(R.drawable.menu_first_talkoff);
					menu_hor_talk.setSelected(false);
				}
			});
		}
		if (realplayerManager.isRecording(num)) {
			realplayerManager.stopRecord(num);
		}
		if (mIsPlayback && mWindows[num].getPlaybackPlayer() != null) {
			mIsPlayback = false;
			AVNetSDK.AV_StopPlayBack(mWindows[num].getPlaybackPlayer());
		}
		realplayerManager.removeOneChannel(num);
		mWindows[num].init();

		String text = "";
		// 112, 114 and 117 prefix the window's current label. 124 uses "device-channel". Unknown
		// types send an empty text but still schedule the 5 s clear.
		switch (type) {
		case 111:
			text = "";
			break;
		case 112:
			text = getString(R.string.dev_state_disconnected)
					+ " - "
					+ mWindowViews[viewIndex].surfaceText.getText()
							.toString();
			break;
		case 114:

			text = getString(R.string.common_msg_low_memory)
					+ " - "
					+ mWindowViews[viewIndex].surfaceText.getText()
							.toString();

			break;
		case 117:
			text = getString(R.string.player_resolution_not_supportd) +" - "+ mWindowViews[viewIndex].surfaceText.getText()
					.toString();
			break;
		case 124:
			text = getString(R.string.common_msg_no_permission) + " - " + textName;
			break;
		case 125:
			text = getString(R.string.dev_msg_has_deleted);
			break;

		default:
			break;
		}
		if (type != 111) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mWindowViews[viewIndex].surfaceText.setText("");
				}
			}, 5000);
		}

		// Message 121 is sent for every type, including 111 with empty text.
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		msg.what = 121;
		b.putInt("num", num);
		b.putString("text", text);
		msg.setData(b);
		mHandler.sendMessage(msg);

	}

}

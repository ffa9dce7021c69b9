package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.RealplayerManager;
import java.util.ArrayList;

/**
 * Live preview screen with a grid of video windows, plus portrait and landscape menus for
 * recording, snapshots, playback, audio, talk, PTZ and lighting.
 */
public class LivePreviewFragment extends Fragment implements IViewListener, IAV_NetWorkListener,
		IAV_PlayerEventListener, ConnectStatusListener, IPlayerEventListenr, ILoginResultListener,
		DisconnectEventListener, MainActivity.OnExitListener, IAV_NotifyProcess {

	private Activity mActivity;
	private RealplayerManager realplayerManager;
	private MsgHelper mHelper;
	private ProgressDialog mProgressDialog = null;
	private LoginHandleManager loginHandleManager;

	private View mRootView;
	private View mContralView;
	private AbsoluteLayout mScreenWallLayout;
	private RelativeLayout mWidthScreenLayout;

	private PopupWindow mPTZView;
	private PopupWindow mMenuSecondFavorite;
	private View mMenuSecondFlashlight;
	private FlashPopWindow mFlashPopWindow;
	private View mMenuSecondStream;
	private View mMenuSecondColor;

	/**
	 * mWindows is indexed by getCurrentIndex(); the on-screen slots in mWindowViews are indexed by
	 * mCurrentViewId.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256];
	private Window_widget_module[] mWindowViews = new Window_widget_module[16];
	private ImageView mCurrentMenuView;
	private ImageView mMenuAlarm;
	private ImageView mMenuCloud;
	private ImageView mMenuColor;
	private ImageView mMenuFlashLight;
	private ImageView mMenuEPTZ;
	private ImageView mMenuPlayback;
	private ImageView mMenuRecord;
	private ImageView mMenuSnap;
	private ImageView mMenuStream;
	private ImageView mMenuTalk;
	private ImageView mMenuUnlock;
	private ImageView mMenuSound;
	private ImageView mMenuHorCloud;

	private boolean mIsOpenDialog = false;
	private boolean mSoundOn = false;
	private boolean mHorIsShowSecondMenu = false;
	private boolean mIsPlayback = false;
	private int mCurrentViewId = 0;
	private RelativeLayout mHeightScreenMenu;
	private RelativeLayout mWidthScreenMenu;
	private LinearLayout mWidthMenu;
	private LinearLayout mHorCloudFunctionyout;

	private int mThreadIndex = 0;
	private ImageView menu_hor_record;
	private ImageView menu_hor_talk;
	private ImageView menu_hor_EPTZ;
	private ImageView menu_hor_sound;
	private ImageView menu_hor_favorite;
	private ImageView menu_hor_windowMode;

	public static LivePreviewFragment instance = null;
	private View rightLine;
	private View leftLine;
	private Animation mAnimation;
	private WindowMode mCurrentWindowMode = WindowMode.Four;

	private class EPTZClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The portrait and landscape EPTZ buttons share this listener, which picks the handler
			// by current orientation.
			if (mIsPortrait) {
				EPTZPortraitFunction(v);
			} else {
				EPTZHorFunction(v);
			}
		}

	}

	private enum MenuMode {
		NORMAL,
		PLAYBACK_WINDOW,
		PLAYBACK_OTHER_WINDOW,
		PUSH_WINDOW
	}

	private enum WindowMode {
		CLOUDMODE,
		ONE,
		Four,
		Nine,
		SixTeen,
		NONE
	}

	/**
	 * 初始化控件
	 */
	private void InitMenu(View view) {
		// bringToFront keeps the portrait menu drawn above the video layouts.
		mHeightScreenMenu = (RelativeLayout) view.findViewById(R.id.menu_layout);
		mHeightScreenMenu.bringToFront();
		mMenuRecord = (ImageView) view.findViewById(R.id.menu_record);
		mMenuRecord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				recordFunction();
			}
		});
		mMenuSnap = (ImageView) view.findViewById(R.id.menu_capture);
		mMenuSnap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				snapShotFunction();
			}
		});

		mMenuPlayback = (ImageView) view.findViewById(R.id.menu_playback);
		// Playback toggle for the selected window. A tap is ignored while mIsOpenDialog is set, so
		// a second tap cannot start another connect while one is in progress.
		mMenuPlayback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mIsOpenDialog) {
					return;
				}
				stopEPTZ();
				// The window index and view slot are captured as finals here, so a selection
				// change during the worker thread cannot redirect it to another window.
				final int index = getCurrentIndex();
				if (mCurrentMenuView == v) {
					clearPreMenuIcon();
					showSecondHomePanel();
				}
				final int viewIndex = mCurrentViewId;
				final ArrayList<View> views = new ArrayList<View>();
				// mIsPlayback is flipped on the UI thread before the worker starts. This means the
				// next tap already takes the opposite branch.
				if (mIsPlayback) {
					if (mWindows[index].getPlaybackPlayer() == null) {
						return;
					}
					mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.common_msg_wait),
							getString(R.string.common_msg_connecting));
					mProgressDialog.setCancelable(false);
					mIsOpenDialog = true;
					mIsPlayback = false;
					String s = "LivePreviewThread_" + ++mThreadIndex;
					final Thread thread = new Thread(s) {
						// Leaving playback: the login handle is released and the playback player
						// stopped and cleared before live view is reopened. Only then is the slot
						// free for playOneChannel.
						public void run() {
							loginHandleManager.release(realplayerManager.getDeviceID(index));
							AVNetSDK.AV_StopPlayBack(mWindows[index].getPlaybackPlayer());
							mWindows[index].setPlaybackPlayer(null);

							// Menu state and selection are views, so they are reset on the UI
							// thread rather than from this worker.
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									enableMenu(MenuMode.NORMAL);
									v.setSelected(false);
								}
							});
							Log.d("RealplayerManager", "重新打开监视");
							startOpenAndGetView(views, viewIndex);
							// views.get(0) needs startOpenAndGetView to have added at least one
							// view; an empty list throws IndexOutOfBoundsException.
							realplayerManager.playOneChannel(index, views.get(0));

						}
					};
					thread.start();
				} else {
					// Playback is entered only from a window whose live play succeeded; otherwise
					// the tap does nothing.
					if (mWindows[index].isPlaySuccess()) {
						mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.common_msg_wait),
								getString(R.string.common_msg_connecting));
						mProgressDialog.setCancelable(false);
						mIsOpenDialog = true;
						mIsPlayback = true;
						clearPreMenuIcon();
						exitCloudMode();
						showSecondHomePanel();
						enableMenu(MenuMode.PLAYBACK_WINDOW);
						// The title is read here on the UI thread, because the worker must not
						// touch views.
						final String textName = mWindowViews[mCurrentViewId].surfaceText.getText().toString();
						// Live streaming and audio for this channel stop before requestPlayback,
						// so the window is not fed by both sources.
						realplayerManager.stopOneChannel(getCurrentIndex());
						v.setSelected(true);
						mCurrentMenuView = (ImageView) v;
						if (mSoundOn) {
							realplayerManager.closeAudio(index);
						}
						mWindowViews[mCurrentViewId].setIconMode(AppDefine.CENTER_ICON_MODE.PROGRESSBAR);
						Message startMsg = mHandler.obtainMessage();
						// Message 118 carries the view slot in arg1 for mHandler.
						startMsg.what = 118;
						startMsg.arg1 = viewIndex;
						mHandler.sendMessage(startMsg);
						// The counter gives each worker thread a distinct name.
						String s = "LivePreviewThread_" + ++mThreadIndex;
						Thread thread = new Thread(s) {
							public void run() {
								requestPlayback(index, textName);
								dismissDialog();
								mIsOpenDialog = false;
							}
						};
						thread.start();
					}
				}
			}
		});

		mMenuCloud = (ImageView) view.findViewById(R.id.menu_cloud);
		mMenuCloud.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cloudPortraitFunction(v);

			}
		});
		mMenuStream = (ImageView) view.findViewById(R.id.menu_stream);
		mMenuStream.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the already selected menu closes it. Another menu opens only when the
				// current window is playing.
				if (mCurrentMenuView == v) {
					clearPreMenuIcon();
					showSecondHomePanel();
				} else {
					if (mWindows[getCurrentIndex()].isPlaySuccess()) {
						clearPreMenuIcon();
						stopEPTZ();
						exitCloudMode();
						v.setSelected(true);
						mCurrentMenuView = (ImageView) v;
						mMenuSecondStream.setVisibility(View.VISIBLE);
						mMenuSecondStream.startAnimation(mAnimation);
					}
				}
			}
		});
		mMenuAlarm = (ImageView) view.findViewById(R.id.menu_alarm);
		mMenuAlarm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAlarmOutFuntion(v);
			}
		});
		mMenuUnlock = (ImageView) view.findViewById(R.id.menu_unlock);

		// Only the exact string "false" hides the unlock button; any other value leaves it
		// visible.
		if (OEMConfig.instance().getEnableVTO().equals("false")){
			mMenuUnlock.setVisibility(View.GONE);
		}

		// Unlock starts disabled and must be enabled before use.
		enableUnLockMenu(false);
		mMenuUnlock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openDoor(v);
			}
		});

		mMenuSound = (ImageView) view.findViewById(R.id.menu_sound);

		mMenuSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAudioFunction();
			}
		});
		mMenuTalk = (ImageView) view.findViewById(R.id.menu_talk);
		mMenuTalk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAudioTalk();
			}
		});
		mMenuTalk.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				openTalkList();
				// Returning false leaves the long press unconsumed, so on release the click
				// listener's onAudioTalk also runs after openTalkList.
				return false;
			}
		});
		mMenuEPTZ = (ImageView) view.findViewById(R.id.menu_eptz);
		mMenuEPTZ.setOnClickListener(new EPTZClickListener());

		mMenuFlashLight = (ImageView) view.findViewById(R.id.menu_flash);
		mMenuFlashLight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentMenuView == v) {
					clearPreMenuIcon();
					showSecondHomePanel();
				} else {
					// The flash and color panels also need a channel number other than -1 for the
					// current window.
					if (mWindows[getCurrentIndex()].isPlaySuccess() && getChannelNumByIndex() != -1) {
						clearPreMenuIcon();
						stopEPTZ();
						exitCloudMode();
						v.setSelected(true);
						mCurrentMenuView = (ImageView) v;
						mMenuSecondFlashlight.setVisibility(View.VISIBLE);
						mMenuSecondFlashlight.startAnimation(mAnimation);
						// A new FlashPopWindow is built on each open. Its dismiss callback clears
						// the menu selection, just as a second tap would.
						mFlashPopWindow = new FlashPopWindow(mActivity, mHelper, getLoginHandleByIndex(getCurrentIndex(), 0),
								mMenuSecondFlashlight, mScreenWallLayout, mContralView);
						mFlashPopWindow.setOnDismissLinstener(new FlashPopWindow.DismissListener() {

							@Override
							public void OnDismiss() {
								clearPreMenuIcon();
								showSecondHomePanel();
							}
						});
						mFlashPopWindow.showPopWindow();
					}
				}
			}
		});

		mMenuColor = (ImageView) view.findViewById(R.id.menu_color);
		mMenuColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentMenuView == v) {
					clearPreMenuIcon();
					showSecondHomePanel();
				} else {
					if (mWindows[getCurrentIndex()].isPlaySuccess() && getChannelNumByIndex() != -1) {
						clearPreMenuIcon();
						stopEPTZ();
						exitCloudMode();
						v.setSelected(true);
						mCurrentMenuView = (ImageView) v;
						getColorState();
						mMenuSecondColor.setVisibility(View.VISIBLE);
						mMenuSecondColor.startAnimation(mAnimation);
					}
				}
			}
		});
		mWidthScreenLayout = (RelativeLayout) view.findViewById(R.id.preview_landscape);
		mWidthScreenMenu = (RelativeLayout) view.findViewById(R.id.preview32_landscape);
		mWidthMenu = (LinearLayout) view.findViewById(R.id.preview32_land_menu);
		mHorCloudFunctionyout = (LinearLayout) view.findViewById(R.id.menu_hor_layout_cloud);
		final ImageView menuHorCapture = (ImageView) view.findViewById(R.id.menu_hor_capture);
		menuHorCapture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				snapShotFunction();
				// Each landscape action restarts the auto-hide timer, so the menu stays up while
				// in use.
				resetHideHorMenu();
			}
		});

		menu_hor_windowMode = (ImageView) view.findViewById(R.id.menu_hor_window_mode);
		menu_hor_windowMode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mMenuHorCloud.setSelected(false);
				clearCloudView();
				// Cycles the grid Four to Nine to SixTeen and back to Four. From CLOUDMODE or ONE
				// it returns to Four, and NONE leaves the mode unchanged.
				switch (mCurrentWindowMode) {
				case CLOUDMODE:
				case ONE:
					normalMode(WindowMode.Four, true, false);
					menu_hor_windowMode.setImageResource(R.drawable.horizontal_liveperview_4window_s);
					break;
				case Four: // 四分屏转九分屏
					normalMode(WindowMode.Nine, true, false);
					menu_hor_windowMode.setImageResource(R.drawable.horizontal_liveperview_9window_s);
					break;
				case Nine: // 九分屏转十六分屏
					normalMode(WindowMode.SixTeen, true, false);
					menu_hor_windowMode.setImageResource(R.drawable.horizontal_liveperview_16window_s);
					break;
				case SixTeen:
					normalMode(WindowMode.Four, true, false);
					menu_hor_windowMode.setImageResource(R.drawable.horizontal_liveperview_4window_s);
					break;
				default:
					break;
				}
				resetHideHorMenu();
			}
		});

		mMenuHorCloud = (ImageView) view.findViewById(R.id.menu_hor_cloud);
		mMenuHorCloud.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cloudHorFunction(v);
			}
		});

		menu_hor_favorite = (ImageView) view.findViewById(R.id.menu_hor_favorite);
		menu_hor_favorite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An open landscape cloud panel is closed first, and the mode is recorded as ONE.
				if (mHorCloudFunctionyout.getVisibility() == View.VISIBLE) {
					clearHorCloudPanel();
					mCurrentWindowMode = WindowMode.ONE;
				}
				// Auto-hide stops while the second-level menu is shown; mHorIsShowSecondMenu
				// records that it is open.
				stopHideHorMenu();
				mHorIsShowSecondMenu = true;
				mMenuSecondFavorite.showAtLocation(mScreenWallLayout, Gravity.BOTTOM, 0, 0);

			}
		});
		menu_hor_sound = (ImageView) view.findViewById(R.id.menu_hor_sound);
		menu_hor_sound.setSelected(false);
		menu_hor_sound.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openAudioFunction();
				resetHideHorMenu();
			}
		});
		menu_hor_talk = (ImageView) view.findViewById(R.id.menu_hor_talk);
		menu_hor_talk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onAudioTalk();
				resetHideHorMenu();
			}
		});
		menu_hor_EPTZ = (ImageView) view.findViewById(R.id.menu_hor_eptz);
		menu_hor_EPTZ.setOnClickListener(new EPTZClickListener());

		ImageView menuHorAlarm = (ImageView) view.findViewById(R.id.menu_hor_alarm);
		menuHorAlarm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mHorCloudFunctionyout.getVisibility() == View.VISIBLE) {
					clearHorCloudPanel();
					mCurrentWindowMode = WindowMode.ONE;
				}
				mHorIsShowSecondMenu = true;
				stopHideHorMenu();
				openAlarmOutFuntion(v);
			}
		});
		menu_hor_record = (ImageView) view.findViewById(R.id.menu_hor_record);

		menu_hor_record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				recordFunction();
				resetHideHorMenu();
			}
		});
		ImageView menu_hor_ptz_zoom = (ImageView) view.findViewById(R.id.menu_hor_ptz_zoom);
		// The values 1, 2 and 3 let one listener class tell the zoom, focus and aperture buttons
		// apart.
		menu_hor_ptz_zoom.setOnClickListener(new ShowCloudControlListener(mContralView, 1));

		ImageView menu_hor_ptz_focus = (ImageView) view.findViewById(R.id.menu_hor_ptz_focus);
		menu_hor_ptz_focus.setOnClickListener(new ShowCloudControlListener(mContralView, 2));

		ImageView menu_hor_ptz_aperture = (ImageView) view.findViewById(R.id.menu_hor_ptz_aperture);
		menu_hor_ptz_aperture.setOnClickListener(new ShowCloudControlListener(mContralView, 3));

		ImageView menu_hor_ptz_locate = (ImageView) view.findViewById(R.id.menu_hor_ptz_locate);
		menu_hor_ptz_locate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The tag of mContralView must already hold a Boolean that says whether it is
				// attached. A null tag throws on unboxing. The control view is removed so it is
				// not shown together with the PTZ popup.
				if ((Boolean) mContralView.getTag()) {
					mScreenWallLayout.removeView(mContralView);
					mContralView.setTag(false);
				}
				mPTZView.showAtLocation(mRootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		final HorizontalScrollView hScroll = (HorizontalScrollView) view.findViewById(R.id.hscroll_layout);
		final ImageView img_left = (ImageView) view.findViewById(R.id.leftpull);
		final ImageView img_right = (ImageView) view.findViewById(R.id.rightpull);
		hScroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// The arrows follow the scroll offset at touch time. At 50 or less only the right
				// arrow shows, at 400 or more only the left one, and in between both. For example,
				// scrollX 30 hides the left arrow.
				int offset = hScroll.getScrollX();
				if (offset <= 50) // 预览处于预览的最左端
				{
					// 隐藏左侧拖动条
					img_left.setVisibility(View.GONE);
					img_right.setVisibility(View.VISIBLE);
					rightLine.setVisibility(View.INVISIBLE);
					leftLine.setVisibility(View.VISIBLE);
				} else if (offset >= 400) // 预览处于预览的最右端
				{
					// 隐藏右侧拖动条
					img_left.setVisibility(View.VISIBLE);
					img_right.setVisibility(View.GONE);
					rightLine.setVisibility(View.VISIBLE);
					leftLine.setVisibility(View.GONE);
				} else // 处于中间段
				{
					// 两个拖动条都显示
					img_left.setVisibility(View.VISIBLE);
					img_right.setVisibility(View.VISIBLE);
					rightLine.setVisibility(View.INVISIBLE);
					leftLine.setVisibility(View.GONE);
				}
				Log.e("Scroll边缘", offset + "");
				// Returning false lets the HorizontalScrollView still handle the touch and scroll.
				return false;
			}
		});

	}

}

package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.RealPlayer;
import com.mm.android.manager.RealplayerManager;
import java.util.ArrayList;

public class LivePreviewFragment extends Fragment
		implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener,
		IPlayerEventListenr, ILoginResultListener, DisconnectEventListener, MainActivity.OnExitListener,
		IAV_NotifyProcess {

	private RealplayerManager realplayerManager;

	private ImageView mHomeWindow4;
	private ImageView mHomeWindow9;
	private ImageView mHomeWindow16;
	private ImageView mMemorySwitch;
	private ImageView mMenuCloud;
	private ImageView mMenuRecord;
	private ImageView mMenuPlayback;
	private ImageView mHomeFavorit;
	private ImageView mMenuStream;
	private ImageView mMenuColor;
	private ImageView mMenuFlashLight;
	private ImageView mMenuHorCloud;
	private ImageView mRightButton;
	private View mMenuSecondHome;
	private ImageView mMenuEPTZ;
	private ImageView menu_hor_windowMode;
	private ImageView menu_hor_record;
	private ImageView menu_hor_EPTZ;
	private ImageView menu_hor_favorite;

	/**
	 * 256 window slots share 16 reusable views; a window's view is its index modulo the page size.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256];
	private Window_widget_module[] mWindowViews = new Window_widget_module[16];
	private Color_module[] mColors = new Color_module[256];
	private Activity mActivity;
	private ImageView mCurrentMenuView;

	private boolean mIsPortrait = true;
	private int mPreviewParentWidth;
	private int mPreviewParentHeight;
	private boolean mIsFullScreen = false;
	private boolean mIsOpenDialog = false;
	private boolean mSoundOn = false;

	private int mCurrentViewId = 0;
	private int mCurrentPage = 0;
	private int mTotalPages = 1;
	/**
	 * Zero-length array used only as a monitor for the layout notification.
	 */
	private byte[] mModeLock = new byte[0];

	private enum WindowMode {
		CLOUDMODE, ONE, Four, Nine, SixTeen, NONE
	}

	private WindowMode mCurrentWindowMode = WindowMode.Four;
	private WindowMode mPreWindowMode = WindowMode.Four;
	private WindowMode mTempWindowMode = WindowMode.NONE;

	private enum MenuMode {
		NORMAL, PLAYBACK_WINDOW, PLAYBACK_OTHER_WINDOW, PUSH_WINDOW,
	}

	/**
	 * Enabled items get full alpha 255 and disabled ones 50; PUSH_WINDOW sets only some items and
	 * leaves the rest as they were.
	 */
	private void enableMenu(MenuMode menuMode) {
		int alphaClick = 255;
		int alphaForUnclick = 50;
		switch (menuMode) {
		case NORMAL:
			mMenuSecondHome.setEnabled(true);
			mHomeWindow4.setEnabled(true);
			mHomeWindow4.setAlpha(alphaClick);
			mHomeWindow9.setEnabled(true);
			mHomeWindow9.setAlpha(alphaClick);
			mHomeWindow16.setEnabled(true);
			mHomeWindow16.setAlpha(alphaClick);
			mMemorySwitch.setEnabled(true);
			mMemorySwitch.setAlpha(alphaClick);
			mHomeFavorit.setEnabled(true);
			mHomeFavorit.setAlpha(alphaClick);
			mMenuRecord.setEnabled(true);
			mMenuRecord.setAlpha(alphaClick);
			mMenuCloud.setEnabled(true);
			mMenuCloud.setAlpha(alphaClick);
			mMenuStream.setEnabled(true);
			mMenuStream.setAlpha(alphaClick);
			mMenuColor.setEnabled(true);
			mMenuColor.setAlpha(alphaClick);
			mMenuFlashLight.setEnabled(true);
			mMenuFlashLight.setAlpha(alphaClick);
			mMenuPlayback.setSelected(false);
			mRightButton.setEnabled(true);
			mRightButton.setAlpha(alphaClick);
			mMenuEPTZ.setEnabled(true);
			mMenuEPTZ.setAlpha(alphaClick);
			menu_hor_windowMode.setEnabled(true);
			menu_hor_windowMode.setAlpha(alphaClick);
			menu_hor_favorite.setEnabled(true);
			menu_hor_favorite.setAlpha(alphaClick);
			mMenuHorCloud.setEnabled(true);
			mMenuHorCloud.setAlpha(alphaClick);
			menu_hor_record.setEnabled(true);
			menu_hor_record.setAlpha(alphaClick);
			menu_hor_EPTZ.setEnabled(true);
			menu_hor_EPTZ.setAlpha(alphaClick);
			break;
		case PLAYBACK_WINDOW:
			mMenuSecondHome.setEnabled(false);
			mHomeWindow4.setEnabled(false);
			mHomeWindow4.setAlpha(alphaForUnclick);
			mHomeWindow9.setEnabled(false);
			mHomeWindow9.setAlpha(alphaForUnclick);
			mHomeWindow16.setEnabled(false);
			mHomeWindow16.setAlpha(alphaForUnclick);
			mMemorySwitch.setEnabled(false);
			mMemorySwitch.setAlpha(alphaForUnclick);
			mHomeFavorit.setEnabled(false);
			mHomeFavorit.setAlpha(alphaForUnclick);
			mMenuRecord.setEnabled(false);
			mMenuRecord.setAlpha(alphaForUnclick);
			mMenuCloud.setEnabled(false);
			mMenuCloud.setAlpha(alphaForUnclick);
			mMenuStream.setEnabled(false);
			mMenuStream.setAlpha(alphaForUnclick);
			mMenuColor.setEnabled(false);
			mMenuColor.setAlpha(alphaForUnclick);
			mMenuFlashLight.setEnabled(false);
			mMenuFlashLight.setAlpha(alphaForUnclick);
			mMenuPlayback.setSelected(true);
			mRightButton.setEnabled(false);
			mRightButton.setAlpha(alphaForUnclick);
			mMenuEPTZ.setEnabled(false);
			mMenuEPTZ.setAlpha(alphaForUnclick);
			menu_hor_windowMode.setEnabled(false);
			menu_hor_windowMode.setAlpha(alphaForUnclick);
			menu_hor_favorite.setEnabled(false);
			menu_hor_favorite.setAlpha(alphaForUnclick);
			mMenuHorCloud.setEnabled(false);
			mMenuHorCloud.setAlpha(alphaForUnclick);
			menu_hor_record.setEnabled(false);
			menu_hor_record.setAlpha(alphaForUnclick);
			menu_hor_EPTZ.setEnabled(false);
			menu_hor_EPTZ.setAlpha(alphaForUnclick);
			break;
		case PLAYBACK_OTHER_WINDOW:
			mMenuSecondHome.setEnabled(false);
			mHomeWindow4.setEnabled(false);
			mHomeWindow4.setAlpha(alphaForUnclick);
			mHomeWindow9.setEnabled(false);
			mHomeWindow9.setAlpha(alphaForUnclick);
			mHomeWindow16.setEnabled(false);
			mHomeWindow16.setAlpha(alphaForUnclick);
			mMemorySwitch.setEnabled(false);
			mMemorySwitch.setAlpha(alphaForUnclick);
			mHomeFavorit.setEnabled(false);
			mHomeFavorit.setAlpha(alphaForUnclick);
			mMenuCloud.setEnabled(false);
			mMenuCloud.setAlpha(alphaForUnclick);
			mMenuRecord.setEnabled(true);
			mMenuRecord.setAlpha(alphaClick);
			mMenuStream.setEnabled(true);
			mMenuStream.setAlpha(alphaClick);
			mMenuColor.setEnabled(true);
			mMenuColor.setAlpha(alphaClick);
			mMenuFlashLight.setEnabled(true);
			mMenuFlashLight.setAlpha(alphaClick);
			mMenuPlayback.setSelected(false);
			mRightButton.setEnabled(false);
			mRightButton.setAlpha(alphaForUnclick);
			mRightButton.setEnabled(false);
			mRightButton.setAlpha(alphaForUnclick);
			mMenuEPTZ.setEnabled(false);
			mMenuEPTZ.setAlpha(alphaForUnclick);
			menu_hor_windowMode.setEnabled(false);
			menu_hor_windowMode.setAlpha(alphaForUnclick);
			menu_hor_favorite.setEnabled(false);
			menu_hor_favorite.setAlpha(alphaForUnclick);
			mMenuHorCloud.setEnabled(false);
			mMenuHorCloud.setAlpha(alphaForUnclick);
			menu_hor_record.setEnabled(true);
			menu_hor_record.setAlpha(alphaClick);
			menu_hor_EPTZ.setEnabled(false);
			menu_hor_EPTZ.setAlpha(alphaForUnclick);
			break;
		case PUSH_WINDOW:
			mMenuSecondHome.setEnabled(false);
			mHomeWindow4.setEnabled(false);
			mHomeWindow4.setAlpha(alphaForUnclick);
			mHomeWindow9.setEnabled(false);
			mHomeWindow9.setAlpha(alphaForUnclick);
			mHomeWindow16.setEnabled(false);
			mHomeWindow16.setAlpha(alphaForUnclick);
			mMemorySwitch.setEnabled(false);
			mMemorySwitch.setAlpha(alphaForUnclick);
			mHomeFavorit.setEnabled(false);
			mHomeFavorit.setAlpha(alphaForUnclick);
			mMenuPlayback.setEnabled(false);
			mMenuPlayback.setAlpha(alphaForUnclick);
			menu_hor_windowMode.setEnabled(false);
			menu_hor_windowMode.setAlpha(alphaForUnclick);
			menu_hor_favorite.setEnabled(false);
			menu_hor_favorite.setAlpha(alphaForUnclick);
			break;
		default:
			break;
		}
	}

	/**
	 * 当不是云台控制时，直接切换不同的窗口
	 * 
	 * @param windowMode
	 *            {WindowMode} 将要切换到的窗口模式
	 * @param show
	 *            是否将窗口显示在布局中
	 * @param isInit
	 *            是否是初始化
	 */
	private void normalMode(final WindowMode windowMode, final boolean show, final boolean isInit) {
		// Captured before the mode changes, because getStartIndex and getEndIndex follow the
		// current mode; the posted task below uses these to detach the players of the old page.
		final int preStartIndex = getStartIndex();// 当前窗口模式下第一个窗口的编号
		final int preEndIndex = getEndIndex();
		final int split = getShowWindowCount(windowMode);// 切换后的窗口模式下一页的窗口数
		ArrayList<View> views = new ArrayList<View>();
		int preWindowIndex = getCurrentIndex(mCurrentViewId);
		int allWindows = realplayerManager.getWindowsNum();
		if (allWindows > 0) {
			// Page count is a ceiling division, e.g. 10 windows with 4 per page gives 2 pages plus
			// 1 for the remainder of 2, so 3 pages.
			mTotalPages = allWindows / split;
			if (allWindows % split > 0) {
				mTotalPages += 1;
			}
			int startIndex = getStartIndex();

			// With one window per page the page number equals the window index, so the total is
			// raised to cover it, and every other window of the old page is stopped.
			if (windowMode == WindowMode.ONE || windowMode == WindowMode.CLOUDMODE) {
				mCurrentPage = getCurrentIndex();

				if (mTotalPages < mCurrentPage + 1) {
					mTotalPages = mCurrentPage + 1;
				}

				for (int i = startIndex; i < getEndIndex(); i++) {
					if (i == mCurrentPage) {
						continue;
					}

					realplayerManager.stopOneChannel(i);
				}
			} else {
				boolean findFirstVideo = false;
				// Looks for the first playing window on the current page; its index becomes the
				// new start and its page is taken in the new page size, e.g. index 5 with 4 per
				// page gives page 1.
				for (int i = getStartIndex(); i < getStartIndex() + getShowWindowCount(mCurrentWindowMode); i++) {
					if (mWindows[i].isPlaySuccess()) {
						findFirstVideo = true;
						startIndex = i;
						mCurrentPage = startIndex / split;
						break;
					}
				}
				if (!findFirstVideo) {
					startIndex = getStartIndex();
					mCurrentPage = startIndex / split;
				}

				// isOneWindow still reflects the old mode here, so this runs when leaving
				// single-window mode and frees the one view before the grid is rebuilt.
				if (isOneWindow()) {
					RealPlayer player = realplayerManager.getRealPlayer(startIndex);
					if (null != player && player.isAttachView()) {
						player.detachPlayView();
					}
					mWindowViews[getViewIndexBywindowIndex(startIndex)].close();
				}

				int oldPageSize = getShowWindowCount(mCurrentWindowMode);
				int nowPageSize = split;
				// Counts the windows after startIndex on its page in each mode, e.g. start 5: 9
				// per page leaves 3, 4 per page leaves 2. Windows the old page showed beyond the
				// new page are closed and stopped, here index 8.
				int oldLeftNum = oldPageSize - (startIndex % oldPageSize + 1);
				int nowLeftNum = nowPageSize - (startIndex % nowPageSize + 1);
				if (oldLeftNum > nowLeftNum) {
					int needStopIndex = startIndex + nowLeftNum;
					for (int i = needStopIndex + 1; i <= startIndex + oldLeftNum; i++) {
						// The loop ends at the first index for which UIUtility.checkIndex returns
						// true.
						if (UIUtility.checkIndex(i)) {
							break;
						}

						mWindowViews[getViewIndexBywindowIndex(i)].close();
						realplayerManager.stopOneChannel(i);
					}
				}
			}
		} else {
			mTotalPages = 1;
			mCurrentPage = 0;
		}
		// Must follow the index work above, since getStartIndex, getEndIndex and isOneWindow read
		// the mode set here.
		recordWindowMode(windowMode);
		mIsFullScreen = false;
		if (!isOneWindow()) {
			views = getShowViews(realplayerManager.getWindowsNum(), false);
		}
		changeWindow(show);
		resetCurrentWindow(preWindowIndex);
		final ArrayList<View> openViews = views;
		// Detaching the old page and starting the new one run later from the handler; during
		// initialization neither happens.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isInit) {
					if (windowMode != WindowMode.ONE && windowMode != WindowMode.CLOUDMODE) {
						for (int i = preStartIndex; i < preEndIndex; i++) {
							RealPlayer player = realplayerManager.getRealPlayer(i);
							if (null != player && player.isAttachView()) {
								player.detachPlayView();
							}
						}
					}
					realplayerManager.startPlayPage(split, mCurrentPage, openViews);
				}
			}
		});
	}

	private void resetCurrentWindow(int preWindowIndex) {
		if (!isOneWindow()) {
			int split = getShowWindowCount(mCurrentWindowMode);
			mWindowViews[mCurrentViewId].unChoose(false);
			// Keeps the selection when the previous window is still on the visible page, e.g.
			// index 6 with 4 per page selects view 2; otherwise the first view is selected.
			if (preWindowIndex >= getStartIndex() && preWindowIndex <= getEndIndex()) {
				mCurrentViewId = preWindowIndex % split;
			} else {
				mCurrentViewId = 0;
			}
			mWindowViews[mCurrentViewId].choose(mWindows[getCurrentIndex()].isPlaySuccess());
			// With sound on, audio is closed on every playing window of the page and reopened only
			// on the current one, so at most one window plays sound.
			if (mSoundOn) {
				for (int i = getStartIndex(); i < getStartIndex() + split; i++) {
					if (mWindows[i].isPlaySuccess()) {
						realplayerManager.closeAudio(i);
					}
				}
				if (mWindows[getCurrentIndex()].isPlaySuccess()) {
					realplayerManager.openAudio(getCurrentIndex());
				}
			}
		}
	}

	private void changeWindow(final boolean show) {
		final int count = getShowWindowCount(mCurrentWindowMode);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The count is a square, so its root is the grid side, e.g. 9 gives 3 by 3 cells
				// each a third of the parent width and height.
				int sqrt = (int) Math.sqrt(count);
				int nWindowHeight;
				int nWindowWidth;
				if (mIsPortrait) {
					nWindowWidth = mPreviewParentWidth / sqrt;
					nWindowHeight = mPreviewParentHeight / sqrt;

				} else {
					nWindowHeight = mPreviewParentHeight / sqrt;
					nWindowWidth = mPreviewParentWidth / sqrt;
				}

				int i = 0;
				int x = 0;
				int y = 0;
				Point startPoint;
				Point endPoint;
				Point centerPoint;
				WindowParam nViewchar;
				// In single-window mode only the current view is sized to the cell at the top
				// left; all other views are removed and closed.
				if (count == 1) {
					for (int j = 0; j < 16; j++) {
						if (j == mCurrentViewId) {
							// 单窗口时总是放在左上角
							i = 0;
							x = (i % sqrt) * nWindowWidth;
							y = (i / sqrt) * nWindowHeight;

							startPoint = new Point(x, y);
							centerPoint = new Point(x + nWindowWidth / 2, y + nWindowHeight / 2);
							endPoint = new Point(x + nWindowWidth, y + nWindowHeight);
							nViewchar = new WindowParam(nWindowWidth, nWindowHeight, startPoint, centerPoint, endPoint);
							mWindowViews[mCurrentViewId].WindowParam = nViewchar;
							mWindowViews[mCurrentViewId].width = nWindowWidth;
							mWindowViews[mCurrentViewId].height = nWindowHeight;
							if (show) {
								mWindowViews[mCurrentViewId].add(x, y);

							}
						}

						else {
							mWindowViews[j].remove();
							mWindowViews[j].close();
						}
					}

				} else {
					for (int j = 0; j < 16; j++) {

						i = j;

						if (i < count) {
							x = (i % sqrt) * nWindowWidth;
							y = (i / sqrt) * nWindowHeight;

							startPoint = new Point(x, y);
							centerPoint = new Point(x + nWindowWidth / 2, y + nWindowHeight / 2);
							endPoint = new Point(x + nWindowWidth, y + nWindowHeight);
							nViewchar = new WindowParam(nWindowWidth, nWindowHeight, startPoint, centerPoint, endPoint);

							mWindowViews[i].WindowParam = nViewchar;
							mWindowViews[i].width = nWindowWidth;
							mWindowViews[i].height = nWindowHeight;
							if (show) {
								mWindowViews[i].add(x, y);
								// A view with no player bound to its window index is shown but
								// closed.
								if (null == realplayerManager.getRealPlayer(getCurrentIndex(i))) {
									mWindowViews[i].close();
								}
							}
						} else {
							mWindowViews[i].remove();
							mWindowViews[i].close();
						}

					}
				}
				// Wakes any thread waiting on mModeLock once the layout has been applied.
				synchronized (mModeLock) {
					mModeLock.notify();
				}
			}
		});

		setPageTips();
	}

	/**
	 * The previous mode is saved only when leaving a multi-window mode, so returning from single
	 * or cloud mode restores the last grid, and entering them sets full screen.
	 */
	private void recordWindowMode(WindowMode windowMode) {
		if (!isOneWindow()) {
			mPreWindowMode = mCurrentWindowMode;
		}
		mCurrentWindowMode = windowMode;
		Log.d("fragment", "recordWindowMode:" + mCurrentWindowMode + "----" + this);
		if (isOneWindow()) {
			mIsFullScreen = true;
		}
	}

	/**
	 * NONE yields 0 windows.
	 */
	private int getShowWindowCount(WindowMode windowMode) {
		int showWindowCount = 0;
		switch (windowMode) {
		case CLOUDMODE:
		case ONE:
			showWindowCount = 1;
			break;
		case Four:
			showWindowCount = 4;
			break;
		case Nine:
			showWindowCount = 9;
			break;
		case SixTeen:
			showWindowCount = 16;
			break;
		default:
			break;
		}
		return showWindowCount;
	}

	/**
	 * Any count other than 1, 4, 9 or 16 falls back to four windows.
	 */
	private WindowMode getWindowMode(int count) {
		WindowMode windowMode = WindowMode.Four;
		switch (count) {
		case 1:
			windowMode = WindowMode.ONE;
			break;
		case 4:
			windowMode = WindowMode.Four;
			break;
		case 9:
			windowMode = WindowMode.Nine;
			break;
		case 16:
			windowMode = WindowMode.SixTeen;
			break;
		default:
			break;
		}
		return windowMode;
	}

	/**
	 * 快速退出云台控制
	 */
	private void exitCloudMode() {
		// NONE means no mode was saved on entering cloud mode; the saved mode is restored and then
		// cleared so a second call does nothing.
		if (mTempWindowMode != WindowMode.NONE) {
			normalMode(mTempWindowMode, true, false);
			mTempWindowMode = WindowMode.NONE;
		}
	}

	private int getViewWindowIndexByPlayerIndex(int index) {
		int viewIndex = -1;
		// Returns -1 when the index is not on the visible page.
		if (index < getStartIndex() || index >= getEndIndex()) {
			return viewIndex;
		}
		Log.d("fragment", mCurrentWindowMode + "----" + this);
		// View position is the index within the page, e.g. index 10 with 9 per page is view 1; in
		// single-window mode the shown window keeps mCurrentViewId.
		viewIndex = (index % getShowWindowCount(mCurrentWindowMode));
		if (isOneWindow()) {
			if (index == mCurrentPage) {
				viewIndex = mCurrentViewId;
			}
		}

		return viewIndex;
	}

	/**
	 * 颜色菜单打开时，获取当前窗口的颜色配置
	 */
	private void getColorState() {
		// Color config is read only while the color menu is the one open and the current window is
		// playing.
		if (mCurrentMenuView == mMenuColor) {
			int index = getCurrentIndex();
			if (mWindows[index].isPlaySuccess()) {
				mColors[index].getColorConfig(getLoginHandleByIndex(getCurrentIndex(), 0), getChannelNumByIndex());
			}
		}
	}

	private void openDeviceList(String type) {
		// Stops the channel list from being opened twice; the flag is set after the activity
		// starts with request code 101.
		if (mIsOpenDialog) {
			return;
		}

		ArrayList<Integer> openChannelList = new ArrayList<Integer>();
		// Scans all 256 window slots and passes the local ids of every window that has a player
		// item.
		for (int i = 0; i < 256; ++i) {
			if (realplayerManager.getPlayerItem(i) != null) {
				openChannelList.add(getChannelLocalIdByIndex(i));
			}
		}

		Intent i = new Intent();
		i.putExtra("type", type);
		i.putIntegerArrayListExtra("openChannels", openChannelList);
		i.setClass(mActivity, DeviceListActivity.class);// 弹出频道列表
		startActivityForResult(i, 101);
		mIsOpenDialog = true;
	}

	/**
	 * 实例化选项菜单里的view对象
	 * 
	 * @param mainView
	 *            parent view
	 */
	private void initSecondPanel(View mainView) {
		initHomeFunctionPanel(mainView);
		initCloudPanel(mainView);
		initStreamPanel(mainView);
		initFavoritePanel(mainView);
		initAlarmOutPanel(mainView);
		initFlashLightPanel(mainView);
		initColorPanel(mainView);
		// Starts as a detached view equal to none of the menu views, so no menu counts as open.
		mCurrentMenuView = new ImageView(mActivity);
	}

}

package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.Group;
import com.mm.android.direct.db.MemoryChannelManager;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.RealplayerManager;
import com.mm.android.net.SimpleEncodeAbility;
import com.mm.android.ui.slidingmenu.SlidingMenu;
import com.mm.android.ui.widget.FreamSettingView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewFragment extends Fragment implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener, IPlayerEventListenr, ILoginResultListener, DisconnectEventListener, MainActivity.OnExitListener, IAV_NotifyProcess {
	private ProgressDialog mProgressDialog = null;
	/**
	 * Message codes for mHandler; they are not in numeric order (LOWMEMORYCLOSE is 114), so check
	 * every value before adding a new one.
	 */
	private static final int OPENDEVICE = 101;
	private static final int SURFACEGESTURE = 102;
	private static final int POINTREFRESH = 104;

	private static final int LOGINDEVICEFAILED = 105;
	private static final int REALPLAYFAILED = 106;
	private static final int REALPLAYSUCESS = 107;
	private static final int OPENTALKLIST = 110;
	private static final int NORMALCLOSE = 111;
	private static final int DISCONNECTCLOSE = 112;
	private static final int NOTSUPPORTCLOSE = 113;

	private static final int NOTSUPPORTRESOLUTIONCLOSE = 117;
	private static final int STARTOPEN = 118;
	private static final int OPENPOINT = 119;
	private static final int REFRESHFAV = 120;
	private static final int LOWMEMORYCLOSE = 114;
	private static final int CLOSE = 121;

	private static final int PLAYBACKSUCCESS = 122;
	private static final int PLAYBACKFAILED = 123;
	private static final int NOPERMISSION = 124;
	private static final int DEVICEHASDELETED = 125;
	private static final int COLOR_BRIGHTNESS = 4;
	private static final int COLOR_CONTRAST = 5;
	private static final int COLOR_CHROMA = 6;
	private static final int COLOR_SATURATION = 7;
	private static final int COLOR_RESET = 8;
	private static final int BASECOUNT = 100;
	private static final int WINDOWCOUNT = 16;
	/**
	 * Must keep WINDOWCOUNT entries in the same order as mWindowViews, since a view index selects
	 * both.
	 */
	private static final int[] mWindowRes = { R.id.window1, R.id.window2, R.id.window3, R.id.window4, R.id.window5, R.id.window6, R.id.window7, R.id.window8, R.id.window9, R.id.window10, R.id.window11, R.id.window12, R.id.window13, R.id.window14, R.id.window15, R.id.window16 };
	private static final String THREADNAME = "LivePreviewThread_";
	private static final int SUB_STREAM = 1;
	/**
	 * Evaluated once at class load: external storage path plus "/snapshot/".
	 */
	private static final String PICTUREPATH = Environment.getExternalStorageDirectory().getPath() + "/snapshot/";
	private static final int PTZ_ZOOM = 1;
	private static final int PTZ_FOCUS = 2;
	private static final int PTZ_APERTURE = 3;
	private static final int TYPEGROUP = 0;
	private static final int TYPEPRE = 1;
	public static LivePreviewFragment instance = null;
	private AV_HANDLE mTalk;
	private AV_HANDLE mTalkDevice;
	/**
	 * Indexed by player index ("num" in messages), not by on-screen position, so it is sized apart
	 * from the 16 view slots.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256];
	/**
	 * Indexed by view index 0..15, one slot per id in mWindowRes.
	 */
	private Window_widget_module[] mWindowViews = new Window_widget_module[WINDOWCOUNT];
	private Color_module[] mColors = new Color_module[256];
	private ArrayList<Thread> mUpdateList = new ArrayList<Thread>();
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
	private List<Group> mGroupList = new ArrayList<Group>();
	private Timer mFlingTimer = null;
	private TimerTask mFlingTimerTask = null;
	private boolean mIsPortrait = true;
	private boolean mIsFullScreen = false;
	private boolean mIsFavMode = false;
	private boolean mIsFling = false;
	private boolean mIsOpenDialog = false;
	private boolean mIsTalking = false;
	private boolean mSoundOn = false;
	private boolean mIsSnapShoting = false;
	private boolean mNeedDismiss = false;
	private boolean mIsLongClick = false;
	private boolean mIsEptz = false;
	private boolean mNeedTureView = false;
	private boolean mIsFirst = true;
	private boolean mbHideHorMenu = false;
	private boolean mHorIsShowSecondMenu = false;
	private boolean mIsPlayback = false;
	private int mShowSecond = 0;
	private HideHorMenuThread mHideMenuThread = null;

	private long mFlingStartTime = 0;
	/**
	 * 2 * 1000 = 2000.
	 */
	private int mFlingSpaceTime = 2 * 1000;
	private int mLowSizeHeight = 25;
	private int mCurrentViewId = 0;// 此处等于viewIndex
	private int mThreadIndex = 0;
	private final static int FLING_MIN_DISTANCE = 40;
	private final static int SCALE_MIN_DISTANCE = 150;
	private final static int FLING_MIN_VELOCITY = 100;

	private final static int FLING_MIN_TIME = 600;

	private int mPTZStep = 5;
	private long mStartFlingTime = 0;
	private long mEndFlingTime = 0;
	private long mStartRecordTime = 0;
	private int mTalkDeviceId = -1;
	private int mCaptureMode = 0;
	private int mSdkVersion = 0;
	private int mCanvasType = 0;
	private int mPrePlaybackTime = 15;
	private float mDensity = 1;
	private int mCurrentView = 0;
	private int mCurrentPage = 0;
	private int mTotalPages = 1;
	private int mFragmentMode = 0;
	private static final String IS_FIRST_LIVEPREVIEW = "first_livepreview";
	private static final String IS_FIRST_PLAYVIEW_1 = "first_playview_1";
	private static final String IS_FIRST_PLAYVIEW_2 = "first_playview_2";
	private static final String IS_FIRST_CLOUD = "first_cloud";
	SharedPreferences.Editor editor;
	private SharedPreferences config;
	private String mPushMsg = null;
	private enum ActivityState {
		Pause, Resume
	};

	private enum MenuMode {
		NORMAL, PLAYBACK_WINDOW, PLAYBACK_OTHER_WINDOW, PUSH_WINDOW
	};

	private List<ImageView> mSwitchIconList = new ArrayList<ImageView>();
	private HashMap<Integer, Integer> mFavSelectMap = new HashMap<Integer, Integer>();
	private byte[] mModeLock = new byte[0];
	private enum WindowMode {
		CLOUDMODE, ONE, Four, Nine, SixTeen, NONE
	};
	private WindowMode mCurrentWindowMode = WindowMode.Four;
	private WindowMode mPreWindowMode = WindowMode.Four;
	private WindowMode mTempWindowMode = WindowMode.NONE;

	private byte[] mStateFlg = new byte[1];
	private SimpleEncodeAbility mAbility = new SimpleEncodeAbility();
	private List<Encode> mEncodes = new ArrayList<Encode>();
	private String mTarget = null;
	private String mCallID = null;
	private String mCallState = "Idle";
	private Activity mActivity;
	private TimerTask mTalkTimerTask;
	private Timer mTalkTimer;
	/* UI */
	private View mRootView;
	private View guidePlayViewLayout1;
	private View guidePlayViewLayout2;
	private View guideCloudLayout;
	private View guideLivePreviewLayout;
	private LinearLayout mMenuMoreLayout;
	private LinearLayout mHorCloudFunctionyout;
	private View mContralView;
	private LoginHandleManager loginHandleManager;
	private DeviceManager deviceManager;
	private RealplayerManager realplayerManager;
	private PopupWindow mPopupWindow;
	private AlarmPopWindow mAlarmPopwindow;
	private FlashPopWindow mFlashPopWindow;
	private MemoryChannelManager memoryChannelManager;
	private Group mCurGroup;
	private ChannelManager channelManager;
	private DBHelper mDBHelper;
	private FavoriteListAdapter mFavoriteListAdapter;
	private LinearLayout mWidthMenu;
	private ImageView mHomeWindow4;
	private ImageView mHomeWindow9;
	private ImageView mHomeWindow16;
	private MsgHelper mHelper;
	private RelativeLayout mFunctionLayout;
	private RelativeLayout mParentFunctionLayout;
	private RelativeLayout mHeightScreenMenu;
	private View leftLine, rightLine;
	private ImageView mFlingView;
	private RelativeLayout mTitleLayout;
	private RelativeLayout mWidthScreenMenu, mWidthScreenLayout;
	private ImageView mHomeFavorit;
	private LinearLayout mFavSelectAll;
	private PopupWindow mDeleteWindow;
	private PopupWindow mStreamSettingView;
	private PopupWindow mMenuSecondFavorite;
	private PopupWindow mMenuSecondFavoriteEdit;
	private ViewStub mPreviewContent;
	private Animation mHideHorMenuAnimation;
	private LinearLayout mTipsSwitch;
	private PopupWindow mPTZView;
	private AbsoluteLayout mScreenWallLayout;
	private GalleryAdapter mSlowGalleryadapter;
	private LinearLayout mHorTipsSwitch;
	private View mMenuSecondCloud;
	private View mMenuSecondColor;
	private View mMenuSecondStream;
	private View mMenuSecondFlashlight;
	private View mMenuSecondHome;
	private MusicTool mMusicCapture;
	private TextView mCurrentPageText;
	private TextView mHorCurrentPageText;
	private ImageView[] mTips;
	private ImageView[] mHorTips;
	private LeftFragment mLeftFragment;
	private ImageView mRightButton;
	private int mPreviewParentWidth;
	private int mPreviewParentHeight;
	private int mSurfaceRootWidth;
	private int mSurfaceRootHeight;
	private int mControlViewWidrh;
	private int mControlViewHeight;
	private Toast mToast;
	private Animation mAnimation;
	private ImageView mCurrentMenuView;
	protected SlidingMenu mSlidingMenu;
	private ActivityState mState;
	/* UI – Fream */
	private FreamSettingView mFreamSettingView;
	private ImageView mColorHue;
	private ImageView mColorCon;
	private ImageView mColorSat;
	private ImageView mColorCurrent;
	private ImageView mColorBri;
	private InputMethodManager mInputManager;
	// menu
	private ImageView mMenuAlarm;
	private ImageView mMenuTalk;
	private ImageView mMenuEPTZ;
	private ImageView mMenuRecord;
	private ImageView mMenuStream;
	private ImageView mMenuFlashLight;
	private ImageView mMenuSnap;
	private ImageView mMenuUnlock;
	private ImageView mMenuSound;
	private ImageView mMenuHorCloud;
	private ImageView mMenuColor;
	private ImageView mMenuCloud;
	private ImageView mMenuPlayback;
	private ImageView mMemorySwitch;
	private ImageView menu_hor_record;
	private ImageView menu_hor_sound;
	private ImageView menu_hor_talk;
	private ImageView menu_hor_EPTZ;
	private ImageView menu_hor_favorite;
	private ImageView menu_hor_windowMode;
	private String mMsg;

	/**
	 * Reports one item; getView only logs whether a recycled view came in and returns it as is.
	 */
	class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				Log.d("aa", "contain");
			} else {
				Log.d("aa", "new: " + position);
			}
			return convertView;
		}
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * fragment; posted UI work runs there.
	 */
	private Handler mHandler = new Handler() {
		int time = 0;

		public void handleMessage(Message msg) {

			try {
				int num;
				int viewIndex;
				String textName;
				// Cases match on the message codes above, so each code must stay unique.
				switch (msg.what) {
					case LOGINDEVICEFAILED:
						int resId = msg.getData().getInt("resId");
						showToast(resId);
						break;

					case REALPLAYFAILED:
						num = msg.getData().getInt("num");
						// Messages carry a player index; -1 means that player has no window on the
						// current page, so the view update is skipped.
						viewIndex = getViewWindowIndexByPlayerIndex(num);
						if (viewIndex != -1) {
							textName = msg.getData().getString("textName");
							mWindowViews[viewIndex].setIconMode(AppDefine.CENTER_ICON_MODE.REFRASH);
							mWindowViews[viewIndex].hideSurfaceBack();
							mWindowViews[viewIndex].surfaceText.setText(textName);
						}
						break;
					case CLOSE:
						num = msg.getData().getInt("num");
						viewIndex = getViewWindowIndexByPlayerIndex(num);
						if (viewIndex != -1) {
							String text = msg.getData().getString("text");
							mWindowViews[viewIndex].close();
							// In fragment modes 2 and 3 only the centre icon is hidden; in other
							// modes the normal menu is enabled again.
							if (mFragmentMode == 2 || mFragmentMode == 3) {
								mWindowViews[viewIndex].surfaceIcon.setVisibility(View.GONE);
							} else {
								enableMenu(MenuMode.NORMAL);
							}
							mWindowViews[viewIndex].surfaceText.setText(text);
							// Only the selected window clears its VTO flag and disables unlock, so
							// other windows closing leave the unlock menu alone.
							if (viewIndex == mCurrentViewId) {
								mWindows[num].setVTO(false);
								enableUnLockMenu(false);
							}
							// Once no player window is open, the switch shows the open-all image
							// again.
							if (realplayerManager.getWindowsNum() == 0) {
								mMemorySwitch.setImageResource(R.drawable.menu_home_openall);
							}

						}

						break;
					case REALPLAYSUCESS:
						num = msg.getData().getInt("num");
						// Rendering is enabled before the view lookup, so it is turned on even
						// when the player has no visible window.
						realplayerManager.enableRender(num, true);
						viewIndex = getViewWindowIndexByPlayerIndex(num);
						if (viewIndex != -1) {
							textName = msg.getData().getString("textName");
							mWindowViews[viewIndex].setIconMode(AppDefine.CENTER_ICON_MODE.NONE);
							mWindowViews[viewIndex].hideSurfaceBack();
							mWindowViews[viewIndex].surfaceText.setText(textName);
							if (viewIndex == mCurrentViewId) {
								checkVTOWindow();
							}
							// Fragment modes 2 and 3 show no guide overlay.
							if (mFragmentMode == 2 || mFragmentMode == 3) {

							} else {
								// Reads the first-run flags with a default of true, so a guide is
								// shown until the flag is stored as false. Several pages get the
								// second guide, one page the first.
								if (mTotalPages > 1) {
									boolean isPlayView2 = config.getBoolean(IS_FIRST_PLAYVIEW_2, true);
									if (isPlayView2) {
										guidePlayViewLayout2.setVisibility(View.VISIBLE);
									} else {
										guidePlayViewLayout2.setVisibility(View.GONE);
									}
								} else {
									boolean isPlayView1 = config.getBoolean(IS_FIRST_PLAYVIEW_1, true);
									if (isPlayView1) {
										guidePlayViewLayout1.setVisibility(View.VISIBLE);
									} else {
										guidePlayViewLayout1.setVisibility(View.GONE);
									}
								}
							}
						}
						break;
					/**
					 * UI直播中有用的更新消息
					 */
					case STARTOPEN:// ProgressBar
						// Unlike the other cases, arg1 here is already a view index and is used
						// without the -1 check.
						num = msg.arg1;
						mWindowViews[num].surfaceText.setText("");
						mWindowViews[num].hideSurfaceBack();
						mWindowViews[num].setIconMode(AppDefine.CENTER_ICON_MODE.PROGRESSBAR);
						if (mIsFavMode) {
							// The favourite mark follows mFavSelectMap, which is keyed by the
							// mapped index and not the view slot.
							if (mFavSelectMap.containsKey(getCurrentIndex(num))) {
								mWindowViews[num].surfaceFav.setSelected(true);
							} else {
								mWindowViews[num].surfaceFav.setSelected(false);
							}
						}
						// Recording and talk state are keyed by player index. In ONE or CLOUDMODE
						// the current page is used as that index instead of the mapped one.
						int windowIndex = getCurrentIndex(num);
						if (mCurrentWindowMode == WindowMode.ONE || mCurrentWindowMode == WindowMode.CLOUDMODE) {
							windowIndex = mCurrentPage;
						}
						boolean isRecording = realplayerManager.isRecording(windowIndex);
						if (isRecording) {
							mWindowViews[num].startFlashRecordBtn();
						} else {
							mWindowViews[num].stopFlashRecordBtn();
						}
						if (windowIndex == realplayerManager.getTalkIndex()) {
							mWindowViews[num].startFlashTalkBtn();
						} else {
							mWindowViews[num].stopFlashTalkBtn();
						}
						break;

					case REFRESHFAV:
						boolean ret = msg.getData().getBoolean("ret");
						if (ret) {
							// The favourite list is reloaded before the adapter is notified, so
							// the list redraws with the new group data.
							getGroupData();
							mFavoriteListAdapter.notifyDataSetChanged();
						} else {
							showToast(R.string.dev_insert_database_error);
						}
						break;
					case PLAYBACKSUCCESS:
						num = msg.getData().getInt("num");
						viewIndex = getViewWindowIndexByPlayerIndex(num);
						if (viewIndex != -1) {
							textName = msg.getData().getString("textName");
							mWindowViews[viewIndex].setIconMode(AppDefine.CENTER_ICON_MODE.NONE);
							mWindowViews[viewIndex].hideSurfaceBack();
							mWindowViews[viewIndex].surfaceText.setText(textName);
						}
						break;
					case PLAYBACKFAILED:
						// The menu is reset to NORMAL even when the player has no visible window.
						enableMenu(MenuMode.NORMAL);
						num = msg.getData().getInt("num");
						viewIndex = getViewWindowIndexByPlayerIndex(num);
						if (viewIndex != -1) {
							textName = msg.getData().getString("textName");
							mWindowViews[viewIndex].setIconMode(AppDefine.CENTER_ICON_MODE.NORMAL);
							mWindowViews[viewIndex].surfaceText.setText(textName);
						}
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the try block, so it is reached even when a case failed.
			super.handleMessage(msg);
		}

	};

	private class HideHorMenuThread extends Thread {
		@Override
		public void run() {
			// Loops until mbHideHorMenu is cleared; each pass adds one to mShowSecond and then
			// sleeps one second.
			while (mbHideHorMenu) {
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// This fires only when the counter equals 5, so the menu is hidden once per count,
				// after about five one-second sleeps; later ticks don't post again.
				if (mShowSecond == 5) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Orientation is checked on the handler's thread when the runnable
							// runs, because it may have changed during the wait.
							if (mIsPortrait == false) {
								mWidthScreenMenu.setVisibility(View.GONE);
								mWidthScreenMenu.startAnimation(mHideHorMenuAnimation);
							}
						}
					});
				}
			}
		}
	}
}

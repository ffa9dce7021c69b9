/*
 * Runs the live-preview screen. A wall of up to 16 on-screen video views pages over 256 logical
 * player slots, with menus for recording, snapshots, audio, talk, PTZ and digital zoom, colour,
 * stream settings, favourites, instant playback and door unlock. Playing itself is handed to the
 * RealplayerManager singleton, which reports back through the listener interfaces; those callbacks
 * either post numbered messages to mHandler or use runOnUiThread to update the matching view. A
 * slot index is page × windows-per-page + view index, so mCurrentPage, mCurrentViewId and
 * mCurrentWindowMode must change together, and most methods convert through getStartIndex,
 * getCurrentIndex and getViewIndexBywindowIndex. onCreate must run InitData before onCreateView
 * builds the views, because InitData fixes the screen sizes and the fragment mode that decides
 * which menus are locked.
 */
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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.GroupManager;
import com.mm.android.direct.db.PushManager;
import com.mm.android.eventwatch.PushHelper;
import com.mm.android.ui.widget.Configure;
import java.util.Locale;
import android.view.SurfaceView;
import android.widget.ProgressBar;
import com.mm.android.avnetsdk.module.playback.CPlayBack;
import com.mm.android.manager.RealPlayer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.direct.db.MemoryChannel;
import com.mm.android.ui.widget.wheel.PTZWheel;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.HorizontalScrollView;
import com.mm.android.avnetsdk.param.AV_IN_OpenDoor;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_OpenDoor;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.mm.android.avnetsdk.param.AV_Audio_Format;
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
import com.mm.android.avnetsdk.param.RecordFileInfo;
import java.util.LinkedList;
import android.content.res.Configuration;
import android.view.WindowManager;
import com.mm.android.direct.db.Device;
import com.mm.android.manager.LoginHandle;
import com.mm.android.manager.PlayerItem;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import android.content.Context;
import com.mm.android.net.EncodeManger;
import android.util.FloatMath;
import android.view.GestureDetector;

/**
 * The fragment is itself the callback for several parties: RealplayerManager via setEventListener,
 * LoginHandleManager via registerDisconnectEvent, every playback and talk request through
 * playerEventListener and netWorkListener, and the door-station device through setNotifyListener.
 * Several of these interfaces declare overloads that differ only by an AV_HANDLE or a slot index.
 */
public class LivePreviewFragment extends Fragment implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener, IPlayerEventListenr, ILoginResultListener, DisconnectEventListener, MainActivity.OnExitListener, IAV_NotifyProcess {
	/**
	 * One progress dialog shared by the playback toggle, talk start and talk-device switch. It is
	 * closed through dismissDialog, which waits while the fragment is paused.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Message codes for mHandler and request codes for startActivityForResult. Many call sites use
	 * the bare numbers instead of these names: 101, 105, 106, 107, 110, 118, 119, 121, 122 and
	 * 123. A change to any value must also change those literals.
	 */
	private static final int OPENDEVICE = 101;
	private static final int SURFACEGESTURE = 102;
	private static final int POINTREFRESH = 104;

	private static final int LOGINDEVICEFAILED = 105;
	private static final int REALPLAYFAILED = 106;
	private static final int REALPLAYSUCESS = 107;
	private static final int OPENTALKLIST = 110;
	/**
	 * NORMALCLOSE, DISCONNECTCLOSE, LOWMEMORYCLOSE, NOTSUPPORTRESOLUTIONCLOSE, NOPERMISSION and
	 * DEVICEHASDELETED are passed as the type argument of closeOneWindow and close (111, 112, 114,
	 * 117, 124, 125). Each type picks the caption left on the closed view, and 111 leaves the
	 * caption empty.
	 */
	private static final int NORMALCLOSE = 111;
	private static final int DISCONNECTCLOSE = 112;
	private static final int NOTSUPPORTCLOSE = 113;

	private static final int NOTSUPPORTRESOLUTIONCLOSE = 117;
	private static final int STARTOPEN = 118;
	private static final int OPENPOINT = 119;
	private static final int REFRESHFAV = 120;
	private static final int LOWMEMORYCLOSE = 114;
	private static final int CLOSE = 121;

	/**
	 * requestPlayback sends 122 and 123 as literals, and the handler matches them against these
	 * names.
	 */
	private static final int PLAYBACKSUCCESS = 122;
	private static final int PLAYBACKFAILED = 123;
	private static final int NOPERMISSION = 124;
	private static final int DEVICEHASDELETED = 125;
	/**
	 * Colour control codes shared by ShowColorControlListener and ColorClickListener. Code 6
	 * adjusts the hue value, and 8 resets the colour model.
	 */
	private static final int COLOR_BRIGHTNESS = 4;
	private static final int COLOR_CONTRAST = 5;
	private static final int COLOR_CHROMA = 6;
	private static final int COLOR_SATURATION = 7;
	private static final int COLOR_RESET = 8;
	private static final int BASECOUNT = 100;
	/**
	 * Number of physical video views. The slot count of 256 is written as a literal throughout,
	 * and a slot reaches a view only through the current page and window mode.
	 */
	private static final int WINDOWCOUNT = 16;
	/**
	 * Container ids in view order: entry i becomes mWindowViews[i] in InitSurfaceView. In a grid
	 * of side n, view i sits at column i % n and row i / n, so reordering this array moves windows
	 * on screen.
	 */
	private static final int[] mWindowRes = { R.id.window1, R.id.window2, R.id.window3, R.id.window4, R.id.window5, R.id.window6, R.id.window7, R.id.window8, R.id.window9, R.id.window10, R.id.window11, R.id.window12, R.id.window13, R.id.window14, R.id.window15, R.id.window16 };
	private static final String THREADNAME = "LivePreviewThread_";
	private static final int SUB_STREAM = 1;
	/**
	 * Evaluated once when the class loads. Single snapshots are written directly here, and
	 * recordings with their cover image go to the video/ subfolder. Both are named by a
	 * yyyyMMddHHmmss timestamp, so two captures in the same second share a name.
	 */
	private static final String PICTUREPATH = Environment.getExternalStorageDirectory().getPath() + "/snapshot/";
	/**
	 * PTZ_ZOOM, PTZ_FOCUS and PTZ_APERTURE equal the type argument 1, 2 and 3 given to
	 * ShowCloudControlListener, which maps each one to a pair of up and down command codes.
	 */
	private static final int PTZ_ZOOM = 1;
	private static final int PTZ_FOCUS = 2;
	private static final int PTZ_APERTURE = 3;
	private static final int TYPEGROUP = 0;
	private static final int TYPEPRE = 1;
	/**
	 * Static reference to the current fragment. It is set in onCreate and cleared in the finally
	 * block of onDestroyView.
	 */
	public static LivePreviewFragment instance = null;
	/**
	 * Talk session handle from AV_StartTalk. stopTalk acts only when it is non-null, and clears it
	 * together with mIsTalking, mTalkDeviceId and mTalkDevice.
	 */
	private AV_HANDLE mTalk;
	/**
	 * Login handle the talk session runs on. The disconnect and connect-status callbacks compare
	 * it by reference with the dropped handle to decide whether talk must stop.
	 */
	private AV_HANDLE mTalkDevice;
	/**
	 * Play state for all 256 logical slots, created up front in InitSurfaceView. It is always
	 * indexed by slot, never by view.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256];
	/**
	 * The 16 physical views; view i shows slot getCurrentIndex(i) of the current page.
	 */
	private Window_widget_module[] mWindowViews = new Window_widget_module[WINDOWCOUNT];
	/**
	 * Colour settings per slot, created in initColorPanel and read at getCurrentIndex() by
	 * getColorState and ColorClickListener.
	 */
	private Color_module[] mColors = new Color_module[256];
	private ArrayList<Thread> mUpdateList = new ArrayList<Thread>();
	/**
	 * Timer and task for burst capture. A non-null mCaptureTimerTask means a burst is running, so
	 * multiCapture starts no second one until CaptureTimerTask cancels and clears both fields.
	 */
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	/**
	 * Login handles logged out in exit. onConnectStatus removes a handle when its device goes
	 * offline; both paths lock the list.
	 */
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
	private List<Group> mGroupList = new ArrayList<Group>();
	/**
	 * Pending page open after a swipe. onFling cancels and recreates both on every page swipe, so
	 * only the page reached last is opened, one second after that swipe.
	 */
	private Timer mFlingTimer = null;
	private TimerTask mFlingTimerTask = null;
	/**
	 * Taken from the display size in getSurfaceSize and updated in onConfigurationChanged; it
	 * decides which menu set (portrait or landscape) every handler touches.
	 */
	private boolean mIsPortrait = true;
	private boolean mIsFullScreen = false;
	/**
	 * True while the favourite edit bar is shown. Taps then toggle a view's selection instead of
	 * selecting it, and long presses and double taps are refused.
	 */
	private boolean mIsFavMode = false;
	private boolean mIsFling = false;
	/**
	 * Guard against opening a second dialog or activity. It is set when one opens and cleared by
	 * its dismiss listener, by onActivityResult or by the worker that finishes the request.
	 */
	private boolean mIsOpenDialog = false;
	/**
	 * True between a successful startTalk and stopTalk. Turning sound on, leaving the screen, a
	 * disconnect of the talk device and an Idle door-station notice all end talk, keeping talk and
	 * audio apart.
	 */
	private boolean mIsTalking = false;
	/**
	 * While sound is on, selecting another view moves audio to it: surfaceClickOfSound,
	 * resetCurrentWindow and onPlayResult each close the other slots' audio and open the selected
	 * one.
	 */
	private boolean mSoundOn = false;
	/**
	 * Set by CaptureTimerTask while a burst runs; the snapshot and record handlers do nothing
	 * while it is true.
	 */
	private boolean mIsSnapShoting = false;
	/**
	 * Set when dismissDialog is called while paused; onResume then dismisses the dialog and clears
	 * the flag.
	 */
	private boolean mNeedDismiss = false;
	/**
	 * True from a long press that opened the delete bar until the touch is released. While it is
	 * true, ACTION_MOVE in onTouch drags the selected view.
	 */
	private boolean mIsLongClick = false;
	/**
	 * Digital zoom flag. In cloud mode, drag and pinch then transform the rendered image through
	 * realplayerManager instead of sending PTZ commands, and onFling ignores swipes.
	 */
	private boolean mIsEptz = false;
	private boolean mNeedTureView = false;
	/**
	 * Separates the first onResume, which may open a push channel, from later ones, which
	 * re-enable rendering and audio.
	 */
	private boolean mIsFirst = true;
	/**
	 * Loop condition of HideHorMenuThread. stopHideHorMenu clears it, so the thread exits after
	 * its current one-second sleep.
	 */
	private boolean mbHideHorMenu = false;
	/**
	 * Set while a landscape second-level menu (favourites, alarm, cloud) is open. The dismiss
	 * paths reset it and restart the auto-hide countdown.
	 */
	private boolean mHorIsShowSecondMenu = false;
	/**
	 * True while the selected slot shows instant playback instead of live video. Most menus are
	 * disabled through enableMenu while it is set.
	 */
	private boolean mIsPlayback = false;
	/**
	 * Seconds counted by HideHorMenuThread since the landscape menu was last shown or touched.
	 * startHideHorMenu, stopHideHorMenu and resetHideHorMenu set it back to 0.
	 */
	private int mShowSecond = 0;
	private HideHorMenuThread mHideMenuThread = null;

	private long mFlingStartTime = 0;
	private int mFlingSpaceTime = 2 * 1000;
	private int mLowSizeHeight = 25;
	/**
	 * Range 0..15. In single-window modes it keeps whichever view was selected, and changeWindow
	 * stretches that view over the whole area.
	 */
	private int mCurrentViewId = 0;// 此处等于viewIndex
	/**
	 * Incremented for each worker thread name, giving LivePreviewThread_1, LivePreviewThread_2 and
	 * so on.
	 */
	private int mThreadIndex = 0;
	private final static int FLING_MIN_DISTANCE = 40;
	private final static int SCALE_MIN_DISTANCE = 150;
	private final static int FLING_MIN_VELOCITY = 100;

	private final static int FLING_MIN_TIME = 600;

	/**
	 * Speed step sent as nParam2 of PTZ commands. InitData reads it from the dss_config preference
	 * ptz (default 5), and every onResume reads it again.
	 */
	private int mPTZStep = 5;
	/**
	 * mStartFlingTime is also stamped by two-finger touches in PTZ mode. A fling ending within 600
	 * ms of such a touch or of the previous fling is therefore ignored.
	 */
	private long mStartFlingTime = 0;
	private long mEndFlingTime = 0;
	/**
	 * Start time of the last recording; stopRecord does nothing during the first 1000 ms after it.
	 */
	private long mStartRecordTime = 0;
	/**
	 * Device id of the talk session, -1 when none. stopTalk releases the login handle held for
	 * that device.
	 */
	private int mTalkDeviceId = -1;
	/**
	 * 0 takes one snapshot per press. 1 and 2 start a burst of 3 or 5 shots one second apart
	 * through CaptureTimerTask.
	 */
	private int mCaptureMode = 0;
	private int mSdkVersion = 0;
	/**
	 * 0 inflates the preview_content stub and any other value inflates the canvas stub. Value 1
	 * also makes both digital-zoom handlers return at once.
	 */
	private int mCanvasType = 0;
	/**
	 * Amount subtracted from the live player's current play time to get the instant-playback
	 * start. InitData maps setting index 0..11 to 5, 10 … 60 and anything else to 15.
	 */
	private int mPrePlaybackTime = 15;
	private float mDensity = 1;
	private int mCurrentView = 0;
	private int mCurrentPage = 0;
	private int mTotalPages = 1;
	/**
	 * 0 for the normal screen; 2 or 3 when opened from a push message, with 3 kept only when VTO
	 * is enabled. Modes 2 and 3 hide the title, start in one window, and refuse paging, long press
	 * and double tap.
	 */
	private int mFragmentMode = 0;
	/**
	 * Preference keys for the first-run guides. setGuideListener, onCreateView and
	 * cloudPortraitFunction use the same strings as literals, so a rename must change both.
	 */
	private static final String IS_FIRST_LIVEPREVIEW = "first_livepreview";
	private static final String IS_FIRST_PLAYVIEW_1 = "first_playview_1";
	private static final String IS_FIRST_PLAYVIEW_2 = "first_playview_2";
	private static final String IS_FIRST_CLOUD = "first_cloud";
	/**
	 * Both are assigned only in mode 0 by onCreateView; every reader checks mFragmentMode before
	 * touching them.
	 */
	SharedPreferences.Editor editor;
	private SharedPreferences config;
	/**
	 * Push payload with fields joined by ::, parsed by openPushRealPlay.
	 */
	private String mPushMsg = null;
	/**
	 * Lifecycle state guarded by mStateFlg, so dismissDialog called from worker threads can tell
	 * whether dismissing is allowed now.
	 */
	private enum ActivityState {
		Pause, Resume
	};

	/**
	 * Presets of menu enablement applied by enableMenu.
	 */
	private enum MenuMode {
		NORMAL, PLAYBACK_WINDOW, PLAYBACK_OTHER_WINDOW, PUSH_WINDOW
	};

	private List<ImageView> mSwitchIconList = new ArrayList<ImageView>();
	/**
	 * Slots chosen for saving into the current favourite group, keyed by slot. The value is filler
	 * and always 0.
	 */
	private HashMap<Integer, Integer> mFavSelectMap = new HashMap<Integer, Integer>();
	/**
	 * changeWindow notifies this lock when its posted layout runnable finishes.
	 */
	private byte[] mModeLock = new byte[0];
	/**
	 * CLOUDMODE and ONE both show one window, and isOneWindow and the index helpers treat them
	 * alike. CLOUDMODE also routes touches to PTZ or digital zoom.
	 */
	private enum WindowMode {
		CLOUDMODE, ONE, Four, Nine, SixTeen, NONE
	};
	/**
	 * mPreWindowMode keeps the last grid left for a single window, so a double tap can return to
	 * it. mTempWindowMode keeps the mode to restore when PTZ or digital zoom is left; NONE means
	 * nothing is saved.
	 */
	private WindowMode mCurrentWindowMode = WindowMode.Four;
	private WindowMode mPreWindowMode = WindowMode.Four;
	private WindowMode mTempWindowMode = WindowMode.NONE;

	private byte[] mStateFlg = new byte[1];
	/**
	 * Filled by EncodeManger.getEncodeConfig on the stream-setting worker thread, then handed to
	 * FreamSettingView on the handler's thread.
	 */
	private SimpleEncodeAbility mAbility = new SimpleEncodeAbility();
	private List<Encode> mEncodes = new ArrayList<Encode>();
	/**
	 * VTO call target and call id, taken from fields 8 and 9 of the push message. mCallState holds
	 * the last door-station state read, starting as Idle.
	 */
	private String mTarget = null;
	private String mCallID = null;
	private String mCallState = "Idle";
	private Activity mActivity;
	/**
	 * Talk timer pair; close cancels both when the view that shows the talk icon is closed.
	 */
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
	/**
	 * Second-level panels. clearPreMenuIcon hides all of them and showSecondHomePanel shows the
	 * home panel again.
	 */
	private View mMenuSecondCloud;
	private View mMenuSecondColor;
	private View mMenuSecondStream;
	private View mMenuSecondFlashlight;
	private View mMenuSecondHome;
	private MusicTool mMusicCapture;
	private TextView mCurrentPageText;
	private TextView mHorCurrentPageText;
	/**
	 * Page indicator dots: 8 in portrait and 5 in landscape. When the page count exceeds that,
	 * setPageTips shows a page number text instead.
	 */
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
	/**
	 * Menu item whose second-level panel is open, or null. initSecondPanel starts it as a detached
	 * ImageView, so comparisons with real menu items fail until one is chosen.
	 */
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
	 * getView never inflates anything: it logs whether a recycled view was passed and returns
	 * convertView as given, for a count of one.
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
	 * Applies UI updates for the numbered messages sent by workers and SDK callbacks. Every branch
	 * sits in one try block, so an exception is printed instead of leaving the looper.
	 */
	private Handler mHandler = new Handler() {
		int time = 0;

		public void handleMessage(Message msg) {

			try {
				int num;
				int viewIndex;
				String textName;
				switch (msg.what) {
					case LOGINDEVICEFAILED:
						// resId is a string resource picked by MsgHelper from the login error
						// code.
						int resId = msg.getData().getInt("resId");
						showToast(resId);
						break;

					case REALPLAYFAILED:
						num = msg.getData().getInt("num");
						// getViewWindowIndexByPlayerIndex returns -1 for a slot off the current
						// page, so results for slots the user has paged away from change no view.
						viewIndex = getViewWindowIndexByPlayerIndex(num);
						if (viewIndex != -1) {
							textName = msg.getData().getString("textName");
							// REFRASH mode shows the refresh icon, whose click listener replays
							// the slot.
							mWindowViews[viewIndex].setIconMode(AppDefine.CENTER_ICON_MODE.REFRASH);
							mWindowViews[viewIndex].hideSurfaceBack();
							mWindowViews[viewIndex].surfaceText.setText(textName);
						}
						break;
					// Message sent by closeOneWindow and playChannel after the slot's player is
					// already removed. It carries the caption chosen for the close reason.
					case CLOSE:
						num = msg.getData().getInt("num");
						viewIndex = getViewWindowIndexByPlayerIndex(num);
						if (viewIndex != -1) {
							String text = msg.getData().getString("text");
							mWindowViews[viewIndex].close();
							// Push modes 2 and 3 hide the centre icon; the normal screen restores
							// the full menu instead, leaving any playback state.
							if (mFragmentMode == 2 || mFragmentMode == 3) {
								mWindowViews[viewIndex].surfaceIcon.setVisibility(View.GONE);
							} else {
								enableMenu(MenuMode.NORMAL);
							}
							mWindowViews[viewIndex].surfaceText.setText(text);
							// Closing the selected view drops its VTO flag and disables unlock,
							// since checkVTOWindow would otherwise leave the menu enabled.
							if (viewIndex == mCurrentViewId) {
								mWindows[num].setVTO(false);
								enableUnLockMenu(false);
							}
							// Once the last player is gone, the memory switch flips back to the
							// open-all icon, matching what its click handler does next.
							if (realplayerManager.getWindowsNum() == 0) {
								mMemorySwitch.setImageResource(R.drawable.menu_home_openall);
							}

						}

						break;
					case REALPLAYSUCESS:
						num = msg.getData().getInt("num");
						// Rendering for the slot is switched on before the view update, even if
						// the slot is off the current page.
						realplayerManager.enableRender(num, true);
						viewIndex = getViewWindowIndexByPlayerIndex(num);
						if (viewIndex != -1) {
							textName = msg.getData().getString("textName");
							mWindowViews[viewIndex].setIconMode(AppDefine.CENTER_ICON_MODE.NONE);
							mWindowViews[viewIndex].hideSurfaceBack();
							mWindowViews[viewIndex].surfaceText.setText(textName);
							// Only the selected view drives the unlock menu, through
							// checkVTOWindow.
							if (viewIndex == mCurrentViewId) {
								checkVTOWindow();
							}
							if (mFragmentMode == 2 || mFragmentMode == 3) {

							} else {
								// First-run guide: guide 2 when more than one page exists, guide 1
								// otherwise. Each shows until its overlay is tapped, which writes
								// false under the same key.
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
						// STARTOPEN carries a view index (0..15) in arg1, not a slot, and puts
						// that view into the loading state.
						num = msg.arg1;
						mWindowViews[num].surfaceText.setText("");
						mWindowViews[num].hideSurfaceBack();
						mWindowViews[num].setIconMode(AppDefine.CENTER_ICON_MODE.PROGRESSBAR);
						if (mIsFavMode) {
							// In favourite mode the view's tick shows whether its slot is already
							// in mFavSelectMap.
							if (mFavSelectMap.containsKey(getCurrentIndex(num))) {
								mWindowViews[num].surfaceFav.setSelected(true);
							} else {
								mWindowViews[num].surfaceFav.setSelected(false);
							}
						}
						// Slot shown by this view. Single-window modes show the slot numbered like
						// the page, so windowIndex becomes mCurrentPage. Example: Four mode, page
						// 2, view 1 is slot 9; ONE mode on page 7 is slot 7.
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
						// Only the slot stored as the talk index gets the flashing talk icon.
						if (windowIndex == realplayerManager.getTalkIndex()) {
							mWindowViews[num].startFlashTalkBtn();
						} else {
							mWindowViews[num].stopFlashTalkBtn();
						}
						break;

					case REFRESHFAV:
						// Sent by saveGroup. On success the group list is reloaded from
						// GroupManager so the favourite popup shows the new or updated group and
						// its channel count.
						boolean ret = msg.getData().getBoolean("ret");
						if (ret) {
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
						// A failed playback returns the whole menu to NORMAL before the caption is
						// written.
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
			super.handleMessage(msg);
		}

	};

	/**
	 * Counts seconds while mbHideHorMenu is true. When the count reaches 5, it hides the landscape
	 * menu with its slide animation on the handler's thread, skipping the hide if the screen has
	 * turned portrait meanwhile.
	 */
	private class HideHorMenuThread extends Thread {
		@Override
		public void run() {
			while (mbHideHorMenu) {
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The hide fires once, at exactly 5. resetHideHorMenu sets the counter to 0 to
				// restart the countdown; after 5 the loop keeps idling until stopHideHorMenu
				// clears the flag.
				if (mShowSecond == 5) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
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
    












    // 是否为竖屏，默认竖屏








    /** 显示Toast */
    private void showToast(final int resId) {
        // Callable from any thread: the work runs on the UI thread. One Toast is reused and its
        // text replaced, so a quick series of messages shows only the latest. Nothing happens
        // while the activity is finishing.
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mToast == null) {
                        mToast = Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT);
                    }
                    mToast.setText(resId);
                    mToast.show();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mActivity must be set before InitData, which uses it for system services, preferences
        // and display metrics.
        mActivity = this.getActivity();
        UIUtility.checkInit(mActivity);
        super.onCreate(savedInstanceState);

        instance = this;
        // InitData decides mFragmentMode, so it must run before the mode test below and before
        // onCreateView.
        InitData();
        // Only the normal screen registers itself with MainActivity; onDestroyView clears the
        // registration under the same condition.
        if (mFragmentMode == 0) {
            ((MainActivity) getActivity()).setFlagment(this);
        }
        Log.d("fragement", "onCreate" + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("fragement", "onCreateView" + this);
        mRootView = null;
        // The layout is inflated anew on each call, and InitUIView rebuilds all views and popups
        // from it using the sizes InitData computed.
        mRootView = inflater.inflate(R.layout.preview32, container, false);

        InitUIView(mRootView);
        
        leftLine = mRootView.findViewById(R.id.left_line);
        rightLine = mRootView.findViewById(R.id.right_line);

        // The guides, preferences and editor exist only in mode 0. In push modes config and editor
        // stay null, which is why the guide code elsewhere is behind a mode check.
        if (mFragmentMode == 0) {
            guideLivePreviewLayout = mRootView.findViewById(R.id.guide_livepreview_layout);
            guidePlayViewLayout1 = mRootView.findViewById(R.id.guide_playview_layout_1);
            guidePlayViewLayout2 = mRootView.findViewById(R.id.guide_playview_layout_2);
            guideCloudLayout = mRootView.findViewById(R.id.guide_cloud_layout);

            config = this.getActivity().getPreferences(Activity.MODE_PRIVATE);

            editor = config.edit();

            boolean isFirstLivePreview = config.getBoolean("first_livepreview", true);
            if (isFirstLivePreview) {
                Locale curLocal = Locale.getDefault();
                curLocal.getLanguage();
                guideLivePreviewLayout.setVisibility(View.VISIBLE);
            } else {
                guideLivePreviewLayout.setVisibility(View.GONE);
            }

            setGuideListener();
        } else {
            // A push-opened screen locks the window-mode, memory, favourite and playback items.
            enableMenu(MenuMode.PUSH_WINDOW);
        }

        return mRootView;
    }

    /**
     * Each overlay, when tapped, stores false under its key and hides itself, so it never appears
     * again for this activity's preferences.
     */
    private void setGuideListener() {
        guideLivePreviewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                editor.putBoolean("first_livepreview", false);
                editor.commit();
                guideLivePreviewLayout.setVisibility(View.GONE);
            }
        });

        guideCloudLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                editor.putBoolean("first_cloud", false);
                editor.commit();
                guideCloudLayout.setVisibility(View.GONE);
            }
        });

        guidePlayViewLayout1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                editor.putBoolean("first_playview_1", false);
                editor.commit();
                guidePlayViewLayout1.setVisibility(View.GONE);
            }
        });

        guidePlayViewLayout2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                editor.putBoolean("first_playview_2", false);
                editor.commit();
                guidePlayViewLayout2.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("fragement", "onActivityCreated" + this);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fields are split on ::. Field 1 is the device id and field 2 the channel's position in that
     * device's channel list. For VTO, fields 8 and 9 are the call target and call id. Example: a
     * payload whose fields 1 and 2 are 12 and 3 opens the fourth channel of device 12.
     */
    private void openPushRealPlay() {
        LogHelper.d("pushReaPlay", "监视推送信息：" + mPushMsg, null);
        String[] pushMsg = mPushMsg.split("::");
        String strDevID = pushMsg[1];
        String strChnNum = pushMsg[2];
        if(isShowVTOFun()) {
            mTarget = pushMsg[8];
            mCallID = pushMsg[9];
        }

        // find channel id by device id
        int channelId = 0;

        List<Channel> channels = channelManager.getChannelsByDid(Integer.parseInt(strDevID));

        // The channel is chosen only when the position is inside the list; otherwise nothing is
        // played.
        if (!channels.isEmpty() && Integer.parseInt(strChnNum) < channels.size()) {
            Channel channel = channels.get(Integer.parseInt(strChnNum));

            if (channel != null) {
                channelId = channel.getId();
            }
            playChannel(channelId);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("fragement", "onAttach" + this);
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {

        Log.d("fragement", "onDestroyView" + this);
        // Teardown order: stop the auto-hide thread and capture timer, close popups, then
        // saveAndcloseAll records the open channels in the memory channel before closing them, and
        // finally the surfaces are released.
        if (mFragmentMode == 0) {
            ((MainActivity) getActivity()).setFlagment(null);
        }
        try {
            stopHideHorMenu();
            if (null != mCaptureTimerTask) {
                mCaptureTimerTask.cancel();
                mCaptureTimerTask = null;
            }
            if (mCaptureTimer != null) {
                mCaptureTimer.cancel();
                mCaptureTimer = null;
            }

            if (null != mStreamSettingView && mStreamSettingView.isShowing()) {
                mStreamSettingView.dismiss();
            }

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            saveAndcloseAll();
            // The shared database helper is closed here and in onExit.
            DBHelper.instance().close();
            for (int i = 0; i < WINDOWCOUNT; i++) {
                if (mWindowViews[i].surfaceView != null) {
                    ((IPlayView) mWindowViews[i].surfaceView).uninit();
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when teardown throws, so the static reference and the dialog never outlive
            // the view.
            instance = null;
            dismissDialog();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d("fragement", "onDetach" + this);
        super.onDetach();
    }

    @Override
    public void onStop() {
        Log.d("fragement", "onStop" + this);
        // Talk is ended whenever the fragment stops, with the talk icons reset before the session
        // is closed.
        if (mIsTalking) {
            mMenuTalk.setImageResource(R.drawable.menu_first_talkoff);
            menu_hor_talk.setSelected(false);
            this.stopTalk();
        }
        super.onStop();
    }

    @Override
    public void startActivity(Intent intent) {
        Log.d("fragement", "startActivity");
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Log.d("fragement", "startActivityForResult");
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * A dialog cannot be dismissed while paused, so the request is recorded in mNeedDismiss and
     * repeated by onResume. The mStateFlg lock matches onPause and onResume, which set mState.
     */
    private void dismissDialog() {
        synchronized (mStateFlg) {
            if (mState == ActivityState.Pause) {
                mNeedDismiss = true;
                return;
            }
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

    }

    /**
     * Wires the singletons and registers this fragment as their listener. It then computes sizes,
     * loads settings and groups, and decides the fragment mode from the arguments.
     */
    private void InitData() {
        mDBHelper = DBHelper.instance();
        mHelper = MsgHelper.instance();
        realplayerManager = RealplayerManager.instance();
        realplayerManager.setEventListener(this);
        loginHandleManager = LoginHandleManager.instance();
        loginHandleManager.registerDisconnectEvent(this);
        deviceManager = DeviceManager.instance();
        channelManager = ChannelManager.instance();
        memoryChannelManager = MemoryChannelManager.instance();
        mInputManager = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        getSurfaceSize();

        mControlViewHeight = this.getResources().getDimensionPixelOffset(R.dimen.control_view_height);
        mControlViewWidrh = this.getResources().getDimensionPixelOffset(R.dimen.control_view_width);
        mSdkVersion = android.os.Build.VERSION.SDK_INT;

        mMusicCapture = new MusicTool(mActivity);
        mMusicCapture.SetRes(0, R.raw.capture);

        SharedPreferences settings = mActivity.getSharedPreferences("dss_config", Activity.MODE_PRIVATE);

        mPTZStep = settings.getInt("ptz", 5);
        mCaptureMode = settings.getInt("captureMode", 0);
        mCanvasType = settings.getInt("canvas", 0);
        int iPrePlaybackTime = settings.getInt("prePlaybackTime", 2);
        // The stored value is an index into a 5-second scale: index n (0..11) gives 5 × (n + 1),
        // so index 2 gives 15. Any other index falls back to 15.
        switch (iPrePlaybackTime) {
            case 0:
                mPrePlaybackTime = 5;
                break;
            case 1:
                mPrePlaybackTime = 10;
                break;
            case 2:
                mPrePlaybackTime = 15;
                break;
            case 3:
                mPrePlaybackTime = 20;
                break;
            case 4:
                mPrePlaybackTime = 25;
                break;
            case 5:
                mPrePlaybackTime = 30;
                break;
            case 6:
                mPrePlaybackTime = 35;
                break;
            case 7:
                mPrePlaybackTime = 40;
                break;
            case 8:
                mPrePlaybackTime = 45;
                break;
            case 9:
                mPrePlaybackTime = 50;
                break;
            case 10:
                mPrePlaybackTime = 55;
                break;
            case 11:
                mPrePlaybackTime = 60;
                break;
            default:
                mPrePlaybackTime = 15;
                break;
        }

        getGroupData();
        mHideHorMenuAnimation = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.slide_top_to_bottom);

        // With arguments: a msg extra selects push mode from pushType (default 2), forced to 2
        // unless isShowVTOFun confirms mode 3 with VTO enabled. Without msg the mode is 0. With no
        // arguments at all the re-push prompt may be shown.
        Bundle bundle = getArguments();
        if (null != bundle) {
            mPushMsg = bundle.getString("msg");
            if (null != mPushMsg) {
                mFragmentMode = bundle.getInt("pushType", 2); // push message mode
                LogHelper.d("pushType", "pushType:" + mFragmentMode, null);
                if (!isShowVTOFun()) { // no vto menu
                    mFragmentMode = 2;
                }
            } else {
                mFragmentMode = 0;
            }

        } else {
            showRePushDialog();
        }
    }

    /**
     * Marks the prompt as noticed before showing it, so it appears once, and only when push
     * records exist. Confirming swaps the content to DevicePushFragment with isAutoRePush set.
     */
    private void showRePushDialog() {
        boolean isNeedNotice = PushHelper.instance().isNoticeRePush(mActivity);
        if(isNeedNotice) {
            PushHelper.instance().setHasNoticedRePush(mActivity);
            if(PushManager.instance().hasRecord()) {
                // Posted to the handler because this runs from onCreate, before the fragment's
                // views exist.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        new AlertDialog.Builder(mActivity).setMessage(R.string.push_update_prompt)
                                .setTitle(R.string.common_msg_title).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mActivity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Fragment pushFragment = new DevicePushFragment();
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("isAutoRePush", true);
                                                pushFragment.setArguments(bundle);
                                                if (mActivity instanceof MainActivity) {
                                                    final MainActivity ra = (MainActivity) mActivity;
                                                    ra.switchContent(pushFragment);
                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
            }
        }
    }

    /**
     * Worked example, portrait 720 × 1280: mLowSizeHeight stays 25, each cell is 360 wide and 335
     * high, and the wall is 720 × 670. A 320 × 480 screen uses 47, giving 160 × 113 cells and a
     * 320 × 226 wall. Landscape 1280 × 720 uses the full screen as the wall.
     */
    private void getSurfaceSize() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        // Configure.screenDensity is a static shared with other widgets, updated on each call.
        Configure.screenDensity = mDensity;

        mIsPortrait = width <= height ? true : false;

        // Screens smaller than 480 × 800 in either orientation take a larger reduction of the cell
        // height.
        if ((width < 480 && height < 800) || (width < 800 && height < 480)) {
            mLowSizeHeight = 47;
        }

        if (mIsPortrait) {
            mSurfaceRootWidth = width / 2;
            mSurfaceRootHeight = mSurfaceRootWidth - mLowSizeHeight;
            mPreviewParentWidth = width;
            mPreviewParentHeight = mSurfaceRootHeight * 2;
        } else {
            mSurfaceRootHeight = height / 2;
            mSurfaceRootWidth = width / 2;
            mPreviewParentHeight = height;
            mPreviewParentWidth = width;
        }

    }

    /**
     * The list object is refilled, not replaced, because FavoriteListAdapter reads mGroupList
     * directly.
     */
    private void getGroupData() {
        mGroupList.clear();
        List<Group> groups = GroupManager.instance().getAllGroups();
        for (Group group : groups) {
            mGroupList.add(group);
        }
    }

    /**
     * Order matters: the panels create mContralView and the menu items that InitMenu and
     * enableMenu use. The initial normalMode call passes isInit = true, so it only lays out views
     * and starts no players.
     */
    private void InitUIView(View view) {
        InitTitle(view);
        InitSurfaceView(view);
        initSecondPanel(view);
        InitMenu(view);

        if (mIsPortrait) {
            getHeightScreen();
        } else {
            getWidthScreen();
        }

        // Push modes open on a single window with the add-channel icon hidden and disabled; the
        // normal screen opens on four windows.
        if (mFragmentMode == 2 || mFragmentMode == 3) {
            mWindowViews[0].surfaceIcon.setVisibility(View.GONE);
            mWindowViews[0].surfaceIcon.setEnabled(false);
            mCurrentWindowMode = WindowMode.ONE;
            normalMode(WindowMode.ONE, true, true);
        }else{
            mCurrentWindowMode = WindowMode.Four;
            normalMode(WindowMode.Four,true,true);
        }
    }

    private void InitTitle(View view) {
        mTitleLayout = (RelativeLayout) view.findViewById(R.id.title_layout);
        ((TextView) view.findViewById(R.id.title_center)).setText(R.string.fun_preview);

        ImageView leftBtn = (ImageView) view.findViewById(R.id.title_left_image);
        leftBtn.setVisibility(View.VISIBLE);

        // Opens the side menu, then 200 ms later leaves favourite editing so the edit bar does not
        // stay over the wall.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UIUtility.showLeftMainMenu(LivePreviewFragment.this);

                mHandler.postDelayed(new Runnable(){
                    public void run(){
                        mIsFavMode = false;
                        mCurGroup = null;
                        setFavSelect(View.GONE, false);
                        mFavSelectAll.setSelected(false);
                        mMenuSecondFavoriteEdit.dismiss();
                    }
                }, 200);
            }
        });

        mRightButton = (ImageView) view.findViewById(R.id.title_right_image);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeviceList("multiopen");
            }
        });
    }





	/**
	 * Works only on views that have a player. Adding is refused once the group's channel count
	 * plus the slots already chosen reaches 256: a group with 250 channels and 6 chosen slots gets
	 * the toast. The select-all tick follows whether every open player is chosen.
	 */
	private void surfaceClickOfFav(int i){
		stopHideHorMenu();
		if(null != realplayerManager.getPlayerItem(getCurrentIndex(i))){
			if(mWindowViews[i].surfaceFav.isSelected()){
				mWindowViews[i].surfaceFav.setSelected(false);
				mFavSelectMap.remove(getCurrentIndex(i));
			}else{
				if((mCurGroup.getChannelMap().size() + mFavSelectMap.size()) >= 256){
					showToast(R.string.fav_save_max_camera);
					return;
				}
				mWindowViews[i].surfaceFav.setSelected(true);
				mFavSelectMap.put(getCurrentIndex(i), 0);
			}
			if(RealplayerManager.instance().getWindowsNum() == mFavSelectMap.size()){
				mFavSelectAll.setSelected(true);
			}else{
				mFavSelectAll.setSelected(false);
			}
		}
	}

	/**
	 * The screen wall is sized to the preview area and centred. All 256 slot models are created
	 * here, but views only for the first 16.
	 */
	private void InitSurfaceView(View view){
		if(mCanvasType == 0){
			mPreviewContent = (ViewStub)view.findViewById(R.id.preview_content);
		}else{
			mPreviewContent = (ViewStub)view.findViewById(R.id.preview_content_canvas);
		}
		View surfaceViewLayout = mPreviewContent.inflate();
		mScreenWallLayout = (AbsoluteLayout)surfaceViewLayout.findViewById(R.id.screen_wall);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mPreviewParentWidth, mPreviewParentHeight);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		mScreenWallLayout.setLayoutParams(param);
		mScreenWallLayout.bringToFront();
		for (int i=0; i<256; i++) {
			mWindows[i] = new Window_module_new();
			
			if (i <WINDOWCOUNT) {
				mWindowViews[i] = new Window_widget_module();
				RelativeLayout window = (RelativeLayout) surfaceViewLayout.findViewById(mWindowRes[i]);
                mWindowViews[i].surfaceRoot = window;
				mWindowViews[i].surfaceBack = (RelativeLayout)window.findViewById(R.id.preview_back);
                mWindowViews[i].surfaceFav = (LinearLayout)window.findViewById(R.id.preview_fav);
                mWindowViews[i].surfaceView = (SurfaceView) window.findViewById(R.id.preview_surface);
                mWindowViews[i].surfaceIcon = (ImageView) window.findViewById(R.id.preview_icon);
				mWindowViews[i].surfaceRefresh = (ImageView) window.findViewById(R.id.preview_refresh);
				mWindowViews[i].progressBar = (ProgressBar)window.findViewById(R.id.preview_progressbar);
				mWindowViews[i].surfaceText = (TextView)window.findViewById(R.id.preview_text);
				mWindowViews[i].surfaceTalk = (ImageView)window.findViewById(R.id.preview_talk);
				mWindowViews[i].surfaceRecord = (ImageView)window.findViewById(R.id.preview_record);
				mWindowViews[i].surfaceBottom = window.findViewById(R.id.preview_text_back);
				// New views start in the normal icon state; view 0 starts selected.
				mWindowViews[i].setIconMode(AppDefine.CENTER_ICON_MODE.NORMAL);
				((IPlayView)mWindowViews[i].surfaceView).init(this);
				if (i == 0) {
					mWindowViews[i].choose(false);
					mCurrentViewId = 0;
				} else {
					mWindowViews[i].unChoose(false);
				}
				// 102 equals SURFACEGESTURE; onFling sends PTZ swipes only for listeners of this
				// type. The same detector handles touches and double taps.
				mGestureListener listener = new mGestureListener(102);
				mGestureDetectorClass detector = new mGestureDetectorClass(mActivity, listener);
				mDoubleTapListener douListener = new mDoubleTapListener();
				detector.setOnDoubleTapListener(douListener);
				mWindowViews[i].surfaceView.setOnTouchListener(detector);
				// Captured so the listeners below know which view they belong to.
				final int index = i;
				mWindowViews[i].surfaceView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Favourite mode toggles the view's tick. A slot number of 256 or more is
						// refused: in Nine mode, page 28 view 4 is 28 × 9 + 4 = 256. Otherwise the
						// tap selects the view.
						if(mIsFavMode){
							surfaceClickOfFav(index);
						}else if(getCurrentIndex(index) >= 256){
							showToast(R.string.preview_atmost_open_max_camera);
						}else{
							// Tapping the selected view toggles the landscape menu. Tapping
							// another view runs the per-menu updates while mCurrentViewId still
							// names the old view, since sound and highlight changes read it, and
							// only then moves the selection.
							if(v == mWindowViews[mCurrentViewId].surfaceView){
								surfaceClickOfHorMenu();
							}else{
								if(!mIsPortrait){
									resetHideHorMenu();
								}
								surfaceClickOfPlaybackMenu(index);
								surfaceClickOfUI(index);
								surfaceClickOfSound(index);
								surfaceClickOfClearFlashLight();
								mCurrentViewId = index;
								checkVTOWindow();
								getColorState();
							}
						}
					}
				});
				mWindowViews[i].surfaceView.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						if(mIsFavMode){
							return false;
						}else if(getCurrentIndex(index) >= 256){
							showToast(R.string.preview_atmost_open_max_camera);
							return false;
						}else if(mFragmentMode == 3 || mFragmentMode == 2 || mCurrentWindowMode == WindowMode.CLOUDMODE || mIsPlayback){
							return false;
						}else{
							if(v == mWindowViews[mCurrentViewId].surfaceView){
								surfaceClickOfHorMenu();
							}else{
								if(!mIsPortrait){
									resetHideHorMenu();
								}
								surfaceClickOfPlaybackMenu(index);
								surfaceClickOfUI(index);
								surfaceClickOfSound(index);
								surfaceClickOfClearFlashLight();
								mCurrentViewId = index;
								checkVTOWindow();
								getColorState();
							}
							// An empty slot consumes the press without offering deletion. A
							// playing one shows the delete bar over the top of the wall and sets
							// mIsLongClick, so onTouch starts dragging the view.
							if(realplayerManager.getRealPlayer(getCurrentIndex(index)) == null){
								return true;
							}else{
								// Show the delete popup over the screen wall for the selected window
								mWindowViews[mCurrentViewId].surfaceView.setBackgroundResource(0);
								mIsLongClick = true;
								// A y offset of minus the wall's height lifts the drop-down from
								// below the wall to its top edge.
								mDeleteWindow.showAsDropDown(mScreenWallLayout, 0, -mScreenWallLayout.getHeight());
								return true;
							}
						}
					}
				});
				mWindowViews[index].surfaceRefresh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mWindowViews[index].setIconMode(AppDefine.CENTER_ICON_MODE.PROGRESSBAR);
						// Retry after a failure: replays slot getStartIndex() + index on this
						// view.
						realplayerManager.playOneChannel(getStartIndex() + index, mWindowViews[index].surfaceView);
					}
				});
				mWindowViews[index].surfaceIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mIsFavMode){

						}else if(getCurrentIndex(index) >= 256){
							showToast(R.string.preview_atmost_open_max_camera);
						}else{
							if(v == mWindowViews[mCurrentViewId].surfaceView){
								surfaceClickOfHorMenu();
							}else{
								if(!mIsPortrait){
									resetHideHorMenu();
								}
								surfaceClickOfPlaybackMenu(index);
								surfaceClickOfUI(index);
								surfaceClickOfSound(index);
								surfaceClickOfClearFlashLight();
								mCurrentViewId = index;
								checkVTOWindow();
								getColorState();
							}
							// After selecting the view, the centre icon opens the channel list in
							// single-open mode; onActivityResult then plays the picked channel
							// into this slot.
							openDeviceList("singleopen");
						}
					}
				});
			}
		}
		// Arrow image popup shown briefly by showFlingIcon after PTZ gestures.
		mFlingView = new ImageView(mActivity);
		mFlingView.setAdjustViewBounds(true);
		mFlingView.setScaleType(ImageView.ScaleType.CENTER);
		mPopupWindow = new PopupWindow(mFlingView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		View layout = View.inflate(mActivity, R.layout.preview_delete_window, null);
		mDeleteWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// Dismissing the delete bar clears its selected state, so the next drag starts from the
		// not-over state.
		mDeleteWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				mDeleteWindow.getContentView().setSelected(false);
			}});
	}

	/**
	 * Must run before mCurrentViewId changes: it closes audio on the old selection, live or
	 * playback, and opens it on view i. It does nothing while sound is off.
	 */
	private void surfaceClickOfSound(int i){
		if(mSoundOn){
            if (mWindows[getStartIndex() + mCurrentViewId].isPlaySuccess())
                realplayerManager.closeAudio(getStartIndex() + mCurrentViewId);

            if (mWindows[getCurrentIndex(mCurrentViewId)].getPlaybackPlayer() != null)
                ((CPlayBack)mWindows[getCurrentIndex(mCurrentViewId)].getPlaybackPlayer()).closeAudio();

            if (mWindows[getStartIndex() + i].isPlaySuccess())
                realplayerManager.openAudio(getStartIndex() + i);

            if (mWindows[getCurrentIndex(i)].getPlaybackPlayer() != null)
                ((CPlayBack)mWindows[getCurrentIndex(i)].getPlaybackPlayer()).openAudio();
        }
	}

	/**
	 * The old view is unhighlighted using its slot's play state; a slot of 256 or more has no
	 * model, so it gets false.
	 */
	private void surfaceClickOfUI(int i){
		if (getCurrentIndex() >= 256) {
            mWindowViews[mCurrentViewId].unChoose(false);
        } else {
            mWindowViews[mCurrentViewId].unChoose(mWindows[getCurrentIndex()].isPlaySuccess());
        }
        mWindowViews[i].choose(mWindows[getCurrentIndex(i)].isPlaySuccess());
	}

	/**
	 * Recomputes the menu preset for the new selection. During playback, the playback window
	 * disables everything except its own controls, and other windows re-enable record, stream,
	 * colour and flashlight.
	 */
	private void surfaceClickOfPlaybackMenu(int i){
		if(mIsPlayback){
			if(mWindows[getCurrentIndex(i)].getPlaybackPlayer() != null){
				clearPreMenuIcon();
				if(mMenuSecondHome.getVisibility() == View.GONE){
					showSecondHomePanel();
				}
				enableMenu(MenuMode.PLAYBACK_WINDOW);
			}else{
				enableMenu(MenuMode.PLAYBACK_OTHER_WINDOW);
			}
		}else{
			enableMenu(MenuMode.NORMAL);
		}
	}

	/**
	 * Landscape only. Hiding the menu also removes the floating control board and stops the
	 * countdown. Showing it restarts the five-second auto-hide unless the cloud panel is open.
	 */
	private void surfaceClickOfHorMenu(){
		if(!mIsPortrait){
			if(mWidthScreenMenu.getVisibility() == View.VISIBLE){
				mWidthScreenMenu.setVisibility(View.GONE);
				mWidthScreenMenu.startAnimation(mHideHorMenuAnimation);
				if((Boolean)mContralView.getTag()){
					mScreenWallLayout.removeView(mContralView);
					mContralView.setTag(false);
				}
				stopHideHorMenu();
			}else{
				mWidthScreenMenu.setVisibility(View.VISIBLE);
				mWidthScreenMenu.startAnimation(mAnimation);
				if(mHorCloudFunctionyout.getVisibility() == View.GONE){
					startHideHorMenu();
				}
			}
		}
	}

	/**
	 * Selecting another view closes an open flashlight panel, which is bound to the old view's
	 * device.
	 */
	private void surfaceClickOfClearFlashLight(){
		if(mCurrentMenuView == mMenuFlashLight){
			clearPreMenuIcon();
			showSecondHomePanel();
		}
	}










	/**
	 * Every disabled item is also dimmed to alpha 50 and every enabled one restored to 255, so
	 * look and state stay in step. PUSH_WINDOW only disables; it turns nothing back on.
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
		// preStartIndex and preEndIndex capture the old page range before recordWindowMode changes
		// the mode. The posted runnable uses them to detach the old page's players.
		final int preStartIndex = getStartIndex();// 当前窗口模式下第一个窗口的编号
		final int preEndIndex = getEndIndex();
		final int split = getShowWindowCount(windowMode);// 切换后的窗口模式下一页的窗口数
		ArrayList<View> views = new ArrayList<View>();
		// Slot selected before the switch; resetCurrentWindow selects it again if it falls on the
		// new page.
		int preWindowIndex = getCurrentIndex(mCurrentViewId);
		int allWindows = realplayerManager.getWindowsNum();
		if (allWindows > 0) {
			// Pages round up: 10 players at 4 per page give 10 / 4 = 2, plus 1 for the remainder,
			// so 3.
			mTotalPages = allWindows / split;
			if (allWindows % split > 0) {
				mTotalPages += 1;
			}
			int startIndex = getStartIndex();

			// In single-window modes the page number equals the slot. getEndIndex still uses the
			// old mode here, so the loop stops the other players of the old page. Example: Four
			// mode, page 1, view 2 is slot 6; switching to ONE sets page 6 and stops slots 4, 5
			// and 7.
			if (windowMode == WindowMode.ONE || windowMode == WindowMode.CLOUDMODE) {
				mCurrentPage = getCurrentIndex();

				// Pages counted from players can be fewer than the chosen slot number: 3 players
				// give 3 pages, raised to 8 when slot 7 is selected, so paging can reach it.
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
				// For a grid target, the first playing slot of the old page anchors the new page
				// as anchor / split. Example: in ONE mode on slot 6, switching to Four finds slot
				// 6 and picks page 1 (slots 4 to 7). With no playing slot, the old start index is
				// used.
				boolean findFirstVideo = false;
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

				// Leaving a single window: the anchor's player is detached from the full-size view
				// and that view closed, because the grid attaches views again.
				if (isOneWindow()) {
					RealPlayer player = realplayerManager.getRealPlayer(startIndex);
					if (null != player && player.isAttachView()) {
						player.detachPlayView();
					}
					mWindowViews[getViewIndexBywindowIndex(startIndex)].close();
				}

				// Counts slots after the anchor on the old and the new page; when the new page
				// ends sooner, those in between are closed and stopped. Example: Nine page 0,
				// anchor 0 leaves 8 and Four leaves 3, so slots 4 to 8 stop. The loop ends once
				// UIUtility.checkIndex returns true.
				int oldPageSize = getShowWindowCount(mCurrentWindowMode);
				int nowPageSize = split;
				int oldLeftNum = oldPageSize - (startIndex % oldPageSize + 1);
				int nowLeftNum = nowPageSize - (startIndex % nowPageSize + 1);
				if (oldLeftNum > nowLeftNum) {
					int needStopIndex = startIndex + nowLeftNum;
					for (int i = needStopIndex + 1; i <= startIndex + oldLeftNum; i++) {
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
		recordWindowMode(windowMode);
		mIsFullScreen = false;
		// Views are gathered after recordWindowMode, so they match the new grid. A single-window
		// target leaves the list empty here.
		if (!isOneWindow()) {
			views = getShowViews(realplayerManager.getWindowsNum(), false);
		}
		changeWindow(show);
		resetCurrentWindow(preWindowIndex);
		final ArrayList<View> openViews = views;
		// Posted, so it runs after the layout runnable changeWindow queued. An init call only lays
		// out views.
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
					// Starts the players of the new page on the gathered views; null entries mark
					// grid positions with no player.
					realplayerManager.startPlayPage(split, mCurrentPage, openViews);
				}
			}
		});
	}

	/**
	 * Grid modes only. The previous slot stays selected when it lies between getStartIndex and
	 * getEndIndex inclusive, at view slot % split: slot 6 in Four mode becomes view 2. Otherwise
	 * view 0 is selected. With sound on, audio moves to the new selection.
	 */
	private void resetCurrentWindow(int preWindowIndex) {
		if (!isOneWindow()) {
			int split = getShowWindowCount(mCurrentWindowMode);
			mWindowViews[mCurrentViewId].unChoose(false);
			if (preWindowIndex >= getStartIndex() && preWindowIndex <= getEndIndex()) {
				mCurrentViewId = preWindowIndex % split;
			} else {
				mCurrentViewId = 0;
			}
			mWindowViews[mCurrentViewId].choose(mWindows[getCurrentIndex()].isPlaySuccess());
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

	/**
	 * Lays views out on the UI thread. The cell size is the wall size divided by the grid side (1,
	 * 2, 3 or 4). Example: a 720 × 670 wall in Nine mode gives 240 × 223 cells, and view 5 lands
	 * at x = (5 % 3) × 240 = 480, y = (5 / 3) × 223 = 223.
	 */
	private void changeWindow(final boolean show) {
		final int count = getShowWindowCount(mCurrentWindowMode);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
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
				// Single window: the selected view fills the whole area at 0,0 whatever its index,
				// and every other view is removed and closed.
				if (count == 1) {
					for (int j = 0; j < WINDOWCOUNT; j++) {
						if (j == mCurrentViewId) {
							// 单窗口时总是放在左上角
							i = 0;
							x = (i % sqrt) * nWindowWidth;
							y = (i / sqrt) * nWindowHeight;

							startPoint = new Point(x, y);
							centerPoint = new Point(x + nWindowWidth / 2, y + nWindowHeight / 2);
							endPoint = new Point(x + nWindowWidth, y + nWindowHeight);
							nViewchar = new WindowParam(nWindowWidth, nWindowHeight, startPoint, centerPoint, endPoint);
							// WindowParam keeps the home rectangle that drag-to-delete uses to put
							// the view back.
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
					for (int j = 0; j < WINDOWCOUNT; j++) {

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
								// A grid position whose slot has no player is shown closed rather
								// than keeping old video.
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
				synchronized (mModeLock) {
					mModeLock.notify();
				}
			}
		});

		// Runs at once on the calling thread, before the posted layout, using the mTotalPages and
		// mCurrentPage the caller already set.
		setPageTips();
	}

	/**
	 * The previous mode is recorded only when leaving a grid, so it always names the last grid
	 * left (ONE to CLOUDMODE keeps it). Single-window modes also mark the screen full.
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
	 * CLOUDMODE and ONE both count 1 window. NONE yields 0, so a caller that divides by the result
	 * must not pass NONE.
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
	 * Inverse of getShowWindowCount for stored splits; an unknown count falls back to Four.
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
		// Leaves PTZ or digital zoom by restoring the saved mode, then forgets it.
		if (mTempWindowMode != WindowMode.NONE) {
			normalMode(mTempWindowMode, true, false);
			mTempWindowMode = WindowMode.NONE;
		}
	}

	/**
	 * Returns -1 for a slot outside the current page, else slot % windows per page. Example: Nine
	 * page 2 covers slots 18 to 26, and slot 20 maps to view 2. In single-window modes the page's
	 * own slot maps to the selected view.
	 */
	private int getViewWindowIndexByPlayerIndex(int index) {
		int viewIndex = -1;
		if (index < getStartIndex() || index >= getEndIndex()) {
			return viewIndex;
		}
		Log.d("fragment", mCurrentWindowMode + "----" + this);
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
		// Only while the colour panel is open and the slot plays: loads that slot's colour values
		// from the device. A type-0 login handle is released again right after it is fetched.
		if (mCurrentMenuView == mMenuColor) {
			int index = getCurrentIndex();
			if (mWindows[index].isPlaySuccess()) {
				mColors[index].getColorConfig(getLoginHandleByIndex(getCurrentIndex(), 0), getChannelNumByIndex());
			}
		}
	}

	/**
	 * Refused while another dialog is open. The channel ids of all open slots go along so the list
	 * can mark them, and the result returns as request 101 (OPENDEVICE) in onActivityResult, which
	 * clears the guard.
	 */
	private void openDeviceList(String type) {
		if (mIsOpenDialog) {
			return;
		}

		ArrayList<Integer> openChannelList = new ArrayList<Integer>();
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
		// initCloudPanel must run before initColorPanel, because it creates mContralView, which
		// the colour listeners share.
		initHomeFunctionPanel(mainView);
		initCloudPanel(mainView);
		initStreamPanel(mainView);
		initFavoritePanel(mainView);
		initAlarmOutPanel(mainView);
		initFlashLightPanel(mainView);
		initColorPanel(mainView);
		// A detached placeholder, so comparing mCurrentViewId with a real menu item fails until
		// one is chosen.
		mCurrentMenuView = new ImageView(mActivity);
	}






	// 关联图标与二级菜单



	





	
	// 用于在实况和回放切换时记住当前窗口数
	// 当前从多窗口切换到一个窗口时记住之前窗口数
	
	
	
	// 当前选中分组
	
	// 横屏下二级菜单
	
	
	private void initHomeFunctionPanel(View view)
	{
		// Builds the page dots, 8 for portrait and 5 for landscape, with the first marked as
		// selected, then wires the home panel's window-mode, memory and favourite buttons.
		mAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.bottom_to_top);
		mParentFunctionLayout = (RelativeLayout) view
				.findViewById(R.id.parent_fuction_layout);
		mFunctionLayout = (RelativeLayout) view.findViewById(R.id.function_layout);
		mTipsSwitch = (LinearLayout) view.findViewById(R.id.realplay_switch);
		mHorTipsSwitch = (LinearLayout) view.findViewById(R.id.hor_realplay_switch);
		mCurrentPageText = (TextView) view.findViewById(R.id.page_text);
		mHorCurrentPageText = (TextView) view.findViewById(R.id.hor_page_text);
		
		mTips = new ImageView[8];
		mHorTips = new ImageView[5];
		for (int i = 0; i < mTips.length; i++)
		{
			ImageView imageView = new ImageView(mActivity);
			imageView.setLayoutParams(new Gallery.LayoutParams(10, 5));
			mTips[i] = imageView;

			if (i == 0)
			{
				mTips[i].setBackgroundResource(R.drawable.liveperview_selected);
			}
			else
			{
				mTips[i]
						.setBackgroundResource(R.drawable.liveperview_unselected);
				mTips[i].setVisibility(View.GONE);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			mTipsSwitch.addView(imageView, layoutParams);
		}
		
		for(int i = 0; i < mHorTips.length; i++)
		{
			ImageView imageView = new ImageView(mActivity);
			imageView.setLayoutParams(new Gallery.LayoutParams(10, 5));
			mHorTips[i] = imageView;
			
			if (i == 0)
			{
				mHorTips[i].setBackgroundResource(R.drawable.liveperview_selected);
			}
			else
			{
				mHorTips[i]
						.setBackgroundResource(R.drawable.liveperview_unselected);
				mHorTips[i].setVisibility(View.GONE);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			mHorTipsSwitch.addView(imageView, layoutParams);
		}

		mMenuSecondHome = view.findViewById(R.id.menu_second_home);
		mHomeWindow4 = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_four_windows);
		mHomeWindow4.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Each grid button switches only when the mode differs. It first ends digital
				// zoom, clears the open menu and forgets the saved PTZ mode, so the grid choice is
				// final.
				if (mCurrentWindowMode != WindowMode.Four)
				{
					stopEPTZ();
					resetCurrentMenuView();
					mTempWindowMode = WindowMode.NONE;
					normalMode(WindowMode.Four, true, false);
				}
			}
		});
		mHomeWindow9 = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_nine_windows);
		mHomeWindow9.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mCurrentWindowMode != WindowMode.Nine)
				{
					stopEPTZ();
					resetCurrentMenuView();
					mTempWindowMode = WindowMode.NONE;
					normalMode(WindowMode.Nine, true, false);
				}
			}
		});
		mHomeWindow16 = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_sixteen_windows);
		mHomeWindow16.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mCurrentWindowMode != WindowMode.SixTeen)
				{
					stopEPTZ();
					resetCurrentMenuView();
					mTempWindowMode = WindowMode.NONE;
					normalMode(WindowMode.SixTeen, true, false);
				}
			}
		});
		mMemorySwitch = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_memory_switch);
		mMemorySwitch.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Empty wall: reopens the saved channel set in the saved split. Anything open:
				// saves the set and closes everything, so the same button toggles between the two.
				if (realplayerManager.getWindowsNum() == 0)
				{
					MemoryChannel memoryChannel = memoryChannelManager
							.getMemoryChannel();
					if (memoryChannel != null)
					{
						int split = memoryChannel.getSplite();
						List<Integer> mChannels02 = memoryChannel
								.getChannelIds();

						if (mChannels02.size() != 0)
						{
							recordWindowMode(getWindowMode(split));
							changeWindow(true);
							playChannels(mChannels02, 1);
						}
					}

				}
				else
				{
					saveAndcloseAll();
				}

			}
		});
		mHomeFavorit = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_favorite);
		mHomeFavorit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mMenuSecondFavorite.showAtLocation(mScreenWallLayout,
						Gravity.BOTTOM, 0, 0);
			}
		});
	}

	/**
	 * Sets up the PTZ panel: the floating control board (tagged false while not on the wall), the
	 * point popup with its wheel, and the zoom, focus and aperture buttons.
	 */
	private void initCloudPanel(View view)
	{
		mMenuSecondCloud = view.findViewById(R.id.menu_second_cloud);

		mContralView = View.inflate(mActivity, R.layout.ptz_control_menu, null);
		mContralView.setTag(false);

		View ptzView = View.inflate(mActivity, R.layout.ptz_view, null);
		mPTZView = new PopupWindow(ptzView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPTZView.setBackgroundDrawable(new BitmapDrawable());
		mPTZView.setOutsideTouchable(true);

		final PTZWheel ptzWheel = new PTZWheel(mActivity, ptzView);

		LinearLayout conform = (LinearLayout) ptzView
				.findViewById(R.id.conform);
		// Sends PTZ command type 16 with the wheel's current number as nParam2 for the selected
		// slot (the same request onActivityResult sends for result 119), then closes the popup.
		conform.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				boolean isPlaySuccess = mWindows[getCurrentIndex()]
						.isPlaySuccess();
				if (isPlaySuccess)
				{
					AV_IN_PTZ pInParam = new AV_IN_PTZ();
					pInParam.nChannelID = realplayerManager.getPlayerItem(
							getCurrentIndex()).getChannel().getNum();
					pInParam.nType = 16;

					pInParam.nParam1 = 0;
					pInParam.nParam2 = ptzWheel.getCurrentNum();
					pInParam.nParam3 = 0;
					pInParam.bStop = false;

					AV_OUT_PTZ outParam = new AV_OUT_PTZ();

					AVNetSDK.AV_ControlPTZ(
							getLoginHandleByIndex(getCurrentIndex(), 0),
							pInParam, outParam);

					mPTZView.dismiss();

				}
			}
		});

		Button btnZoom = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_zoom);
		// Types 1, 2 and 3 equal PTZ_ZOOM, PTZ_FOCUS and PTZ_APERTURE; ShowCloudControlListener
		// turns each into its pair of command codes and icons.
		btnZoom.setOnClickListener(new ShowCloudControlListener(mContralView, 1));
		Button btnFocus = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_focus);
		btnFocus.setOnClickListener(new ShowCloudControlListener(mContralView, 2));
		Button btnAperture = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_aperture);
		btnAperture.setOnClickListener(new ShowCloudControlListener(mContralView, 3));
		Button btnPoint = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_ptz);
		// Removes the control board before opening the point popup, so the two never show
		// together. In portrait the popup sits above the bottom menu.
		btnPoint.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 摄像机控制按钮

				// 收起摄像机控制按钮
				if ((Boolean) mContralView.getTag())
				{
					mScreenWallLayout.removeView(mContralView);
					mContralView.setTag(false);
				}

				if (mIsPortrait)
				{
					mPTZView.showAtLocation(mRootView, Gravity.BOTTOM, 0,
							mHeightScreenMenu.getHeight());
				}
				else
				{
					mPTZView.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
				}
			}
		});

	}

	/**
	 * Stream panel: HD and SD rows switch the selected slot to sub-type 0 or 1, and their edit
	 * buttons open the encode settings popup for that sub-type.
	 */
	private void initStreamPanel(View view)
	{
		mMenuSecondStream = view.findViewById(R.id.menu_second_stream);

		LinearLayout streamHD = (LinearLayout) mMenuSecondStream
				.findViewById(R.id.stream_hd);
		LinearLayout streamSD = (LinearLayout) mMenuSecondStream
				.findViewById(R.id.stream_sd);

		LinearLayout streamHDEdit = (LinearLayout) mMenuSecondStream
				.findViewById(R.id.stream_hd_edit);
		LinearLayout streamSDEdit = (LinearLayout) mMenuSecondStream
				.findViewById(R.id.stream_sd_edit);

		streamHD.setOnClickListener(new ChangeStreamRateListener(0));
		streamSD.setOnClickListener(new ChangeStreamRateListener(1));

		View contentView = View.inflate(mActivity, R.layout.fream_setting, null);
		mStreamSettingView = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mStreamSettingView.setOutsideTouchable(true);
		mStreamSettingView.setBackgroundDrawable(new BitmapDrawable());

		streamHDEdit.setOnClickListener(new GetStreamCnfigListener(0));
		streamSDEdit.setOnClickListener(new GetStreamCnfigListener(1));
	}

	private void initFlashLightPanel(View view)
	{
		mMenuSecondFlashlight = view.findViewById(R.id.menu_second_flashlight);
	}

	private void initFavoritePanel(View view)
	{
		View contentView = View.inflate(mActivity,
				R.layout.menu_second_favorite, null);

		LinearLayout addGroup = (LinearLayout) contentView
				.findViewById(R.id.add);
		addGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addGroup();
			}
		});

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.favorite_button1);

		// The list shows three rows: each row is the button bitmap height plus 32 px, so a 60 px
		// bitmap gives (60 + 32) × 3 = 276 px.
		int height = (bitmap.getHeight() + 32) * 3;
		bitmap.recycle();

		ListView listView = (ListView) contentView
				.findViewById(R.id.favorite_list);
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));

		mFavoriteListAdapter = new FavoriteListAdapter(mActivity);
		listView.setAdapter(mFavoriteListAdapter);

		mMenuSecondFavorite = new PopupWindow(contentView, mPreviewParentWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mMenuSecondFavorite.setBackgroundDrawable(new BitmapDrawable());
		mMenuSecondFavorite.setOutsideTouchable(true);
		// Closing the favourite popup ends the landscape second-menu state and restarts the
		// auto-hide countdown.
		mMenuSecondFavorite
				.setOnDismissListener(new PopupWindow.OnDismissListener()
				{
					@Override
					public void onDismiss()
					{
						mHorIsShowSecondMenu = false;
						startHideHorMenu();
					}
				});

		View editContentView = View.inflate(mActivity,
				R.layout.menu_second_favorite_edit, null);
		mMenuSecondFavoriteEdit = new PopupWindow(editContentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mMenuSecondFavoriteEdit.setOutsideTouchable(false);
		mFavSelectAll = (LinearLayout) editContentView
				.findViewById(R.id.fav_select_btn);
		mFavSelectAll.setSelected(false);
		mFavSelectAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Select all: the group's channels plus every open player must not exceed 256.
				// Example: 200 in the group and 60 playing give 260, so it is refused. Unticking
				// clears every choice.
				if (mIsFavMode)
				{
					if (!Boolean.valueOf(v.isSelected()))
					{
						// group channels plus all playing windows must not exceed the window limit
						int count = mCurGroup.getChannelMap().size();
						for (int i = 0; i < 256; i++)
						{
							if (realplayerManager.getRealPlayer(i) != null)
							{
								count++;
							}
						}
						if (count > 256)
						{
							showToast(R.string.fav_save_max_camera);
						}
						else
						{
							setFavSelect(0, true);
							v.setSelected(true);
						}
					}
					else
					{
						setFavSelect(0, false);
						v.setSelected(false);
					}
				}
			}
		});

		LinearLayout confirm = (LinearLayout) editContentView
				.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Confirm merges the chosen slots into the current group (type 2 = update) before
				// leaving edit mode.
				saveGroup(mCurGroup, 2);
				setFavMode(false);
			}
		});
		LinearLayout cancel = (LinearLayout) editContentView
				.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setFavMode(false);
			}
		});
	}

	private void initAlarmOutPanel(View view)
	{
	}

	/**
	 * Creates one colour model per slot. Each button starts with tag 50 and opens the shared
	 * plus/minus board for its colour code; reset applies code 8 directly.
	 */
	private void initColorPanel(View view)
	{
		for(int i = 0; i < 256; i++)
		{
			Color_module colorModule = new Color_module();
			mColors[i] = colorModule;
		}
		mMenuSecondColor = view.findViewById(R.id.color_layout);

		mColorBri = (ImageView) view.findViewById(R.id.color_bri);
		mColorBri.setTag(50);
		mColorBri.setOnClickListener(new ShowColorControlListener(mContralView, 4));
		mColorCurrent = mColorBri;

		mColorCon = (ImageView) view.findViewById(R.id.color_con);
		mColorCon.setTag(50);
		mColorCon.setOnClickListener(new ShowColorControlListener(mContralView, 5));

		mColorSat = (ImageView) view.findViewById(R.id.color_sat);
		mColorSat.setTag(50);
		mColorSat.setOnClickListener(new ShowColorControlListener(mContralView, 7));

		mColorHue = (ImageView) view.findViewById(R.id.color_hue);
		mColorHue.setTag(50);
		mColorHue.setOnClickListener(new ShowColorControlListener(mContralView, 6));

		ImageView colorResert = (ImageView) view
				.findViewById(R.id.color_resert);
		// 默认颜色模式
		colorResert.setOnClickListener(new ColorClickListener(8, false));
	}
	
	/**
	 * Opens audio for the selected slot only: the playback player when one is active, otherwise
	 * the live player if it plays.
	 */
	private void openAudio()
	{
		mMenuSound.setImageResource(R.drawable.menu_first_soundon);
		menu_hor_sound.setSelected(true);
		mSoundOn = true;
		if(mIsPlayback && mWindows[getCurrentIndex()].getPlaybackPlayer() != null)
		{
			AVNetSDK.AV_OpenAudio(mWindows[getCurrentIndex()].getPlaybackPlayer());
		}
		else
		{
			if(mWindows[getCurrentIndex()].isPlaySuccess())
			{
				realplayerManager.openAudio(getCurrentIndex());
			}
		}
	}
	
	/**
	 * Closes audio on all 256 slots, so no earlier selection keeps sound.
	 */
	private void closeAudio()
	{
		mMenuSound.setImageResource(R.drawable.menu_first_soundoff);
		menu_hor_sound.setSelected(false);
		mSoundOn = false;
		for(int i = 0; i < 256; i++)
		{
			if(mIsPlayback && mWindows[i].getPlaybackPlayer() != null)
			{
				AVNetSDK.AV_CloseAudio(mWindows[i].getPlaybackPlayer());
			}
			else
			{
				if(mWindows[i] != null && mWindows[i].isPlaySuccess())
				{
					realplayerManager.closeAudio(i);
				}
			}
		}
	}
	
	/**
	 * Hides every second-level panel and removes the floating control board. The current menu item
	 * is only unselected here; showSecondHomePanel or resetCurrentMenuView clears the reference.
	 */
	private void clearPreMenuIcon()
	{
		mMenuSecondHome.setVisibility(View.GONE);
		mMenuSecondCloud.setVisibility(View.GONE);
		mMenuSecondStream.setVisibility(View.GONE);
		mMenuSecondColor.setVisibility(View.GONE);
		mMenuSecondFlashlight.setVisibility(View.GONE);

		if (mCurrentMenuView != null)
		{
			mCurrentMenuView.setSelected(false);
			if ((Boolean) mContralView.getTag())
			{
				mScreenWallLayout.removeView(mContralView);
				mContralView.setTag(false);
			}
			if(mIsPlayback)
			{
			}
		}
	}

	private void showSecondHomePanel()
	{
		mMenuSecondHome.setVisibility(View.VISIBLE);
		mMenuSecondHome.startAnimation(mAnimation);

		resetCurrentMenuView();
		
	}
	
	private void resetCurrentMenuView()
	{
		if(mCurrentMenuView != null)
		{
			mCurrentMenuView.setSelected(false);
			mCurrentMenuView = null;
		}
	}

	/**
	 * Only acts in CLOUDMODE. It removes the control board and PTZ popup, restores the home panel
	 * in portrait or the landscape bar, and falls back to ONE without relayout, since both are
	 * single-window layouts.
	 */
	private void clearCloudView()
	{
		
		if(mCurrentWindowMode == WindowMode.CLOUDMODE)
		{
			// 如果摄像机控制界面正在显示 remove掉
			if ((Boolean) mContralView.getTag())
			{
				mScreenWallLayout.removeView(mContralView);
				mContralView.setTag(false);
			}
			
			// 关闭云台菜单
			if (mPTZView.isShowing())
			{
				mPTZView.dismiss();
			}

			// 切换到单窗口
			if(mIsPortrait)
			{
				clearPreMenuIcon();
				showSecondHomePanel();
			}
			else
			{
				clearHorCloudPanel();
			}
			// 将模式i切换为one
			mCurrentWindowMode = WindowMode.ONE;
			mTempWindowMode = WindowMode.NONE;

			stopEPTZ();
		}
		
	}
	
	/**
	 * Colour and flashlight panels are bound to the selected slot, so they are closed before the
	 * wall changes.
	 */
	private void clearControlView()
	{
		// 收起摄像机控制界面
		if (mCurrentMenuView == mMenuColor
				|| mCurrentMenuView == mMenuFlashLight)
		{
			clearPreMenuIcon();

			showSecondHomePanel();
		}
	}








	private class EPTZClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The same listener serves both menus and branches on orientation.
			if (mIsPortrait) {
				EPTZPortraitFunction(v);
			} else {
				EPTZHorFunction(v);
			}
		}

	}



	/**
	 * 初始化控件
	 */
	private void InitMenu(View view) {
		// Wires the portrait bottom menu and the landscape bar. Both sets call the same *Function
		// methods, so behaviour matches across orientations.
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
		mMenuPlayback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Playback toggle. Refused while a dialog is open. When the button is the open
				// menu item, the home panel comes back first.
				if (mIsOpenDialog) {
					return;
				}
				stopEPTZ();
				final int index = getCurrentIndex();
				if (mCurrentMenuView == v) {
					clearPreMenuIcon();
					showSecondHomePanel();
				}
				final int viewIndex = mCurrentViewId;
				final ArrayList<View> views = new ArrayList<View>();
				// Leaving playback: the worker releases the login handle held for playback, stops
				// the playback player, restores the menu and reopens live video on the same view.
				// Only the slot that owns a playback player can toggle back.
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
						public void run() {
							loginHandleManager.release(realplayerManager.getDeviceID(index));
							AVNetSDK.AV_StopPlayBack(mWindows[index].getPlaybackPlayer());
							mWindows[index].setPlaybackPlayer(null);

							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									enableMenu(MenuMode.NORMAL);
									v.setSelected(false);
								}
							});
							Log.d("RealplayerManager", "重新打开监视");
							startOpenAndGetView(views, viewIndex);
							realplayerManager.playOneChannel(index, views.get(0));

						}
					};
					thread.start();
				} else {
					// Entering playback needs a playing slot. The caption is saved before the live
					// player stops so it can be reused, the view shows loading through message 118
					// (STARTOPEN), and the request runs on a worker thread.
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
						final String textName = mWindowViews[mCurrentViewId].surfaceText.getText().toString();
						realplayerManager.stopOneChannel(getCurrentIndex());
						v.setSelected(true);
						mCurrentMenuView = (ImageView) v;
						if (mSoundOn) {
							realplayerManager.closeAudio(index);
						}
						mWindowViews[mCurrentViewId].setIconMode(AppDefine.CENTER_ICON_MODE.PROGRESSBAR);
						Message startMsg = mHandler.obtainMessage();
						startMsg.what = 118;
						startMsg.arg1 = viewIndex;
						mHandler.sendMessage(startMsg);
						String s = "LivePreviewThread_" + ++mThreadIndex;
						Thread thread = new Thread(s) {
							public void run() {
								requestPlayback(index, textName);
								// The dialog is closed through dismissDialog from the worker
								// thread, which waits for onResume if the fragment is paused.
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
				// Tapping the open stream item closes its panel; otherwise the panel opens only
				// for a playing slot, after closing the other panels, digital zoom and PTZ mode.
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

		// Unlock is hidden when the VTO option reads false, and stays disabled until a VTO window
		// is selected.
		if (OEMConfig.instance().getEnableVTO().equals("false")){
			mMenuUnlock.setVisibility(View.GONE);
		}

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
		// Long press picks another device to talk to, instead of the selected window's device.
		mMenuTalk.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				openTalkList();
				return true;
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
					// The flashlight panel needs a playing slot with a known channel (not -1). The
					// popup gets a type-0 login handle and restores the home panel when dismissed.
					if (mWindows[getCurrentIndex()].isPlaySuccess() && getChannelNumByIndex() != -1) {
						clearPreMenuIcon();
						stopEPTZ();
						exitCloudMode();
						v.setSelected(true);
						mCurrentMenuView = (ImageView) v;
						mMenuSecondFlashlight.setVisibility(View.VISIBLE);
						mMenuSecondFlashlight.startAnimation(mAnimation);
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
					// Colour needs a playing slot with a known channel; getColorState loads the
					// current values before the panel shows.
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
				resetHideHorMenu();
			}
		});

		menu_hor_windowMode = (ImageView) view.findViewById(R.id.menu_hor_window_mode);
		menu_hor_windowMode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cycles the landscape grid: ONE or CLOUDMODE to Four, Four to Nine, Nine to
				// Sixteen, Sixteen back to Four. PTZ is cleared first, and the icon shows the new
				// mode.
				mMenuHorCloud.setSelected(false);
				clearCloudView();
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
				// Landscape favourites and alarm close an open cloud bar and drop back to ONE,
				// then stop the auto-hide while their popup is open.
				if (mHorCloudFunctionyout.getVisibility() == View.VISIBLE) {
					clearHorCloudPanel();
					mCurrentWindowMode = WindowMode.ONE;
				}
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
		menu_hor_ptz_zoom.setOnClickListener(new ShowCloudControlListener(mContralView, 1));

		ImageView menu_hor_ptz_focus = (ImageView) view.findViewById(R.id.menu_hor_ptz_focus);
		menu_hor_ptz_focus.setOnClickListener(new ShowCloudControlListener(mContralView, 2));

		ImageView menu_hor_ptz_aperture = (ImageView) view.findViewById(R.id.menu_hor_ptz_aperture);
		menu_hor_ptz_aperture.setOnClickListener(new ShowCloudControlListener(mContralView, 3));

		ImageView menu_hor_ptz_locate = (ImageView) view.findViewById(R.id.menu_hor_ptz_locate);
		menu_hor_ptz_locate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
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
				// Pull indicators follow the scroll offset: at 50 px or less only the right one
				// shows, at 400 px or more only the left one, and both in between. Returning false
				// lets the scroll view handle the touch.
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
				return false;
			}
		});

	}




    /**
     * 窗口的几种模式
     * CLOUDMODE 云台模式
     * ONE：纯播放模式
     * Four：四画面模式
     * nine：九画面模式
     * sixteen：16画面模式
     */
    ;

    /**
     * 当前窗口的模式
     */


    private void snapShotFunction() {
        // Refused while a burst runs. A capture mode above 0 starts a timed burst; 0 takes one
        // shot now.
        if (!mIsSnapShoting) {
            if (mCaptureMode > 0) {
                multiCapture(mCaptureMode, getCurrentIndex());
            } else {
                snapShot(getCurrentIndex());
            }
        }

    }

    /**
     * Sound on stops talk first, because audio and talk are kept apart.
     */
    private void openAudioFunction() {
        if (mSoundOn) {
            closeAudio();
        } else {
            if (mIsTalking) {
                //点击打开语音关闭正在对讲的功能
                mMenuTalk.setImageResource(R.drawable.menu_first_talkoff);
                menu_hor_talk.setSelected(false);
                stopTalk();
            }
            // 打开关闭音频
            openAudio();

        }
    }

    /**
     * Needs a playing slot and no running burst. The view index is passed on only for the record
     * icon; the slot is taken from getCurrentIndex inside.
     */
    private void recordFunction() {
        int index = getCurrentIndex();
        if (!mIsSnapShoting && mWindows[index].isPlaySuccess()) {
            boolean isRecording = realplayerManager.isRecording(index);
            if (isRecording) {
                stopRecord(mCurrentViewId);
            } else {
                startRecord(mCurrentViewId);
            }
        }
    }

    /**
     * The alarm-out popup is 292 px high. Its width is the wall width; in landscape it is centred
     * by half the spare width. Example: portrait with 360 px cells and a 100 px menu gives width
     * 720 and y offset −392, placing it above the menu.
     */
    private void openAlarmOutFuntion(final View v) {
        if (mWindows[getCurrentIndex()].isPlaySuccess()) {
            if (!mIsOpenDialog) {
                int deviceId = realplayerManager.getDeviceID(getCurrentIndex());
                AV_HANDLE loginHandle = getLoginHandleByIndex(getCurrentIndex(), 0);
                mAlarmPopwindow = new AlarmPopWindow(mActivity, loginHandle, deviceId);
                int width, devideX = 0;
                int height = 292;
                int devideY = 0;
                if (mIsPortrait) {
                    width = mSurfaceRootWidth * 2;
                    devideY = height + mHeightScreenMenu.getHeight();

                } else {
                    width = mSurfaceRootHeight * 2;
                    devideX = (mRootView.getWidth() - width) / 2;
                    devideY = height + mWidthMenu.getHeight();
                }
                v.setSelected(true);
                mAlarmPopwindow.showPopWindow(mRootView, width, height, devideX, -devideY);
                mIsOpenDialog = true;
                mAlarmPopwindow.setDismissListener(new AlarmPopWindow.PopDismissListener() {

                    @Override
                    public void onDismiss() {
                        mIsOpenDialog = false;
                        v.setSelected(false);
                        mHorIsShowSecondMenu = false;
                        startHideHorMenu();
                    }
                });
            }
        }
    }

    /**
     * Second tap closes PTZ and restores the saved mode. First tap on a playing slot saves the
     * mode, switches ONE to CLOUDMODE in place or relays any grid into CLOUDMODE, opens the cloud
     * panel and, on the normal screen, the first-run guide.
     */
    private void cloudPortraitFunction(View v) {
        //如果当前的云台按钮是选中状态，再次点击此按钮隐藏云台
        if (mCurrentMenuView == v) {
            clearPreMenuIcon();
            showSecondHomePanel();
            normalMode(mTempWindowMode, true, false);
            mTempWindowMode = WindowMode.NONE;
        } else {
            if (mWindows[getCurrentIndex()].isPlaySuccess()) {
                clearPreMenuIcon();
                stopEPTZ();
                recordEnterPTZOrEPTZWindowMode();
                if (mCurrentWindowMode == WindowMode.ONE) {
                    mCurrentWindowMode = WindowMode.CLOUDMODE;
                } else {
                    normalMode(WindowMode.CLOUDMODE, true, false);
                }
                v.setSelected(true);
                mCurrentMenuView = (ImageView) v;
                mMenuSecondCloud.setVisibility(View.VISIBLE);
                mMenuSecondCloud.startAnimation(mAnimation);
                if(mFragmentMode == 3||mFragmentMode==2){
                }else{
                    boolean isFirstCloud = config.getBoolean("first_cloud", true);
                    if (isFirstCloud) {
                        guideCloudLayout.setVisibility(View.VISIBLE);
                    } else {
                        guideCloudLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Landscape PTZ toggle: the selected state of the button decides enter or leave, and the cloud
     * bar slides in with the auto-hide paused.
     */
    private void cloudHorFunction(View v) {
        if (v.isSelected()) {
            normalMode(mTempWindowMode, true, false);
            clearHorCloudPanel();
            mTempWindowMode = WindowMode.NONE;
        } else {
            if (mWindows[getCurrentIndex()].isPlaySuccess()) {
                v.setSelected(true);
                stopEPTZ();
                recordEnterPTZOrEPTZWindowMode();
                if (mCurrentWindowMode == WindowMode.ONE) {
                    mCurrentWindowMode = WindowMode.CLOUDMODE;
                } else {
                    normalMode(WindowMode.CLOUDMODE, true, false);
                }
                Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.menu_slide_right);
                mHorIsShowSecondMenu = true;
                stopHideHorMenu();
                mHorCloudFunctionyout.setVisibility(View.VISIBLE);
                mHorCloudFunctionyout.startAnimation(anim);
            }
        }
    }

    /**
     * Saves the mode only when nothing is saved yet, so switching between PTZ and digital zoom
     * keeps the grid from before the first entry.
     */
    private void recordEnterPTZOrEPTZWindowMode() {
        if (mTempWindowMode == WindowMode.NONE) {
            mTempWindowMode = mCurrentWindowMode;
        }
    }

    /**
     * Canvas type 1 has no digital zoom. Zoom is toggled before the menu work, and turning it off
     * resets the image transform with setIdentity.
     */
    private void EPTZPortraitFunction(View v) {
        if (mCanvasType == 1) {
            return;
        }
        if (mWindows[getCurrentIndex()].isPlaySuccess()) {
            if (mIsEptz) {
                mIsEptz = false;
                realplayerManager.setIdentity(getCurrentIndex());
            } else {
                mIsEptz = true;
            }
            //如果当前的云台按钮是选中状态，再次点击此按钮隐藏云台
            if (mCurrentMenuView == v) {
                clearPreMenuIcon();
                showSecondHomePanel();
                normalMode(mTempWindowMode, true, false);
                mTempWindowMode = WindowMode.NONE;
            } else {
                clearPreMenuIcon();
                recordEnterPTZOrEPTZWindowMode();
                if (mCurrentWindowMode == WindowMode.ONE || mCurrentWindowMode == WindowMode.CLOUDMODE) {
                    mCurrentWindowMode = WindowMode.CLOUDMODE;
                } else {
                    normalMode(WindowMode.CLOUDMODE, true, false);
                }
                v.setSelected(true);
                mCurrentMenuView = (ImageView) v;
                mMenuSecondHome.setVisibility(View.VISIBLE);
                mMenuSecondHome.startAnimation(mAnimation);

            }
        }
    }

    /**
     * The landscape variant uses the button's selected state. Leaving restores the saved mode and
     * calls stopEPTZ; entering closes an open cloud bar first.
     */
    private void EPTZHorFunction(View v) {
        if (mCanvasType == 1) {
            return;
        }
        if (mWindows[getCurrentIndex()].isPlaySuccess()) {
            if (v.isSelected()) {
                normalMode(mTempWindowMode, true, false);
                stopEPTZ();
                mTempWindowMode = WindowMode.NONE;
            } else {
                if (mIsEptz) {
                    mIsEptz = false;
                    realplayerManager.setIdentity(getCurrentIndex());
                } else {
                    mIsEptz = true;
                }

                if (mHorCloudFunctionyout.getVisibility() == View.VISIBLE) {
                    clearHorCloudPanel();
                }
                recordEnterPTZOrEPTZWindowMode();
                if (mCurrentWindowMode == WindowMode.ONE || mCurrentWindowMode == WindowMode.CLOUDMODE) {
                    mCurrentWindowMode = WindowMode.CLOUDMODE;
                } else {
                    normalMode(WindowMode.CLOUDMODE, true, false);
                }
                v.setSelected(true);
            }
        }
    }

    /**
     * Runs the door request off the UI thread. The target is the selected channel's number as
     * text, and the result toast is shown on the UI thread.
     */
    private void openDoor(final View v) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final int windowIndex = getCurrentIndex();
                if (mWindows[windowIndex].isPlaySuccess() && !mIsOpenDialog) {
                    AV_IN_OpenDoor inParam = new AV_IN_OpenDoor();
                    inParam.target = String.valueOf(getChannelNumByIndex());
                    AV_OUT_OpenDoor outParam = new AV_OUT_OpenDoor();
                    final boolean opendoor = AVNetSDK.AV_OpenDoor(getLoginHandleByIndex(windowIndex, 0), inParam, outParam);

                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (opendoor) {
                                showToast(R.string.open_door_success);
                            } else {
                                showToast(R.string.open_door_failed);
                            }
                        }
                    });
                }

            }

        }
                ).start();
    }


    /**
     * Closes the landscape cloud bar, restarts the auto-hide countdown and removes the floating
     * control board.
     */
    private void clearHorCloudPanel() {
        mMenuHorCloud.setSelected(false);
        Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.menu_slide_left);
        mHorIsShowSecondMenu = false;
        startHideHorMenu();
        mHorCloudFunctionyout.setVisibility(View.GONE);
        mHorCloudFunctionyout.startAnimation(anim);
        if ((Boolean) mContralView.getTag()) {
            mScreenWallLayout.removeView(mContralView);
            mContralView.setTag(false);
        }
    }


    /**
     * Runs on a worker thread. It checks replay permission with a type-1 login handle, which stays
     * held, so each failure path releases it through loginHandleManager.release(deviceId) and
     * returns to live view.
     */
    private AV_HANDLE requestPlayback(int index, String textName) {
        int deviceId = realplayerManager.getDeviceID(index);
        AV_HANDLE logHandle = getLoginHandleByIndex(index, 1);
        AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
        inParam.nChanneID = getChannelNumByIndex();
        inParam.authTpe = AuthType.REPLAY;
        AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
        boolean operate = AVNetSDK.AV_QuerryUserInfo(logHandle, inParam, outParam);
        if (!operate) {
            showToast(R.string.login_timeout);
            mIsPlayback = false;
            Message msg = new Message();
            msg.what = 123;
            Bundle b = new Bundle();
            b.putInt("num", index);
            b.putString("textName", getString(R.string.login_timeout) + " - " + textName);

            msg.setData(b);
            mHandler.sendMessage(msg);
            loginHandleManager.release(deviceId);
            switchToPreview(index);
            return null;
        } else {
            if (!outParam.bHasPermission) {
                showToast(R.string.common_msg_no_permission);
                mIsPlayback = false;
                Message msg = new Message();
                msg.what = 123;
                Bundle b = new Bundle();
                b.putInt("num", index);
                b.putString("textName", getString(R.string.common_msg_no_permission) + " - " + textName);
                msg.setData(b);
                mHandler.sendMessage(msg);
                switchToPreview(index);
                loginHandleManager.release(deviceId);
                return null;
            }
        }
        // The window ends at the live player's current time and starts mPrePlaybackTime earlier;
        // with the default 15, it covers the last 15 units of that clock.
        long curPlayTime = realplayerManager.getRealPlayer(index).getCurPlayerTime();
        AV_Time endTime = ProtocolDefine.getAV_Time(curPlayTime);
        AV_Time startTime = ProtocolDefine.getAV_Time(curPlayTime - mPrePlaybackTime);
        AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
        refInParam.nChannelID = getChannelNumByIndex();
        refInParam.nRecordType = 0;
        // A live stream type of 0 requests sub-type 1; any other requests 2.
        refInParam.nSubType = (realplayerManager.getRealPlayer(getCurrentIndex()).getCurrentStreamType() == 0) ? 1 : 2;
        refInParam.playerEventListener = this;
        refInParam.netWorkListener = this;
        refInParam.stuStartTime = startTime;
        refInParam.stuEndTime = endTime;
        // Playback renders into the selected view. pUserParam carries that view index for the SDK
        // callbacks.
        refInParam.playView = (IPlayView) mWindowViews[mCurrentViewId].surfaceView;
        refInParam.pUserParam = mCurrentViewId;

        AV_HANDLE player = AVNetSDK.AV_PlayBackByTime(logHandle, refInParam, null);
        if (player != null) {
            Log.d("RealplayerManager", "及时回放成功");
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            m.what = 122;
            b.putInt("num", index);
            b.putString("textName", textName);
            m.setData(b);
            mHandler.sendMessage(m);
            if (mSoundOn) {
                AVNetSDK.AV_OpenAudio(player);
            }
        } else {
            Log.d("RealplayerManager", "及时回放失败");
            int errorID = AVNetSDK.AV_GetLastError();
            showToast(mHelper.getMsg(errorID));
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            m.what = 123;
            b.putInt("num", index);
            String errTextName = getString(mHelper.getMsg(errorID)) + " - " + textName;
            b.putString("textName", errTextName);
            m.setData(b);
            mHandler.sendMessage(m);
            mIsPlayback = false;

            loginHandleManager.release(deviceId);
            switchToPreview(index);
        }
        // The handle is stored even when null, so a failed request leaves no playback player on
        // the slot.
        mWindows[index].setPlaybackPlayer(player);
        return player;
    }

    /**
     * Puts the slot's view back into the loading state (message 118) and replays the live channel
     * into it.
     */
    private void switchToPreview(int index) {
        Log.d("RealplayerManager", "重新打开监视");
        int viewIndex = getViewIndexBywindowIndex(index);
        ArrayList<View> views = new ArrayList<View>();
        startOpenAndGetView(views, viewIndex);
        realplayerManager.playOneChannel(index, views.get(0));
    }

    /**
     * 单张抓图
     *
     * @param index
     */
    private void snapShot(int index) {
        // Needs a slot that has started and is receiving frames. A playback player is captured
        // through AVNetSDK at quality 100, otherwise the live player is used; success plays the
        // shutter sound, failure shows the player's last error.
        if (mWindows[index].isPlaySuccess() && mWindows[index].isPlaying() && !mActivity.isFinishing()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final Date now = new Date();
                final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String strFileName = PICTUREPATH + df.format(now) + ".jpg";
                AV_HANDLE playBackPlayer = mWindows[index].getPlaybackPlayer();
                if (playBackPlayer != null) {
                    if (AVNetSDK.AV_SnapPicture(playBackPlayer, strFileName, 100)) {
                        mMusicCapture.playSound(0, 0);
                    } else {
                        final int res = mHelper.getMsg(AVPlaySDK.getLastError());
                        showToast(res);
                    }
                } else {
                    if (realplayerManager.snapShot(index, strFileName)) {
                        mMusicCapture.playSound(0, 0);
                    } else {
                        final int res = mHelper.getMsg(AVPlaySDK.getLastError());
                        showToast(res);
                    }
                }

            } else {
                showToast(R.string.common_msg_no_sdcard);
            }
        }
    }

    /**
     * Shot used as a recording's cover image: returns true only when the file was written, which
     * startRecord needs before it starts recording.
     */
    private boolean snapShot(int index, String strFileName) {
        boolean record = false;
        if (mWindows[index].isPlaySuccess() && mWindows[index].isPlaying()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (realplayerManager.snapShot(index, strFileName)) {
                    record = true;
                } else {
                    showToast(R.string.common_msg_sdcard_full);
                }
            } else {
                showToast(R.string.common_msg_no_sdcard);
            }
        }
        return record;
    }

    /**
     * 多张连续抓图
     *
     * @param mode
     * @param index
     */
    private void multiCapture(int mode, int index) {
        // Starts a fixed-rate timer at once with one-second spacing; a burst already running
        // (mCaptureTimerTask set) is left alone.
        if (mWindows[index] != null && mWindows[index].isPlaying()) {
            if (mCaptureTimerTask == null) {
                mCaptureTimer = new Timer();
                mCaptureTimerTask = new CaptureTimerTask(mode, index);
                mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
            }
        }
    }

    /**
     * 开始录像
     *
     * @param index 当前窗口index
     */
    private void startRecord(int index) {
        // Video and cover share one stem, for example video/<14 digits>.dav and .jpg. Recording
        // starts only after the cover snapshot succeeds, and the start time feeds stopRecord's
        // one-second rule.
        int currentIndex = getCurrentIndex();
        if (mWindows[currentIndex].isPlaying()) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showToast(R.string.common_msg_no_sdcard);
            } else {
                if (!UIUtility.checkSDCard()) {
                    showToast(R.string.common_msg_sdcard_full);
                } else {
                    Date now = new Date();
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
                    String strFilePath = PICTUREPATH + "video/" + df.format(now);
                    String videoName = strFilePath + ".dav";
                    String imageName = strFilePath + ".jpg";

                    if (snapShot(currentIndex, imageName)) {
                        mWindowViews[index].startFlashRecordBtn();
                        realplayerManager.startRecord(currentIndex, videoName);
                        mStartRecordTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * 停止录像
     *
     * @param index 当前窗口index
     */
    private void stopRecord(int index) {
        // A stop within 1000 ms of the start is ignored, leaving the recording and its icon
        // running.
        long curTime = System.currentTimeMillis();
        if (curTime - mStartRecordTime >= 1000) {
            mWindowViews[index].stopFlashRecordBtn();
            realplayerManager.stopRecord(getCurrentIndex());
        }
    }

    /**
     * 打开设备状态和设备对讲设备列表
     */
    private void openTalkList() {
        // Opens the talk device list as request 110 and pauses rendering of the current page's
        // playing slots; onActivityResult turns it back on.
        if (!mIsOpenDialog) {
            Intent i = new Intent();
            i.putExtra("talkId", mTalkDeviceId);
            i.setClass(mActivity, DeviceTalkActivity.class);
            startActivityForResult(i, 110);
            mIsOpenDialog = true;
            int startIndex = getStartIndex();
            for (int j = startIndex; j < (getShowWindowCount(mCurrentWindowMode) + startIndex); j++) {
                if (mWindows[j].isPlaySuccess()) {
                    realplayerManager.enableRender(j, false);
                }
            }
        }
    }
	
	/**
	 * Holds windows for all pages in 256 slots while only 16 views exist, so a view's window is
	 * reached through getCurrentIndex.
	 */
	//每个视频窗口
	//16宫格窗口管理类
	//是否竖屏
	 //标题栏
	 //竖屏菜单栏布局
	 //登录句柄管理，用于获取句柄
	 //当前是否是收藏状态
	 //竖屏菜单栏
	 //横屏菜单栏
	 //横屏布局
	//码流设置列表
	 //进度对话框
	 //当前是否正在对讲
	 //数字云台
	//横屏是否显示出二级菜单
	 //当前是否是回放状态
	 //当前播放窗口id 0 - 15
	 //对讲设备ID
	// Img
	 //对讲
	 //数字云台
	 //回放
	 //收藏界面全选
	// hor_menu
	
    
    /**VTO相关*/
    
	/**
	 * 当前窗口模式
	 */
	
	;

	/**
	 * Playback position reports are accepted and ignored.
	 */
	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam) {
		return 0;
	}

	@Override
	public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {
		Log.d("RealplayerManager", "录像文件回调:/n" + lstRecordInfo.toString());
	}

	/**
	 * Called by the SDK when a playback ends. Matched by handle on the current page, that slot
	 * releases its login handle, stops and clears the playback player, restores the menu and
	 * returns to live view.
	 */
	@Override
	public void playBackFinish(final AV_HANDLE hHandle) {
		Log.d("RealplayerManager","playback finish");
		mHandler.post(new Runnable() {
			public void run() {
				for (int i=getStartIndex(); i<getStartIndex()+getShowWindowCount(mCurrentWindowMode); ++i) {
					if((mWindows[i] != null)&&(mWindows[i].getPlaybackPlayer() == hHandle)){
						mIsPlayback = false;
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



	/**
	 * Starting needs a playing slot and no open dialog; stopping is always allowed. In VTO mode
	 * the door station must report Calling or CallDivert (or no state) before talk starts; any
	 * other state, including the default Idle after a failed query, shows talk_session_existed.
	 */
	private void onAudioTalk() {
		if ((!mWindows[getCurrentIndex()].isPlaySuccess()) && (!mIsTalking)) return;
		if (!mIsTalking) { //即将开启对讲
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
		
			// Sound is closed before talking, since audio and talk are kept apart.
			closeAudio(); //关闭此窗口音频
			mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.common_msg_wait), getString(R.string.common_msg_connecting));
			mProgressDialog.setCancelable(false);
			mIsOpenDialog = true;
			new Thread(){
				public void run() {
					// Type 1 keeps the login handle held for the whole talk session; the failure
					// branch releases it and stopTalk releases it later.
					final AV_HANDLE logHandle = getLoginHandleByIndex(getCurrentIndex(),1);					
					final boolean start = startTalk(logHandle);					
					if (start) {
						realplayerManager.setTalkIndex(getCurrentIndex());
					}
					mHandler.post(new Runnable() {						
						public void run() {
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
		
			// VTO teardown runs before stopTalk clears mTalkDevice: detach the call state, remove
			// the listener, then disconnect the call.
			if(isShowVTOFun()){
				mMsg = null;
		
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

	/**
	 * Runs on a worker thread; toasts go through the UI thread. The device's formats are queried,
	 * and the first local preference the device also offers is used, so the list order sets
	 * priority.
	 */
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
		int nIndex = 0;
		// nIndex ends as the position of the match in the device's list, not the local one.
		// Example: device offers [(1,8000,16), (2,8000,16)]; the local list reaches (2,8000,16)
		// second, and it matches at device index 1.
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
		// VTO talk is sent as a transfer on the selected channel; otherwise channel fields are 0.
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
	 * Does nothing unless a talk handle exists. The icon reset is posted to the UI thread; the
	 * session is stopped and its login handle released by device id before the fields are cleared.
	 */
	private void stopTalk() {
		if (mTalk != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					for (int i=0; i<WINDOWCOUNT; i++)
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

	/**
	 * Ends digital zoom if active: unselects the menu item of the current orientation, stops the
	 * transform and resets it to identity.
	 */
	private void stopEPTZ() {
		View view = mIsPortrait ? mMenuEPTZ : menu_hor_EPTZ;
		if (mIsEptz) {
			mIsEptz = false;
			view.setSelected(false);
			realplayerManager.stopEPTZ(getCurrentIndex());
			realplayerManager.setIdentity(getCurrentIndex());
		} 
	}


	/**
	 * Landscape: hides the title and portrait menus and shows the landscape bar on top. An open
	 * delete bar is moved with the new geometry, and the auto-hide countdown starts.
	 */
	private void getWidthScreen() {
		mTitleLayout.setVisibility(View.GONE);
		mHeightScreenMenu.setVisibility(View.GONE);
		mParentFunctionLayout.setVisibility(View.GONE);
		mFunctionLayout.setVisibility(View.GONE);
		mTipsSwitch.setVisibility(View.GONE);
		mWidthScreenLayout.setVisibility(View.VISIBLE);
		mWidthScreenMenu.bringToFront();
		mWidthScreenMenu.setVisibility(View.VISIBLE);
		
		if (mDeleteWindow.isShowing()) {
			mDeleteWindow.update(mScreenWallLayout, 0, -mScreenWallLayout.getWidth(), -1,-2);
		}
		
		startHideHorMenu();
	}

	/**
	 * Portrait: push modes keep the title hidden. The landscape bar and its countdown are stopped.
	 */
	private void getHeightScreen() {		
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

	/**
	 * Called from worker threads, so the dismiss is posted to the handler.
	 */
	private void dismissFreamSettingView() {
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
		mHorIsShowSecondMenu = true;
		if (favMode) {
			mIsFavMode = true;
			setFavSelect(View.VISIBLE, false);
			mMenuSecondFavorite.dismiss();
			mMenuSecondFavoriteEdit.showAtLocation(mScreenWallLayout, Gravity.BOTTOM, 0, 0);
			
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
	
	/**
	 * Shows or hides every view's tick box and sets it for views with a player. The chosen set is
	 * always cleared, then filled with every open slot when select is true.
	 */
	private void setFavSelect(int visibility, boolean select) {
		for (int i=0; i<WINDOWCOUNT; ++i) {
			mWindowViews[i].surfaceFav.setVisibility(visibility);
			if (realplayerManager.getPlayerItem(getCurrentIndex(i)) != null) {
				mWindowViews[i].surfaceFav.setSelected(select);
			} else {
				mWindowViews[i].surfaceFav.setSelected(false);
			}
		}
		
		mFavSelectMap.clear();
		if (select) {
			for (int i=0; i<256; ++i) {
				if (realplayerManager.getRealPlayer(i) != null) {
					mFavSelectMap.put(i, 0);
				}
			}
		}
	}
	
	/**
	 * Connection status reports in this form are ignored.
	 */
	@Override
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam) {
		return 0;
	}	






	/**
	 * Shows a direction or zoom icon over the selected view and hides it 500 ms later. An
	 * unmeasured or large image is treated as 90 px. Example: "up" shows 32 px below the view's
	 * top edge, and "down" at top + height − 90 − 32.
	 */
	private void showFlingIcon(int type) {

		int nOffset = 32;
		int nReduceX;
		int nEnlargeX;
		int[] location = new int[2];
		View view = mWindowViews[mCurrentViewId].surfaceBack;
		view.getLocationOnScreen(location);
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
	 * Moves a colour value by 10 and clamps it to 0..100: 95 up gives 100, 5 down gives 0.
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
	 * PTZ is cleared first because its panels depend on orientation. Landscape sets full-screen
	 * and closes colour or flashlight panels; portrait clears full-screen. The alarm popup is
	 * dropped, sizes are recomputed, and the wall is laid out again without restarting players.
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

	/**
	 * Any result clears the dialog guard and re-enables rendering for the current page, since the
	 * launchers may have paused it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.d("fragement", "onActivityResult");
		mIsOpenDialog = false;
		for (int i = getStartIndex(); i < getEndIndex(); i++) {
			if (mWindows[i].isPlaySuccess()) {
				realplayerManager.enableRender(i, true);
				Log.d("RealplayerManager", "重新唤醒显示线程");
			}
		}
		// Request 101 (OPENDEVICE): RESULT_OK carries one channelId for the selected slot;
		// RESULT_FIRST_USER carries a gIds list that replaces the whole wall.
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
			// A new group is created from the entered name and saved as type 1, which also enters
			// favourite editing for it.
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
			// Request 119 (OPENPOINT): sends command type 16 with the chosen point for the
			// selected playing slot.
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
			// Request 110 (OPENTALKLIST): sound is closed and the chosen device's login handle
			// fetched on a worker. A failed login reports the error through message 105; otherwise
			// any current talk stops before the new one starts.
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
						if (mIsTalking) {
							stopTalk();
						}
						if (!startTalk(loginId)) {
							// The handle taken for the failed talk is released here, since
							// stopTalk will not see it.
							loginHandle.release();
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mWindowViews[mCurrentViewId].surfaceTalk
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
		// Dots are used up to 8 pages in portrait and 5 in landscape; above that a 1-based counter
		// appears, so page index 9 of 12 shows 10/12.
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
		// An empty list is ignored. Otherwise every slot model is reset and page 0 shown; 10 ids
		// in Nine mode give 2 pages. Ids whose channel no longer exists are skipped, so fewer
		// players than ids may start.
		final int openLen = Ids.size();
		if (openLen == 0)
			return;
		clearControlView();
		mCurrentPage = 0;
		final int split = getShowWindowCount(mCurrentWindowMode);
		mTotalPages = openLen / split;
		if (openLen % split > 0) {
			mTotalPages++;
		}

		for (int i = 0; i < 256; i++) {
			mWindows[i].init();
		}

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
		// Views are taken for the first page in open mode (loading state on each).
		final ArrayList<View> views = getShowViews(openLen, true);
		ArrayList<PlayerItem> playerItems = new ArrayList<PlayerItem>();
		for (int i = 0; i < openLen; i++) {
			Channel channel = ChannelManager.instance().getChannelByID(
					Ids.get(i));
			if (channel != null) {
				channel.setStreamType(deviceManager.getDeviceByID(channel.getdId()).getPreviewType());
			playerItems.add(new PlayerItem(channel));
			}
		}
		// Replaces the manager's players with the new list, then starts page 0.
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
		// Runs on a worker thread. The selected slot's live player, recording and audio are
		// stopped first, then the channel is played into the same view.
		new Thread("LivePreviewThread_" + (++mThreadIndex)) {
			@Override
			public void run() {
				try {

					final int currentIndex = getCurrentIndex();
					if (mWindows[currentIndex].isPlaySuccess()) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopRecord(mCurrentViewId);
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

					// A deleted channel leaves a close message (121) with the deleted caption,
					// cleared after 5 seconds.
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
					// Nine and sixteen grids force stream type 1. Otherwise the device's preview
					// type is used, the same value stored on the channel.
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
		// Full teardown of one slot: audio (live and playback), talk bound to the slot, recording
		// and playback are stopped, then the player removed and the model reset. Callable with a
		// slot that has no player, which returns at once.
		final int viewIndex = getViewIndexBywindowIndex(num);
		PlayerItem playerItem = realplayerManager.getPlayerItem(num);
		if (playerItem == null) {
			return;
		}
		Channel channel = playerItem.getChannel();
		Device device = DeviceManager.instance().getDeviceByID(channel.getdId());
		
		String textName = device.getDeviceName() + "-" + channel.getName();
		realplayerManager.closeAudio(num);
		if (mIsPlayback && mSoundOn && (mWindows[num].getPlaybackPlayer() != null)) {
			AVNetSDK.AV_CloseAudio(mWindows[num].getPlaybackPlayer());
		}
		int talkChannelId = realplayerManager.getTalkIndex();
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

		// The caption depends on the close reason: 111 empty, 112 disconnect, 114 low memory, 117
		// resolution, 124 no permission, 125 deleted. Most prefix the view's current caption; 124
		// uses the device and channel names.
		String text = "";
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
		// A reason caption is cleared after 5 seconds; a normal close has none.
		if (type != 111) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mWindowViews[viewIndex].surfaceText.setText("");
				}
			}, 5000);
		}

		// View changes happen in the handler's CLOSE branch, which skips slots off the current
		// page.
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		msg.what = 121;
		b.putInt("num", num);
		b.putString("text", text);
		msg.setData(b);
		mHandler.sendMessage(msg);

	}































		/**
		 * 
		 * 关闭指定ID的那一路
		 * 
		 * */
		private void close(final int index, final int type) {

			// Uses index both as slot and as view, so it addresses the first 16 slots. A talk
			// timer is cancelled when it belongs to the selected view.
			try {
				if (mWindows[index].isPlaySuccess()) {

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
					// The delayed clear keeps a caption only if the slot has not started playing
					// again by then.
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
		 * Sends the normal close to slots 0 to 15.
		 */
		private void closeAll() {
			for (int i = 0; i < 16; i++) {
				close(i, 111);
			}
		}

		/**
		 * Clears the views of the page being left (posted to the handler), disables unlock and
		 * stops that page's players before onFling changes the page.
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
		 * Needs a playing slot and no open dialog; opens the point dialog with type 4 as request
		 * 119 (OPENPOINT).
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
		 * Stores the split and the channel ids of all open slots in slot order as the single
		 * memory channel, adding it the first time and updating it afterwards. An empty wall
		 * leaves the stored set unchanged.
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
			// The name dialog returns as DialogActivity.ADD_GROUP in onActivityResult.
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
		 * Type 2 merges the chosen slots into the group map keyed by channel id, so a channel
		 * already there is overwritten, not duplicated. Type 1 adds the group, takes the last
		 * group GroupManager returns as the new one, and enters edit mode for it.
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

			// Either path reports through message 120 (REFRESHFAV), which reloads the list or
			// shows the insert error.
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();

			m.what = 120;

			b.putBoolean("ret", ret);
			m.setData(b);
			mHandler.sendMessage(m);

		}

		/**
		 * Saves the open set, stops talk, closes the views, logs out every remembered device and
		 * waits for update threads before the activity finishes.
		 */
		private void exit(boolean appExit) {
			saveAllPlayer();
			stopTalk();
			closeAll();

			synchronized (mDeviceList) {
				for (int i = 0; i < mDeviceList.size(); ++i) {
					AVNetSDK.AV_Logout(mDeviceList.get(i));
				}
				mDeviceList.clear();
			}
			mActivity.setResult(Activity.RESULT_OK);
			UIUtility.waitUpdateExit(mUpdateList, mActivity);

		}

		@Override
		public void onResume() {

			// Rereads the PTZ step so a change in settings takes effect on return.
			mPTZStep = mActivity.getSharedPreferences("dss_config",
					Activity.MODE_PRIVATE).getInt("ptz", 5);

			// Later resumes re-enable rendering and, with sound on, reopen audio on the selected
			// slot's playback or live player. The first resume of a push-opened screen opens the
			// pushed channel after one second.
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
			// Clears and reapplies the title background now and again after 500 ms, invalidating
			// it each time.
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

			// Marks resumed before the pending dismiss below, so dismissDialog proceeds.
			synchronized (mStateFlg) {
				mState = ActivityState.Resume;
			}

			if (mNeedDismiss) {
				dismissDialog();
				mNeedDismiss = false;
			}

			// One-shot requests in the arguments: VIP plays one channel after 200 ms, and a gIds
			// list replaces the wall. Both keys are removed so a later resume does not repeat
			// them.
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

		@Override
		public void onPause() {

			// Rendering and audio of the page's playing slots stop while paused; onResume restores
			// them.
			for (int i = getStartIndex(); i < getEndIndex(); i++) {
				if (mWindows[i].isPlaySuccess()) {
					realplayerManager.enableRender(i, false);
					if (mSoundOn) {
						realplayerManager.closeAudio(i);
						if(mWindows[i].getPlaybackPlayer()!=null){
							((CPlayBack)mWindows[i].getPlaybackPlayer()).closeAudio();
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
		 * Offline reports drop the handle from mDeviceList and end talk if it ran on that login.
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

		/**
		 * Marks the dot of the given page index and unmarks the rest, for the current
		 * orientation's dot row.
		 */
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
		 * Returns views aligned with grid positions of the current page. In open mode every
		 * position gets its view; otherwise empty slots get null. Example: 10 channels in Four
		 * mode on page 2 gives 10 − 8 = 2 views. Single-window modes give at most the selected
		 * view.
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
		 * Puts the view into the loading state (message 118) and appends its surface to the
		 * caller's list.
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
		 * Page 3 in Nine mode starts at slot 27.
		 */
		public int getStartIndex() {
			return this.mCurrentPage * getShowWindowCount(mCurrentWindowMode);
		}

		/**
		 * Capped at 256: Nine page 28 would end at 252 + 9 = 261 and returns 256.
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
		 * Single-window modes show the slot numbered like the page; grids add the selected view,
		 * so Four page 2 view 1 is slot 9.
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
		 * Slot shown by view windowIndex. In single-window modes every view maps to the page's
		 * slot, except that an empty wall returns the argument unchanged.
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
		 * Slot to view: single-window modes always use the selected view; grids use slot % windows
		 * per page.
		 */
		private int getViewIndexBywindowIndex(int index) {
			if (mCurrentWindowMode == WindowMode.ONE || mCurrentWindowMode == WindowMode.CLOUDMODE) {
				return mCurrentViewId;
			} else {
				return index % (getShowWindowCount(mCurrentWindowMode));
			}
		}

		/**
		 * Type 0 calls release() on the LoginHandle right after reading the handle, for short
		 * requests. Type 1 leaves it held, and the caller must release it later by device id.
		 * Returns null when the slot's device or handle is unknown.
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
		 * Device-side channel number of the selected slot, or -1 when it has no player; menus
		 * treat -1 as unavailable.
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
		 * Shows one dot per page up to the row's size and hides the rest.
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






	/**
	 * Result of a live open. Late results for slots no longer in the manager are dropped. A
	 * channel deleted meanwhile is reported through message 106 (REALPLAYFAILED).
	 */
	@Override
	public void onPlayResult(boolean result, int index, Channel channel,
			AV_Login_ErrorCode errorID, boolean isRepeatChn) {
		dismissDialog();
		mIsOpenDialog = false;

		if(realplayerManager.getPlayerItem(index) == null)
		{
			return;
		}
		Log.d("realplay", "result:" + result + ",index:" + index);
		
		LogHelper.d("realplay", "监视结果回调：result:" + result + ",index:" + index, null);
		
		Device device = DeviceManager.instance().getDeviceByID(channel.getdId());
		String devName = device.getDeviceName();
		Channel chn = channelManager.getChannelByID(channel.getId());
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
		
		
		// Success stores the VTO flag and play state and sends 107 (REALPLAYSUCESS). isRepeatChn
		// marks the slot as already receiving frames. With sound on, audio is moved to the
		// selected slot.
		if(result){
			//is vto
			mWindows[index].setVTO(chn.isVTO());
			
			mWindows[index].setPlaySuccess(true);
			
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
			int nMsgID = MsgHelper.instance().getMsg(errorID);
			String error = mActivity.getString(nMsgID);
			b.putString("textName", error+" - "+textName);
			msg.setData(b);
			mHandler.sendMessage(msg);
			mWindows[index].setPlaySuccess(false);
		}
	}

	/**
	 * Only failures are reported, as message 105 with a string chosen from the login error code.
	 */
	@Override
	public void onLoginResult(boolean result, Device device, AV_OUT_Login outLoginParam) {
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

	/**
	 * Streams above 2073600 pixels per frame are closed with reason 117: 2560 × 1440 = 3686400 is
	 * refused, while 1920 × 1080 = 2073600 passes. A frame within the limit marks the slot as
	 * receiving frames and hides the loading icon.
	 */
	@Override
	public void onResolutionChange(final int index, int nWidth, int nHeight) {
		Log.d("RealplayerManager", "码流来了："+index);
		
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
		

	/**
	 * Any position report marks the slot as receiving frames, which snapshot and record require.
	 */
	@Override
	public void onPlayPosition(int index, int nStartTime, int nEndTime, int nCurTime) {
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

	/**
	 * SD card full stops recording on the first slot whose login handle matches the reporting
	 * slot's. An unsupported audio format ends talk, and missing rights closes the slot with
	 * reason 124.
	 */
	@Override
	public void onPlayStatus(PlayEvent playEvent, final int index) {
		if(playEvent.SDCardFull)
		{
			final AV_HANDLE hHandletmp = getLoginHandleByIndex(index, 0);
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					showToast(R.string.common_msg_sdcard_full);
					for(int i = 0; i < 256; ++i)
					{
						if(hHandletmp == getLoginHandleByIndex(i, 0))
						{
							int viewIndex = getViewWindowIndexByPlayerIndex(i);
							if (viewIndex != -1) {
								mWindowViews[viewIndex].stopFlashRecordBtn();
							}
							realplayerManager.stopRecord(i);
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

	
	
	/**
	 * Landscape only. It restarts the count, and starts a thread only when none is recorded, so
	 * repeated calls just reset the countdown.
	 */
	private void startHideHorMenu()
	{
		if(!mIsPortrait)
		{
			mShowSecond = 0;
			mbHideHorMenu = true;
			if(null == mHideMenuThread)
			{
				mHideMenuThread = new HideHorMenuThread();
				mHideMenuThread.start();
			}
		}
	}
	
	/**
	 * Clears the loop flag and drops the reference; the old thread ends after its current sleep.
	 */
	private void stopHideHorMenu()
	{
		if(mHideMenuThread != null)
		{
			mbHideHorMenu = false;
			mShowSecond = 0;
			mWidthScreenMenu.clearAnimation();
			mHideMenuThread = null;
		}
	}
	
	/**
	 * Restarts the five-second countdown in landscape after any menu action.
	 */
	private void resetHideHorMenu()
	{
		if(!mIsPortrait)
		{
			mHideHorMenuAnimation.reset();
			mShowSecond = 0;
		}
	}

	

	/**
	 * On an offline report, talk on that login ends, the device's player tasks are cleaned and
	 * awaited, then every slot on that handle is closed with reason 112, and finally the device is
	 * logged out.
	 */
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
					for(RealPlayer player:realPlayers)
					{
						if(player == null)
						{
							continue;
						}
						player.cleanTask();
						player.waitAllTaskFinshed();
					}
					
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
	
	/**
	 * Saves the open set before anything is closed, marks all slots idle, folds CLOUDMODE into
	 * ONE, closes the current page, stops talk and removes all players. The page counters are
	 * reset on the handler's thread afterwards.
	 */
	private void saveAndcloseAll()
	{
		mCurrentMenuView = null;
		stopEPTZ();
		saveAllPlayer();
		
		for (int i = 0; i < 256; i ++ ){
			mWindows[i].setPlaySuccess(false);
			mWindows[i].setPlaying(false);
			mWindows[i].setVTO(false);
		}
		
		int pageSize = getShowWindowCount(mCurrentWindowMode);
		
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
	
	/**
	 * Back-key exit: closes everything, closes the database helper, releases every surface and
	 * nulls it, so the views cannot be used again.
	 */
	@Override
	public void onExit() {
		Log.d("RealplayerManager", "返回键回调：实时监视界面");

		saveAndcloseAll();
		
		DBHelper.instance().close();
		for(int i = 0; i < WINDOWCOUNT; ++ i)
		{
			((IPlayView)mWindowViews[i].surfaceView).uninit();
			mWindowViews[i].surfaceView = null;
		}
		
		System.gc();
	}
	
	/**
	 * Enables unlock only when the selected slot plays a channel flagged as VTO.
	 */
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
	
	/**
	 * Alpha 255 or 50, matching enableMenu's convention.
	 */
	private void enableUnLockMenu(boolean enable){
		if(enable){
			mMenuUnlock.setEnabled(true);
			mMenuUnlock.setAlpha(255);
		}else{
			mMenuUnlock.setEnabled(false);
			mMenuUnlock.setAlpha(50);
		}
	}
	
	/**
	 * VTO features need both the VTO option set to true and push mode 3.
	 */
	private boolean isShowVTOFun(){
		return OEMConfig.instance().getEnableVTO().equals("true") && mFragmentMode == 3;
	}
	
	
	/**
	 * Sub-type 0 or 1 is applied to the selected playing slot. When it is recording, the user must
	 * confirm, and recording stops before the stream changes; the view shows loading (message 118)
	 * during the switch.
	 */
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
	
	/**
	 * Emulates a button press: the command starts with the current step and the same command is
	 * sent with bStop 200 ms later.
	 */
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



	/**
	 * Takes one snapshot per run until count runs have passed, then cancels and clears its timer
	 * fields and lowers mIsSnapShoting. Mode 1 gives 3 shots and mode 2 gives 5; any other mode
	 * leaves count 0, so the first run only cancels. Example mode 2: shots at 0 to 4 s, cancel at
	 * 5 s.
	 */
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




	;

    /**
     * Sends message mNo carrying slot mIndex in the num key.
     */
    public class FreshTimerTask extends TimerTask{
        private int mNo;
        private int mIndex;
        public FreshTimerTask(int no,int index){
            mNo = no;
            mIndex = index;
        }

        public void run(){
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            m.what = mNo;
            b.putInt("num",mIndex);
            m.setData(b);
            mHandler.sendMessage(m);
        }
    }

	/**
	 * Adjusts the selected slot's colour model by 10 within 0..100 (code 8 resets it) and then
	 * writes the whole configuration to the device.
	 */
	private class ColorClickListener implements View.OnClickListener{
		int controlType;
		boolean add;

		public ColorClickListener(int controlType, boolean add) {
			this.controlType = controlType;
			this.add = add;
		}

		public void onClick(View v) {
			if (mColors[getCurrentIndex()] != null) {
				Color_module colorModule = mColors[getCurrentIndex()];
				switch (controlType) {
					case 4:
						colorModule.mBrightness = getProgress(colorModule.mBrightness, add);
						colorModule.setBrightness(colorModule.mBrightness);
						break;
					case 5:
						colorModule.mContrast = getProgress(colorModule.mContrast, add);
						colorModule.setContrast(colorModule.mContrast);
						break;
					case 6:
						colorModule.mHue = getProgress(colorModule.mHue, add);
						colorModule.setHue(colorModule.mHue);
						break;
					case 7:
						colorModule.mSaturation = getProgress(colorModule.mSaturation, add);
						colorModule.setSaturation(colorModule.mSaturation);
						break;
					case 8:
						colorModule.resert();
						break;
				}
				mColors[getCurrentIndex()].setColorConfig();
			}

		}
	}


	/**
	 * Fires once after a swipe: clears the pending timer fields so the next swipe starts fresh,
	 * then starts the page it was built for with the views captured at swipe time.
	 */
	private class FlingOpenChannels extends TimerTask {
		private ArrayList<View> views;
		private WindowMode windowMode = WindowMode.Four;
		private int playPage = 0;
		
		public FlingOpenChannels(ArrayList<View> views, WindowMode windowMode,int playPage) {
			this.views = views;
			this.windowMode = windowMode;
			this.playPage = playPage;
		}
		
		@Override
		public void run() {
			if (mFlingTimerTask != null) {
				mFlingTimerTask.cancel();
				mFlingTimerTask = null;
			}
			
			if (mFlingTimer != null) {
				mFlingTimer.cancel();
				mFlingTimer = null;
			}
			RealplayerManager.instance().startPlayPage(getShowWindowCount(windowMode), playPage, views);
		}
	}
	
	// Hides the landscape menu once it has been shown for five seconds.
	

	class GetStreamCnfigListener implements View.OnClickListener {

		private int subType;

		public GetStreamCnfigListener(int type) {
			this.subType = type;
		}

		/**
		 * For a playing slot with a known channel: shows the settings popup with a progress bar,
		 * then a worker checks encode permission, loads the configuration and fills the view on
		 * the handler's thread. Any failure closes the popup with a toast.
		 */
		@Override
		public void onClick(View view) {

			if (mWindows[LivePreviewFragment.this.getCurrentIndex()].isPlaySuccess()) {
				final View contentView = mStreamSettingView.getContentView();
				final AV_HANDLE device = getLoginHandleByIndex(getCurrentIndex(), 0);
				final int channelId = getChannelNumByIndex();
				if (channelId < 0) {
					showToast(R.string.common_msg_get_cfg_failed);
					return ;
				}

				if (mFreamSettingView == null) {
					mFreamSettingView = new FreamSettingView(mActivity, device, channelId, this.subType, contentView);
				} else {
					mFreamSettingView.setExData(device, channelId, this.subType);
				}
				mFreamSettingView.showProgress();
				mStreamSettingView.showAtLocation(mScreenWallLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				new Thread() {
					@Override
					public void run() {
						int nErrorCode;
						nErrorCode = EncodeManger.querryUserInfo(device, AuthType.ENCODECONF);
						if(nErrorCode != 0) {
                            showToast(MsgHelper.instance().getMsg(nErrorCode));
                            dismissFreamSettingView();
                            return;
						}

						boolean nRet = EncodeManger.getEncodeConfig(device, channelId, subType, mAbility, mEncodes);
						if(!nRet) {
							showToast(R.string.common_msg_get_cfg_failed);
							dismissFreamProgressView(mFreamSettingView);
							dismissFreamSettingView();
							return ;
						}
						if(mAbility.resolutions.size()==0  || mAbility.resolutions.size() ==0) {
							showToast(R.string.common_msg_get_cfg_failed);
							dismissFreamProgressView(mFreamSettingView);
							dismissFreamSettingView();
							return;
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mFreamSettingView.setData(mAbility,mEncodes,channelId);
								mFreamSettingView.dismissProgress();
							}
						});
					}
				}.start();
				LinearLayout conform = (LinearLayout) contentView.findViewById(R.id.conform);
				// Confirm writes the edited encodes on a worker thread; success closes the popup,
				// failure keeps it open with the progress hidden.
				conform.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mFreamSettingView.showProgress();
						new Thread(){
							@Override
							public void run() {
								boolean nRet =EncodeManger.setEncodeConfig(device,channelId,subType,mFreamSettingView.getEncodes());
								if(!nRet){
									showToast(R.string.common_msg_save_cfg_failed);
									dismissFreamProgressView(mFreamSettingView);
								}else{
									dismissFreamSettingView();
								}
							}
						}.start();
					}
				});

			}
		}
	}
	class SetStreamConfigListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {

		}
	}

	/**
	 * Maps the PTZ type to command pairs and icons: 1 gives 4/5, 2 gives 7/8, 3 gives 9/10. The
	 * shared control board is added to the wall once (tag true), and every click rebinds its plus
	 * and minus buttons.
	 */
	private class ShowCloudControlListener implements View.OnClickListener {

		private View cloudContralView;
		private LinearLayout plus;
		private LinearLayout minus;
		private AbsoluteLayout.LayoutParams params;
		private int upType;
		private int downType;
		private int upResource;
		private int downResource;

		public ShowCloudControlListener(View view, int type) {
			cloudContralView = view;
			plus = (LinearLayout) cloudContralView.findViewById(R.id.cloud_plus);
			minus = (LinearLayout) cloudContralView.findViewById(R.id.cloud_minus);
			params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
			cloudContralView.bringToFront();
			switch (type) {
				case 1:
					upType = 4;
					downType = 5;
					upResource = R.drawable.ptz_enlarge_big;
					downResource = R.drawable.ptz_enlarge_narrow;
					break;
				case 2:
					upType = 7;
					downType = 8;
					upResource = R.drawable.ptz_focus_big;
					downResource = R.drawable.ptz_focus_narrow;
					break;
				case 3:
					upType = 9;
					downType = 10;
					upResource = R.drawable.ptz_aperture_big;
					downResource = R.drawable.ptz_aperture_narrow;
					break;
			}
		}

		public void onClick(View v) {

				if (!(Boolean) cloudContralView.getTag()) {
					int padding = getResources().getDimensionPixelOffset(R.dimen.control_view_padding);
					if (mIsPortrait) {
						// Bottom-right placement: portrait subtracts the caption height, landscape
						// the landscape menu height. Example: wall bottom 670, board 120, padding
						// 10, caption 30 gives y = 510.
						params.y = mScreenWallLayout.getBottom() - mControlViewHeight - padding - Window_widget_module.TEXTHEIGHT;
						params.x = mScreenWallLayout.getRight() - mControlViewWidrh - padding;
					}else{
						params.y = mScreenWallLayout.getBottom() - mControlViewHeight - mWidthMenu.getHeight() - padding;
						params.x = mScreenWallLayout.getRight() - mControlViewWidrh - padding;
					}
					mScreenWallLayout.addView(cloudContralView, params);
					cloudContralView.setTag(true);
				}
				plus.setOnClickListener(new LivePreviewFragment.CloudClickListener(upType));
				plus.getChildAt(0).setBackgroundResource(upResource);

				minus.setOnClickListener(new LivePreviewFragment.CloudClickListener(downType));
				minus.getChildAt(0).setBackgroundResource(downResource);

		}
	}

	/**
	 * Same shared board as the PTZ controls, rebound to colour: plus and minus call
	 * ColorClickListener with this colour code. The current values are reloaded first.
	 */
	private class ShowColorControlListener implements View.OnClickListener {

			private View colorContralView;
			private LinearLayout plus;
			private LinearLayout minus;
			private AbsoluteLayout.LayoutParams params;
			private int controlType;
			private int upResource;
			private int downResource;

			public ShowColorControlListener(View view, int type) {
				colorContralView = view;
				controlType = type;
				plus = (LinearLayout) colorContralView.findViewById(R.id.cloud_plus);
				minus = (LinearLayout) colorContralView.findViewById(R.id.cloud_minus);
				params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,0,0);
				colorContralView.bringToFront();
				switch(type){
					case 4:
						upResource = R.drawable.contrast_brightness_big;
						downResource = R.drawable.contrast_brightness_reduce;
						break;
					case 5:
						upResource = R.drawable.contrast_contrast_big;
						downResource = R.drawable.contrast_contrast_reduce;
						break;
					case 6:
						upResource = R.drawable.contrast_chroma_big;
						downResource = R.drawable.contrast_chroma_reduce;
						break;
					case 7:
						upResource = R.drawable.contrast_saturation_big;
						downResource = R.drawable.contrast_saturation_reduce;
						break;
				}
			}

			public void onClick(View v) {
				LivePreviewFragment.this.getColorState();
				if (!(Boolean) colorContralView.getTag()) {

					int padding = getResources().getDimensionPixelOffset(R.dimen.control_view_padding);
					if (mIsPortrait) {
						params.y = mScreenWallLayout.getBottom() - mControlViewHeight - padding - Window_widget_module.TEXTHEIGHT;
						params.x = mScreenWallLayout.getRight() - mControlViewWidrh - padding;
					}else{
						params.y = mScreenWallLayout.getBottom() - mControlViewHeight - mWidthMenu.getHeight() - padding;
						params.x = mScreenWallLayout.getRight() - mControlViewWidrh - padding;
					}
					mScreenWallLayout.addView(colorContralView, params);
					colorContralView.setTag(true);
				}
				plus.setOnClickListener(new LivePreviewFragment.ColorClickListener(controlType, true));
				plus.getChildAt(0).setBackgroundResource(upResource);

				minus.setOnClickListener(new LivePreviewFragment.ColorClickListener(controlType, false));
				minus.getChildAt(0).setBackgroundResource(downResource);

			}
	}

	/**
	 * Backed directly by mGroupList. Each row shows the group name and channel count; the play
	 * area replaces the wall with the group's channels, and the add area enters edit mode for that
	 * group.
	 */
	private class FavoriteListAdapter extends BaseAdapter {
		
		class ViewHolder {
			TextView groupName;
			LinearLayout playView;
			TextView msgView;
			LinearLayout addView;
			
		}

		private Context context;
		private LayoutInflater inflater;
		
		public FavoriteListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return mGroupList.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroupList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.favorite_group_item, null);
				holder = new ViewHolder();
				holder.groupName = (TextView) view.findViewById(R.id.group_name);
				holder.playView = (LinearLayout) view.findViewById(R.id.play_group);
				holder.msgView = (TextView) view.findViewById(R.id.group_channel_count);
				holder.addView = (LinearLayout) view.findViewById(R.id.add_group);
				view.setTag(holder);
			}else {
				holder = (ViewHolder) view.getTag();
			}
			holder.groupName.setText(mGroupList.get(position).getGroupName());
			holder.msgView.setText("(" + String.valueOf(mGroupList.get(position).getChannelMap().size()) + ")");
			holder.playView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Group group = mGroupList.get(position);
					playChannels(group.getChannelIds(), 0);
				}
			});
			
			holder.addView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCurGroup = mGroupList.get(position);
					setFavMode(true);
				}
			});
			
			return view;
		}
		
	}












    /**
     * Double tap switches between a grid and one window. It is refused in favourite mode, on slots
     * of 256 or more, in push modes and in playback. From one window it returns to mPreWindowMode
     * (or re-enters PTZ when that was CLOUDMODE); from a grid it goes to ONE.
     */
    private class mDoubleTapListener implements
            GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mIsFavMode
                    || getCurrentIndex() >= 256
                    || mFragmentMode == 3 || mFragmentMode == 2 || mIsPlayback) {
                return false;
            }
            if (isOneWindow()) {
                if (mPreWindowMode == WindowMode.CLOUDMODE) {
                    clearPreMenuIcon();
                    normalMode(WindowMode.CLOUDMODE,true, false);
                        if (mIsPortrait){
                            mMenuCloud.setSelected(true);
                            mCurrentMenuView = mMenuCloud;
                            mMenuSecondCloud.setVisibility(View.VISIBLE);
                            mMenuSecondCloud.startAnimation(mAnimation);
                        }else {
                            mMenuHorCloud.setSelected(true);
                            Animation anim = AnimationUtils.loadAnimation(mActivity,R.anim.menu_slide_right);
                            mHorIsShowSecondMenu = true;
                            stopHideHorMenu();
                            mHorCloudFunctionyout.setVisibility(LinearLayout.VISIBLE);
                            mHorCloudFunctionyout.startAnimation(anim);
                        }
                } else {
                    if (mCurrentWindowMode == WindowMode.CLOUDMODE){
                        mTempWindowMode = WindowMode.NONE;
                    }
                    clearCloudView();
                    normalMode(mPreWindowMode, true, false);
                }

            } else {
                normalMode(WindowMode.ONE, true, false);
            }

            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

    }

    /**
     * Touch dispatcher for every view. In CLOUDMODE it drives digital zoom or PTZ pinch; otherwise
     * it moves a long-pressed view for drag-to-delete. Single-finger events also go to
     * GestureDetector for flings and taps.
     */
    private class mGestureDetectorClass extends GestureDetector implements
            View.OnTouchListener {

        float 								zoomStartdis;
        float 								zoomEnddis;
        float 								startZoomScale;

        float 								currentScale			= 1.0f;
        float 								preX					= 0.0f;
        float 								preY					= 0.0f;
        float								startLength				= 0.0f;
        float 								endLength				= 0.0f;

        static final int 					NONE					= 0;
        static final int 					DRAG					= 1;
        static final int 					ZOOM					= 2;

        static final float 					SCALE_MAX				= 3.0f;
        static final float 					SCALE_MIN				= 1.0f;

        int 								mode					= NONE;

        int 								clickX					= 0, clickY = 0;

        public mGestureDetectorClass(Context context,
                                     OnGestureListener listener) {
            super(context, listener);
        }

        // A little method to calculate the distance of two points.
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return FloatMath.sqrt(x * x + y * y);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The size of the selected view is read up front, since a drag keeps it while moving
            // the view.
            int type = event.getAction() & MotionEvent.ACTION_MASK;
            int ScaleViewWidth = mWindowViews[mCurrentViewId].surfaceRoot
                    .getWidth();
            int ScaleViewHeight = mWindowViews[mCurrentViewId].surfaceRoot
                    .getHeight();

            switch (type) {
                case MotionEvent.ACTION_DOWN:
                    // touch position relative to the screen wall
                    clickX = (int) event.getRawX ()-mScreenWallLayout.getLeft ();
                    clickY = (int) event.getRawY () - mScreenWallLayout.getTop ();
                    break;
                default:
                    break;
            }

            if (mCurrentWindowMode == WindowMode.CLOUDMODE && mWindows[getCurrentIndex()].isPlaySuccess()) {
                if (mIsEptz) {
                    switch (type) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // One finger drags, two fingers zoom. The scale at touch-down is the
                            // base for the pinch ratio.
                            mode = (event.getPointerCount () <= 1) ? DRAG : ZOOM;
                            startZoomScale = realplayerManager
                                    .getScale(getCurrentIndex());
                            if (mode == DRAG) {
                                preX = event.getRawX ();
                                preY = event.getRawY ();
                                realplayerManager.startEPTZ(getCurrentIndex());
                            } else if (mode == ZOOM) {
                                zoomStartdis = spacing(event);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            // After a pinch the scale is pulled back into 1..3: below 1 resets to
                            // identity, above 3 scales by 3 / scale.
                            if (mode == ZOOM) {
                                float curScale = realplayerManager
                                        .getScale(getCurrentIndex());
                                if (curScale < SCALE_MIN) {
                                    realplayerManager.setIdentity(getCurrentIndex());
                                }

                                if (curScale > SCALE_MAX) {
                                    float tScale = SCALE_MAX / curScale;
                                    realplayerManager.scale(getCurrentIndex(),
                                            tScale);
                                }
                                currentScale = 1.0f;
                            }

                            if (mode == DRAG) {
                                preX = 0;
                                preY = 0;
                            }
                            // move the zoomed image back inside the view bounds
                            float ptX = 0.0f;
                            float ptY = 0.0f;
                            float curScale = realplayerManager
                                    .getScale(getCurrentIndex());
                            float x = realplayerManager
                                    .getTranslateX(getCurrentIndex());
                            float y = realplayerManager
                                    .getTranslateY(getCurrentIndex());
                            // The image spans [-1, 1] scaled by curScale and shifted by the
                            // translation, and any gap at an edge is closed. Example: scale 2, x
                            // 1.5 gives left = −0.5 > −1, so ptX = −1 − (−0.5) = −0.5.
                            float top = y + curScale * 1;
                            float left = x + curScale * -1;
                            float bottom = y + curScale * -1;
                            float right = x + curScale * 1;

                            float bTop = 1;
                            float bRight = 1;
                            float bLeft = -1;
                            float bBottom = -1;

                            if (left > bLeft) {
                                ptX = bLeft - left;
                            } else if (right < bRight) {
                                ptX = bRight - right;
                            }
                            if (top < bTop) {
                                ptY = bTop - top;
                            } else if (bottom > bBottom) {
                                ptY = bBottom - bottom;
                            }
                            realplayerManager.translate(getCurrentIndex(), ptX,
                                    ptY);
                            realplayerManager.stopEPTZ(getCurrentIndex());
                            mode = NONE;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (mode == DRAG) {
                                // No drag at scale 1, where the image already fills the view.
                                if (realplayerManager.getScale(getCurrentIndex()) == 1) {
                                    return false;
                                }
                                // Pixel movement becomes the normalised range: with a 720 px wall,
                                // a 90 px move gives 2 × 90 / 720 = 0.25. Y is negated because
                                // screen y grows downward.
                                float dX = 2 * (event.getRawX () - preX) / mPreviewParentWidth;
                                float dY = 2 * -(event.getRawY () - preY) / mPreviewParentHeight;
                                realplayerManager.translate(getCurrentIndex(), dX, dY);
                                preX = event.getRawX ();
                                preY = event.getRawY ();
                            } else if (mode == ZOOM) {
                                curScale = realplayerManager
                                        .getScale(getCurrentIndex());
                                zoomEnddis = spacing(event);
                                float mCurrentScale = (float) zoomEnddis
                                        / zoomStartdis;
                                float newScale = startZoomScale * mCurrentScale;
                                float tScale = 0.0f;
                                // The pinch ratio times the starting scale gives the target. The
                                // step applied is relative to the last ratio, and at the limits it
                                // lands exactly on 3 or 1.
                                if (newScale >= SCALE_MAX) {
                                    tScale = SCALE_MAX / curScale;
                                } else if (newScale <= SCALE_MIN) {
                                    tScale = SCALE_MIN / curScale;
                                } else {
                                    tScale = mCurrentScale / currentScale;
                                }
                                realplayerManager.scale(getCurrentIndex(), tScale);
                                currentScale = mCurrentScale;
                            }
                            break;
                    }
                    return onTouchEvent(event);

                    // PTZ processing
                } else {
                    // PTZ mode: one finger goes to the fling detector. Two fingers are handled
                    // here as a pinch, and the pinch time blocks flings for 600 ms.
                    if (event.getPointerCount () <= 1) { return onTouchEvent(event);}
                    mStartFlingTime = System.currentTimeMillis();

                    switch (type)
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            startLength = spacing(event);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            endLength = spacing(event);
                            // A pinch needs both distances measured.
                            if (!(startLength > 0 && endLength > 0)) { break;}

                            // fling zoom-out
                            if (startLength - endLength > 100)
                            {
                                // Pinch in by more than 100 px sends command 5 with the reduce
                                // icon; the matching stop follows after 200 ms.
                                Log.d("fling","small");
                                AV_IN_PTZ pInParam = new AV_IN_PTZ();
                                pInParam.nChannelID = getChannelNumByIndex();
                                pInParam.nType = 5;
                                //通用字段
                                pInParam.nParam1 = 0;
                                pInParam.nParam2 = mPTZStep;
                                pInParam.nParam3 = 0;
                                pInParam.bStop = false;

                                AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
                                showFlingIcon(8);
                                AVNetSDK.AV_ControlPTZ(getLoginHandleByIndex(getCurrentIndex(), 0), pInParam, pOutParam);

                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        AV_IN_PTZ pInParam = new AV_IN_PTZ();
                                        pInParam.nChannelID = getChannelNumByIndex();
                                        pInParam.nType = 5;
                                        //通用字段
                                        pInParam.nParam1 = 0;
                                        pInParam.nParam2 = mPTZStep;
                                        pInParam.nParam3 = 0;
                                        pInParam.bStop = true;

                                        AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();

                                        AVNetSDK.AV_ControlPTZ(getLoginHandleByIndex(getCurrentIndex(), 0), pInParam, pOutParam);
                                    }
                                }, 200);
                            }

                            // fling zoom-in
                            else if (endLength - startLength > 150)
                            {
                                // Spread by more than 150 px sends command 4 with the enlarge
                                // icon; the matching stop follows after 200 ms.
                                Log.d("fling","large");
                                AV_IN_PTZ pInParam = new AV_IN_PTZ();
                                pInParam.nChannelID = getChannelNumByIndex ();
                                pInParam.nType = 4;
                                //通用字段
                                pInParam.nParam1 = 0;
                                pInParam.nParam2 = mPTZStep;
                                pInParam.nParam3 = 0;
                                pInParam.bStop = false;

                                AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
                                showFlingIcon (9);
                                AVNetSDK.AV_ControlPTZ(getLoginHandleByIndex(getCurrentIndex(), 0), pInParam, pOutParam);

                                mHandler.postDelayed (new Runnable ()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        AV_IN_PTZ pInParam = new AV_IN_PTZ();
                                        pInParam.nChannelID = getChannelNumByIndex ();
                                        pInParam.nType = 4;
                                        //通用字段
                                        pInParam.nParam1 = 0;
                                        pInParam.nParam2 = mPTZStep;
                                        pInParam.nParam3 = 0;
                                        pInParam.bStop = true;

                                        AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
                                        AVNetSDK.AV_ControlPTZ(getLoginHandleByIndex(getCurrentIndex(), 0), pInParam, pOutParam);
                                    }
                                }, 200);
                            }
                            break;
                        default:
                            break;
                    }
                    return event.getPointerCount() <= 1 ? onTouchEvent(event) : false;
                }
            } else {
                // Outside cloud mode, touches matter only for a slot with a player, and only the
                // drag-to-delete gesture.
                if (realplayerManager.getPlayerItem(getCurrentIndex()) != null) {
                    switch (type) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // drag the long-pressed window; mark delete when moved into the delete area
                            if (mIsLongClick) {
                                // Offsets the view by the finger's travel from its home position.
                                // It is marked for deletion once its centre comes within the
                                // delete bar's height of the wall's top.
                                int moveX = (int) ((event.getRawX () - mScreenWallLayout.getLeft()) - clickX);
                                int moveY = (int) ((event.getRawY () - mScreenWallLayout.getTop()) - clickY);
                                int dstX = mWindowViews[mCurrentViewId].WindowParam.start.x + moveX;
                                int dstY = mWindowViews[mCurrentViewId].WindowParam.start.y + moveY;
                                mWindowViews[mCurrentViewId].surfaceRoot.bringToFront();
                                AbsoluteLayout.LayoutParams ScaleViewParams = new AbsoluteLayout.LayoutParams(
                                        ScaleViewWidth,
                                        ScaleViewHeight,
                                        dstX,
                                        dstY);
                                mWindowViews[mCurrentViewId].surfaceRoot.setLayoutParams(ScaleViewParams);
                                int centerY = mWindowViews[mCurrentViewId].WindowParam.center.y + moveY;

                                if (centerY <= mScreenWallLayout.getTop() + mDeleteWindow.getContentView().getHeight())
                                {
                                    mDeleteWindow.getContentView().setSelected(true);
                                } else {
                                    mDeleteWindow.getContentView().setSelected(false);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (mIsLongClick) {
                                AbsoluteLayout.LayoutParams ScaleViewParams = new AbsoluteLayout.LayoutParams(
                                        ScaleViewWidth,
                                        ScaleViewHeight,
                                        mWindowViews[mCurrentViewId].WindowParam.start.x,
                                        mWindowViews[mCurrentViewId].WindowParam.start.y);
                                mWindowViews[mCurrentViewId].surfaceRoot.setLayoutParams(ScaleViewParams);// restore position
                                // Release: the view always returns home, and a marked one is
                                // closed with the normal reason. The delete bar is dismissed and
                                // the press origin cleared, and a floating control board is
                                // brought back on top.
                                if (mDeleteWindow.getContentView().isSelected()) {
                                    closeOneWindow(getCurrentIndex(),
                                            111);
                                } else {
                                    mWindowViews[mCurrentViewId].hideSurfaceBack();// restore color;
                                }

                                mIsLongClick = false;
                            }
                            if ((Boolean) mContralView.getTag()) {// reappear PTZ control board;
                                mContralView.bringToFront();
                            }
                            mDeleteWindow.dismiss();
                            clickX = clickY = 0;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Handle multi-touch events
            return event.getPointerCount() <= 1 ? onTouchEvent(event) : false;
        }
    }



    


    /**
     * Fling handler shared by all views. Type 102 sends PTZ swipes in CLOUDMODE; other modes page
     * the wall.
     */
    private class mGestureListener implements
            GestureDetector.OnGestureListener {

        private int mType;

        public mGestureListener(int type) {
            mType = type;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Digital zoom owns single-finger drags, so flings are ignored.
            if (mIsEptz)
                return false;
            if (mCurrentWindowMode == WindowMode.CLOUDMODE && mWindows[getCurrentIndex()].isPlaySuccess() && mType == 102) {
                // Flings within 600 ms of the previous one or of a pinch are dropped but still
                // restart the clock.
                mEndFlingTime = System.currentTimeMillis();

                // 时间间隔判断
                if (mEndFlingTime - mStartFlingTime < 600) {
                    mStartFlingTime = System.currentTimeMillis();
                    return false;
                }
                mStartFlingTime = System.currentTimeMillis();
                final AV_IN_PTZ pInParam = new AV_IN_PTZ();
                pInParam.nChannelID = getChannelNumByIndex();
                pInParam.nParam1 = 0;
                pInParam.nParam2 = mPTZStep;
                pInParam.nParam3 = 0;
                pInParam.bStop = false;
                AV_OUT_PTZ outParam = new AV_OUT_PTZ();
                // Straight directions need 40 px of travel, a speed above 100 and less than 70 px
                // on the other axis; they are tested before diagonals, so a mostly horizontal
                // swipe wins. A leftward swipe sends type 3.
                if (e1.getX() - e2.getX() > 40 && Math.abs(velocityX) > 100
                        && Math.abs(e1.getY() - e2.getY()) < 70)
                {
                    // fling left
                    Log.d("fling", "left");
                    showFlingIcon(2);
                    pInParam.nType = 3;
                }
                else if (e2.getX() - e1.getX() > 40 && Math.abs(velocityX) > 100
                        && Math.abs(e1.getY() - e2.getY()) < 70)
                {
                    // fling right
                    Log.d("fling", "right");
                    showFlingIcon(3);
                    pInParam.nType = 2;
                }
                else if (e1.getY() - e2.getY() > 40 && Math.abs(velocityY) > 100
                        && Math.abs(e1.getX() - e2.getX()) < 70)
                {
                    // fling up
                    Log.d("fling", "up");
                    showFlingIcon(0);
                    pInParam.nType = 1;
                }
                else if (e2.getY() - e1.getY() > 40 && Math.abs(velocityY) > 100
                        && Math.abs(e1.getX() - e2.getX()) < 70)
                {
                    // fling down
                    Log.d("fling", "down");
                    showFlingIcon(1);
                    pInParam.nType = 0;
                }
                // 斜左上方向
                else if (e1.getX() - e2.getX() > 40 && Math.abs(velocityX) > 100
                        && e1.getY() - e2.getY() > 40
                        && Math.abs(velocityY) > 100) {
                    // Diagonals need 40 px and speed above 100 on both axes, and also carry the
                    // step in nParam1.
                    Log.d("fling", "left-up");
                    showFlingIcon(4);
                    pInParam.nParam1 = mPTZStep;
                    pInParam.nType = 35;
                }
                // 斜右上方向
                else if (e2.getX() - e1.getX() > 40 && Math.abs(velocityX) > 100
                        && e1.getY() - e2.getY() > 40
                        && Math.abs(velocityY) > 100) {
                    Log.d("fling", "Right-up");
                    showFlingIcon(5);
                    pInParam.nParam1 = mPTZStep;
                    pInParam.nType = 34;
                }
                // 斜左下方向
                else if (e1.getX() - e2.getX() > 40 && Math.abs(velocityX) > 100
                        && e2.getY() - e1.getY() > 40
                        && Math.abs(velocityY) > 100) {
                    Log.d("fling", "left-down");
                    showFlingIcon(6);
                    pInParam.nParam1 = mPTZStep;
                    pInParam.nType = 33;
                }
                // 斜右下方向
                else if (e2.getX() - e1.getX() > 40 && Math.abs(velocityX) > 100
                        && e2.getY() - e1.getY() > 40
                        && Math.abs(velocityY) > 100) {
                    Log.d("fling", "Right-down");
                    showFlingIcon(7);
                    pInParam.nParam1 = mPTZStep;
                    pInParam.nType = 32;
                }

                // The start command is sent, then the same parameters with bStop set go out 200 ms
                // later through the handler.
                AVNetSDK.AV_ControlPTZ(getLoginHandleByIndex(getCurrentIndex(),
                        0), pInParam, outParam);

                // Send the stop command after a short delay
                pInParam.bStop = true;
                final AV_IN_PTZ tmpInParam = pInParam;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AV_OUT_PTZ outParam = new AV_OUT_PTZ();
                        AVNetSDK.AV_ControlPTZ(getLoginHandleByIndex(getCurrentIndex(),
                                0), tmpInParam, outParam);
                    }
                }, 200);
                return false;
            } else {
                // Paging: a leftward swipe shows the next page and a rightward one the previous.
                // Both are refused in push modes, during playback and at the first or last page.
                int totalChannels = realplayerManager.getWindowsNum();
                // 显示下一页
                if (e1.getX() - e2.getX() > 40 && Math.abs(velocityX) > 100) {
                    if (mFragmentMode == 3 || mFragmentMode == 2) {
                        return false;
                    }

                    if (mCurrentPage >= mTotalPages -1) {
                        return false;
                    }
                    if (mIsPlayback) {
                        return false;
                    }
                    // The old page is closed at once and the counter moved. Opening the new page
                    // waits one second so a quick series of swipes opens only the last page.
                    closePrePager();
                    mCurrentPage++;
                    setPageTips();
                    surfaceClickOfClearFlashLight();
                    // Net effect of the two blocks below: any pending timer and task are cancelled
                    // and a new pair is made for the current page.
                    if (mFlingTimer == null) {
                        mFlingTimer = new Timer();
                    } else {
                        mFlingTimer.cancel();
                        mFlingTimer = null;
                    }
                    if (mFlingTimerTask == null) {
                        mFlingTimerTask = new FlingOpenChannels(getShowViews(totalChannels, false), mCurrentWindowMode, mCurrentPage);
                    } else {
                        mFlingTimerTask.cancel();
                        mFlingTimerTask = null;
                    }

                    if (mFlingTimer == null){
                        mFlingTimer = new Timer();
                    }

                    if (mFlingTimerTask == null){
                        mFlingTimerTask = new FlingOpenChannels(getShowViews(totalChannels, false), mCurrentWindowMode, mCurrentPage);
                    }

                    // Returns true only in favourite mode, which keeps the touch from also
                    // counting as a tap on the view.
                    mFlingTimer.schedule(mFlingTimerTask, 1000);
                    return (mIsFavMode);
                }
                // 显示上一页
                else if (e2.getX() - e1.getX() > 40 && Math.abs(velocityX) > 100) {
                    if (mFragmentMode == 3 || mFragmentMode == 2) {
                        return false;
                    }
                    // Previous page mirrors the next-page path, stopping at page 0.
                    if (mCurrentPage <= 0) {
                        return false;
                    }
                    if (mIsPlayback) {
                        return false;
                    }
                    closePrePager();
                    mCurrentPage--;
                    setPageTips();
                    surfaceClickOfClearFlashLight();

                    if (mFlingTimer == null) {
                        mFlingTimer = new Timer();
                    } else {
                        mFlingTimer.cancel();
                        mFlingTimer = null;
                    }
                    if (mFlingTimerTask == null) {
                        mFlingTimerTask = new FlingOpenChannels(getShowViews(totalChannels, false), mCurrentWindowMode, mCurrentPage);
                    } else {
                        mFlingTimerTask.cancel();
                        mFlingTimerTask = null;
                    }

                    if (mFlingTimer == null){
                        mFlingTimer = new Timer();
                    }

                    if (mFlingTimerTask == null){
                        mFlingTimerTask = new FlingOpenChannels(getShowViews(totalChannels, false), mCurrentWindowMode, mCurrentPage);
                    }

                    mFlingTimer.schedule(mFlingTimerTask, 1000);
                    return (mIsFavMode);
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

}

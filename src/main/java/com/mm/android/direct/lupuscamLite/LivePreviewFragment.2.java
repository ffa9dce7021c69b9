package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.Group;
import com.mm.android.direct.db.GroupManager;
import com.mm.android.direct.db.MemoryChannelManager;
import com.mm.android.direct.db.PushManager;
import com.mm.android.eventwatch.PushHelper;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.RealplayerManager;
import com.mm.android.ui.widget.Configure;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewFragment extends Fragment implements IViewListener, IAV_NetWorkListener,
        IAV_PlayerEventListener, ConnectStatusListener, IPlayerEventListenr, ILoginResultListener,
        DisconnectEventListener, MainActivity.OnExitListener, IAV_NotifyProcess {
    
    private Activity mActivity;
    public static LivePreviewFragment instance = null;

    private SharedPreferences config;
    SharedPreferences.Editor editor;
    private View guideLivePreviewLayout;
    private View guidePlayViewLayout1;
    private View guidePlayViewLayout2;
    private View guideCloudLayout;

    private View leftLine;
    private View rightLine;

    private InputMethodManager mInputManager = null;

    private Timer mCaptureTimer;
    private TimerTask mCaptureTimerTask;
    private ImageView mMenuTalk;
    private ImageView menu_hor_talk;
    private ProgressDialog mProgressDialog = null;

    private enum ActivityState {
        Pause, Resume
    }

    private enum MenuMode {
        NORMAL, PLAYBACK_WINDOW, PLAYBACK_OTHER_WINDOW, PUSH_WINDOW
    }

    private enum WindowMode {
        CLOUDMODE, ONE, Four, Nine, SixTeen, NONE
    }

    /**
     * Sixteen slots, enough for the SixTeen window mode.
     */
    private Window_widget_module[] mWindowViews = new Window_widget_module[16];

    private LinearLayout mFavSelectAll;
    private List<Group> mGroupList = new ArrayList<Group>();
    private Group mCurGroup;

    private PopupWindow mMenuSecondFavoriteEdit;
    private DeviceManager deviceManager;
    private ChannelManager channelManager;
    private MemoryChannelManager memoryChannelManager;

    private Toast mToast;

    private boolean mIsPortrait = true;// 是否为竖屏，默认竖屏
    private boolean mIsFavMode = false;
    private boolean mIsTalking = false;
    private int mSurfaceRootWidth;
    private int mSurfaceRootHeight;
    private int mPreviewParentHeight;
    private int mPreviewParentWidth;
    private int mLowSizeHeight = 25;

    private View mRootView;

    private RelativeLayout mTitleLayout;

    private ImageView mRightButton;

    private float mDensity = 1.0f;
    private int mControlViewWidrh = 0;
    private int mControlViewHeight = 0;

    private int mPTZStep = 5;
    private int mCaptureMode = 0;
    private int mSdkVersion = 0;
    private int mCanvasType = 0;
    private int mPrePlaybackTime = 15;
    private MusicTool mMusicCapture;
    private Animation mHideHorMenuAnimation;

    private RealplayerManager realplayerManager;
    private DBHelper mDBHelper;
    private LoginHandleManager loginHandleManager;
    private WindowMode mCurrentWindowMode = WindowMode.Four;
    private MsgHelper mHelper;
    private int mFragmentMode = 0;
    private String mPushMsg = null;
    private PopupWindow mStreamSettingView;
    private ActivityState mState;
    private boolean mNeedDismiss = false;

    /**
     * Used only as a lock object for mState.
     */
    private byte[] mStateFlg = new byte[1];
    private String mTarget = null;
    private String mCallID = null;

    /** 显示Toast */
    private void showToast(final int resId) {
        // A finishing activity gets no toast. One Toast instance is reused, so repeated calls
        // replace its text instead of queueing new toasts.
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
        // mActivity is taken before super.onCreate because InitData and UIUtility.checkInit both
        // use it.
        mActivity = this.getActivity();
        UIUtility.checkInit(mActivity);
        super.onCreate(savedInstanceState);

        instance = this;
        InitData();
        // mFragmentMode is set in InitData, so this check must come after it. Only mode 0
        // registers with MainActivity, which makes the cast safe only in that mode.
        if (mFragmentMode == 0) {
            ((MainActivity) getActivity()).setFlagment(this);
        }
        Log.d("fragement", "onCreate" + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("fragement", "onCreateView" + this);
        // Each call inflates a fresh root, so views from an earlier onCreateView are not reused.
        mRootView = null;
        mRootView = inflater.inflate(R.layout.preview32, container, false);

        InitUIView(mRootView);
        
        leftLine = mRootView.findViewById(R.id.left_line);
        rightLine = mRootView.findViewById(R.id.right_line);

        if (mFragmentMode == 0) {
            guideLivePreviewLayout = mRootView.findViewById(R.id.guide_livepreview_layout);
            guidePlayViewLayout1 = mRootView.findViewById(R.id.guide_playview_layout_1);
            guidePlayViewLayout2 = mRootView.findViewById(R.id.guide_playview_layout_2);
            guideCloudLayout = mRootView.findViewById(R.id.guide_cloud_layout);

            // These preferences are private to the hosting activity and separate from the
            // "dss_config" settings.
            config = this.getActivity().getPreferences(Activity.MODE_PRIVATE);

            editor = config.edit();

            // The guide shows until it is first dismissed; a missing key counts as the first
            // visit.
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
            enableMenu(MenuMode.PUSH_WINDOW);
        }

        return mRootView;
    }

    private void setGuideListener() {
        guideLivePreviewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each guide layer clears its own preference key. commit writes synchronously, so
                // the flag is stored before the layer is hidden.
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

    private void openPushRealPlay() {
        LogHelper.d("pushReaPlay", "监视推送信息：" + mPushMsg, null);
        // The message is "::"-separated: field 1 is the device id and field 2 the channel number,
        // so at least three fields are needed. When the VTO function is shown, fields 8 and 9 are
        // also read, so ten fields are needed. A missing field throws
        // ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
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

        if (!channels.isEmpty()) {
            // The channel number is used as a zero-based position in the device's channel list. If
            // the returned channel is null, channelId stays 0 and playChannel is still called with
            // it.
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
        if (mFragmentMode == 0) {
            ((MainActivity) getActivity()).setFlagment(null);
        }
        // Teardown order: timers and popups first, then saveAndcloseAll, the database close and
        // the 16 play views. Everything runs in one try, so an exception skips the remaining
        // steps, but the finally block still clears the static instance and handles the progress
        // dialog.
        try {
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
            DBHelper.instance().close();
            // All 16 entries of mWindowViews are visited, one per window of the largest layout.
            for (int i = 0; i < 16; i++) {
                if (mWindowViews[i].surfaceView != null) {
                    ((IPlayView) mWindowViews[i].surfaceView).uninit();
                }
            }
            // Requests a collection after the play views are released; the runtime may ignore it.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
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
        // An active talk session is ended when the fragment stops, and both talk buttons are reset
        // to their off state.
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

    private void dismissDialog() {
        // mStateFlg only serves as the lock guarding mState. While paused, the dismissal is not
        // done but recorded in mNeedDismiss as still owed.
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
        // Stored index i maps to 5 * (i + 1), so 0 gives 5 and 11 gives 60. Anything outside 0..11
        // falls back to 15, the same as the default index 2.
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

        // Mode rules: arguments with a "msg" use "pushType" (default 2), forced to 2 when the VTO
        // function is hidden. Arguments without "msg" give mode 0. No arguments keep the initial 0
        // and may offer the re-push prompt.
        Bundle bundle = getArguments();
        if (null != bundle) {
            mPushMsg = bundle.getString("msg");
            if (null != mPushMsg) {
                // Reached only when a push message is present.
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

    private void showRePushDialog() {
        boolean isNeedNotice = PushHelper.instance().isNoticeRePush(mActivity);
        if(isNeedNotice) {
            // The prompt is marked as noticed before checking for push records, so even a user
            // with no records is not asked again.
            PushHelper.instance().setHasNoticedRePush(mActivity);
            if(PushManager.instance().hasRecord()) {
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

    private void getSurfaceSize() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        // The density is shared through Configure.screenDensity for other views to use.
        Configure.screenDensity = mDensity;

        // A square display counts as portrait.
        mIsPortrait = width <= height ? true : false;

        // Screens smaller than 480x800 in either orientation take a larger height reduction of 47.
        if ((width < 480 && height < 800) || (width < 800 && height < 480)) {
            mLowSizeHeight = 47;
        }

        // Portrait example, width 720 with mLowSizeHeight 25: each window is 360 wide and 335
        // high, and the preview parent is 720 by 670. Landscape splits width and height in half
        // without the reduction.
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

    private void getGroupData() {
        // The existing list is refilled rather than replaced, so any holder of mGroupList sees the
        // new groups.
        mGroupList.clear();
        List<Group> groups = GroupManager.instance().getAllGroups();
        for (Group group : groups) {
            mGroupList.add(group);
        }
    }

    private void InitUIView(View view) {
        InitTitle(view);
        InitSurfaceView(view);
        initSecondPanel(view);
        InitMenu(view);

        // mIsPortrait comes from getSurfaceSize in InitData, which runs in onCreate before this
        // view setup.
        if (mIsPortrait) {
            getHeightScreen();
        } else {
            getWidthScreen();
        }

        // Modes 2 and 3 are single-window push views. The icon of window 0 is hidden and disabled
        // so the single window cannot be switched, and every other mode starts in the four-window
        // layout.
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

        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UIUtility.showLeftMainMenu(LivePreviewFragment.this);

                // The favorite-mode reset is delayed 200 ms, after the side menu has started
                // opening.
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

}

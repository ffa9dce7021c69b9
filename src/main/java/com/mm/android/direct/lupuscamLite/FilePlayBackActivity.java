/*
 * Plays a local recording file through the AVNetSDK playback API onto an IPlayView surface, with a
 * portrait control set and a landscape control set that mirror each other (play/pause, single
 * frame, fast, slow, sound, snapshot and seek bar). onCreate takes the file from a "fileName"
 * extra or from the intent's data URI and calls openPush, which shows a wait dialog, closes any
 * earlier handle and, after 500 ms, opens the file on a worker thread; the result returns to
 * mHandler as PLAYBACKSUCCESS or PLAYBACKFAILED. The SDK then reports through listener callbacks:
 * onPlayPos sets mStartTime on its first call and drives the seek bars and time labels,
 * onResolutionChange marks frames as available, and playBackFinish rewinds to the start. The play,
 * frame, speed and seek controls act only once both mPlayBack and mStartTime are set, and they
 * share the mIsPlaying and mBOneFrameMode flags. In landscape, a background thread counts idle
 * seconds and hides the control bar after five.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.ui.widget.Configure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FilePlayBackActivity extends Activity implements IViewListener, IAV_PlayerEventListener
{
    
    /**
     * Message codes handled by mHandler. HIDECONTROLBAR is sent by HideControlBarThread once five
     * idle seconds have been counted.
     */
    private static final int            HIDECONTROLBAR = 101;
    
    /**
     * Sent whenever mIsPlaying may have changed, so that both play/pause icons are redrawn on the
     * main thread.
     */
    private static final int            REFRESHPALYVIEW = 102;
    
    /**
     * Request code checked in onActivityResult: a result with this code and a "msg" extra opens
     * that path through openPush.
     */
    private static final int            OPENPUSHMESSAGE = 103;
    
    /**
     * Sent by sendExceptionMessage with a string resource id in arg1; the handler shows that text
     * and closes playback.
     */
    private static final int            EXCEPZTIONCLOSE = 104;
    
    /**
     * Carries a string resource id under "resId" in the message bundle; the handler shows it in a
     * dialog whose confirm button finishes the activity.
     */
    private static final int            PLAYBACKFAILED = 105;
    
    /**
     * Sent by the openPush worker thread after a playback handle has been obtained, so that
     * rendering is switched on from the main thread.
     */
    private static final int            PLAYBACKSUCCESS = 106;
    
    /**
     * Pixels left under the surface for the title text: 16 scaled by Configure.screenDensity
     * (density 2.0 gives 32). It is read once, when the class loads, so later updates to
     * screenDensity in getSurfaceSize do not change it.
     */
    private static final int            TEXTHEIGHT = (int)(16 * Configure.screenDensity);
    
    private static final String            SDCARD = Environment.getExternalStorageDirectory().getPath();
    
    /**
     * Snapshots are written here as a timestamp name ending in ".jpg" (see snapShot).
     */
    private static final String            PICTUREPATH = SDCARD + "/snapshot/";
    
    /**
     * Wait dialog created by openPush; dismissDialog drops the reference once the dialog has been
     * dismissed.
     */
    private ProgressDialog                mProgressDialog = null;
    
    /**
     * Assigned in InitData before getSurfaceSize runs, because getSurfaceSize reads resources
     * through it.
     */
    private Activity                    mActivity;
    
    private RelativeLayout                mRootView;
    
    private RelativeLayout                mSurfaceBack;
    
    private SurfaceView                    mSurfaceView;
    
    private LinearLayout                mMenuLayut;
    
    private ImageView                    mMenuCamera;
    
    private RelativeLayout                mSeekBarPanel;
    
    private RelativeLayout                mTitleLayout;
    
    private TextView                    mSurfaceText;
    
    private TextView                    mStartTimeView;
    
    private TextView                    mEndTimeView;
    
    private TextView                    mCurrentTimeView;
    
    private DVRSeekBar                    mSeekBar;
    
    private DVRSeekBar                    mSeekBarHor;
    
    private ImageView                    mPlayPauseView;
    
    private ImageView                    mFlowView;
    
    private ImageView                    mFastView;
    
    private ImageView                    mFrameView;
    
    private PopupWindow                    mPopupWindow;
    
    private TextView                    mPopTimeText;
    
    /**
     * Pixels subtracted from the screen width to get the portrait surface height; getSurfaceSize
     * raises it to 60 on small screens.
     */
    private int                            mLowSizeHeight = 50;
    
    // ----------------------Landscape controls ----------------------------------------
    private Animation                    mAnimation;
    
    /**
     * Idle seconds counted by HideControlBarThread; resetHide and stopHide set it back to 0, which
     * restarts the five-second countdown.
     */
    private int                         mShowSecond = 0;
    
    private RelativeLayout                mFilePlaybackHor;
    
    private RelativeLayout                mTwoMenuHor;
    
    private ImageView                    mMenuCameraHor;
    
    private ImageView                    mPlayPauseViewHor;
    
    private ImageView                    mFrameViewHor;
    
    private ImageView                    mFastViewHor;
    
    private ImageView                    mFlowViewHor;
    
    private ImageView                    mMenuSound;
    
    private ImageView                    mMenuSoundHor;
    
    private TextView                    mStartTimeViewHor;
    
    private TextView                    mEndTimeViewHor;
    
    private TextView                    mCurrentTimeViewHor;
    
    // ----------------------Landscape controls ----------------------------------------
    
    private int                         mSurfaceBackWidth;
    
    /**
     * Computed by getSurfaceSize from the current display and applied by getSurfaceLayout.
     */
    private int                         mSurfaceBackHeight;
    
    private MsgHelper                   mHelper;
    
    /**
     * Plays the capture sound registered in slot 0 after each successful snapshot.
     */
    private MusicTool                   mMusicCapture;
    
    /**
     * Read from the "captureMode" preference: 0 takes one snapshot per tap, 1 a burst of 3 and 2 a
     * burst of 5. Any other positive value gives a CaptureTimerTask with a count of 0, which ends
     * on its first run.
     */
    private int                         mCaptureMode = 0;
    
    /**
     * Burst-capture timer and task. While the task is non-null, multiCapture starts no new burst;
     * the task clears both fields when it finishes.
     */
    private Timer                       mCaptureTimer;
    private TimerTask                   mCaptureTimerTask;
    
    /**
     * Start time of the file, taken from the first onPlayPos report. Seek-bar progress is measured
     * in seconds from this time.
     */
    private AV_Time                     mStartTime;
    /**
     * From the "canvas" preference; chooses between the two layouts in onCreate.
     */
    private int                         mCanvasType = 0;

    /**
     * True when the display width is not greater than its height; recomputed by getSurfaceSize on
     * each configuration change.
     */
    private boolean                     mIsPortrait = true;
    
    private Toast                         mToast;
    
    /**
     * True while the stream is not paused. It is toggled by the play/pause button, by
     * setOneFrameMode and by playBackFinish, and set to true by a successful seek.
     */
    private boolean                     mIsPlaying = false;
    
    /**
     * True while the user drags a seek bar; onPlayPos then skips its UI update so the dragged
     * position is not overwritten. It is cleared by the seek thread once the seek call returns.
     */
    private boolean                     mIsTouchSeekBar = false;
    
    /**
     * Loop condition of HideControlBarThread; clearing it lets the thread exit after its current
     * sleep.
     */
    private boolean                        mIsHideBar = false;
    
    /**
     * Remembered across onPause and onResume, which close and reopen audio only when this is true.
     */
    private boolean                        mIsSoundOn = false;
    
    /**
     * Playback handle, null whenever no file is open. It is assigned on the openPush worker thread
     * and cleared by close.
     */
    private AV_HANDLE                   mPlayBack;
    
    private static final int            BASECOUNT = 100;
    
    private static final int            IMAGEQUALITY = 100;
    
    /**
     * Set by onResolutionChange once the handle exists and cleared by close; snapshots and bursts
     * require it.
     */
    private boolean                        mBPlaying = false;
    
    /**
     * True after the frame button is pressed; the play button then returns to normal playback
     * instead of toggling pause.
     */
    private boolean                        mBOneFrameMode = false;
    
    /**
     * Created on the main thread, so each message posted here from SDK callbacks or worker threads
     * runs its UI work on the main thread.
     */
    private Handler                        mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case HIDECONTROLBAR:
                    // The hide animation is used only in landscape; its end listener in InitData
                    // makes the bar GONE.
                    if (!mIsPortrait)
                    {
                        mTwoMenuHor.startAnimation(mAnimation);
                    }
                    break;
                
                case REFRESHPALYVIEW:
                    // When playing, setOneFrameMode(false) leaves single-frame mode without
                    // toggling pause and refreshes the speed text in the title.
                    if (mIsPlaying)
                    {
                        setOneFrameMode(false);
                        mPlayPauseView.setSelected(false);
                        mPlayPauseViewHor.setImageResource(R.drawable.horizontal_playback_pause_s);
                    }
                    else
                    {
                        // When paused, the selected state and the play image show that a tap will
                        // resume playback.
                        mPlayPauseView.setSelected(true);
                        mPlayPauseViewHor.setImageResource(R.drawable.horizontal_playback_play_s);
                    }
                    break;
                
                case EXCEPZTIONCLOSE:
                    // arg1 holds a string resource id, so setText loads the resource text.
                    int arg1 = msg.arg1;
                    mSurfaceText.setText(arg1);
                    mSurfaceView.setBackgroundResource(R.drawable.surface_bg_normal);
                    close();
                    clearSeekBar();
                    break;
                
                case PLAYBACKFAILED:
                    int resId = msg.getData().getInt("resId");
                    // The dialog cannot be cancelled, so the confirm button is the only way out,
                    // and it finishes the activity.
                    new AlertDialog.Builder(mActivity).setTitle(R.string.common_msg_title).setMessage(resId)
                        .setCancelable(false)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dismissDialog();
                                mActivity.finish();
                            }
                        }).show();
                    break;
                
                case PLAYBACKSUCCESS:
                	 // Re-run now that mPlayBack is set, so the surface's placeholder background
                	 // is removed and the video is visible.
                	 getSurfaceLayout();
                     AVNetSDK.AV_EnableRender(mPlayBack, true);
                     mIsPlaying = true;
                     mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Runs the toast on the UI thread because snapShot can be called from the burst Timer thread.
     * A single Toast is reused: setText replaces its message, and the duration is set to short on
     * every call even though it was created as long.
     */
    private void showToast(final int msgId)
    {
        
        if (!isFinishing())
        {
            runOnUiThread(new Runnable()
            {
                
                public void run()
                {
                    if (null == mToast)
                    {
                        mToast = Toast.makeText(FilePlayBackActivity.this, msgId, Toast.LENGTH_LONG);
                    }
                    
                    mToast.setText(msgId);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                    mToast.show();
                }
            });
        }
        
    }
    
    /**
     * If the dialog exists but is not showing, the reference is kept.
     */
    private void dismissDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        UIUtility.checkInit(this);
        
        // Must run before setContentView, because it loads mCanvasType, which picks the layout.
        InitData();
        if (mCanvasType == 0)
        {
            setContentView(R.layout.file_playback);
        }
        else
        {
            setContentView(R.layout.file_playback_canvas);
        }
        InitUI();
        // Two entry paths: a "fileName" extra, with "name" as the display title, or a data URI
        // pointing at a file.
        String fileName = getIntent().getStringExtra("fileName");
        if (fileName != null)
        {
            openPush(fileName);
            mSurfaceText.setText(getIntent().getStringExtra("name"));
            // The tag holds the bare title so that setOneFrameMode can append a speed suffix
            // without the suffixes piling up.
            mSurfaceText.setTag(getIntent().getStringExtra("name"));
            Log.d("davPlayer", "fileName=" + fileName);
        }
        else
        {
            Uri data = (Uri)getIntent().getData();
            Log.d("davPlayer", "data.toString=" + data.toString());
            Log.d("davPlayer", "data.getPath()=" + data.getPath());
            String filePath = data.getPath();
            // Only paths ending in ".dav" are opened; "/sdcard/rec/cam1.dav" opens that path with
            // the title "cam1".
            if (filePath.endsWith(".dav"))
            {
                // Takes the text between the last slash and the last dot.
                String tempfileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                openPush(filePath);
                mSurfaceText.setText(tempfileName);
                mSurfaceText.setTag(tempfileName);
            }
            else
            {
            	// Other extensions only show a notice. No handle is opened, so the playback
            	// controls stay inactive.
            	Toast toast = Toast.makeText(this, R.string.davplayer_notice, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        super.onCreate(savedInstanceState);
    }
    
    protected void onResume()
    {
        // Rendering is switched back on after the pause, and audio is reopened only if the user
        // had turned sound on.
        if (mPlayBack != null)
        {
            AVNetSDK.AV_EnableRender(mPlayBack, true);
            if (mIsSoundOn)
            {
                AVNetSDK.AV_OpenAudio(mPlayBack);
            }
        }
        super.onResume();
    }
    
    protected void onPause()
    {
        // Mirrors onResume: rendering stops and audio is closed while the activity is in the
        // background.
        if (mPlayBack != null)
        {
            AVNetSDK.AV_EnableRender(mPlayBack, false);
            if (mIsSoundOn)
            {
                AVNetSDK.AV_CloseAudio(mPlayBack);
            }
            
        }
        super.onPause();
    }
    
    protected void onDestroy()
    {
        // clear stops the timers, closes playback and releases the surface before the dialog is
        // dismissed.
        clear();
        dismissDialog();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        
        // The back key goes through exit, so playback is released before the activity finishes.
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            exit();
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == OPENPUSHMESSAGE && data != null)
        {
            String msg = data.getStringExtra("msg");
            openPush(msg);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Runs while mIsPortrait still holds the old orientation, so it resets the hide state only
        // when leaving landscape.
        stopHide();
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Landscape playback is full screen; portrait restores the status bar.
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // getSurfaceSize must run first, because it recomputes mIsPortrait and the surface size
        // that the layout and control-set choices depend on.
        getSurfaceSize();
        getSurfaceLayout();
        getSeekBarAndMenuLayout();
    }
    
    /**
     * One listener serves both control sets and tells the buttons apart by view identity.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            
            // In landscape, each tap shows the bar again and restarts the five-second hide
            // countdown.
            resetHide();
            if (mMenuCamera == v || mMenuCameraHor == v)
            {
                // A burst mode set in preferences replaces the single snapshot.
                if (mCaptureMode > 0)
                {
                    multiCapture(mCaptureMode);
                }
                else
                {
                    snapShot();
                }
            }
            else if (v == mPlayPauseView || v == mPlayPauseViewHor)
            {
                if (mPlayBack != null && mStartTime != null)
                {
                    resetHide();
                    if (mBOneFrameMode)
                    {
                        setOneFrameMode(false);
                    }
                    else
                    {
                        
                        // bPause is the current mIsPlaying value, so a playing stream receives a
                        // pause request and a paused one a resume request. The flag is then
                        // flipped and rendering follows it.
                        AV_IN_Pause refInParam = new AV_IN_Pause();
                        refInParam.bPause = mIsPlaying;
                        AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam, null);
                        mIsPlaying = mIsPlaying ? false : true;
                        AVNetSDK.AV_EnableRender(mPlayBack, mIsPlaying);
                        mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                    }
                }
            }
            else if (v == mFrameView || v == mFrameViewHor)
            {
                if (mPlayBack != null && mStartTime != null)
                {
                    resetHide();
                    // Advances one frame, then enters single-frame mode; setOneFrameMode also
                    // resumes the stream if it was paused.
                    AVNetSDK.AV_PlayOneFrame(mPlayBack);
                    setOneFrameMode(true);
                }
            }
            else if (v == mFastView || v == mFastViewHor)
            {
                if (mPlayBack != null && mStartTime != null)
                {
                    resetHide();
                    // Passes 1 for the fast button. setOneFrameMode then reads the speed back from
                    // the SDK and shows it in the title.
                    AVNetSDK.AV_SetPlaySpeed(mPlayBack, 1);
                    setOneFrameMode(false);
                }
            }
            else if (v == mFlowView || v == mFlowViewHor)
            {
                if (mPlayBack != null && mStartTime != null)
                {
                    resetHide();
                    // Passes -1 for the slow button; the resulting speed is shown the same way.
                    AVNetSDK.AV_SetPlaySpeed(mPlayBack, -1);
                    setOneFrameMode(false);
                }
            }
            else if (v == mMenuSound || v == mMenuSoundHor)
            {
                channgeSound(v);
            }
        }
    };
    
    private void InitData()
    {
        mActivity = this;
        mHelper = MsgHelper.instance();

        getSurfaceSize();
        // Mode 0 is MODE_PRIVATE. The canvas value read here must be known before onCreate
        // inflates a layout.
        SharedPreferences settings = getSharedPreferences("dss_config", 0);
        mCaptureMode = settings.getInt("captureMode", 0);
        mCanvasType = settings.getInt("canvas", 0);
        mMusicCapture = new MusicTool(this);
        mMusicCapture.SetRes(0, R.raw.capture);
        mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_to_bottom);
        // When the slide animation ends in landscape, the bar is made GONE and the hide thread is
        // stopped, so a later tap starts a fresh countdown.
        mAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation)
            {
            }
            
            public void onAnimationRepeat(Animation animation)
            {
            }
            
            public void onAnimationEnd(Animation animation)
            {
                if (!mIsPortrait)
                {
                    mTwoMenuHor.setVisibility(View.GONE);
                    stopHide();
                }
            }
        });
    }
    
    private void InitUI()
    {
        mRootView = (RelativeLayout)findViewById(R.id.file_playBackRoot);
        mTitleLayout = (RelativeLayout)findViewById(R.id.file_playback_title);
        mTitleLayout.setVisibility(View.VISIBLE);
        
        ImageView backButton = (ImageView)findViewById(R.id.title_left_image);
        backButton.setBackgroundResource(R.drawable.title_btn_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                exit();
            }
        });

        TextView text = (TextView)findViewById(R.id.title_center);
        String[] strings = getResources().getStringArray(R.array.push_display_type);
        // The title shows the first entry of the push_display_type array.
        text.setText(strings[0]);

        mSurfaceBack = (RelativeLayout)findViewById(R.id.file_playBack_SurfaceBack);
        mSurfaceText = (TextView)findViewById(R.id.file_playBack_SurfaceText);
        mSurfaceView = (SurfaceView)findViewById(R.id.file_playBack_Surface);
        ((IPlayView)mSurfaceView).init(this);
        getSurfaceLayout();
        mSurfaceView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Tapping the surface toggles the landscape bar, but only once a file is open.
                if (!mIsPortrait && mPlayBack != null)
                {
                    showOrHideHorMenuAtSurfaceClick();
                }
            }
        });
        mMenuLayut = (LinearLayout)findViewById(R.id.file_playBack_menu);
        mMenuSound = (ImageView)findViewById(R.id.file_hor_menusound);
        mMenuSound.setOnClickListener(onClickListener);
        mMenuCamera = (ImageView)findViewById(R.id.file_hor_menucamera);
        mMenuCamera.setOnClickListener(onClickListener);

        mSeekBarPanel = (RelativeLayout)findViewById(R.id.file_playBack_seekbarPanel);
        // Time bubble shown above the seek thumb while dragging; its text is updated by the seek
        // listener.
        mPopTimeText = new TextView(getApplicationContext());
        mPopTimeText.setBackgroundResource(R.drawable.playback_time);
        mPopTimeText.setGravity(Gravity.CENTER);
        mPopTimeText.setPadding(0, 0, 0, 20);
        mPopTimeText.setText("00:00:00");
        mPopTimeText.setTextColor(Color.WHITE);

        // -2 is WRAP_CONTENT for both width and height.
        mPopupWindow = new PopupWindow(mPopTimeText, -2, -2);

        mPopupWindow.setOutsideTouchable(true);
        mStartTimeView = (TextView)findViewById(R.id.file_playBack_startTime);
        mCurrentTimeView = (TextView)findViewById(R.id.file_playBack_currentTime);
        mEndTimeView = (TextView)findViewById(R.id.file_playBack_endTime);
        mSeekBar = (DVRSeekBar)findViewById(R.id.file_playBack_seekbar);
        mSeekBar.setOnSeekBarChangeListener(onDVRSeekBarChangeListener);
        mPlayPauseView = (ImageView)findViewById(R.id.file_playback_play);
        mPlayPauseView.setOnClickListener(onClickListener);
        mFlowView = (ImageView)findViewById(R.id.file_playback_slow);
        mFlowView.setOnClickListener(onClickListener);
        mFastView = (ImageView)findViewById(R.id.file_playback_fast);
        mFastView.setOnClickListener(onClickListener);
        mFrameView = (ImageView)findViewById(R.id.file_playback_frame);
        mFrameView.setOnClickListener(onClickListener);

        // Both control sets exist in the same layout; getSeekBarAndMenuLayout shows one set and
        // hides the other.
        initLandscapeView();
        getSeekBarAndMenuLayout();
    }
    
    private void initLandscapeView()
    {
        mFilePlaybackHor = (RelativeLayout)findViewById(R.id.file_playback_hor);
        mTwoMenuHor = (RelativeLayout)findViewById(R.id.playback_twomenu_hor);
        mMenuCameraHor = (ImageView)findViewById(R.id.file_playback_menucamera_hor);
        mMenuCameraHor.setOnClickListener(onClickListener);
        mPlayPauseViewHor = (ImageView)findViewById(R.id.file_playBackPlay_hor);
        mPlayPauseViewHor.setOnClickListener(onClickListener);
        mFrameViewHor = (ImageView)findViewById(R.id.file_playBackframe_hor);
        mFrameViewHor.setOnClickListener(onClickListener);
        mFastViewHor = (ImageView)findViewById(R.id.file_playBackfast_hor);
        mFastViewHor.setOnClickListener(onClickListener);
        mFlowViewHor = (ImageView)findViewById(R.id.file_playBackslow_hor);
        mFlowViewHor.setOnClickListener(onClickListener);
        mMenuSoundHor = (ImageView)findViewById(R.id.file_playback_menusound_hor);
        mMenuSoundHor.setOnClickListener(onClickListener);
        mSeekBarHor = (DVRSeekBar)findViewById(R.id.file_playBackSeekBar_hor);
        mSeekBarHor.setOnSeekBarChangeListener(onDVRSeekBarChangeListener);
        mStartTimeViewHor = (TextView)findViewById(R.id.file_playBackStartTime_hor);
        mEndTimeViewHor = (TextView)findViewById(R.id.file_playBackEndTime_hor);
        mCurrentTimeViewHor = (TextView)findViewById(R.id.file_playBackCurrentTime_hor);
    }
    
    /**
     * Sets the SDK's single-frame mode and, if the stream is paused, resumes it with the same
     * toggle the play button uses, so either a frame step or normal playback can proceed.
     * Single-frame mode shows the play icon and normal mode the pause icon. The title is then the
     * tag plus the speed suffix: tag "cam1" with speed 2 gives "cam1 - 2x", and speed 1 gives
     * "cam1".
     */
    private void setOneFrameMode(boolean frame)
    {
        
        mBOneFrameMode = frame;
        
        AVNetSDK.AV_SetPlayOneFrameMode(mPlayBack, frame);
        if (mIsPlaying != true)
        {
            AV_IN_Pause refInParam = new AV_IN_Pause();
            refInParam.bPause = mIsPlaying;
            AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam, null);
            mIsPlaying = mIsPlaying ? false : true;
            AVNetSDK.AV_EnableRender(mPlayBack, mIsPlaying);
        }
        
        if (frame)
        {
            mPlayPauseView.setSelected(true);
            mPlayPauseViewHor.setImageResource(R.drawable.horizontal_playback_play_s);
        }
        else
        {
            mPlayPauseView.setSelected(false);
            mPlayPauseViewHor.setImageResource(R.drawable.horizontal_playback_pause_s);
        }
        
        int speed = AVNetSDK.AV_getPlaySpeed(mPlayBack);
        String text = mSurfaceText.getTag() + getSpeedStr(speed);
        mSurfaceText.setText(text);
    }
    
    /**
     * Only -4, -2, 2 and 4 have a suffix; any other speed, including 1, gives an empty string.
     */
    private String getSpeedStr(int speed)
    {
        String speedStr = "";
        switch (speed)
        {
            case -4:
                speedStr = " - 1/4x";
                break;
            case -2:
                speedStr = " - 1/2x";
                break;
            case 2:
                speedStr = " - 2x";
                break;
            case 4:
                speedStr = " - 4x";
                break;
        }
        return speedStr;
    }
    
    /**
     * Works out the surface size for the current orientation. A 720x1280 portrait screen keeps
     * mLowSizeHeight at 50, giving a 720x670 surface. A 320x480 screen counts as small, so the
     * value becomes 60 and the surface is 320x260. Landscape uses the full screen.
     */
    private void getSurfaceSize()
    {
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        Configure.screenDensity = dm.density;

        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        mIsPortrait = screenWidth <= screenHeight;
        // The small-screen test covers both orientations.
        if (((screenWidth < 480) && (screenHeight < 800)) || ((screenWidth < 800) && (screenHeight < 480)))
        {
            mLowSizeHeight = 60;
        }
        if (mIsPortrait)
        {
            mSurfaceBackWidth = screenWidth;
            mSurfaceBackHeight = mSurfaceBackWidth - mLowSizeHeight;
        }
        else
        {
            mSurfaceBackWidth = screenWidth;
            mSurfaceBackHeight = screenHeight;
        }
    }
    
    /**
     * Sizes the surface container below the title bar and insets the SurfaceView by 1 px on each
     * side, minus TEXTHEIGHT for the label. The placeholder background is shown only while there
     * is no handle.
     */
    private void getSurfaceLayout()
    {
        // clear() sets mSurfaceView to null before exit() finishes the activity, so layout calls
        // arriving afterwards return here.
        if (mActivity.isFinishing())
        {
            return;
        }
        if (mIsPortrait)
        {
            mTitleLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mTitleLayout.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mSurfaceBackWidth, mSurfaceBackHeight);
        params.addRule(RelativeLayout.BELOW, R.id.file_playback_title);
        mSurfaceBack.setLayoutParams(params);
        mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(mSurfaceBackWidth - 2, mSurfaceBackHeight
                - TEXTHEIGHT - 2));
        if (mPlayBack != null)
        {
            mSurfaceView.setBackgroundResource(0);
        }
        else
        {
            mSurfaceView.setBackgroundResource(R.drawable.surface_bg_normal);
        }
    }
    
    /**
     * Portrait shows the bottom menu and seek panel; landscape shows the overlay control set
     * instead.
     */
    private void getSeekBarAndMenuLayout()
    {
        if (mIsPortrait)
        {
            getHeightScreen();
        }
        else
        {
            getWidthScreen();
        }
    }
    
    private void getWidthScreen()
    {
        mMenuLayut.setVisibility(View.GONE);
        mSeekBarPanel.setVisibility(View.GONE);
        mFilePlaybackHor.setVisibility(View.VISIBLE);
    }
    
    private void getHeightScreen()
    {
        mMenuLayut.setVisibility(View.VISIBLE);
        mSeekBarPanel.setVisibility(View.VISIBLE);
        mFilePlaybackHor.setVisibility(View.GONE);
    }
    
    /**
     * Toggles the sound flag and the selected state of both sound buttons. The SDK is called only
     * when a handle exists; otherwise only the flag is kept, for onResume to act on.
     */
    private void channgeSound(View v)
    {
        if (mIsSoundOn)
        {
            mMenuSound.setSelected(false);
            mMenuSoundHor.setSelected(false);
            mIsSoundOn = false;
            if (mPlayBack != null)
            {
                AVNetSDK.AV_CloseAudio(mPlayBack);
            }
        }
        else
        {
            mMenuSound.setSelected(true);
            mMenuSoundHor.setSelected(true);
            mIsSoundOn = true;
            if (mPlayBack != null)
            {
                AVNetSDK.AV_OpenAudio(mPlayBack);
            }
        }
    }
    
    private void snapShot()
    {
        // Requires mBPlaying, so no snapshot is attempted before the SDK has reported a
        // resolution.
        if (mPlayBack != null && mBPlaying)
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    
            {
                if (!mIsPlaying)
                {
                    AVNetSDK.AV_EnableRender(mPlayBack, false);
                }
                Date now = new Date();
                // Locale.US keeps the digits of the 14-digit timestamp in ASCII.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String strFileName = PICTUREPATH + df.format(now) + ".jpg";
                
                // The third argument is the image quality. On failure, the SDK's last error is
                // mapped by MsgHelper to a string resource and shown.
                if (AVNetSDK.AV_SnapPicture(mPlayBack, strFileName, 100))
                {
                    mMusicCapture.playSound(0, 0);
                }
                else
                {
                    int res = mHelper.getMsg(AVPlaySDK.getLastError());
                    showToast(res);
                }
                
            }
            else
            {
                showToast(R.string.common_msg_no_sdcard);
            }
            
        }
    }
    
    /**
     * Starts a burst only when none is running: the first shot is taken at once, then one every
     * 1000 ms on the Timer thread until CaptureTimerTask cancels itself.
     */
    private void multiCapture(int mode)
    {
        if (mPlayBack != null && mBPlaying && mCaptureTimerTask == null && mStartTime != null)
        {
            mCaptureTimer = new Timer();

            mCaptureTimerTask = new CaptureTimerTask(mode);
            mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
        }
    }
    
    /**
     * In landscape, stops the countdown loop, cancels a running hide animation and drops the
     * thread reference; the old thread exits after its current sleep. In portrait, it does
     * nothing.
     */
    private void stopHide()
    {
        if (!mIsPortrait)
        {
            mIsHideBar = false;
            mShowSecond = 0;
            mTwoMenuHor.clearAnimation();
            mHideThread = null;
        }
    }
    
    /**
     * Shows the landscape bar and restarts the countdown without starting a new thread.
     */
    private void resetHide()
    {
        if (!mIsPortrait)
        {
            if (mTwoMenuHor.getVisibility() == View.GONE)
            {
                mTwoMenuHor.setVisibility(View.VISIBLE);
            }
            mAnimation.reset();
            mShowSecond = 0;
        }
    }
    
    /**
     * Starts the countdown thread only if none is referenced, so repeated calls just reset the
     * count.
     */
    private void startHide()
    {
        if (!mIsPortrait)
        {
            mShowSecond = 0;
            mIsHideBar = true;
            if (mHideThread == null)
            {
                mHideThread = new HideControlBarThread();
                mHideThread.start();
            }
        }
    }
    
    /**
     * Counts one idle second per loop while mIsHideBar is set. The count is raised before each
     * sleep and checked after it, so HIDECONTROLBAR is sent about five seconds after the last
     * reset. Counts beyond 5 send nothing more until something resets mShowSecond.
     */
    private class HideControlBarThread extends Thread
    {
        public void run()
        {
            while (mIsHideBar)
            {
                mShowSecond++;
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                
                if (mShowSecond == 5)
                {
                    mHandler.sendEmptyMessage(HIDECONTROLBAR);
                }
            }
        }
    };
    
    private HideControlBarThread    mHideThread;
    
    /**
     * msg is the file path. The dialog is shown first and any earlier handle is closed. After a
     * 500 ms delay on the main thread, the SDK open call runs on a new thread, and its outcome
     * comes back to mHandler as a message.
     */
    private void openPush(final String msg)
    {
        mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.common_msg_wait),
                mActivity.getString(R.string.common_msg_wait));
        mProgressDialog.setCancelable(false);
        // close runs before getSurfaceLayout, so the layout sees a null handle and shows the
        // placeholder background.
        close();
        getSurfaceLayout();
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            { // 在主线程内执行
                new Thread()
                {
                    public void run()
                    {
						AV_IN_PlayBackByFile refInParam = new AV_IN_PlayBackByFile();
		                refInParam.FilePath = msg;
		                // This activity receives the SDK's callbacks, such as onPlayPos,
		                // onResolutionChange, onPlayEvent and playBackFinish.
		                refInParam.playerEventListener = FilePlayBackActivity.this;
		                refInParam.playView = (IPlayView)mSurfaceView;
		                
		                AV_OUT_PlayBackByFile refOutParam = new AV_OUT_PlayBackByFile();
		                mPlayBack = AVNetSDK.AV_PlayBackByFile(refInParam, refOutParam);
		                
		                // A null handle means the file could not be opened. The wait dialog stays
		                // up until the failure dialog's confirm button calls dismissDialog.
		                if (mPlayBack == null)
		                {
		                	Message message = mHandler.obtainMessage();
		                    Bundle bundle = new Bundle();
		                    message.what = PLAYBACKFAILED;
		                    bundle.putInt("resId", R.string.local_file_play_failed);
		                    message.setData(bundle);
		                    mHandler.sendMessage(message);
		                    return;
		                }
                        // On success, the wait dialog is dismissed later by onResolutionChange or
                        // onPlayEvent.
                        Message message = mHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        message.what = PLAYBACKSUCCESS;
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                    }
                }.start();
            }
        }, 500);
        
    }
    
    
    
    /**
     * Clears the seek bar, closes audio before stopping playback and drops the handle; clearing
     * mBPlaying disables snapshots. It runs before each open, from clear, and on EXCEPZTIONCLOSE.
     */
    private void close()
    {
        clearSeekBar();
        if (mPlayBack != null)
        {
            AVNetSDK.AV_CloseAudio(mPlayBack);
            
            AVNetSDK.AV_StopPlayBack(mPlayBack);
            mPlayBack = null;
        }
        mBPlaying = false;
    }
    
    private void exit()
    {
        // Releases timers, playback and the surface before finishing.
        clear();
        mActivity.finish();
    }
    
    /**
     * 释放内存
     *
     */
    private void clear()
    {
        // Runs from both exit and onDestroy, so a back press passes through it twice; each step
        // checks for null, and the second pass finds the fields already cleared.
        if (mCaptureTimerTask != null)
        {
            mCaptureTimerTask.cancel();
            mCaptureTimerTask = null;
        }
        if (mCaptureTimer != null)
        {
            mCaptureTimer.cancel();
            mCaptureTimer = null;
        }
        mIsHideBar = false;
        mHideThread = null;
        // Drops any queued hide message so the handler does not animate a bar after teardown.
        mHandler.removeMessages(HIDECONTROLBAR);
        close();
        
        if (mSurfaceView != null)
        {
            ((IPlayView)mSurfaceView).uninit();
            mSurfaceView = null;
        }
    }

    /**
     * Each run takes one snapshot until index reaches count; the next run cancels the task and the
     * timer and clears both fields, so a new burst can start. Mode 1 shoots at 0, 1 and 2 seconds
     * and stops at 3.
     */
    private class CaptureTimerTask extends TimerTask
    {
        int index = 0;
        int count = 0;

        public CaptureTimerTask(int mode)
        {
            switch (mode)
            {
                case 1:
                    count = 3;
                    break;
                case 2:
                    count = 5;
                    break;
            }
        }

        public void run()
        {
            // The stop happens on an extra tick after the last shot.
            if (index >= count)
            {
                index = 0;
                count = 0;
                if (mCaptureTimerTask != null)
                {
                    mCaptureTimerTask.cancel();
                    mCaptureTimerTask = null;
                }
                if (mCaptureTimer != null)
                {
                    mCaptureTimer.cancel();
                    mCaptureTimer = null;
                }
            }
            else
            {
                snapShot();
                index++;
            }
        }
    }
    
    /**
     * Used by SDK callbacks to report a fatal condition; the handler shows the message and closes
     * playback.
     */
    private void sendExceptionMessage(int resId)
    {
        Message msg = new Message();
        msg.what = EXCEPZTIONCLOSE;
        msg.arg1 = resId;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Sets the seek range to the file length in seconds: a start of 10:00:00 and an end of
     * 10:30:00 give a maximum of 1800. The locals mStartTime and mEndTime shadow the field, which
     * is not changed here. setMax runs on the calling thread; the labels and progress reset run on
     * the UI thread.
     */
    private void updateSeek(final AV_Time startTime, AV_Time endTime)
    {
        long mStartTime = 0;
        long mEndTime = 0;
        
        mStartTime = ProtocolDefine.getSeconds(startTime);
        mEndTime = ProtocolDefine.getSeconds(endTime);
        long maxPro = mEndTime - mStartTime;
        final String sTime = String.format(Locale.US, "%02d:%02d:%02d", startTime.nHour, startTime.nMinute,
                startTime.nSecond);
        final String eTime = String.format(Locale.US, "%02d:%02d:%02d", endTime.nHour, endTime.nMinute, endTime.nSecond);
        mSeekBar.setMax(maxPro);
        mSeekBarHor.setMax(maxPro);
        runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                mSeekBar.setDVR(false);
                mSeekBarHor.setDVR(false);
                mSeekBar.setProgress(0.0F);
                mSeekBarHor.setProgress(0.0F);
                mStartTimeView.setText(sTime);
                mStartTimeViewHor.setText(sTime);
                mEndTimeView.setText(eTime);
                mEndTimeViewHor.setText(eTime);
                mCurrentTimeView.setText(sTime);
                mCurrentTimeViewHor.setText(sTime);
                mSeekBar.invalidate();
                mSeekBarHor.invalidate();
            }
        });
    }
    
    /**
     * Posts the reset through the handler, so close can call it from any thread.
     */
    private void clearSeekBar()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mSeekBar.clear();
                mSeekBarHor.clear();
                mStartTimeView.setText("00:00:00");
                mStartTimeViewHor.setText("00:00:00");
                mEndTimeView.setText("00:00:00");
                mEndTimeViewHor.setText("00:00:00");
                mCurrentTimeView.setText("00:00:00");
                mCurrentTimeViewHor.setText("00:00:00");
                mSeekBar.invalidate();
                mSeekBarHor.invalidate();
            }
        });
    }
    
    //
    // =============================================================================================================================
    // -------------------------------------------------------- Listener -------------------------------------------------------------------------------
    // =============================================================================================================================
    //
    DVRSeekBar.OnDVRSeekBarChangeListener    onDVRSeekBarChangeListener = new DVRSeekBar.OnDVRSeekBarChangeListener()
                                            {
        // Listener state: y is the bubble's screen top, popWidth and thumbWidth are measured from
        // drawables on the first drag (thumbWidth is 40 until then), and location holds the seek
        // bar's screen position.
        int y = 0;
        int popWidth = 0;
        int thumbWidth = 40;
        int[] location = new int[2];
        
        @Override
        public void onProgressChanged(DVRSeekBar seekBar, float xPosition, float yPosition)
        {
            if (mPlayBack != null && mStartTime != null)
            {
                // Turns the progress into a clock time: a start of 10:00:00 with progress 90 shows
                // 10:01:30. The bubble follows the touch x.
                int x = (int) xPosition + location[0] - thumbWidth;
                long nPassTime = (long) seekBar.getProgress();
                long nStartTime = ProtocolDefine.getSeconds(mStartTime);
                long nCurTime = nStartTime + nPassTime;
                AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
                String msg = String.format(Locale.US, "%02d:%02d:%02d", curTime.nHour, curTime.nMinute, curTime.nSecond);
                mPopTimeText.setText(msg);
                mPopupWindow.update(popWidth / 2 + x, y, -1, -1);
            }
        }
        
        @Override
        public void onStartTrackingTouch(DVRSeekBar seekBar, float xPosition, float yPosition)
        {
            if (mPlayBack != null && mStartTime != null)
            {
                mIsTouchSeekBar = true;
                // Measured once: thumbWidth becomes half the bubble drawable's width and popWidth
                // the thumb drawable's width.
                if (popWidth == 0)
                {
                    Drawable playTimeDrawable = mActivity.getResources().getDrawable(R.drawable.playback_time);
                    thumbWidth = playTimeDrawable.getIntrinsicWidth() / 2;
                    Drawable thumbDrawable = mActivity.getResources().getDrawable(R.drawable.thumb);
                    popWidth = thumbDrawable.getIntrinsicWidth();
                }
                // Pauses the landscape hide countdown while dragging; onStopTrackingTouch starts
                // it again.
                stopHide();
                seekBar.getLocationOnScreen(location);
                int x = (int) xPosition + location[0] - thumbWidth;
                // Places the bubble 26 px plus popWidth above the top of the seek bar.
                y = location[1] - 26 - popWidth;
                mPopupWindow.showAtLocation(mRootView, Gravity.TOP | Gravity.LEFT, popWidth / 2 + x, y);
            }
        }
        
        @Override
        public void onStopTrackingTouch(DVRSeekBar seekBar)
        {
                if (mPlayBack != null && mStartTime != null)
                {
                
                    // The target is an absolute time, start plus progress in seconds, passed as
                    // seek type 0. The seek runs on a new thread. A return of 0 resumes playback;
                    // mIsTouchSeekBar is cleared either way, after the call, so onPlayPos updates
                    // resume only once the seek has returned.
                    long nPassTime = (long) seekBar.getProgress();
                    long nStartTime = ProtocolDefine.getSeconds(mStartTime);
                    final long nCurTime = nStartTime + nPassTime;
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
                            AV_IN_Seek inSeek = new AV_IN_Seek();
                            inSeek.nSeekType = 0;
                            inSeek.stuPlayPos = curTime;
                            int ret = AVNetSDK.AV_SeekPlayBack(mPlayBack, inSeek, null);
                            if (ret == 0)
                            {
                                mIsPlaying = true;
                                AVNetSDK.AV_EnableRender(mPlayBack, true);
                                mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                            }
                            mIsTouchSeekBar = false;
                        }
                    }.start();
                    
                    startHide();
                    mPopupWindow.dismiss();
                }
        }
    };
    
    //
    // =============================================================================================================================
    // -------------------------------------------------------- CallBack -------------------------------------------------------------------------------
    // =============================================================================================================================
    //
    
    public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2)
    {
        // type 1: the player is low on memory
        if (nMsgType == 1)
        {
            sendExceptionMessage(R.string.common_msg_low_memory);
        }
        
    }
    
    public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight)
    {
        dismissDialog();
        // Frames above 1920x1080 pixels are rejected: 2560x1440 is 3,686,400 pixels, more than
        // 2,073,600, so playback is closed with a message.
        if (nWidth * nHeight > 1920 * 1080)
        {
            sendExceptionMessage(R.string.player_resolution_not_supportd);
        }
        else
        {
            if (mPlayBack != null)
            {
                mBPlaying = true;
                int surfaceWidth = mSurfaceView.getWidth();
                // Image scaling is enabled when two thirds of the video width exceed the surface
                // width: 1920 gives 1280, above a 720 px surface, so scaling is on; 704 gives 469,
                // so it is off.
                if ((nWidth * 2 / 3) > surfaceWidth)
                {
                    AVNetSDK.AV_EnableImageScale(mPlayBack, true);
                }
                else
                {
                    AVNetSDK.AV_EnableImageScale(mPlayBack, false);
                }
            }
        }
    }
    
    /**
     * Frame-rate, frame-loss and unsupported-encoding reports are not acted on here.
     */
    public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate)
    {
    
    }
    
    public void onFrameLost(AV_HANDLE hHandle)
    {
    
    }
    
    public void onNotSupportedEncode(AV_HANDLE hHandle)
    {
    
    }
    
    /**
     * The first report fixes mStartTime and the seek range. Later reports, unless the user is
     * dragging, set both seek bars to the seconds since start, mark the played span as one clip
     * from 0 to that value, and update the time labels on the UI thread. The return value is
     * always 0.
     */
    public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam)
    {
        
        // mStartTime is never cleared, so only the first report of the activity sets the range.
        if (mStartTime == null)
        {
            mStartTime = pPlayPos.startTime;
            updateSeek(mStartTime, pPlayPos.endTime);
        }
        
        if (!mIsTouchSeekBar)
        {
            // Copied to a final local so that the UI runnable reads the time from this report.
            final AV_Time time = pPlayPos.curTime;
            
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        long nCurTime = ProtocolDefine.getSeconds(time);
                        long nStartTime = ProtocolDefine.getSeconds(mStartTime);
                        int progress = (int) (nCurTime - nStartTime);
                        
                        ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
                        ClipRect clip = new ClipRect(0, progress);
                        clips.add(clip);
                        mSeekBar.setClipRects(clips);
                        mSeekBarHor.setClipRects(clips);
                        mSeekBar.setProgress(progress);
                        mSeekBarHor.setProgress(progress);
                        String curTime = String.format(Locale.US, "%02d:%02d:%02d", time.nHour, time.nMinute,
                                time.nSecond);
                        mCurrentTimeView.setText(curTime);
                        mCurrentTimeViewHor.setText(curTime);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        return 0;
    }

    /**
     * Record-list reports do not apply to single-file playback and are ignored.
     */
    public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo)
    {
        
    }
    
    /**
     * When the end of the file is reached, seeks back to mStartTime on the main thread, then uses
     * the pause toggle (a playing stream is paused), turns rendering off, flips mIsPlaying and
     * clears both seek bars. The user must press play to watch again.
     */
    public void playBackFinish(final AV_HANDLE hHandle)
    {
        mHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                if (mPlayBack != null)
                {
                    AV_IN_Seek inSeek = new AV_IN_Seek();
                    inSeek.nSeekType = 0;
                    inSeek.stuPlayPos = mStartTime;
                    
                    AVNetSDK.AV_SeekPlayBack(hHandle, inSeek, null);
                    AV_IN_Pause refInParam = new AV_IN_Pause();
                    refInParam.bPause = mIsPlaying;
                    AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam, null);
                    AVNetSDK.AV_EnableRender(mPlayBack, false);
                    mIsPlaying = mIsPlaying ? false : true;
                    mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                    mSeekBar.setProgress(0.0F);
                    mSeekBarHor.setProgress(0.0F);
                    mSeekBar.clear();
                    mSeekBarHor.clear();
                }
            }
        });
    }

    @Override
    public void onPlayEvent(AV_HANDLE hHandle, PlayEvent event)
    {
        // A non-positive IFrameListSize is treated as a failure: the wait dialog closes and the
        // no-I-frame message leads to the dialog that finishes the activity.
        if (event.IFrameListSize <= 0)
        {
            dismissDialog();
            Message message = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            message.what = PLAYBACKFAILED;
            bundle.putInt("resId", R.string.local_file_play_no_i_frame);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }
    
    /**
     * A visible bar is hidden through the slide animation, whose end listener makes it GONE. A
     * hidden bar is shown and the five-second countdown starts.
     */
    private void showOrHideHorMenuAtSurfaceClick()
    {
        if (!mIsPortrait)
        {
            if (mTwoMenuHor.getVisibility() == View.VISIBLE)
            {
                mTwoMenuHor.startAnimation(mAnimation);
            }
            else
            {
                mTwoMenuHor.setVisibility(View.VISIBLE);
                startHide();
            }
        }
    }
}

/*
 * Plays back a recorded time range from a networked camera as a slideshow of still JPEG frames.
 * The fragment logs in with details read from a local SQLite database and opens a time-based
 * playback through AVNetSDK. The SDK reports the record list to onRecordInfo and download progress
 * to onDownPos. A one-second timer then walks the record list: getPicture fetches each frame into
 * the playback folder and nextPicture shows it in the main view and in three zoomable windows.
 * Worker, timer and SDK threads reach the UI through mHandler or runOnUiThread. close() tears down
 * the session and resets the widgets.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.IAV_DownFileListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.Event;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.eventwatch.PushEventsTabActivity;
import com.mm.android.ui.widget.GestureImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the SDK network, connection and download listeners so that the playback it opens
 * reports back to this fragment. It also receives taps from the three GestureImageView windows.
 */
public class PlaybackPicture extends Fragment implements IAV_NetWorkListener,ConnectStatusListener,
															IAV_DownFileListener,GestureImageView.OnGestureClickListener{
	/**
	 * Local database with the devices and channels tables; loginDevice reads them and
	 * updateLocalName rewrites the channel rows.
	 */
	private static final String DATABASENAME = "devicechannel.db";
	private static final String SDCARD = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Folder for snapshots written by savePicture, each named by its capture time.
	 */
	private static final String PICTUREPATH = SDCARD + "/snapshot/";
	/**
	 * Folder the SDK downloads frames into; each frame is named after its record's start time plus
	 * .jpg. close() and exit() delete the whole folder.
	 */
	private static final String filePath = SDCARD + "/playback/";
	private static final int UNCHOOSECOLOR = Color.rgb(186, 186, 180);
	private static final int WINDOWBG =  Color.rgb(160, 160, 160);
    private static final int BLACK = Color.rgb(0, 0, 0);
	/**
	 * Parent layout ids of the three small windows, in the same 0..2 order as VIEWIDS,
	 * mGestureLayout and mGestureView.
	 */
	private static final int[] PARENTIDS = {R.id.gesture1_parent,R.id.gesture2_parent,R.id.gesture3_parent};
	private static final int[] VIEWIDS = {R.id.gesture1,R.id.gesture2,R.id.gesture3};
	/**
	 * Worker that logs in and opens playback; onDestroy joins it before tearing anything down.
	 */
	private Thread mPlayPicThread;
	private ProgressDialog mProgressDialog;
	private Activity mActivity;
	/**
	 * Playback handle: non-null means a session is open, and most click handlers, the timer task
	 * and the connection callback check it first.
	 */
	private AV_HANDLE mPlayer;
	/**
	 * Login handle, logged out by close() or by the failure branches in openPlaybackVideo.
	 */
	private AV_HANDLE mDevice;
	private MusicTool mMusicCapture;
	private Animation mShowHorMenuAnimation;
	private Animation mHideHorMenuAnimation;
	private Animation mAnimation;
	private LinearLayout mControlLayout;
	private LinearLayout mMenuLayout;
	private View playbackHor;
	private RelativeLayout twoMenuHor;

	private ImageView captureView;
	private ImageView mPlayButton;
	private ImageView captureViewHor;
	private ImageView mPlayButtonHor;
	private ImageView mZoomIn;
	private ImageView mZoomInHor;
	private ImageView mZoomOut;
	private ImageView mZoomOutHor;
	private ImageView mCloseBtn;
	private ImageView mCloseBtnHor;
	private ImageView switchView;
	private ImageView switchViewHor;
	private ImageView mSourceView;
	private LinearLayout mSourceLayout;
	private LinearLayout[] mGestureLayout = new LinearLayout[3];
	private GestureImageView[] mGestureView = new GestureImageView[3];
	private TextView mEndTimeView;
	private TextView mEndTimeViewHor;
	private TextView mStartTimeView;
	private TextView mStartTimeViewHor;
	private TextView mCurrentTimeText;
	private TextView mSmartPicText;
	private RelativeLayout mTextBackLayout;
	private TimerTask mTimerTask;
	private Timer mTimer;
	/**
	 * Range and window state, created by onRecordInfo and dropped by close().
	 */
	private PlayTime mPlayTimes;
	/**
	 * Window length in seconds shown on the seek bars; 3600 matches the initial TimeMode.Sixty,
	 * and channgeTimeMode keeps the two in step.
	 */
	private int mPlayTime = 3600;
	/**
	 * Pixels taken from a portrait window's width to get its height in getSurfaceSize.
	 */
	private int mLowSizeHeight = 50;
	/**
	 * Index into allRecordList of the next frame the timer shows; nextPicture advances it, and
	 * wrap-around or close() sets it back to 0.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Seconds the landscape menu has been shown, counted by HideHorMenuThread; user actions reset
	 * it to 0 so the 5-second hide starts over.
	 */
	private int mShowSecond = 0;
	private SQLiteDatabase mDataBase;
	private DVRSeekBar mSeekBar;
	private DVRSeekBar mSeekBarHor;
	private ImageView mPlayModeView;
	private MsgHelper mHelper;
	private PopupWindow mPopupWindow;
	private Toast mToast;
	private Bitmap mCurrentBitmap;
	private int mPictureHeight;
	private int mPictureWidth;
	/**
	 * Selected small window, 1-based; 0 means none, which is why arrays are indexed with mChooseId
	 * - 1.
	 */
	private int mChooseId = 0;
	private TimeMode mTimeMode = TimeMode.Sixty;
	/**
	 * Count from onDownPos; once mCurrentIndex reaches it, nextPicture wraps back to the first
	 * record.
	 */
	private int mFileCount = 0;
	private boolean mIsPortrait = true;
	/**
	 * True shows only the large source view at double size; false shows it at single size next to
	 * the three small windows.
	 */
	private boolean mIsFullScreen = true;
	private boolean mIsTouchSeekBar = false;
	private boolean mIsOpenDialog = false;
	/**
	 * Set while the seek-next handler runs so the timer task skips its frame meanwhile.
	 */
	private boolean mIsSeeking = false;
    private boolean isPushEvent = false;
	/**
	 * Signal shared by getPicture, which waits on it, and by onDownPos and close(), which set it
	 * and notify the waiter.
	 */
	private Event mEvent = new Event(false);
	/**
	 * Message codes for mHandler, the request code for the device picker, and WINDOWCOUNT as the
	 * number of small windows.
	 */
	private static final int 
	BASECOUNT          	      	= 100,
	HIDECONTROLBAR				= 101,
	OPENDEVICE					= 102,
	PLAYBACKPICFAILED         	= 103,
	PLAYBACKPICSUCCESS         	= 104,
	WINDOWCOUNT 				= 3;
	
	/**
	 * Runs on the main thread; the timer, worker and SDK threads post here to hide the landscape
	 * controls or change the status text.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDECONTROLBAR:
				if(!mIsPortrait){
					mControlLayout.startAnimation(mAnimation);
				}
				break;
			case PLAYBACKPICFAILED:
				String textName = msg.getData().getString("textName");
				mSmartPicText.setText(textName);
				// A failure text is cleared after 5 seconds only if no playback opened meanwhile,
				// so a newer success title is left in place.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if(mPlayer == null){
							mSmartPicText.setText("");
						}
					}
				}, 5000);
				break;
			case PLAYBACKPICSUCCESS:
				String title = msg.getData().getString("textName");
				mSmartPicText.setText(title);
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * mActivity is set first because everything after depends on it. When hosted outside
	 * MainActivity, the fragment runs in push-event mode: playback opens from the fragment
	 * arguments, the device picker is not offered and the close buttons are disabled.
	 */
	public void onCreate(Bundle savedInstanceState) {
		mActivity = getActivity();
		UIUtility.checkInit(mActivity);
		super.onCreate(savedInstanceState);
		if(!(mActivity instanceof MainActivity))
		{
			isPushEvent = true;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.smart_picture, container, false);
		initData(view);
		initUI(view);
        if (isPushEvent) {
            Bundle bundle = getArguments();
            if (bundle != null && !bundle.isEmpty()) {
                openPlaybackVideo(bundle);
            }
        }
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsPortrait = false;
		    mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    getWidthScreen();
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			mIsPortrait = true;
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getHeightScreen();
		}
		getSurfaceSize();
		for(int i=-1;i<WINDOWCOUNT;i++){
			resertViewSize(i);
		}
		refreshSeekBar();
	}
	
	/**
	 * Copies progress from the bar used before the rotation to the bar shown now. It is posted to
	 * the handler, so it runs after the current layout work.
	 */
	private void refreshSeekBar() {
		mHandler.post(new Runnable() {
			public void run() {
				if(mIsPortrait){
					mSeekBar.setProgress(mSeekBarHor.getProgress());
				}else{
					mSeekBarHor.setProgress(mSeekBar.getProgress());
				}
			}
		});
	}
	
	/**
	 * Landscape overlay controls share the listeners of their portrait twins, so either one of a
	 * pair triggers the same action.
	 */
	private void initLandscapeView(View view){
		playbackHor = view.findViewById(R.id.playback_hor);
		twoMenuHor = (RelativeLayout)view.findViewById(R.id.playback_twomenu_hor);
		captureViewHor = (ImageView)view.findViewById(R.id.menucapture_hor);
		captureViewHor.setOnClickListener(onClickLisnter);
		mPlayButtonHor = (ImageView)view.findViewById(R.id.playBackPlay_hor);
		mPlayButtonHor.setOnClickListener(onClickLisnter);
		mZoomInHor = (ImageView)view.findViewById(R.id.zoomin_hor);
		mZoomInHor.setOnClickListener(onClickLisnter);
		mZoomOutHor = (ImageView)view.findViewById(R.id.zoomout_hor);
		mZoomOutHor.setOnClickListener(onClickLisnter);
		mCloseBtnHor = (ImageView)view.findViewById(R.id.playback_menuclose_hor);
		mCloseBtnHor.setOnClickListener(onClickLisnter);
		switchViewHor = (ImageView)view.findViewById(R.id.menuswitch_hor);
		switchViewHor.setOnClickListener(onClickLisnter);
		mSeekBarHor = (DVRSeekBar)view.findViewById(R.id.playBackSeekBar_hor);
		mSeekBarHor.setOnSeekBarChangeListener(onDVRSeekBarChangeListener);
		mStartTimeViewHor = (TextView)view.findViewById(R.id.playBackStartTime_hor);
		mEndTimeViewHor = (TextView)view.findViewById(R.id.playBackEndTime_hor);
        if (isPushEvent) {
            mCloseBtnHor.setEnabled(false);
            // 30 * 255 / 100 gives 76 in integer arithmetic, roughly 30 percent opacity, to show
            // the button as disabled.
            mCloseBtnHor.setAlpha(30 * 255 / 100);
        }
	}
	
	/**
	 * Landscape: shows the overlay controls, hides the portrait menu and bar, and starts the
	 * 5-second auto-hide.
	 */
	private void getWidthScreen(){
		playbackHor.setVisibility(View.VISIBLE);
		mMenuLayout.setVisibility(View.GONE);
		mControlLayout.setVisibility(View.GONE);
		startHideHorMenuThread();
	}
	
	/**
	 * Portrait: the reverse of getWidthScreen; the portrait controls stay visible, so the
	 * auto-hide thread is stopped.
	 */
	private void getHeightScreen(){
		playbackHor.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.VISIBLE);
		mControlLayout.setVisibility(View.VISIBLE);
		stopHideHorMenuThread();
	}

	/**
	 * Toggles the landscape overlay on a tap. Hiding only starts the animation, and its end
	 * listener sets the menu GONE. Showing also restarts the countdown.
	 */
	private void showOrHideHorMenuAtSurfaceClick(){
		if(!mIsPortrait){
			if(twoMenuHor.getVisibility() == View.VISIBLE){
				twoMenuHor.startAnimation(mHideHorMenuAnimation);
			}else{
				twoMenuHor.setVisibility(View.VISIBLE);
				twoMenuHor.startAnimation(mShowHorMenuAnimation);
				startHideHorMenuThread(); 
			}
		}
	}
	
	Thread mHideMenuThread;
	boolean mbHideHorMenu;
	/**
	 * Starts at most one HideHorMenuThread, and only in landscape; if one is running, only the
	 * count and flag are reset. It is synchronized with stopHideHorMenuThread so the thread field
	 * and the flag change together.
	 */
	private synchronized void startHideHorMenuThread(){
		if(!mIsPortrait){
			mShowSecond = 0;
			mbHideHorMenu = true;
			if(null == mHideMenuThread){
				mHideMenuThread = new HideHorMenuThread();
				mHideMenuThread.start();
			}
		}
	}
	
	/**
	 * Clearing the flag lets the running thread leave its loop on its next check; dropping the
	 * reference lets the next start create a new thread.
	 */
	private synchronized void stopHideHorMenuThread(){
		if(mHideMenuThread != null){
			mbHideHorMenu = false;
			mShowSecond = 0;
			twoMenuHor.clearAnimation();
			mHideMenuThread = null;
		}
	}
	
	/**
	 * Restarts the 5-second countdown after user input in landscape.
	 */
	private void resetHideHorMenu(){
		if(!mIsPortrait){
			mHideHorMenuAnimation.reset();
			mShowSecond = 0;
		}
	}
	
	/**
	 * Counts seconds while the flag is set and posts the hide animation when the count is exactly
	 * 5. The count keeps rising afterwards, so the post happens once per reset.
	 */
	private class HideHorMenuThread extends Thread{
		@Override
		public void run() {
			while(mbHideHorMenu){
				mShowSecond = mShowSecond + 1;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(mShowSecond == 5){
					mHandler.post(new Runnable() {
						public void run() {
							if(!mIsPortrait){
								twoMenuHor.startAnimation(mHideHorMenuAnimation);
							}
						}
					});
				}
			}
		}
	}	
	
	/**
	 * Full teardown used by onDestroy: closes the session, frees the current bitmap, closes the
	 * database and removes downloaded frames.
	 */
	private void exit(){
		close();
		if(null != mCurrentBitmap){
			mCurrentBitmap.recycle();
			mCurrentBitmap = null;
		}
		if(mDataBase != null && mDataBase.isOpen()){
            mDataBase.close();
            mDataBase = null;
        }		
		UIUtility.DeleteFolder(filePath);
	}
	
	/**
	 * Also clears the request flag on a PushEventsTabActivity host through setRequest.
	 */
	private void dismissDialog() {
		setRequest(false);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Wakes any getPicture waiting on mEvent first, so the timer thread is not left blocked. It
	 * then cancels the timer, stops playback and logs out. The widget reset is posted to the UI
	 * thread because the open-playback worker also calls close().
	 */
	private void close(){
		synchronized (mEvent) {
    		mEvent.setEvent();
			mEvent.notify();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mCurrentIndex = 0;
		mShowSecond = 0;
		mPlayTimes = null;
		if (mPlayer != null) {
			AVNetSDK.AV_StopRecord(mPlayer);
			mPlayer = null;
		}
		if (mDevice != null) {
			AVNetSDK.AV_Logout(mDevice);
			mDevice = null;
		}
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
            	mStartTimeView.setText("00:00:00");
            	mStartTimeViewHor.setText("00:00:00");
            	mEndTimeView.setText("00:00:00");
            	mEndTimeViewHor.setText("00:00:00");
            	mSeekBar.clear();
            	mSeekBarHor.clear();
            	mSourceView.setImageBitmap(null);
            	mSourceView.setImageResource(R.drawable.surface_icon_normal);
            	mSourceView.setBackgroundColor(WINDOWBG);
            	for (int i = 0; i < WINDOWCOUNT; i++) {
            		mGestureView[i].setBitmap(null);
            		// The selected small window keeps its highlighted background after reset.
            		if (i == mChooseId -1) {
            			mGestureView[i].setBackgroundResource(R.drawable.liveperview_bg7);
            		}else{
            			mGestureView[i].setBackgroundColor(WINDOWBG);
            		}
				}
            	mSourceView.setScaleType(ImageView.ScaleType.CENTER);
            	mSourceView.setAdjustViewBounds(false);
            	mSmartPicText.setText("");
            	mPlayButton.setImageResource(R.drawable.playback_play_s);
            	mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
            }
        });
		UIUtility.DeleteFolder(filePath);
	}

	private void initData(View view) {
		// The database stays open until exit() closes it; sound slot 0 holds the capture click
		// that savePicture plays.
		mDataBase = mActivity.openOrCreateDatabase(DATABASENAME, Context.MODE_PRIVATE, null);
		mHelper = MsgHelper.instance();
		getSurfaceSize();
		
		mMusicCapture = new MusicTool(mActivity);
		mMusicCapture.SetRes(0, R.raw.capture);
		mShowHorMenuAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_to_top);
		mHideHorMenuAnimation = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.slide_top_to_bottom);
		// When the hide animation ends in landscape, the menu is actually removed and the
		// countdown thread stopped.
		mHideHorMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				if (!mIsPortrait) {
					twoMenuHor.setVisibility(View.GONE);
					stopHideHorMenuThread();
				}
			}
		});
	}
	
	/**
	 * Each small window is half the screen width. For example, portrait 1080x1920 gives width 540
	 * and height 540 - 50 = 490, and the fullscreen view doubles that to 1080x980. In landscape
	 * the height is half the screen height less half the status text height.
	 */
	private void getSurfaceSize(){
		DisplayMetrics dm = new DisplayMetrics();
    	mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int screenWidth = dm.widthPixels;
    	int screenHeight = dm.heightPixels;
    	mIsPortrait = screenWidth <= screenHeight;
    	if(mIsPortrait){
    		mPictureWidth = screenWidth / 2;
    		mPictureHeight = mPictureWidth - mLowSizeHeight;
    	}else{
    		mPictureHeight = (screenHeight / 2) - (mActivity.getResources().getDimensionPixelOffset(R.dimen.playback_picture_text_height) / 2) ;
    		mPictureWidth = screenWidth / 2;
    	}
	}
	
	/**
	 * Builds all widgets, then applies the control set for the orientation that getSurfaceSize
	 * detected.
	 */
	private void initUI(View view) {
		initSmartView(view);
		initSeekBar(view);
		initMenu(view);
		initLandscapeView(view);
		if (mIsPortrait) {
			getHeightScreen();
		}else{
			getWidthScreen();
		}
	}
	
	/**
	 * One SmartClick instance serves the source image and the three window frames; it tells them
	 * apart by whether the tapped view is an ImageView.
	 */
	private void initSmartView(View view) {
		mSourceLayout = (LinearLayout)view.findViewById(R.id.source_parent);
		mSourceLayout.setBackgroundColor(WINDOWBG);
		mSourceView = (ImageView)view.findViewById(R.id.source);
		SmartClick listener = new SmartClick();
		mSourceView.setOnClickListener(listener);
		mTextBackLayout = (RelativeLayout)view.findViewById(R.id.smartpic_text_back);
		mSmartPicText = (TextView)mTextBackLayout.findViewById(R.id.smartpic_text);
		for(int i = 0;i < WINDOWCOUNT;i++){
			mGestureLayout[i] = (LinearLayout)view.findViewById(PARENTIDS[i]);
			mGestureLayout[i].setBackgroundColor(UNCHOOSECOLOR);
			mGestureLayout[i].setOnClickListener(listener);
			mGestureView[i] = (GestureImageView)view.findViewById(VIEWIDS[i]);
			mGestureView[i].setOnGestureClickListener(this);
			mGestureView[i].setBackgroundColor(WINDOWBG);
			resertViewSize(i);
		}
		resertViewSize(-1);
	}
	
	private void initSeekBar(View view) {
		mControlLayout = (LinearLayout)view.findViewById(R.id.playBackControl);
		mStartTimeView = (TextView)view.findViewById(R.id.playBackStartTime);
		mEndTimeView = (TextView)view.findViewById(R.id.playBackEndTime);
		mSeekBar = (DVRSeekBar)view.findViewById(R.id.playBackSeekBar);
		mSeekBar.setOnSeekBarChangeListener(onDVRSeekBarChangeListener);
		// Time bubble shown in a popup that follows the thumb while the user drags a seek bar.
		mCurrentTimeText = new TextView(mActivity.getApplicationContext());
		mCurrentTimeText.setBackgroundResource(R.drawable.playback_time);
		mCurrentTimeText.setGravity(Gravity.CENTER);
		mCurrentTimeText.setPadding(0, 0, 0, 20);
		mCurrentTimeText.setText("00:00:00");
		mCurrentTimeText.setTextColor(Color.WHITE);
		mPopupWindow = new PopupWindow(mCurrentTimeText, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		mPlayButton = (ImageView)view.findViewById(R.id.playBackPlay);
		mPlayButton.setOnClickListener(onClickLisnter);
		ImageView seekNext = (ImageView)view.findViewById(R.id.playBackSeekNext);
		seekNext.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Jumps to the window after the current one; the seek type is 1 in the 60-minute
				// mode and 0 in the others.
				if(mPlayTimes != null && mPlayer != null){
					AV_IN_Seek inSeek = new AV_IN_Seek();
					if(mTimeMode == TimeMode.Sixty){
						inSeek.nSeekType = 1;
					}else{
						inSeek.nSeekType = 0;
					}
					// Only moves on if the current window ends before the end of the whole range;
					// otherwise the user is told this is already the last part.
					if(ProtocolDefine.timeCmp(mPlayTimes.seekEndTime, mPlayTimes.endTime) < 0){
						mIsSeeking = true;
						resetHideHorMenu();
						// One second past the end of the window's last clip is the earliest time
						// belonging to the next window.
						AV_Time seekBarFileEndTime = mPlayTimes.seekRecordList.get(mPlayTimes.seekRecordList.size() - 1).endTime;
						seekBarFileEndTime = ProtocolDefine.getAV_Time(ProtocolDefine.getSeconds(seekBarFileEndTime) + 1);
						int i = 0;
						AV_Time startPos = null;
						// Shows the first record starting at or after that time and makes it the
						// timer's next index. If no record qualifies, the seek goes to the
						// computed time itself.
						for(RecordFileInfo info:mPlayTimes.allRecordList){
							int startCmp = ProtocolDefine.timeCmp(info.startTime, seekBarFileEndTime);
							if(startCmp >= 0){
								startPos = info.startTime;
								mCurrentIndex = i;
								getPicture(mPlayTimes.allRecordList.get(mCurrentIndex));
								break;
							}
							i++;
						}
						if (startPos != null) {
							inSeek.stuPlayPos = startPos;
						}else{
							inSeek.stuPlayPos = seekBarFileEndTime;
						}
						int ret = AVNetSDK.AV_SeekPlayBack(mPlayer, inSeek, null);
						// 0 rebuilds the window around the target time; -1 and 2 show failure and
						// last-part toasts.
						switch (ret) {
							case 0:
								updateNextOrPre(seekBarFileEndTime);
								break;
							case -1:
								showToast(R.string.pb_play_next_failed);
								break;
							case 2:
								showToast(R.string.pb_already_last);
								break;
							default:
								break;
						}
						mIsSeeking = false;
					}else{
						showToast(R.string.pb_already_last);
					}
				}
			}
		});
		mZoomIn = (ImageView)view.findViewById(R.id.zoomin);
		mZoomIn.setOnClickListener(onClickLisnter);
		mZoomOut = (ImageView)view.findViewById(R.id.zoomout);
		mZoomOut.setOnClickListener(onClickLisnter);
		mPlayModeView = (ImageView)view.findViewById(R.id.playBackTimemode);
		mPlayModeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				channgeTimeMode();
				resetHideHorMenu();
			}
		});
	}
	
	/**
	 * Cycles 5, 30, 60 and back to 5 minutes, keeping mPlayTime in seconds and the icon in step,
	 * then rebuilds the window around the current time if a session is open.
	 */
	private void channgeTimeMode() {
		switch (mTimeMode) {
		case Five:
			mTimeMode = TimeMode.Thirty;
			mPlayTime = 30 * 60;
			mPlayModeView.setImageResource(R.drawable.playback_30min);
			break;
		case Thirty:
			mPlayTime = 60 * 60;
			mTimeMode = TimeMode.Sixty;
			mPlayModeView.setImageResource(R.drawable.playback_60min);
			break;
		case Sixty:
			mPlayTime = 5 * 60;
			mTimeMode = TimeMode.Five;
			mPlayModeView.setImageResource(R.drawable.playback_5min);
			break;
		}
		if(mPlayer != null && mPlayTimes != null){
			updateNextOrPre(mPlayTimes.currentPlayTime);
		}
	}
	
	/**
	 * Aligns the window to a multiple of mPlayTime and clamps it to the recorded range. With
	 * mPlayTime 1800 and a time of 38820 seconds, the remainder is 1020, so the start is 37800 and
	 * the end is 38820 + 780 = 39600. A later first record moves the start, and an earlier end of
	 * the last record moves the end.
	 */
	private void updateNextOrPre(AV_Time time) {
		long nFirstFileStartTime = ProtocolDefine.getSeconds(time);
		long nSeekHour = (nFirstFileStartTime - nFirstFileStartTime % mPlayTime);
		long nFirstTime = ProtocolDefine.getSeconds(mPlayTimes.startTime);
		mPlayTimes.seekStartTime = ProtocolDefine.getAV_Time(Math.max(nSeekHour, nFirstTime));
		long nNextHour = nFirstFileStartTime + (mPlayTime - nFirstFileStartTime % mPlayTime);
		RecordFileInfo lastRecordFile = mPlayTimes.allRecordList.get(mPlayTimes.allRecordList.size() - 1);
		long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.endTime);
		mPlayTimes.seekEndTime = ProtocolDefine.getAV_Time(Math.min(nNextHour, nLastFileEndTime));
		// Keeps records wholly inside the window and dropped ones wholly outside. A record
		// spanning the whole window, or crossing only its start or only its end, is replaced by a
		// new entry trimmed to the window.
		List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
		for(RecordFileInfo info:mPlayTimes.allRecordList){
			int startCmp = ProtocolDefine.timeCmp(info.startTime, mPlayTimes.seekStartTime);
			int endCmp = ProtocolDefine.timeCmp(info.endTime , mPlayTimes.seekEndTime);
			if(startCmp >= 0 && endCmp <= 0){
				nSeekRecordList.add(info);
			}else if(startCmp <= 0 && endCmp >= 0){
				RecordFileInfo recordInfo = new RecordFileInfo();
				recordInfo.startTime = mPlayTimes.seekStartTime; 
				recordInfo.endTime = mPlayTimes.seekEndTime;
				nSeekRecordList.add(recordInfo);
			}else if(startCmp <= 0){
				if(ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekStartTime) > 0
						&& ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekEndTime) < 0){
					RecordFileInfo recordInfo = new RecordFileInfo();
					recordInfo.startTime = mPlayTimes.seekStartTime; 
					recordInfo.endTime = info.endTime;
					nSeekRecordList.add(recordInfo);
				}
			}else{
				if(ProtocolDefine.timeCmp(info.startTime, mPlayTimes.seekEndTime) < 0
						&& ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekEndTime) > 0){
					RecordFileInfo recordInfo = new RecordFileInfo();
					recordInfo.startTime = info.startTime; 
					recordInfo.endTime = mPlayTimes.seekEndTime;
					nSeekRecordList.add(recordInfo);
				}
			}
		}
		mPlayTimes.seekRecordList = nSeekRecordList;
		// The current time goes back to the window start and both bars are redrawn for the new
		// window.
		mPlayTimes.currentPlayTime = mPlayTimes.seekStartTime;
		updateSeek(mPlayTimes.seekStartTime, mPlayTimes.seekEndTime, mPlayTimes.seekRecordList);
	}
	
	private void initMenu(View view) {
		mMenuLayout = (LinearLayout)view.findViewById(R.id.menu);
		captureView = (ImageView)view.findViewById(R.id.menucapture);
		captureView.setOnClickListener(onClickLisnter);
		mCloseBtn = (ImageView)view.findViewById(R.id.playback_menuclose);
		mCloseBtn.setOnClickListener(onClickLisnter);
		switchView = (ImageView)view.findViewById(R.id.menuswitch);
		switchView.setOnClickListener(onClickLisnter);
        if (isPushEvent) {
            mCloseBtn.setEnabled(false);
            mCloseBtn.setAlpha(30 * 255 / 100);
        }
	}
	
	/**
	 * Index -1 sizes the large source view, and 0..2 size a small window. In fullscreen the source
	 * view is twice a window's size and the small windows are hidden; otherwise all four get the
	 * same size. Each inner view's height is 4 pixels less than its parent's.
	 */
	private void resertViewSize(int index){
		if(index == -1){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSourceLayout.getLayoutParams();
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)mSourceView.getLayoutParams();
			if(mIsFullScreen){
				params.width = mPictureWidth * 2;
				params.height = mPictureHeight * 2;
 				mSourceLayout.setLayoutParams(params);
				p.weight = params.width - 4;
				p.height = params.height - 4;
				if(mCurrentBitmap != null){
	            	// Clearing first makes the view take the same bitmap again at its new size; a
	            	// recycled bitmap is not set.
	            	mSourceView.setImageBitmap(null);
					if(!mCurrentBitmap.isRecycled()){
						mSourceView.setImageBitmap(mCurrentBitmap);
					}
            	}
				for(int i=0;i<WINDOWCOUNT;i++){
					mGestureLayout[i].setVisibility(View.GONE);
					mGestureView[i].setVisibility(View.GONE);
				}
			}else{
				params.width = mPictureWidth;
				params.height = mPictureHeight;
				mSourceLayout.setLayoutParams(params);
				p.weight = params.width - 4;
				p.height = params.height - 4;
            	if(mCurrentBitmap != null){
	            	mSourceView.setImageBitmap(null);
					if(!mCurrentBitmap.isRecycled()){
						mSourceView.setImageBitmap(mCurrentBitmap);
					}
            	}
				for(int i=0;i<WINDOWCOUNT;i++){
					mGestureLayout[i].setVisibility(View.VISIBLE);
					mGestureView[i].setVisibility(View.VISIBLE);
					if(mCurrentBitmap != null && !mCurrentBitmap.isRecycled()){
						mGestureView[i].setBitmap(mCurrentBitmap);
					}
				}
			}
			mSourceView.setLayoutParams(p);
			mSourceView.setScaleType(ImageView.ScaleType.CENTER);
			// Bounds follow the image only while a session supplies frames; the placeholder icon
			// keeps its natural size.
			if(mPlayer != null){
				mSourceView.setAdjustViewBounds(true);
            }else{
            	mSourceView.setAdjustViewBounds(false);
            }
			mSourceView.invalidate();
		}else{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGestureLayout[index].getLayoutParams();
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)mGestureView[index].getLayoutParams();
			params.width = mPictureWidth;
			params.height = mPictureHeight;
			mGestureLayout[index].setLayoutParams(params);
			p.weight = params.width - 4;
			p.height = params.height - 4;
			mGestureView[index].setLayoutParams(p);
			if(!mIsFullScreen){
				mGestureLayout[index].setVisibility(View.VISIBLE);
				mGestureView[index].setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * mIsOpenDialog stops a second launch of the picker until onActivityResult clears it. When the
	 * fragment is nested, its parent fragment starts the picker.
	 */
	private void openDeviceList(){
		if(!mIsOpenDialog){
			ArrayList<Integer> openChannelList = new ArrayList<Integer>();
	        Intent i = new Intent();
	        i.putIntegerArrayListExtra("openChannels", openChannelList);
	        i.putExtra("picture", true);
	        i.setClass(mActivity, PlayBackDeviceListActivity.class);
	        if (getParentFragment() == null) {
	        	startActivityForResult(i, OPENDEVICE);
	        }else{
	        	getParentFragment().startActivityForResult(i, OPENDEVICE);
	        }
	        mIsOpenDialog = true;
		}
	}
	
	/**
	 * Finds the device that owns the local channel through channels.did and devices.id. If no row
	 * matches, it returns null without trying to log in. After a successful login it refreshes the
	 * stored channel names and device type. It also sets mDevice, so later failure branches that
	 * clear mDevice log this login out.
	 */
	private AV_HANDLE loginDevice(int channelId, AV_OUT_Login outLoginParam) {
		String getDeviceSQL = "SELECT ip,port,username,password,id ,playbackType,devicetype FROM devices WHERE id = (SELECT did FROM channels WHERE id = ?)";
		Cursor cursor = mDataBase.rawQuery(getDeviceSQL, new String[] { String.valueOf(channelId) });
		int deviceId = -1;
		AV_IN_Login inLoginParm = null;
		if (cursor.moveToNext()) {
			inLoginParm = new AV_IN_Login();
			inLoginParm.strDevIP = cursor.getString(0);
			inLoginParm.nDevPort = cursor.getInt(1);
			inLoginParm.strUsername = cursor.getString(2);
			inLoginParm.strPassword = cursor.getString(3);
			inLoginParm.nSpecCap = 0;
			inLoginParm.deviceType = cursor.getInt(6);
			inLoginParm.connStatusListener = this;
			deviceId = cursor.getInt(4);
		}
		cursor.close();
		AV_HANDLE device = null;
		if (inLoginParm != null) {
			mDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
			if (mDevice != null) {
				device = mDevice;
				final int ndeviceId = deviceId;
				AV_IN_Config inParam = new AV_IN_Config();
				AV_OUT_Config outParam = new AV_OUT_Config();
				inParam.type = E_ConfigType.CHANNEL_NAME;
				boolean bGet = AVNetSDK.AV_GetDeviceConfig(mDevice, inParam, outParam);
				if (bGet) {
					updateLocalName((String[]) outParam.value, ndeviceId);
				}
				DeviceManager.instance().upDateDeviceType(inLoginParm.deviceType,outLoginParam.nDeviceType, deviceId);
			}
		}
		return device;
	}
	
	/**
	 * Brings the channels table in line with the names reported by the device. Rows numbered at or
	 * past the new length are deleted, the remaining numbers are updated, missing ones are
	 * inserted and channelcount is set. For example, 4 stored and 2 reported deletes nums 2 and 3
	 * and updates 0 and 1; 2 stored and 4 reported updates 0 and 1 and inserts 2 and 3.
	 */
	private void updateLocalName(String[] channelNames, int deviceId) {
		if (channelNames == null) {
			return;
		}
		int len = channelNames.length;
		mDataBase.delete("channels", "did=? and num >=?", new String[] { String.valueOf(deviceId), String.valueOf(len) });
		String insertChannelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
		String sql = "UPDATE channels SET name =?  WHERE did = ? AND num = ?";
		String maxSql = "SELECT count(*) FROM channels WHERE did = " + deviceId;
		int preCount = 0;
		Cursor c = mDataBase.rawQuery(maxSql, null);
		while (c.moveToNext()) {
			preCount = c.getInt(0);
		}
		c.close();
		for (int i = 0; i < len; i++) {
			if (i < preCount) {
				mDataBase.execSQL(sql, new Object[] { channelNames[i], deviceId, i });
			} else {
				mDataBase.execSQL(insertChannelSql, new Object[] { deviceId, i, channelNames[i] });
			}
		}
		String sqlUpdate = "UPDATE devices SET channelcount = " + len + " WHERE id= " + deviceId;
		mDataBase.execSQL(sqlUpdate);
	}
	
	/**
	 * Reuses one Toast so quick messages replace each other; it is posted to the UI thread because
	 * worker threads call it.
	 */
	private void showToast(final int resId) {
		if (!mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(mActivity, resId, Toast.LENGTH_LONG);
					}
					mToast.setText(resId);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}
	
	/**
	 * Waits for a running open-playback worker to finish, then drops pending status messages and
	 * detaches bitmaps from the views before exit() frees them.
	 */
	public void onDestroy() {
		if (mPlayPicThread != null && mPlayPicThread.isAlive()) {
			try {
				mPlayPicThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mHandler.removeMessages(PLAYBACKPICFAILED);
		mHandler.removeMessages(PLAYBACKPICSUCCESS);
		dismissDialog();
		stopHideHorMenuThread();
		if(mSourceView != null){
        	mSourceView.setImageBitmap(null);
		}
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if(mGestureView[i] != null){
				mGestureView[i].setBitmap(null);
			}
		}
		exit();
		super.onDestroy();
	}
	
	/**
	 * Any result re-enables the picker; only an OK result carrying extras opens playback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mIsOpenDialog = false;
        if (requestCode == OPENDEVICE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null && !bundle.isEmpty()) {
            	openPlaybackVideo(bundle);
			}
        }
    }

    /**
     * The bundle supplies channelId (local database id), channelNum (device channel), device and
     * channel names for the status text, one date, start and end times, and an optional subType.
     * The work runs on mPlayPicThread behind a progress dialog that cannot be cancelled. Each
     * failure shows a toast and a status message and dismisses the dialog, and failures after
     * login also log out.
     */
    void openPlaybackVideo(Bundle bundle) {
        if (!mActivity.isFinishing()) {
            if (mCurrentBitmap != null) {
                mCurrentBitmap.recycle();
                mCurrentBitmap = null;
            }
            final Bundle nData = bundle;
            try {
            	setRequest(true);
				mProgressDialog = ProgressDialog.show(mActivity,getString(R.string.common_msg_wait),getString(R.string.common_msg_connecting));
				mProgressDialog.setCancelable(false);
				mPlayPicThread = new Thread() {
					public void run() {
						try {
							if (!UIUtility.checkSDCard()) {
								mHandler.post(new Runnable() {
									public void run() {
										showToast(R.string.common_msg_sdcard_full);
									}
								});
								dismissDialog();
								return;
							}
							// An open session is torn down before the new login.
							if (mPlayer != null) {
								close();
							}
							int localChannelId = nData.getInt("channelId", -1);
							int channelNum = nData.getInt("channelNum", 0);
							String devMsg = nData.getString("deviceName") + " - " + nData.getString("channelName");
							AV_OUT_Login outLoginParam = new AV_OUT_Login();
							AV_HANDLE device = loginDevice(localChannelId, outLoginParam);
							if (device == null) {
								int errorID = mHelper.getMsg(outLoginParam.emErrorCode);
								showToast(errorID);
								String textName = mActivity.getString(errorID) + " - " +devMsg;
								notifyPlayResult(textName,PLAYBACKPICFAILED);
								dismissDialog();
								return;
							}
							int channelCount = ((CDevice)device).getDevInfo().channelcount;

							// channelNum counts from zero, so it must be below the device's
							// channel count.
							if (channelNum >= channelCount) {
								int errorID = R.string.push_chn_not_exist;
								showToast(errorID);
								String textName = mActivity.getString(errorID) + " - " +devMsg;
								notifyPlayResult(textName,PLAYBACKPICFAILED);
								if(mDevice != null){
									AVNetSDK.AV_Logout(mDevice);
									mDevice = null;
								}
								dismissDialog();
								return;
							}
							// Checks that this user may replay the channel before asking for
							// playback.
							AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
							inParam.nChanneID = nData.getInt("channelNum", 0);
							inParam.authTpe = AuthType.REPLAY;
							AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
							boolean operate = AVNetSDK.AV_QuerryUserInfo(device, inParam, outParam);
							if(!operate){
								int errorID = R.string.login_timeout;
								showToast(errorID);
								String textName = mActivity.getString(errorID) + " - " +devMsg;
								notifyPlayResult(textName,PLAYBACKPICFAILED);
								if(mDevice != null){
									AVNetSDK.AV_Logout(mDevice);
									mDevice = null;
								}
								dismissDialog();
								return;
							}
							if(!outParam.bHasPermission){
								int errorID = R.string.common_msg_no_permission;
								showToast(errorID);
								String textName = mActivity.getString(errorID)+ " - " +devMsg;
								notifyPlayResult(textName,PLAYBACKPICFAILED);
								if(mDevice != null){
									AVNetSDK.AV_Logout(mDevice);
									mDevice = null;
								}
								dismissDialog();
								return;
							}											
							int year = nData.getInt("year", 0);
							int month = nData.getInt("month", 0);
							int day = nData.getInt("day", 0);
							int sHour = nData.getInt("startHour", 0);
							int sMinute = nData.getInt("startMinute", 0);
							int sSecond = nData.getInt("startSecond", 0);
							int ehour = nData.getInt("endHour", 0);
							int eMinute = nData.getInt("endMinute", 0);
							int eSecond = nData.getInt("endSecond", 0);
							AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
							refInParam.nChannelID = nData.getInt("channelNum", 0);
							refInParam.nRecordType = 0x09;
							refInParam.nSubType = nData.getInt("subType", 2);
							refInParam.netWorkListener = PlaybackPicture.this;
							refInParam.downLoadListener = PlaybackPicture.this;
							refInParam.FilePath = filePath;
							refInParam.bOneFile = false;
							refInParam.bAutoDown = false;
							// Start and end share the single date from the bundle.
							refInParam.stuStartTime = new AV_Time(year, month, day, sHour, sMinute, sSecond, 0);
							refInParam.stuEndTime = new AV_Time(year, month, day, ehour, eMinute, eSecond, 0);
							refInParam.pUserParam = 1;
							AV_HANDLE player = AVNetSDK.AV_PlayBackByTime(device, refInParam, null);
							// If opening fails, it retries once with the other stream subtype: 1
							// becomes 2, and any other value becomes 1.
							if (player == null) {
								if(refInParam.nSubType == 1){
									refInParam.nSubType = 2;
								}else{
									refInParam.nSubType = 1;
								}
								player = AVNetSDK.AV_PlayBackByTime(device, refInParam, null);
							}
							if (player == null) {
								int errorID = mHelper.getMsg(AVNetSDK.AV_GetLastError());
								showToast(errorID);
								String textName = mActivity.getString(errorID) + " - " +devMsg;
								notifyPlayResult(textName,PLAYBACKPICFAILED);
								dismissDialog();
								if(mDevice != null){
									AVNetSDK.AV_Logout(mDevice);
									mDevice = null;
								}
								return;
							}
							// Handles are stored only after success; the timer that shows frames
							// is started later, in onRecordInfo.
							mPlayer = player;
							mDevice = device;
							notifyPlayResult(devMsg,PLAYBACKPICSUCCESS);
		            		dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
                mPlayPicThread.start();
			} catch (Exception e) {
				e.printStackTrace();
                Log.d("testpush", "打开图片回放异常");
				dismissDialog();
			}

		}
	}
    
    /**
     * Routes the text through mHandler so the status label changes on the main thread.
     */
    private void notifyPlayResult(String textName,int resultCode){
		Message m = mHandler.obtainMessage();
		Bundle b = new Bundle();
		m.what = resultCode;
		b.putString("textName", textName);
		m.setData(b);
		mHandler.sendMessage(m);
	}
	
    /**
     * Called from the timer thread and from the seek handlers. A frame already on disk is shown at
     * once. Otherwise the signal is cleared, the download requested and the caller blocked for up
     * to 4 seconds.
     */
    private void getPicture(RecordFileInfo recordFileInfo){
    	String fileName = filePath +recordFileInfo.startTime.toString() + ".jpg";
    	File f = new File(fileName);
		if(f.exists()){
			nextPicture(recordFileInfo);
		}else{
			synchronized(mEvent){
				mEvent.bSet = false;
			}
			AVNetSDK.AV_StartDownloadFile(mPlayer, recordFileInfo);
			// wait until onDownPos signals the download, at most 4 seconds
			synchronized(mEvent){
				try {
					mEvent.wait(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// With no signal within the wait, any file left behind is deleted so that a later call
			// downloads it again; either way nextPicture advances the index.
			if(!mEvent.bSet){
				File deleteF = new File(fileName);
				if(deleteF.exists()){
					deleteF.delete();
				}
			}
			recordFileInfo.bDownloadFinished = true;
			nextPicture(recordFileInfo);
		}
    }
    
    /**
     * A missing or undecodable file only advances the index, so the timer moves to the next
     * record. Otherwise the UI thread shows the frame, updates the bar or the window, and then
     * advances the index.
     */
    private void nextPicture(RecordFileInfo info){
		String fileName = filePath + info.startTime.toString() + ".jpg";
		final AV_Time time = info.startTime;
		mCurrentBitmap = createBitmap(fileName);
		if(null != mCurrentBitmap){
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mCurrentBitmap != null && !mCurrentBitmap.isRecycled() && mPlayTimes != null) {
						try {
							mSourceLayout.invalidate();
							if(!mCurrentBitmap.isRecycled()){
								mSourceView.setImageBitmap(mCurrentBitmap);
							}
                        	mSourceView.setBackgroundColor(BLACK);
                        	mSourceView.setAdjustViewBounds(true);
                        	if(!mIsFullScreen){
                        		for (int i = 0; i < WINDOWCOUNT; i++) {
									if(!mCurrentBitmap.isRecycled()){
										mGestureView[i].setBitmap(mCurrentBitmap);
										mGestureView[i].setBackgroundColor(BLACK);
									}
								}
                        	}
							// Inside the window, progress is seconds from the window start and is
							// left alone while the user drags. Outside the window but within the
							// range, the window is rebuilt around this time.
							int startExt = ProtocolDefine.timeCmp(time,mPlayTimes.seekStartTime);
							int endExt = ProtocolDefine.timeCmp(time,mPlayTimes.seekEndTime);
							if(startExt >=0 && endExt <= 0){
								mPlayTimes.currentPlayTime = time;
								long nCurTime = ProtocolDefine.getSeconds(mPlayTimes.currentPlayTime);
								long nStartTime = ProtocolDefine.getSeconds(mPlayTimes.seekStartTime);
								if(!mIsTouchSeekBar){
									mSeekBar.setProgress((int)(nCurTime - nStartTime));
									mSeekBarHor.setProgress((int)(nCurTime - nStartTime));
								}
							}else{
								int cmpStart = ProtocolDefine.timeCmp(time, mPlayTimes.startTime);
								int cmpEnd = ProtocolDefine.timeCmp(time, mPlayTimes.endTime);
								if(cmpStart >= 0 && cmpEnd <= 0){
									updateNextOrPre(time);
								}
							}
							// When the index reaches the onDownPos count, playback wraps to the
							// first record and shows its frame if it is downloaded. A playing
							// session is then paused, so the timer stops at the first frame, and
							// both bars go back to 0.
							mCurrentIndex = mCurrentIndex + 1;
							if(mCurrentIndex >= mFileCount){
								mCurrentIndex = 0;
								RecordFileInfo recordFileInfo = mPlayTimes.allRecordList.get(mCurrentIndex);
								String fileName = filePath +recordFileInfo.startTime.toString() + ".jpg";
								File f = new File(fileName);
								if(f.exists()){
									mCurrentBitmap = createBitmap(fileName);
									if(!mCurrentBitmap.isRecycled()){
										mSourceView.setImageBitmap(mCurrentBitmap);
									}
				                	mSourceView.setBackgroundColor(BLACK);
				                	mSourceView.setAdjustViewBounds(true);
									for (int i = 0; i < WINDOWCOUNT; i++) {
										if(!mCurrentBitmap.isRecycled()){
											mGestureView[i].setBitmap(mCurrentBitmap);
											mGestureView[i].setBackgroundColor(BLACK);
										}
									}
								}
								AV_IN_Pause refInParam = new AV_IN_Pause();
								refInParam.bPause =	mPlayTimes.isPlay;
								AVNetSDK.AV_PausePlayBack(mPlayer, refInParam, null);
								mPlayTimes.isPlay = !refInParam.bPause;
				            	if(!mPlayTimes.isPlay){
				            		mPlayButton.setImageResource(R.drawable.playback_play_s);
				            		mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
				            	}else{
				            		mPlayButton.setImageResource(R.drawable.playback_pause_s);
				            		mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_pause_s);
				            	}
				            	mSeekBar.setProgress(0.0F);
				            	mSeekBarHor.setProgress(0.0F);
				            	resetHideHorMenu();
							}
						} catch (Exception e) {
						}
					}else{
						mCurrentIndex = mCurrentIndex + 1;
					}
				}
			});
		}else{
			mCurrentIndex = mCurrentIndex + 1;
		}
    }
    
    /**
     * First reads only the image size, which returns null. A full decode happens only when both
     * sizes are known and the pixel count is at most 10485760; otherwise null is returned. On
     * OutOfMemoryError it retries with every second pixel in each direction.
     */
    private Bitmap createBitmap(String fileName){
        Bitmap nBitmap = null;
        if(null == fileName){
        	return nBitmap;
        }
        try { 
        	BitmapFactory.Options options = new BitmapFactory.Options();
    	    options.inJustDecodeBounds = true;
    	    nBitmap = BitmapFactory.decodeFile(fileName,options);
    	    if(options.outWidth != -1 && options.outHeight != -1 && (options.outWidth*options.outHeight) <= 10485760){
    	    	options.inJustDecodeBounds = false;
    	    	nBitmap = BitmapFactory.decodeFile(fileName,options);
    	    }		
        }catch (OutOfMemoryError e) {
        	BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			nBitmap = BitmapFactory.decodeFile(fileName,options);
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return nBitmap;
    }

    /**
     * Writes the frame now shown to the snapshot folder under a yyyyMMddHHmmss name, creating the
     * folder first if needed, and plays the capture sound on success.
     */
    private boolean savePicture(int index){
    	boolean ret = false;
    	if(mPlayTimes == null||mCurrentBitmap == null){
    		return ret;
    	}
        File fPath = new File(PICTUREPATH);
        if(!fPath.exists()){
            if(fPath.mkdir()){
               Date now = new Date();
               SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
               String strFileName = PICTUREPATH + df.format(now) + ".jpg";
               if(UIUtility.saveBitmapToSDCard(mCurrentBitmap, strFileName)){
            	   ret = true;
            	   mMusicCapture.playSound(0, 0);
               }
            }
        }else{
        	Date now = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
            String strFileName = PICTUREPATH + df.format(now) + ".jpg";
            if(UIUtility.saveBitmapToSDCard(mCurrentBitmap, strFileName)){
            	ret = true;
            	mMusicCapture.playSound(0, 0);
            }
        }
        return ret;
    }
    
	/**
	 * Login-level status report; it takes no action and returns 0.
	 */
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
			String strDevIp, int devPort, Object refUserParam) {
		return 0;
	}

	/**
	 * Any status report that arrives while a session is open closes the session on the UI thread
	 * and tells the user the device disconnected.
	 */
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,AV_HANDLE hLoginID, Object pUserParam) {
		if (mPlayer != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					close();
					Toast.makeText(mActivity,R.string.dev_state_disconnected, Toast.LENGTH_LONG).show();
				}
			});
		}
		return 0;
	}

	/**
	 * Stores the count that nextPicture wraps on, then sets and notifies mEvent so a waiting
	 * getPicture stops waiting.
	 */
	public int onDownPos(int count, int Index) {
		mFileCount = count;
		synchronized (mEvent) {
    		mEvent.setEvent();
			mEvent.notify();
		}
		return 0;
	}

	/**
	 * Builds PlayTime for the new range. In push-event mode the window runs to the end of the last
	 * record. Otherwise it ends at the earlier of that end and the next mPlayTime boundary: with
	 * mPlayTime 3600 and a start of 7300 seconds, the boundary is 7300 + (3600 - 100) = 10800.
	 */
	public void onRecordInfo(Object outParam, AV_Time startTime,
			AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {
		mPlayTimes = new PlayTime();
		mPlayTimes.startTime = startTime;
		mPlayTimes.endTime = endTime;
		mPlayTimes.allRecordList = lstRecordInfo;
		mPlayTimes.currentPlayTime = startTime;
		mPlayTimes.seekStartTime = startTime;
		long nFirstFileStartTime = ProtocolDefine.getSeconds(startTime);
		long nNextHour = nFirstFileStartTime + (mPlayTime - nFirstFileStartTime % mPlayTime);
		RecordFileInfo lastRecordFile = lstRecordInfo.get(lstRecordInfo.size()-1);
		long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.endTime);
        if (isPushEvent) {
            mPlayTimes.seekEndTime = ProtocolDefine.getAV_Time(nLastFileEndTime);
        }else {
            mPlayTimes.seekEndTime = ProtocolDefine.getAV_Time(Math.min(nNextHour, nLastFileEndTime));
        }
		List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
		// Records ending by the window end are kept. A record that straddles it is copied field by
		// field with its end cut to the window end.
		for(RecordFileInfo info:lstRecordInfo){
			int cmp = ProtocolDefine.timeCmp(info.endTime , mPlayTimes.seekEndTime);
			if(cmp <= 0){
				nSeekRecordList.add(info);
			}else if(ProtocolDefine.timeCmp(info.startTime, mPlayTimes.seekEndTime) < 0
					&& ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekEndTime) > 0){
				RecordFileInfo infotemp = new RecordFileInfo();
				infotemp.alarm = info.alarm;
				infotemp.bDownloadFinished = info.bDownloadFinished;
				infotemp.HInt = info.HInt;
				infotemp.ImportantRecID = info.ImportantRecID;
				infotemp.nAudioOrVideo = info.nAudioOrVideo;
				infotemp.nCardNo = info.nCardNo;
				infotemp.nDriveNo = info.nDriveNo;
				infotemp.nFileSize = info.nFileSize;
				infotemp.nStartCluster = info.nStartCluster;
				infotemp.RecType = info.RecType;
				infotemp.startTime = info.startTime;
				infotemp.endTime = mPlayTimes.seekEndTime;
				nSeekRecordList.add(infotemp);
			}
		}
		mPlayTimes.seekRecordList = nSeekRecordList;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlayTimes.isPlay = true;
				mPlayButton.setImageResource(R.drawable.playback_pause);
				mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_pause_s);
				updateSeek(mPlayTimes.seekStartTime, mPlayTimes.seekEndTime, mPlayTimes.seekRecordList);
			}
		});
		// Cancels any earlier timer first, so only one PlayPictureTask runs, starting now and
		// repeating every second.
		if (mTimerTask != null) {
			mCurrentIndex = 0;
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		mTimerTask = new PlayPictureTask();
		mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
	}

	/**
	 * The bar maximum is the window length in seconds. Record starts are merged into clip ranges:
	 * a start within 3 seconds of the current clip's end extends it, and any other start opens a
	 * new clip. For example, starts 0, 2, 4 and 20 give clips [0,4] and [20,20]. A null start
	 * clears both bars.
	 */
	private void updateSeek(AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo){
		if(null != startTime){
			long mStartTime = ProtocolDefine.getSeconds(startTime);
			long mEndTime = ProtocolDefine.getSeconds(endTime);
			long maxPro = mEndTime - mStartTime;
			final String sTime = String.format(Locale.US,"%02d:%02d:%02d", startTime.nHour, startTime.nMinute, startTime.nSecond);
			final String eTime = String.format(Locale.US,"%02d:%02d:%02d", endTime.nHour, endTime.nMinute, endTime.nSecond);
			mSeekBar.setMax(maxPro);
			mSeekBarHor.setMax(maxPro);
			ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
			ClipRect lastClip = new ClipRect(0,0);
			clips.add(lastClip);
			for(RecordFileInfo info:lstRecordInfo){
				int start = (int)(ProtocolDefine.getSeconds(info.startTime) - mStartTime);
				if(lastClip.end >= start - 3)
					lastClip.end = start;
				else{
					lastClip = new ClipRect(start, start);
					clips.add(lastClip);
				}
			}
			mSeekBar.setClipRects(clips);
			mSeekBarHor.setClipRects(clips);
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mStartTimeView.setText(sTime);
					mStartTimeViewHor.setText(sTime);
					mEndTimeView.setText(eTime);
					mEndTimeViewHor.setText(eTime);
					mSeekBar.invalidate();
					mSeekBarHor.invalidate();
				}
			});
		}else{
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mSeekBar.clear();
					mSeekBarHor.clear();
					mStartTimeView.setText("00:00:00");
					mStartTimeViewHor.setText("00:00:00");
					mEndTimeView.setText("00:00:00");
					mEndTimeViewHor.setText("00:00:00");
					mSeekBar.invalidate();
					mSeekBarHor.invalidate();
				}
			});
		}
	}
	
	/**
	 * y, popWidth, thumbWidth and location persist between callbacks: the start of a drag measures
	 * them and positions the popup, and later progress changes reuse them to move it.
	 */
	DVRSeekBar.OnDVRSeekBarChangeListener onDVRSeekBarChangeListener = new DVRSeekBar.OnDVRSeekBarChangeListener() {
		int y = 0;
		int popWidth = 0;
		int thumbWidth = 40;
		int[] location = new int[2]; 
		// Turns progress into an absolute time and shows the first record starting at or after it,
		// which also sets the timer's next index. mIsTouchSeekBar is cleared only afterwards, so
		// the timer task skips frames until this is done.
		public void onStopTrackingTouch(DVRSeekBar seekBar) {
			startHideHorMenuThread();
			mPopupWindow.dismiss();
			if(mPlayTimes != null){
				long nPassTime = (long) seekBar.getProgress();
				long nStartTime = ProtocolDefine.getSeconds(mPlayTimes.seekStartTime);
				long nCurTime= nStartTime + nPassTime;
				AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
				int i = 0;
				for(RecordFileInfo info:mPlayTimes.allRecordList){
					int startCmp = ProtocolDefine.timeCmp(info.startTime, curTime);
					if(startCmp >= 0){
						mCurrentIndex = i;
						getPicture(mPlayTimes.allRecordList.get(mCurrentIndex));
						break;
					}
					i++;
				}
			}
			mIsTouchSeekBar = false;
		}
		public void onStartTrackingTouch(DVRSeekBar seekBar,float xPosition,float yPosition) {
			mIsTouchSeekBar = true;
			if(popWidth == 0){
				Drawable d = getResources().getDrawable(R.drawable.playback_time);
				thumbWidth = d.getIntrinsicWidth() / 2;
				Drawable d2 = getResources().getDrawable(R.drawable.playback_slider);
				popWidth = d2.getIntrinsicWidth();
			}
			stopHideHorMenuThread();
			seekBar.getLocationOnScreen(location);
			// The popup x starts at the touch x plus the bar's screen x less half the bubble
			// width, and half of popWidth is added when showing. y places it 26 pixels plus
			// popWidth above the bar.
			int x = (int)xPosition + location[0] - thumbWidth;
			y = (int)location[1] - 26 - popWidth;
			mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, popWidth / 2 + x, y);
			if(mPlayTimes != null){
				long nPassTime = (long) seekBar.getProgress();
				long nStartTime = ProtocolDefine.getSeconds(mPlayTimes.seekStartTime);
				long nCurTime= nStartTime + nPassTime;
				AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
				String msg = String.format(Locale.US,"%02d:%02d:%02d", curTime.nHour, curTime.nMinute, curTime.nSecond);
				mCurrentTimeText.setText(msg);
			}
		}
		public void onProgressChanged(DVRSeekBar seekBar, float xPosition,
				float yPosition) {
			int x = (int)xPosition + location[0] - thumbWidth;
			mPopupWindow.update(popWidth / 2 + x, y, -1, -1);
			if(mPlayTimes != null){
				long nPassTime = (long) seekBar.getProgress();
				long nStartTime = ProtocolDefine.getSeconds(mPlayTimes.seekStartTime);
				long nCurTime= nStartTime + nPassTime;
				AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
				String msg = String.format(Locale.US,"%02d:%02d:%02d", curTime.nHour, curTime.nMinute, curTime.nSecond);
				mCurrentTimeText.setText(msg);
			}
		}
	};
	
	/**
	 * Shared by the portrait and landscape buttons, matched by identity; any click first restarts
	 * the landscape auto-hide.
	 */
	View.OnClickListener onClickLisnter = new View.OnClickListener() {
		public void onClick(View v) {
			resetHideHorMenu();
			if (v == captureView || v == captureViewHor) {
				savePicture(mCurrentIndex);
			}else if(v == mPlayButton || v == mPlayButtonHor) {
				if(mPlayTimes != null && mPlayer != null){
					AV_IN_Pause refInParam = new AV_IN_Pause();
					// bPause takes the current play state, so a playing session is paused and a
					// paused one resumed; isPlay and both icons follow.
					refInParam.bPause = mPlayTimes.isPlay;
					AVNetSDK.AV_PausePlayBack(mPlayer, refInParam, null);
					mPlayTimes.isPlay = !refInParam.bPause;
				    if(!mPlayTimes.isPlay){
				    	mPlayButton.setImageResource(R.drawable.playback_play_s);
				    	mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
				    }else{
				    	mPlayButton.setImageResource(R.drawable.playback_pause);
				    	mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_pause_s);
				    }
				}
			}else if(v == mZoomOut || v == mZoomOutHor){
				// Zoom acts on the selected small window only, and only while a session is open.
				if(mChooseId != 0 && mPlayer != null){
					mGestureView[mChooseId - 1].zoomOut();
				}
			}else if(v == mZoomIn || v == mZoomInHor){
				if(mChooseId != 0 && mPlayer != null){
					mGestureView[mChooseId - 1].zoomIn();
				}
			}else if(v == mCloseBtn || v == mCloseBtnHor){
				if(mCurrentBitmap != null){
					mCurrentBitmap.recycle();
					mCurrentBitmap = null;
				}
				if(mPlayer != null){
					close();
				}
			} else if(v == switchView || v == switchViewHor){
				// Toggles between the large single view and the split view of four.
				mIsFullScreen = !mIsFullScreen;
				resertViewSize(-1);
			}
        }
	};
	
	/**
	 * Runs every second and shows the frame at mCurrentIndex unless playback is paused, seeking or
	 * being dragged. getPicture may block this thread for up to 4 seconds, and fixed-rate
	 * scheduling then runs the missed calls in quick succession.
	 */
	private class PlayPictureTask extends TimerTask {
		public void run() {
			if (mPlayer != null && mPlayTimes.isPlay == true && mIsSeeking == false && mIsTouchSeekBar == false) {
				if (mCurrentIndex < mPlayTimes.allRecordList.size()) {
					RecordFileInfo recordFileInfo = mPlayTimes.allRecordList.get(mCurrentIndex);
					getPicture(recordFileInfo);
				}
			}
		}
	}
	
	/**
	 * A tap on the source image opens the device picker when no session is open, outside
	 * push-event mode. A tap on a small window's frame selects it and restores the previous
	 * window's look, and repeat taps on the selected one do nothing. In landscape every tap also
	 * toggles the menu.
	 */
	private class SmartClick implements View.OnClickListener{
		public void onClick(View v) {
			if (v instanceof ImageView) {
	            if (!isPushEvent && mPlayer == null) {
					openDeviceList();
				}
			}else{
				for(int i = 0;i < WINDOWCOUNT;i++){
					if(v == mGestureLayout[i]){
						if(mChooseId == i + 1){
							continue;
						}else{
							mGestureLayout[i].setBackgroundResource(R.drawable.liveperview_bg5);
							mGestureView[i].setBackgroundResource(R.drawable.liveperview_bg7);
							if(mChooseId != 0){
								mGestureLayout[mChooseId - 1].setBackgroundResource(R.drawable.liveperview_bg2);
								mGestureView[mChooseId - 1].setBackgroundColor(Color.parseColor("#a0a0a0"));
							}
							mChooseId = i + 1;
						}
					}
				}
			}
			if(!mIsPortrait){
				showOrHideHorMenuAtSurfaceClick();
			}
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (v == mGestureView[i] && mChooseId != i+1) {
				mGestureLayout[i].setBackgroundResource(R.drawable.liveperview_bg5);
				if(mChooseId == 0){
					mSourceLayout.setBackgroundResource(R.drawable.liveperview_bg2);
				}else{
					mGestureLayout[mChooseId - 1].setBackgroundResource(R.drawable.liveperview_bg2);
				}
				mChooseId = i + 1;
				break;
			}
		}
		if(!mIsPortrait){
			showOrHideHorMenuAtSurfaceClick();
		}
	}
	
	/**
	 * startTime and endTime bound the whole playback, and seekStartTime and seekEndTime bound the
	 * window the bars show. seekRecordList holds records trimmed to that window, and isPlay
	 * mirrors the pause state.
	 */
	class PlayTime{
		public boolean isPlay = false;
		public AV_Time currentPlayTime;
		public AV_Time startTime;
		public AV_Time endTime;
		public AV_Time seekStartTime;
		public AV_Time seekEndTime;
		public List<RecordFileInfo> seekRecordList;
		public List<RecordFileInfo> allRecordList;
		
		public void clear(){
			currentPlayTime = null;
			startTime = null;
			endTime = null;
			seekStartTime = null;
			seekEndTime = null;
			seekRecordList = null;
			allRecordList = null;
			isPlay = false;
		}
	}	
	
	/**
	 * Window lengths cycled by channgeTimeMode.
	 */
	private enum TimeMode{
		Five,
		Thirty,
		Sixty
	}
	
	/**
	 * Passes the request-in-progress flag only to a PushEventsTabActivity host; other hosts get
	 * nothing.
	 */
	private void setRequest(boolean isRequest){
		if(mActivity instanceof PushEventsTabActivity){
			((PushEventsTabActivity)mActivity).setRequest(isRequest);
		}
	}
}

/*
 * Plays back recorded video from network devices in up to four windows. A channel is picked in a
 * device-list activity. A worker thread then logs into the device, or reuses a login with the same
 * IP and port, checks the channel number and replay permission, and starts time-ranged playback
 * into the selected window's surface. SDK callbacks for position, record files, resolution,
 * disconnects and finish arrive through the listener interfaces and reach the views through
 * mHandler or runOnUiThread. Per-window state lives in parallel arrays indexed by window number,
 * and mCurrentChooseId picks the window that the shared portrait and landscape controls act on.
 * The seek bar shows one 5, 30 or 60 minute span of the recording at a time.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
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
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.eventwatch.PushEventsTabActivity;
import com.mm.android.ui.widget.Configure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the SDK's view, network, player and connection listener interfaces so the SDK can
 * call back into it. MainActivity's exit hook reaches exit() through onExit, which closes every
 * window and logs out of every device.
 */
public class PlayBackActivity extends Fragment implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener,
		ConnectStatusListener, OnGestureListener, MainActivity.OnExitListener {
	/**
	 * Prefix for the name of each playback-opening thread; openPlaybackVideo appends an increasing
	 * counter, so successive threads get distinct names.
	 */
	private static final String THREADNAME = "PlayBackThread_";
	/**
	 * Root of external storage; snapshots are written under its snapshot folder and recordings
	 * under snapshot/video.
	 */
	private static final String SDCARD = Environment.getExternalStorageDirectory().getPath();
	/**
	 * The two recording-indicator images; RECORDREFRESH alternates between them by parity, so the
	 * icon blinks while a window records.
	 */
	private static final int[] mRecordIcon = { R.drawable.liveperview_record, R.drawable.liveperview_record_h };

	/**
	 * Size of every per-window array. changeWindow takes its square root as the grid's column
	 * count, so four gives a 2x2 grid.
	 */
	private static final int WINDOWCOUNT = 4;
	/**
	 * Message codes for mHandler: failed open, successful open, and the once-a-second recording
	 * blink.
	 */
	private static final int PLAYBACKFAILED = 103;
	private static final int PLAYBACKSUCCESS = 104;
	private static final int RECORDREFRESH = 112;

	/**
	 * Layout ids of the four window containers, in the same order as mWindows and the grid
	 * positions that changeWindow assigns.
	 */
	private static final int[] mWindowRes = { R.id.window1, R.id.window2, R.id.window3, R.id.window4 };
	private Activity mActivity;
	private MusicTool mMusicCapture;

	/**
	 * Receives the results of the opening thread and the recording timer, and applies them to that
	 * window's views.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Shows the window's placeholder and error text. After five seconds the text is
			// cleared unless a player has been opened in that window meanwhile.
			case PLAYBACKFAILED:
				int num = msg.getData().getInt("num");
				final int index = num;
				String textName = msg.getData().getString("textName");
				mWindows[num].showSurfaceBack();
				mWindows[num].surfaceText.setText(textName);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mWindows[index].player == null && mWindows[index] != null
								&& mWindows[index].surfaceText != null) {
							mWindows[index].surfaceText.setText("");
						}
					}
				}, 5000);
				break;
			// Hides the placeholder and stores the display name in the text view's tag.
			// setOneFrameMode appends the speed label to that tag, so the name must stay clean
			// there.
			case PLAYBACKSUCCESS:
				num = msg.getData().getInt("num");
				textName = msg.getData().getString("textName");
				mWindows[num].hideSurfaceBack();
				mWindows[num].surfaceText.setText(textName);
				mWindows[num].surfaceText.setTag(textName);
				mPlayButton.setImageResource(R.drawable.playback_pause_s);
				mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_pause_s);
				mPlayStates[num] = true;
				break;
			// recordIndex grows on every tick, and its parity picks the icon: 0 shows the first
			// image, 1 the second, 2 the first again. Once recording has stopped, the first image
			// is forced so the icon does not stay highlighted.
			case RECORDREFRESH:
				num = msg.getData().getInt("num");
				int refreshIndex = mWindows[num].recordIndex++;
				mWindows[num].surfaceRecord.setImageResource(mRecordIcon[refreshIndex % 2]);
				if (!mWindows[num].bRecording) {
					mWindows[num].surfaceRecord.setImageResource(mRecordIcon[0]);
				}
				break;
			default:
				break;
			}
		}

	};

	class preview {
		public AV_HANDLE playBack;
		public AV_HANDLE device;
		public boolean bPlaying = false;
		public int channelNum;
		public int localChannelId;
	}

	/**
	 * One view-and-player holder per window slot; a slot whose player is null is empty.
	 */
	private Window_module[] mWindows = new Window_module[WINDOWCOUNT];
	private ImageView mCloseBtn;
	private ImageView mCameraBtn;
	private ImageView mRecordBtn;
	private ImageView mSoundBtn;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Threads that UIUtility.waitUpdateExit waits on when the fragment exits.
	 */
	private ArrayList<Thread> mUpdateList = new ArrayList<Thread>();
	/**
	 * Devices currently logged in. The opening thread, callbacks and UI code all touch this list,
	 * so every access synchronizes on the list itself. loginDevice reuses an entry with the same
	 * IP and port instead of logging in again.
	 */
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
	/**
	 * Time ranges and record lists for each window; see PlayTime.
	 */
	private PlayTime[] mPlayTimes = new PlayTime[WINDOWCOUNT];
	private LinearLayout mControlLayout;
	private TextView mStartTimeView;
	private TextView mEndTimeView;
	private ImageView mNextView;
	private ImageView mPreView;
	private ImageView mPlayButton;
	private ImageView mSeekFrame;
	private ImageView mSeekFast, mSeekSlow;
	private ImageView mPlayModeView;
	private DVRSeekBar mSeekBar;
	private TextView mCurrentTimeText;
	private PopupWindow mPopupWindow;
	private PopupWindow mDeleteWindow;

	/**
	 * True for a window stepping frame by frame; the play button then shows the play image, and
	 * pressing it leaves frame mode.
	 */
	private boolean[] mBOneFrameMode = new boolean[WINDOWCOUNT];
	private boolean mIsPortrait = true;
	private boolean mIsFullScreen = false;
	/**
	 * True while the user drags a seek bar, so onPlayPos stops moving the bar under the finger;
	 * the seek thread clears it.
	 */
	private boolean mbTrackSeekbar = false;
	private boolean mSoundOn = false;
	/**
	 * Prevents a second device-list activity while one is open; onActivityResult clears it.
	 */
	private boolean mIsOpenDialog = false;
	/**
	 * True while a window plays, false while it is paused; it drives the play or pause image and
	 * the pause toggle.
	 */
	private boolean[] mPlayStates = new boolean[WINDOWCOUNT];
	/**
	 * Set by a long click on a playing window; while set, touch moves drag the window and
	 * releasing over the delete bar closes it.
	 */
	private boolean mIsLongClick = false;
	private RelativeLayout mRootView;
	private AbsoluteLayout mScreenLayout;
	/**
	 * Request code for the device-list activity, checked in onActivityResult.
	 */
	private static final int OPENDEVICE = 101;
	/**
	 * Size of one grid cell. The video canvas is twice this in each direction.
	 */
	private int mSurfaceRootWidth;
	private int mSurfaceRootHeight;

	/**
	 * Close reasons; close() uses them to choose the text prefix shown in the window.
	 */
	private static final int DISCONNECTCLOSE = 108;
	private static final int LOWMEMORYCLOSE = 110;
	private static final int NOTSUPPORTCLOSE = 109;
	private static final int BASECOUNT = 100;
	/**
	 * Quality value passed to AV_SnapPicture for every snapshot, equal to BASECOUNT (100).
	 */
	private static final int IMAGEQUALITY = BASECOUNT;
	/**
	 * Local database holding the devices and channels tables read in loginDevice and written in
	 * updateLocalName.
	 */
	private static final String DATABASENAME = "devicechannel.db";
	private LinearLayout mMenuLayout;

	// 全屏播放，控制面板
	private View playbackHor;
	private ImageView mCameraBtnHor;
	private ImageView mPlayButtonHor;
	private ImageView mPreViewHor;
	private ImageView mNextViewHor;
	private ImageView mSeekFrameHor;
	private ImageView mSeekFastHor;
	private ImageView mSeekSlowHor;
	private ImageView mCloseBtnHor;
	private ImageView mSoundBtnHor;
	private ImageView mRecordBtnHor;
	private DVRSeekBar mSeekBarHor;
	private ImageView mPlayModeViewHor;
	private TextView mStartTimeViewHor;
	private TextView mEndTimeViewHor;
	private RelativeLayout twoMenuHor;
	private RelativeLayout mControlLayoutHor;
	private Animation mHideHorMenuAnimation;
	private Animation mShowHorMenuAnimation;

	private static final String PICTUREPATH = SDCARD + "/snapshot/";

	/**
	 * Seconds since the landscape menu was last shown or touched; HideHorMenuThread hides the menu
	 * when it reaches 5.
	 */
	private int mShowSecond = 0;
	/**
	 * Keeps HideHorMenuThread looping; stopHideHorMenuThread clears it.
	 */
	boolean mbHideHorMenu;

	/**
	 * mCurrentChooseId is the window the controls act on. mPreChooseId is the selection just
	 * before the latest surface click; the single-tap handler passes it when toggling the
	 * landscape menu.
	 */
	private int mCurrentChooseId = 0;
	private int mPreChooseId = 0;

	/**
	 * Counter behind the thread names, pre-incremented, so the first opening thread ends in 1.
	 */
	private int mThreadIndex = 0;
	/**
	 * Length in seconds of the span shown on the seek bar; 3600 matches the default sixty-minute
	 * mode, and channgeTimeMode keeps the two in step.
	 */
	private int mPlayTime = 60 * 60;
	/**
	 * Read from preferences: 0 takes one snapshot per press, 1 takes three and 2 takes five, one
	 * per second, through CaptureTimerTask.
	 */
	private int mCaptureMode = 0;
	/**
	 * Pixels taken off the portrait cell height; getSurfaceSize raises it to 45 on small screens.
	 */
	private int mLowSizeHeight = 25;
	private SQLiteDatabase mDataBase;
	private View mCurrentPlayView;
	private MsgHelper mHelper;

	private static final int NORMALCLOSE = 107;

	private static final int NOTSUPPORTRESOLUTIONCLOSE = 111;

	private Toast mToast;
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	private int mCanvasType = 0; // 0：4窗口，1：画板
	/**
	 * Time of the last accepted record click, used to drop clicks less than a second apart.
	 */
	private long mStartRecordTime = 0;

	/**
	 * True when the host is not MainActivity. This mode disables the close, time-mode and previous
	 * and next controls, opens the bundle from the fragment arguments, starts full screen, and
	 * shows the whole recording as one span.
	 */
	private boolean isPushEvent = false;

	/**
	 * Timer task that posts message code mNo, with the window index under "num", to mHandler each
	 * time it runs; startRecord schedules it every second with RECORDREFRESH.
	 */
	public class FreshTimerTask extends TimerTask {
		private int mNo;
		private int mIndex;

		public FreshTimerTask(int no, int index) {
			mNo = no;
			mIndex = index;
		}

		public void run() {
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = mNo;
			b.putInt("num", this.mIndex);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}

	/**
	 * One listener for both the portrait and the landscape control sets, so each branch accepts
	 * either view. Any click first restarts the landscape menu's auto-hide countdown.
	 */
	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			resetHideHorMenu();
			if (v == mCameraBtn || v == mCameraBtnHor) {
				// In a multi-capture mode, a burst of timed snapshots is started instead of one.
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode, mCurrentChooseId);
				} else {
					snapShot(mCurrentChooseId);
				}
			} else if (v == mPreView || v == mPreViewHor) {
				if (mWindows[mCurrentChooseId].player != null) {
					resetHideHorMenu();
					AV_HANDLE hPlayback = mWindows[mCurrentChooseId].player;
					if (hPlayback != null) {
						AV_IN_Seek inSeek = new AV_IN_Seek();
						// In sixty-minute mode the seek type is 2 here and 1 for next; the other
						// modes use 0.
						if (mTimeMode == TimeMode.Sixty) {
							inSeek.nSeekType = 2;
						} else {
							inSeek.nSeekType = 0;
						}
						// Only runs when the current span starts after the start of the recording;
						// otherwise the user is told this is already the first span.
						if (ProtocolDefine.timeCmp(mPlayTimes[mCurrentChooseId].seekStartTime,
								mPlayTimes[mCurrentChooseId].startTime) > 0) {
							// Candidate span just before the current one. With a span starting at
							// second 7200 and mPlayTime 3600, the first candidate is 3600 to 7200.
							long seekStart = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime)
									- mPlayTime;
							AV_Time seekTime = ProtocolDefine.getAV_Time(seekStart);
							int len = mPlayTimes[mCurrentChooseId].allRecordList.size();
							AV_Time startPos = null;
							long tempSeekStart = seekStart;
							long tempSeekEnd = seekStart + mPlayTime;
							AV_Time tempSeekStartTime = seekTime;
							AV_Time tempSeekEndTime = ProtocolDefine.getAV_Time(tempSeekEnd);
							// Step back one time span at a time until a record lies inside it
							while (ProtocolDefine.timeCmp(tempSeekStartTime,
									mPlayTimes[mCurrentChooseId].startTime) >= 0) {
								// A file covering the candidate's start selects that start. A file
								// starting inside the candidate selects the file's own start. The
								// loop ends once the candidate starts before the recording.
								for (int i = 0; i < len; i++) {
									RecordFileInfo info = mPlayTimes[mCurrentChooseId].allRecordList.get(i);
									int startCmp = ProtocolDefine.timeCmp(info.startTime, tempSeekStartTime);
									int endCmp = ProtocolDefine.timeCmp(info.endTime, tempSeekStartTime);
									int endSeekendCmp = ProtocolDefine.timeCmp(info.startTime, tempSeekEndTime);
									if (startCmp <= 0 && endCmp >= 0) {
										startPos = tempSeekStartTime;
										break;
									}
									if (startCmp >= 0 && endSeekendCmp <= 0) {
										startPos = info.startTime;
										break;
									}
								}
								if (startPos != null) {
									break;
								}
								tempSeekStart -= mPlayTime;
								tempSeekStartTime = ProtocolDefine.getAV_Time(tempSeekStart);
								tempSeekEndTime = ProtocolDefine.getAV_Time(mPlayTime + tempSeekStart);
							}
							// If no candidate matched, the first file starting at or after the
							// first candidate's start is used.
							if (startPos == null) {
								for (int i = 0; i < len; i++) {
									RecordFileInfo info = mPlayTimes[mCurrentChooseId].allRecordList.get(i);
									int startCmp = ProtocolDefine.timeCmp(info.startTime, seekTime);
									if (startCmp >= 0) {
										startPos = info.startTime;
										break;
									}
								}
							}
							long seekTimeEx = ProtocolDefine.getSeconds(startPos);
							// Seeks one second past the chosen position, so a position of 3600
							// becomes 3601.
							startPos = ProtocolDefine.getAV_Time(1 + seekTimeEx);
							inSeek.stuPlayPos = startPos;
							// Playback is marked as running and rendering is re-enabled before the
							// seek, so a paused or frame-stepped window plays from the new
							// position.
							mPlayStates[mCurrentChooseId] = true;
							AVNetSDK.AV_EnableRender(mWindows[mCurrentChooseId].player, true);
							setOneFrameMode(false, mCurrentChooseId);
							int ret = AVNetSDK.AV_SeekPlayBack(hPlayback, inSeek, null);
							// AV_SeekPlayBack returns -1 on failure and 2 when there is nothing
							// earlier. On 0, updateNextOrPre recomputes the span around the new
							// position and redraws the bar.
							switch (ret) {
							case -1:
								showToast(R.string.pb_play_pre_failed);
								break;
							case 0:
								updateNextOrPre(startPos, mCurrentChooseId);
								break;
							case 2:
								showToast(R.string.pb_already_first);
								break;
							default:
								break;
							}
						} else {
							showToast(R.string.pb_already_first);
						}
					}
				}
			} else if (v == mNextView || v == mNextViewHor) {
				if (mWindows[mCurrentChooseId].player != null) {
					resetHideHorMenu();
					AV_HANDLE hPlayback = mWindows[mCurrentChooseId].player;
					if (hPlayback != null) {
						AV_IN_Seek inSeek = new AV_IN_Seek();
						if (mTimeMode == TimeMode.Sixty) {
							inSeek.nSeekType = 1;
						} else {
							inSeek.nSeekType = 0;
						}
						// Only runs while the span ends before the end of the recording. For
						// example, with a span of 10:00-11:00 whose last clip ends at 10:40, and a
						// next file starting at 11:20, playback seeks to 11:20:01.
						if (ProtocolDefine.timeCmp(mPlayTimes[mCurrentChooseId].seekEndTime,
								mPlayTimes[mCurrentChooseId].endTime) < 0) {
							AV_Time seekBarFileEndTime = mPlayTimes[mCurrentChooseId].seekRecordList
									.get(mPlayTimes[mCurrentChooseId].seekRecordList.size() - 1).endTime;
							int len = mPlayTimes[mCurrentChooseId].allRecordList.size();
							AV_Time startPos = null;
							for (int i = 0; i < len; i++) {
								RecordFileInfo info = mPlayTimes[mCurrentChooseId].allRecordList.get(i);
								int startCmp = ProtocolDefine.timeCmp(info.startTime, seekBarFileEndTime);
								int endCmp = ProtocolDefine.timeCmp(info.endTime, seekBarFileEndTime);
								if (startCmp <= 0 && endCmp >= 0) {
									break;
								}
								if (startCmp >= 0) {
									startPos = info.startTime;
									break;
								}
							}
							if (startPos != null) {
								inSeek.stuPlayPos = startPos;
							} else {
								inSeek.stuPlayPos = seekBarFileEndTime;
							}
							// Adds one second to the chosen position, as Previous does.
							long seekTimeEx = ProtocolDefine.getSeconds(inSeek.stuPlayPos);
							inSeek.stuPlayPos = ProtocolDefine.getAV_Time(1 + seekTimeEx);
							mPlayStates[mCurrentChooseId] = true;
							AVNetSDK.AV_EnableRender(mWindows[mCurrentChooseId].player, true);
							setOneFrameMode(false, mCurrentChooseId);
							int ret = AVNetSDK.AV_SeekPlayBack(hPlayback, inSeek, null);
							switch (ret) {
							case -1:
								showToast(R.string.pb_play_next_failed);
								break;
							case 0:
								updateNextOrPre(seekBarFileEndTime, mCurrentChooseId);
								break;
							case 2:
								showToast(R.string.pb_already_last);
								break;
							default:
								break;
							}
						} else {
							showToast(R.string.pb_already_last);
						}
					}
				}
			} else if (v == mPlayButton || v == mPlayButtonHor) {
				if (mWindows[mCurrentChooseId].player != null) {
					resetHideHorMenu();
					if (mBOneFrameMode[mCurrentChooseId]) {
						setOneFrameMode(false, mCurrentChooseId);
					} else if (mWindows[mCurrentChooseId].player != null) {
						AV_IN_Pause refInParam = new AV_IN_Pause();
						// bPause is the current playing state, so a playing window is paused and a
						// paused one resumed. The new state is the inverse, and rendering follows
						// it.
						refInParam.bPause = mPlayStates[mCurrentChooseId];
						AVNetSDK.AV_PausePlayBack(mWindows[mCurrentChooseId].player, refInParam, null);
						mPlayStates[mCurrentChooseId] = !refInParam.bPause;
						AVNetSDK.AV_EnableRender(mWindows[mCurrentChooseId].player, mPlayStates[mCurrentChooseId]);
						if (!mPlayStates[mCurrentChooseId]) {
							mPlayButton.setImageResource(R.drawable.playback_play_s);
							mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
						} else {
							mPlayButton.setImageResource(R.drawable.playback_pause_s);
							mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_pause_s);
						}
					}
				}
			} else if (v == mSeekFrame || v == mSeekFrameHor) {
				if (mWindows[mCurrentChooseId].player != null) {
					AVNetSDK.AV_PlayOneFrame(mWindows[mCurrentChooseId].player);
					setOneFrameMode(true, mCurrentChooseId);
					resetHideHorMenu();
				}
			} else if (v == mSeekFast || v == mSeekFastHor) {
				// Passes 1 to AV_SetPlaySpeed for faster and -1 for slower; setOneFrameMode then
				// reads back the speed to label the window.
				if (mWindows[mCurrentChooseId].player != null) {
					AVNetSDK.AV_SetPlaySpeed(mWindows[mCurrentChooseId].player, 1);
					setOneFrameMode(false, mCurrentChooseId);
					resetHideHorMenu();
				}
			} else if (v == mSeekSlow || v == mSeekSlowHor) {
				if (mWindows[mCurrentChooseId].player != null) {
					AVNetSDK.AV_SetPlaySpeed(mWindows[mCurrentChooseId].player, -1);
					setOneFrameMode(false, mCurrentChooseId);
					resetHideHorMenu();
				}
			} else if (v == mCloseBtn || v == mCloseBtnHor) {
				closeAll();
			} else if (v == mSoundBtn || v == mSoundBtnHor) {
				if (mSoundOn) {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (mWindows[i] != null && mWindows[i].player != null) {
							AVNetSDK.AV_CloseAudio(mWindows[i].player);
						}
					}
					mSoundBtn.setImageResource(R.drawable.liveperview_soundoff_s);
					mSoundBtnHor.setSelected(false);
					mSoundOn = false;
				} else {
					mSoundBtn.setImageResource(R.drawable.liveperview_soundon_s);
					mSoundBtnHor.setSelected(true);
					mSoundOn = true;
					if (mWindows[mCurrentChooseId] != null) {
						AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
					}
				}
			} else if (v == mRecordBtn || v == mRecordBtnHor) {
				if (mWindows[mCurrentChooseId].player != null) {
					// Ignore clicks less than a second apart
					if (mStartRecordTime == 0) {
						mStartRecordTime = System.currentTimeMillis();
					} else {
						long time = System.currentTimeMillis();
						if (time - mStartRecordTime < 1000) {
							return;
						}
						mStartRecordTime = System.currentTimeMillis();
					}
					// The window's own recording flag decides whether this press starts or stops
					// recording.
					boolean record = mWindows[mCurrentChooseId].bRecording;
					if (record) {
						stopRecord(mCurrentChooseId);
					} else {
						startRecord(mCurrentChooseId);
					}
				}
			} else if (v == mPlayModeView || v == mPlayModeViewHor) {
				// Cycles the span length and recomputes each playing window's span.
				channgeTimeMode();
				resetHideHorMenu();
			}
		}
	};

	/**
	 * Shared by both seek bars. It shows a floating time label while dragging and seeks when the
	 * finger lifts. y, popWidth, thumbWidth and location are cached between the three callbacks.
	 */
	DVRSeekBar.OnDVRSeekBarChangeListener onDVRSeekBarChangeListener = new DVRSeekBar.OnDVRSeekBarChangeListener() {
		int y = 0;
		int popWidth = 0;
		int thumbWidth = 40;
		int[] location = new int[2];

		@Override
		public void onStopTrackingTouch(DVRSeekBar seekBar) {
			if (mPlayTimes[mCurrentChooseId].seekStartTime != null && mWindows[mCurrentChooseId].player != null) {
				// Progress is seconds from the span start. A span starting at second 36000 with
				// progress 754 seeks to 36754, that is 10:12:34.
				long nPassTime = (long) seekBar.getProgress();
				long nStartTime = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);
				final long nCurTime = nStartTime + nPassTime;
				// The seek runs on its own thread so the SDK call does not block the UI; only
				// render and frame-mode changes are posted back to the UI thread after a
				// successful seek.
				new Thread() {
					@Override
					public void run() {
						AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
						AV_HANDLE hPlayback = mWindows[mCurrentChooseId].player;
						if (hPlayback != null) {
							AV_IN_Seek inSeek = new AV_IN_Seek();
							inSeek.nSeekType = 0;
							inSeek.stuPlayPos = curTime;
							int ret = AVNetSDK.AV_SeekPlayBack(hPlayback, inSeek, null);
							if (ret == 0) {
								mPlayStates[mCurrentChooseId] = true;
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										AVNetSDK.AV_EnableRender(mWindows[mCurrentChooseId].player, true);
										setOneFrameMode(false, mCurrentChooseId);
									}
								});
							}
							// Cleared after the seek returns, so onPlayPos resumes moving the bar
							// from the new position.
							mbTrackSeekbar = false;
						}

					}

				}.start();
				startHideHorMenuThread();
				mPopupWindow.dismiss();
			}

		}

		@Override
		public void onStartTrackingTouch(DVRSeekBar seekBar, float xPosition, float yPosition) {

			// Ignored for an empty window or before record information has arrived, because there
			// is no span to map progress onto.
			if (mPlayTimes[mCurrentChooseId].seekStartTime != null
					&& mWindows[mCurrentChooseId].player != null) {
				mbTrackSeekbar = true;
				seekBar.getLocationOnScreen(location);
				// Drawable sizes are measured once; popWidth stays 0 until then.
				if (popWidth == 0) {
					Drawable d = getResources().getDrawable(R.drawable.playback_time);
					thumbWidth = d.getIntrinsicWidth() / 2;
					Drawable d2 = getResources().getDrawable(R.drawable.playback_slider);
					popWidth = d2.getIntrinsicWidth();
				}
				// The landscape menu must not auto-hide while a drag is in progress;
				// onStopTrackingTouch restarts the countdown.
				stopHideHorMenuThread();
				seekBar.getLocationOnScreen(location);
				// Places the label above the bar, horizontally at the touch point, less half the
				// thumb image's width.
				int x = (int) xPosition + location[0] - thumbWidth;
				y = location[1] - 26 - popWidth;
				mPopupWindow.showAtLocation(mRootView, Gravity.TOP | Gravity.LEFT, popWidth / 2 + x, y);

			}
		}

		@Override
		public void onProgressChanged(DVRSeekBar seekBar, float xPosition, float yPosition) {
			// Converts progress to a clock time, formatted as HH:MM:SS, and moves the label with
			// the finger; its vertical position stays as set at touch start.
			if (mPlayTimes[mCurrentChooseId].seekStartTime != null
					&& mWindows[mCurrentChooseId].player != null) {
				int x = (int) xPosition + location[0] - thumbWidth;
				long nPassTime = (long) seekBar.getProgress();
				long nStartTime = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);
				long nCurTime = nStartTime + nPassTime;
				AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
				String msg = String.format(Locale.US, "%02d:%02d:%02d", curTime.nHour, curTime.nMinute,
						curTime.nSecond);
				mCurrentTimeText.setText(msg);
				mPopupWindow.update(popWidth / 2 + x, y, -1, -1);
			}
		}
	};

	/**
	 * Most recent playback-opening thread; onDestroy waits for it before tearing down.
	 */
	private Thread mPlayVideoThread;

	/**
	 * Span length shown on the seek bar: 5, 30 or 60 minutes; channgeTimeMode cycles Five, Thirty,
	 * Sixty and back.
	 */
	private enum TimeMode {
		Five, Thirty, Sixty
	};

	/**
	 * Whether the fragment is resumed. The opening thread reads it under mStateFlg to decide
	 * whether a newly opened player should render.
	 */
	private enum ActivityState {
		Pause, Resume
	};

	/**
	 * Lock object guarding mState between lifecycle callbacks and the opening thread.
	 */
	private byte[] mStateFlg = new byte[1];
	private ActivityState mState;
	// 时间栏显示内容
	private TimeMode mTimeMode = TimeMode.Sixty;

	/**
	 * Touch listener on each window surface. It implements drag-to-delete after a long click, and
	 * passes single-pointer events to the gesture detector so taps and double taps are recognised.
	 * clickX and clickY hold the touch-down point relative to the video canvas.
	 */
	private class GestureDetectorClass extends GestureDetector implements OnTouchListener {
		int clickX = 0;
		int clickY = 0;

		public GestureDetectorClass(Context context, OnGestureListener listener) {
			super(context, listener);
		}

		public boolean onTouch(View v, MotionEvent event) {
			int width = mWindows[mCurrentChooseId].surfaceRoot.getWidth();
			int height = mWindows[mCurrentChooseId].surfaceRoot.getHeight();
			if (mWindows[mCurrentChooseId] == null) {
				return true;
			}

			int actionMasked = event.getAction();
			switch (actionMasked & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Remembers where the finger went down so move events can compute an offset.
				clickX = (int) event.getRawX() - mScreenLayout.getLeft();
				clickY = (int) event.getRawY() - mScreenLayout.getTop();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging only happens after a long click. The window is drawn at its grid start
				// plus the finger's offset and brought above the others.
				if (!mIsLongClick) {
					break;
				}
				int dx = (int) (event.getRawX() - mScreenLayout.getLeft() - clickX);
				int dy = (int) (event.getRawY() - mScreenLayout.getTop() - clickY);

				int destX = mWindows[mCurrentChooseId].WindowParam.start.x + dx;
				int destY = mWindows[mCurrentChooseId].WindowParam.start.y + dy;
				mWindows[mCurrentChooseId].surfaceRoot.bringToFront();
				mWindows[mCurrentChooseId].surfaceRoot
						.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, destX, destY));
				// The delete bar is highlighted once the dragged window's centre rises above the
				// bottom of the bar, measured from the canvas top.
				int centerY = mWindows[mCurrentChooseId].WindowParam.center.y + dy;
				if (centerY > (mScreenLayout.getTop() + mDeleteWindow.getContentView().getHeight())) {
					mDeleteWindow.getContentView().setSelected(false);
				} else {
					mDeleteWindow.getContentView().setSelected(true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On release the window snaps back to its grid cell. If the delete bar was
				// highlighted, the window is closed.
				if (mIsLongClick) {
					mWindows[mCurrentChooseId].surfaceRoot
							.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height,
									mWindows[mCurrentChooseId].WindowParam.start.x,
									mWindows[mCurrentChooseId].WindowParam.start.y));
					if (mDeleteWindow.getContentView().isSelected()) {
						close(mCurrentChooseId, NORMALCLOSE);
					}
					mIsLongClick = false;
				}

				// The delete bar is dismissed on every release; its dismiss listener clears the
				// highlight.
				mDeleteWindow.dismiss();
				clickX = 0;
				clickY = 0;
				break;
			default:
				break;
			}
			// Multi-touch events are not passed to the detector and report the touch as unhandled.
			if (event.getPointerCount() > 1) {
				return false;
			}
			return this.onTouchEvent(event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Playback", "ondestroy");
		mActivity = getActivity();
		UIUtility.checkInit(mActivity);
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).setFlagment(this);
		} else {
			isPushEvent = true;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		InitData();
		View view;
		if (mCanvasType == 0) {
			view = inflater.inflate(R.layout.playback, container, false);
		} else {
			view = inflater.inflate(R.layout.playback_canvas, container, false);
		}
		InitUI(view);
		if (isPushEvent) {
			// In push-event mode the playback named in the fragment arguments is opened from a
			// posted runnable, after onCreateView has returned.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Bundle bundle = getArguments();
					if (bundle != null && !bundle.isEmpty()) {
						openPlaybackVideo(bundle, true);
					}
				}
			});

		}
		return view;
	}

	/**
	 * Reuses one Toast so repeated messages replace each other. It is shown on the UI thread,
	 * which lets worker threads and timer tasks call it, and it is skipped while the activity is
	 * finishing.
	 */
	private void showToast(final int resId) {
		if (!mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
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
	 * Creates every control before choosing portrait or landscape, because getHeightScreen and
	 * getWidthScreen toggle all of them.
	 */
	private void InitUI(View view) {
		InitTitle(view);
		InitSurfaceView(view);
		InitMenu(view);
		InitControlPanel(view);
		initLandscapeView(view);
		if (mIsPortrait) {
			getHeightScreen();
		} else {
			getWidthScreen();
		}
	}

	/**
	 * Computes the grid cell from the display. In portrait the cell is half the screen width and
	 * slightly shorter than wide: on a 720x1280 screen it is 360 wide and 335 high. In landscape
	 * it is half of each dimension.
	 */
	private void getSurfaceSize() {
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		Configure.screenDensity = dm.density;
		mIsPortrait = screenWidth <= screenHeight ? true : false;
		// Screens under 480x800, in either orientation, get a larger height reduction.
		if ((screenWidth < 480 && screenHeight < 800) || (screenWidth < 800 && screenHeight < 480)) {
			mLowSizeHeight = 45;
		}
		if (mIsPortrait) {

			mSurfaceRootWidth = screenWidth / 2;
			mSurfaceRootHeight = mSurfaceRootWidth - mLowSizeHeight;
		} else {
			mSurfaceRootHeight = screenHeight / 2;
			mSurfaceRootWidth = screenWidth / 2;
		}
	}

	/**
	 * Opens the local database, loads the shutter sound, and reads capture mode and canvas type
	 * from preferences. It also prepares the landscape menu animations and fills mPlayTimes with
	 * empty holders so callbacks can use them before any playback.
	 */
	private void InitData() {
		mHelper = MsgHelper.instance();
		getSurfaceSize();
		Log.d("Playback", "mActivity：" + mActivity);
		mDataBase = mActivity.openOrCreateDatabase(DATABASENAME, Context.MODE_PRIVATE, null);
		Log.d("Playback", "mDataBase：" + mDataBase);
		mMusicCapture = new MusicTool(mActivity);
		mMusicCapture.SetRes(0, R.raw.capture);
		SharedPreferences settings = mActivity.getSharedPreferences("dss_config", 0);
		mCaptureMode = settings.getInt("captureMode", 0);
		mCanvasType = settings.getInt("canvas", 0);

		mHideHorMenuAnimation = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
				R.anim.slide_top_to_bottom);
		mHideHorMenuAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The hide animation does not set visibility, so the menu is hidden here and the
				// countdown thread stopped once the animation ends.
				if (!mIsPortrait) {
					twoMenuHor.setVisibility(View.GONE);
					stopHideHorMenuThread();
				}
			}
		});
		mShowHorMenuAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_to_top);

		Arrays.fill(mPlayStates, false);
		for (int i = 0; i < 4; i++) {
			PlayTime playTime = new PlayTime();
			this.mPlayTimes[i] = playTime;
		}
	}

	private void InitTitle(View view) {
		mRootView = (RelativeLayout) view.findViewById(R.id.playBackRoot);
	}

	/**
	 * Builds a Window_module for each layout slot and selects window 0. Each surface gets the
	 * gesture listener, click-to-select and long-click-to-drag. The grid is then laid out and the
	 * delete bar created. Push-event mode starts in full screen.
	 */
	private void InitSurfaceView(View view) {
		mScreenLayout = (AbsoluteLayout) view.findViewById(R.id.playBackViewParent);
		for (int i = 0; i < WINDOWCOUNT; i++) {
			RelativeLayout window = (RelativeLayout) view.findViewById(mWindowRes[i]);
			mWindows[i] = new Window_module();
			mWindows[i].surfaceRoot = window;
			mWindows[i].surfaceBack = (RelativeLayout) window.findViewById(R.id.preview_back);
			mWindows[i].surfaceView = (SurfaceView) window.findViewById(R.id.preview_surface);
			mWindows[i].surfaceIcon = (ImageView) window.findViewById(R.id.preview_icon);
			if (isPushEvent) {
				// In push-event mode the add icon is hidden and disabled, so no other channel can
				// be opened.
				mWindows[i].surfaceIcon.setEnabled(false);
				mWindows[i].surfaceIcon.setAlpha(0);
			}
			mWindows[i].surfaceText = (TextView) window.findViewById(R.id.preview_text);
			mWindows[i].surfaceTalk = (ImageView) window.findViewById(R.id.preview_talk);
			mWindows[i].surfaceBottom = (RelativeLayout) window.findViewById(R.id.preview_text_back);
			mWindows[i].surfaceTalk.setVisibility(View.GONE);
			mWindows[i].surfaceRecord = (ImageView) window.findViewById(R.id.preview_record);
			((IPlayView) mWindows[i].surfaceView).init(this);
			if (i == 0) {
				mWindows[i].choose();
				mCurrentChooseId = 0;
			} else {
				mWindows[i].unChoose();
			}
			mWindows[i].surfaceIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Selects the window whose icon was tapped before opening the list, so the
					// chosen channel opens into that window.
					for (int i = 0; i < mWindows.length; i++) {
						if (mWindows[i].surfaceIcon == v) {
							selectSurfaceView(mWindows[i].surfaceView);

						}
					}
					openDeviceList();
				}
			});
			GestureDetectorClass detector = new GestureDetectorClass(mActivity, this);
			DoubleTapListener douListener = new DoubleTapListener();
			detector.setOnDoubleTapListener(douListener);
			mWindows[i].surfaceView.setOnTouchListener(detector);
			mWindows[i].surfaceView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Remembers the clicked view and the selection before it changes, for the
					// single-tap handler.
					mCurrentPlayView = v;
					mPreChooseId = mCurrentChooseId;
					selectSurfaceView(v);
				}
			});
			final int index = i;
			mWindows[i].surfaceView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The landscape menu toggle is checked against the previous selection before
					// the long-pressed window is selected. Only a window with a player can be
					// dragged, and never in push-event mode.
					showOrHideHorMenuAtSurfaceClick(v, mCurrentChooseId);
					selectSurfaceView(v);
					if (mWindows[index].player != null) {
						if (!isPushEvent) {
							mIsLongClick = true;
							mDeleteWindow.showAsDropDown(mScreenLayout, 0, -mScreenLayout.getHeight());
						}
					}
					return true;
				}

			});
		}
		changeWindow(true);
		View deleteView = View.inflate(mActivity, R.layout.preview_delete_window, null);

		// The delete bar spans the screen width; it is shown on long click and highlighted while a
		// window is dragged over it.
		mDeleteWindow = new PopupWindow(deleteView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDeleteWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				mDeleteWindow.getContentView().setSelected(false);
			}
		});
		if (isPushEvent) {
			fullScreen();
		}
	}

	/**
	 * Selects a window. When sound is on, audio moves to it. The shared controls then follow its
	 * state: play image, seek span and progress, and whether the bar can be dragged, which it
	 * cannot while that window records. Clicking the already selected window does nothing.
	 */
	private void selectSurfaceView(View v) {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (v == mWindows[i].surfaceView) {
				if (i != mCurrentChooseId) {
					mWindows[mCurrentChooseId].unChoose();
					if (mSoundOn) {
						for (int j = 0; j < WINDOWCOUNT; j++) {
							if (mWindows[j] != null && mWindows[j].player != null) {
								AVNetSDK.AV_CloseAudio(mWindows[j].player);
							}
						}
						if (mWindows[i] != null && mWindows[i].player != null) {
							AVNetSDK.AV_OpenAudio(mWindows[i].player);
						}

					}
					mWindows[i].choose();
					if (mPlayStates[i]) {
						mPlayButton.setImageResource(R.drawable.playback_pause_s);
						mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_pause_s);
					} else {
						mPlayButton.setImageResource(R.drawable.playback_play_s);
						mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
					}
					mCurrentChooseId = i;
					if (mWindows[mCurrentChooseId].player == null) {
						updateSeek(null, null, null);
					} else {
						updateSeek(mPlayTimes[mCurrentChooseId].seekStartTime,
								mPlayTimes[mCurrentChooseId].seekEndTime,
								mPlayTimes[mCurrentChooseId].seekRecordList);
						long nCurTime = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].currentPlayTime);
						long nStartTime = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);
						// Progress is the current play time minus the span start, in seconds.
						mSeekBar.setProgress((int) (nCurTime - nStartTime));
						mSeekBarHor.setProgress((int) (nCurTime - nStartTime));
						if (!mPlayStates[mCurrentChooseId]) {
							mPlayButton.setImageResource(R.drawable.playback_play_s);
							mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
						} else if (mBOneFrameMode[i]) {
							mPlayButton.setImageResource(R.drawable.playback_play_s);
							mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
						} else {
							mPlayButton.setImageResource(R.drawable.playback_pause_s);
							mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_pause_s);
						}
						if (mWindows[mCurrentChooseId].bRecording) {
							mSeekBar.setCanTouch(false);
							mSeekBarHor.setCanTouch(false);
						} else {
							mSeekBar.setCanTouch(true);
							mSeekBarHor.setCanTouch(true);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Sizes the canvas to two cells each way and places windows on a square grid. With four
	 * windows, sqrt is 2, and each window is one cell at column i%2, row i/2. In full screen, sqrt
	 * is 1 and the selected window fills the canvas at 0,0, while the others are removed. Each
	 * window's start, centre and end points are stored for the drag code.
	 */
	private void changeWindow(final boolean show) {
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				mSurfaceRootWidth * 2, mSurfaceRootHeight * 2);
		mScreenLayout.setLayoutParams(params);
		final int count = mIsFullScreen ? 1 : WINDOWCOUNT;
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int sqrt = (int) Math.sqrt(count);
				int nWindowWidth = (mSurfaceRootWidth * 2 / sqrt);
				int nWindowHeight = (mSurfaceRootHeight * 2 / sqrt);
				if (mIsFullScreen) {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (i == mCurrentChooseId) {
							int x = (0 % sqrt) * nWindowWidth;
							int y = (0 / sqrt) * nWindowHeight;
							Point start = new Point(x, y);
							Point center = new Point(nWindowWidth / 2 + x, nWindowHeight / 2 + y);
							Point end = new Point(x + nWindowWidth, y + nWindowHeight);
							WindowParam nViewchar = new WindowParam(nWindowWidth, nWindowHeight, start, center, end);
							mWindows[mCurrentChooseId].WindowParam = nViewchar;
							mWindows[mCurrentChooseId].width = nWindowWidth;
							mWindows[mCurrentChooseId].height = nWindowHeight;
							if (show) {
								mWindows[mCurrentChooseId].add(x, y);
							}
						} else {
							mWindows[i].remove();
						}
					}
				} else {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (i < count) {
							int x = (i % sqrt) * nWindowWidth;
							int y = (i / sqrt) * nWindowHeight;
							Point start = new Point(x, y);
							Point center = new Point(nWindowWidth / 2 + x, nWindowHeight / 2 + y);
							Point end = new Point(x + nWindowWidth, y + nWindowHeight);
							WindowParam nViewchar = new WindowParam(nWindowWidth, nWindowHeight, start, center, end);
							mWindows[i].WindowParam = nViewchar;
							mWindows[i].width = nWindowWidth;
							mWindows[i].height = nWindowHeight;
							if (show) {
								mWindows[i].add(x, y);
							}
						} else {
							mWindows[i].remove();
						}
					}
				}
			}
		});
	}

	/**
	 * Opens the channel picker, passing the local ids of channels already playing. The request
	 * goes through the parent fragment when there is one. Rendering stops on every player until
	 * onActivityResult restores it.
	 */
	private void openDeviceList() {
		if (!mIsOpenDialog) {
			ArrayList<Integer> openChannelList = new ArrayList<Integer>();
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mWindows[i].player != null) {
					openChannelList.add(mWindows[i].localId);
				}
			}
			Intent i = new Intent();
			i.putIntegerArrayListExtra("openChannels", openChannelList);
			i.setClass(mActivity, PlayBackDeviceListActivity.class);
			if (getParentFragment() == null) {
				startActivityForResult(i, OPENDEVICE);
			} else {
				getParentFragment().startActivityForResult(i, OPENDEVICE);
			}
			mIsOpenDialog = true;
			for (int j = 0; j < WINDOWCOUNT; j++) {
				if (mWindows[j].player != null) {

					AVNetSDK.AV_EnableRender(mWindows[j].player, false);
				}
			}
		}
	}

	/**
	 * Finds the portrait control panel and wires its buttons. It also builds the floating time
	 * label shown above the seek bar while dragging.
	 */
	private void InitControlPanel(View view) {
		mControlLayout = (LinearLayout) view.findViewById(R.id.playBackControl);
		mStartTimeView = (TextView) view.findViewById(R.id.playBackStartTime);
		mEndTimeView = (TextView) view.findViewById(R.id.playBackEndTime);
		mSeekBar = (DVRSeekBar) view.findViewById(R.id.playBackSeekBar);
		mSeekBar.setOnSeekBarChangeListener(onDVRSeekBarChangeListener);
		mCurrentTimeText = new TextView(mActivity.getApplicationContext());
		mCurrentTimeText.setBackgroundResource(R.drawable.playback_time);
		mCurrentTimeText.setGravity(Gravity.CENTER);
		mCurrentTimeText.setPadding(0, 0, 0, 20);
		mCurrentTimeText.setText("00:00:00");
		mCurrentTimeText.setTextColor(0xFFFFFFFF);
		mPopupWindow = new PopupWindow(mCurrentTimeText, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		mPopupWindow.setOutsideTouchable(true);
		mPreView = (ImageView) view.findViewById(R.id.playBackSeekPre);
		mPreView.setOnClickListener(onClickListener);
		mPlayButton = (ImageView) view.findViewById(R.id.playBackPlay);
		mPlayButton.setOnClickListener(onClickListener);
		mNextView = (ImageView) view.findViewById(R.id.playBackSeekNext);
		mNextView.setOnClickListener(onClickListener);

		mSeekFrame = (ImageView) view.findViewById(R.id.playBackframe);
		mSeekFrame.setOnClickListener(onClickListener);
		mSeekFast = (ImageView) view.findViewById(R.id.playBackfast);
		mSeekFast.setOnClickListener(onClickListener);
		mSeekSlow = (ImageView) view.findViewById(R.id.playBackslow);
		mSeekSlow.setOnClickListener(onClickListener);

		mPlayModeView = (ImageView) view.findViewById(R.id.playBackTimemode);
		mPlayModeView.setOnClickListener(onClickListener);
		// Push-event mode disables time mode and previous and next, and dims them to alpha 76 of
		// 255.
		if (isPushEvent) {
			mPlayModeView.setEnabled(false);
			mPlayModeView.setAlpha(76);
			mPreView.setEnabled(false);
			mPreView.setAlpha(76);
			mNextView.setEnabled(false);
			mNextView.setAlpha(76);
		}
	}

	/**
	 * Wires the landscape counterparts of the portrait controls to the same listeners, so both
	 * sets drive one state.
	 */
	private void initLandscapeView(View view) {
		playbackHor = view.findViewById(R.id.playback_hor);
		twoMenuHor = (RelativeLayout) view.findViewById(R.id.playback_twomenu_hor);
		mControlLayoutHor = (RelativeLayout) view.findViewById(R.id.playBackControl_hor);
		mControlLayoutHor = (RelativeLayout) view.findViewById(R.id.playBackControl_hor);

		mCameraBtnHor = (ImageView) view.findViewById(R.id.playback_menucamera_hor);
		mCameraBtnHor.setOnClickListener(onClickListener);
		mPreViewHor = (ImageView) view.findViewById(R.id.playBackSeekPre_hor);
		mPreViewHor.setOnClickListener(onClickListener);
		mNextViewHor = (ImageView) view.findViewById(R.id.playBackSeekNext_hor);
		mNextViewHor.setOnClickListener(onClickListener);
		mPlayButtonHor = (ImageView) view.findViewById(R.id.playBackPlay_hor);
		mPlayButtonHor.setOnClickListener(onClickListener);

		mSeekFrameHor = (ImageView) view.findViewById(R.id.playBackframe_hor);
		mSeekFrameHor.setOnClickListener(onClickListener);
		mSeekFastHor = (ImageView) view.findViewById(R.id.playBackfast_hor);
		mSeekFastHor.setOnClickListener(onClickListener);
		mSeekSlowHor = (ImageView) view.findViewById(R.id.playBackslow_hor);
		mSeekSlowHor.setOnClickListener(onClickListener);

		mCloseBtnHor = (ImageView) view.findViewById(R.id.playback_menuclose_hor);
		mCloseBtnHor.setOnClickListener(onClickListener);
		mSoundBtnHor = (ImageView) view.findViewById(R.id.playback_menusound_hor);
		mSoundBtnHor.setOnClickListener(onClickListener);
		mRecordBtnHor = (ImageView) view.findViewById(R.id.playback_menurecord_hor);
		mRecordBtnHor.setOnClickListener(onClickListener);
		mSeekBarHor = (DVRSeekBar) view.findViewById(R.id.playBackSeekBar_hor);
		mSeekBarHor.setOnSeekBarChangeListener(onDVRSeekBarChangeListener);
		mPlayModeViewHor = (ImageView) view.findViewById(R.id.playBackTimemode_hor);
		mPlayModeViewHor.setOnClickListener(onClickListener);

		mStartTimeViewHor = (TextView) view.findViewById(R.id.playBackStartTime_hor);
		mEndTimeViewHor = (TextView) view.findViewById(R.id.playBackEndTime_hor);
		if (isPushEvent) {
			mCloseBtnHor.setEnabled(false);
			mCloseBtnHor.setAlpha(76);
			mPlayModeViewHor.setEnabled(false);
			mPlayModeViewHor.setAlpha(76);
			mPreViewHor.setEnabled(false);
			mPreViewHor.setAlpha(76);
			mNextViewHor.setEnabled(false);
			mNextViewHor.setAlpha(76);
		}
	}

	/**
	 * Turns frame-by-frame mode on or off for one window. A paused window is also resumed, with
	 * rendering enabled, so the window is playing after any call. The window label becomes the
	 * stored name plus the current speed, so speed 2 turns "Dev - Ch1" into "Dev - Ch1 - 2x".
	 */
	private void setOneFrameMode(boolean frame, int index) {
		mBOneFrameMode[index] = frame;
		AVNetSDK.AV_SetPlayOneFrameMode(mWindows[index].player, frame);
		if (!mPlayStates[index]) {
			AV_IN_Pause refInParam = new AV_IN_Pause();
			refInParam.bPause = mPlayStates[index];
			AVNetSDK.AV_PausePlayBack(mWindows[index].player, refInParam, null);
			mPlayStates[index] = !mPlayStates[index];
			AVNetSDK.AV_EnableRender(mWindows[index].player, mPlayStates[index]);
		}

		if (frame) {
			mPlayButton.setImageResource(R.drawable.playback_play_s);
			mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
		} else {
			mPlayButton.setImageResource(R.drawable.playback_pause_s);
			mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_pause_s);
		}
		int speed = AVNetSDK.AV_getPlaySpeed(mWindows[index].player);
		String text = mWindows[index].surfaceText.getTag() + getSpeedStr(speed);
		mWindows[index].surfaceText.setText(text);
	}

	/**
	 * Labels for the speeds shown: 2 and 4 for faster, -2 and -4 for slower. Any other value gives
	 * an empty label.
	 */
	private String getSpeedStr(int speed) {
		String str = "";
		switch (speed) {
		case -4:
			str = " - 1/4x";
			break;
		case -2:
			str = " - 1/2x";
			break;
		case 2:
			str = " - 2x";
			break;
		case 4:
			str = " - 4x";
			break;
		}
		return str;
	}

	/**
	 * Finds the portrait top menu; close is disabled and dimmed in push-event mode.
	 */
	private void InitMenu(View view) {
		mMenuLayout = (LinearLayout) view.findViewById(R.id.playBackMenu);
		mCloseBtn = (ImageView) view.findViewById(R.id.playback_menuclose);
		mCloseBtn.setOnClickListener(onClickListener);
		if (isPushEvent) {
			mCloseBtn.setEnabled(false);
			mCloseBtn.setAlpha(76);
		}
		mCameraBtn = (ImageView) view.findViewById(R.id.playback_menucamera);
		mCameraBtn.setOnClickListener(onClickListener);
		mRecordBtn = (ImageView) view.findViewById(R.id.playback_menurecord);
		mRecordBtn.setOnClickListener(onClickListener);
		mSoundBtn = (ImageView) view.findViewById(R.id.playback_menusound);
		mSoundBtn.setOnClickListener(onClickListener);
	}

	/**
	 * Recording needs a player that has delivered a frame (bPlaying) and no snapshot burst in
	 * progress. The .dav video and .jpg thumbnail share one timestamp name. Recording starts only
	 * if the thumbnail snapshot succeeds. While recording, the blink timer runs and seeking,
	 * previous and next are disabled.
	 */
	private void startRecord(int index) {
		if (mWindows[index].player != null && mCaptureTimerTask == null && mWindows[index].bPlaying) {
			if (!UIUtility.checkSDCard()) {
				showToast(R.string.common_msg_sdcard_full);
			} else {
				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
				String strFilePath = PICTUREPATH + "video/" + df.format(now);
				String videoName = strFilePath + ".dav";
				String imageName = strFilePath + ".jpg";
				if (snapShot(index, imageName)) {
					Timer timer = new Timer();
					TimerTask timerTask = new FreshTimerTask(RECORDREFRESH, index);
					timer.scheduleAtFixedRate(timerTask, 0, 1000);
					mWindows[index].startRecord(timer, timerTask);

					AV_IN_StartRecord inPara = new AV_IN_StartRecord();
					inPara.filePath = videoName;
					AV_OUT_StartRecord outPara = new AV_OUT_StartRecord();
					AVNetSDK.AV_StartRecord(mWindows[index].player, inPara, outPara);
					mSeekBar.setCanTouch(false);
					mSeekBarHor.setCanTouch(false);
					mPreView.setEnabled(false);
					mPreViewHor.setEnabled(false);
					mNextView.setEnabled(false);
					mNextViewHor.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Re-enables seeking, previous and next whatever the window's state. The SDK recording is
	 * stopped only when the window still has a player.
	 */
	private void stopRecord(int index) {
		mSeekBar.setCanTouch(true);
		mSeekBarHor.setCanTouch(true);
		mPreView.setEnabled(true);
		mPreViewHor.setEnabled(true);
		mNextView.setEnabled(true);
		mNextViewHor.setEnabled(true);
		mWindows[index].stopRecord();
		if (mWindows[index].player != null) {
			AVNetSDK.AV_StopRecord(mWindows[index].player);
		}
	}

	/**
	 * Writes one snapshot to the given path and returns true on success, or shows a storage
	 * message and returns false. It needs a player that has delivered a frame. For a paused
	 * window, rendering is turned off before the snapshot.
	 */
	private boolean snapShot(int index, String strFileName) {
		if (mWindows[index].player != null && mWindows[index].bPlaying) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (!mPlayStates[index]) {
					AVNetSDK.AV_EnableRender(mWindows[index].player, false);
				}
				if (AVNetSDK.AV_SnapPicture(mWindows[index].player, strFileName, IMAGEQUALITY)) {
					return true;
				} else {
					showToast(R.string.common_msg_sdcard_full);
				}
			} else {
				showToast(R.string.common_msg_no_sdcard);
			}
		}
		return false;
	}

	/**
	 * Manual snapshot with a timestamped name; success plays the shutter sound, and failure shows
	 * the message mapped from the play SDK's last error.
	 */
	private void snapShot(int index) {

		if (mWindows[index].player != null && mWindows[index].bPlaying && !mActivity.isFinishing()) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (!mPlayStates[index]) {
					AVNetSDK.AV_EnableRender(mWindows[index].player, false);
				}
				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
				String strFileName = PICTUREPATH + df.format(now) + ".jpg";
				if (AVNetSDK.AV_SnapPicture(mWindows[index].player, strFileName, IMAGEQUALITY)) {
					mMusicCapture.playSound(0, 0);
				} else {
					int res = mHelper.getMsg(AVPlaySDK.getLastError());
					showToast(res);
				}
			} else {
				showToast(R.string.common_msg_no_sdcard);
			}
		}
	}

	/**
	 * Starts a one-per-second snapshot burst. A new burst is refused while mCaptureTimerTask is
	 * set, and the task clears it when the burst ends.
	 */
	private void multiCapture(int mode, int index) {
		if (mWindows[index].player != null && mWindows[index].bPlaying && mCaptureTimerTask == null) {
			mCaptureTimer = new Timer();
			mCaptureTimerTask = new CaptureTimerTask(mode, index);
			mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsPortrait = false;
			mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWidthScreen();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			stopHideHorMenuThread();
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mIsPortrait = true;
			getHeightScreen();
		}
		getSurfaceSize();

		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		}
		changeWindow(true);
		refreshSeekBar();
	}

	/**
	 * Posted so it runs after the orientation change; the bar just shown takes the progress of the
	 * bar just hidden.
	 */
	private void refreshSeekBar() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mIsPortrait) {
					mSeekBar.setProgress(mSeekBarHor.getProgress());
				} else {
					mSeekBarHor.setProgress(mSeekBar.getProgress());
				}
			}
		});
	}

	/**
	 * Landscape: shows the overlay controls, starts the five-second auto-hide and moves an open
	 * delete bar.
	 */
	private void getWidthScreen() {
		playbackHor.setVisibility(View.VISIBLE);
		mMenuLayout.setVisibility(View.GONE);
		mControlLayout.setVisibility(View.GONE);
		mControlLayoutHor.setVisibility(View.VISIBLE);
		twoMenuHor.setVisibility(View.VISIBLE);
		twoMenuHor.startAnimation(mShowHorMenuAnimation);
		startHideHorMenuThread();
		if (mDeleteWindow != null && mDeleteWindow.isShowing()) {
			mDeleteWindow.update(mScreenLayout, 0, -mScreenLayout.getWidth(), -1, LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Portrait: shows the fixed menu and panel, stops auto-hide and places an open delete bar
	 * above the grid.
	 */
	private void getHeightScreen() {
		playbackHor.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.VISIBLE);
		mControlLayout.setVisibility(View.VISIBLE);
		mControlLayoutHor.setVisibility(View.GONE);
		twoMenuHor.setVisibility(View.GONE);
		stopHideHorMenuThread();
		if (mDeleteWindow != null && mDeleteWindow.isShowing()) {
			mDeleteWindow.update(mScreenLayout, 0, -((mSurfaceRootHeight - mLowSizeHeight) * 2), -1,
					LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Landscape only. A visible menu starts hiding when the tapped view belongs to the window at
	 * index; a hidden menu is shown and its countdown restarted.
	 */
	private void showOrHideHorMenuAtSurfaceClick(View v, int index) {
		if (!mIsPortrait) {
			if (twoMenuHor.getVisibility() == View.VISIBLE) {
				if (v == mWindows[index].surfaceView) {
					twoMenuHor.startAnimation(mHideHorMenuAnimation);
				}
			} else {
				twoMenuHor.setVisibility(View.VISIBLE);
				twoMenuHor.startAnimation(mShowHorMenuAnimation);
				startHideHorMenuThread();
			}
		}
	}

	/**
	 * Counts seconds while mbHideHorMenu is set and posts the hide animation when the count
	 * reaches exactly 5. Because the count keeps rising afterwards, the hide is posted once per
	 * reset. The loop ends after stopHideHorMenuThread clears the flag, at the latest one second
	 * later.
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
				if (mShowSecond == 5) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!mIsPortrait) {
								twoMenuHor.startAnimation(mHideHorMenuAnimation);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * At most one countdown thread is started. Calling this again while it runs only restarts the
	 * count.
	 */
	private void startHideHorMenuThread() {
		if (!mIsPortrait) {
			mShowSecond = 0;
			mbHideHorMenu = true;
			if (mHideMenuThread == null) {
				mHideMenuThread = new HideHorMenuThread();
				mHideMenuThread.start();
			}
		}
	}

	/**
	 * Drops the thread reference so a later start creates a new thread; the old one exits after
	 * its current sleep.
	 */
	private void stopHideHorMenuThread() {
		if (!mIsPortrait) {
			mbHideHorMenu = false;
			mShowSecond = 0;
			twoMenuHor.clearAnimation();
			mHideMenuThread = null;
		}
	}

	Thread mHideMenuThread;

	/**
	 * Restarts the auto-hide countdown without stopping the thread.
	 */
	private void resetHideHorMenu() {
		if (!mIsPortrait) {
			mHideHorMenuAnimation.reset();
			mShowSecond = 0;
		}
	}

	@Override
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
		if (nWidth * nHeight <= 1920 * 1080) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mWindows[i].player != null && hHandle == mWindows[i].player) {
					mWindows[i].bPlaying = true;
					mWindows[i].videoWidth = nWidth;
					int surfaceWidth = mWindows[i].surfaceView.getWidth();
					if (((nWidth * 2) / 3) > surfaceWidth) {
						AVNetSDK.AV_EnableImageScale(mWindows[i].player, true);
					} else {
						AVNetSDK.AV_EnableImageScale(mWindows[i].player, false);
					}

					break;
				}
			}
		} else {
			final AV_HANDLE handleTmp = hHandle;
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (mWindows[i] != null && mWindows[i].player == handleTmp) {
							close(i, NOTSUPPORTRESOLUTIONCLOSE);
							break;
						}
					}
				}

			});
		}
	}

	@Override
	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {

	}

	@Override
	public void onFrameLost(AV_HANDLE hHandle) {

	}

	@Override
	public void onNotSupportedEncode(AV_HANDLE hHandle) {

		final AV_HANDLE handleTmp = hHandle;
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (mWindows[i] != null && mWindows[i].player == handleTmp) {
						close(i, NOTSUPPORTCLOSE);
						break;
					}
				}
			}

		});
	}

	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam) {
		final AV_Time time = pPlayPos.curTime;
		if (hPlayBackHandle == null || time == null) {
			return 0;
		}
		int temp = -1;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i] != null && hPlayBackHandle == mWindows[i].player) {
				temp = i;
				break;
			}
		}
		if (temp == -1) {
			return 0;
		}
		final int currtentId = temp;
		if (time == null || mPlayTimes[currtentId] == null || mPlayTimes[currtentId].seekStartTime == null
				|| mPlayTimes[currtentId].seekEndTime == null) {
			return 0;
		}
		int startExt = ProtocolDefine.timeCmp(time, mPlayTimes[currtentId].seekStartTime);
		int endExt = ProtocolDefine.timeCmp(time, mPlayTimes[currtentId].seekEndTime);
		if (startExt >= 0 && endExt <= 0) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mPlayTimes[currtentId].currentPlayTime = time;
						long nCurTime = ProtocolDefine.getSeconds(mPlayTimes[currtentId].currentPlayTime);
						long nStartTime = ProtocolDefine.getSeconds(mPlayTimes[currtentId].seekStartTime);
						if (!mbTrackSeekbar && (currtentId == mCurrentChooseId)) {
							mSeekBar.setProgress((int) (nCurTime - nStartTime));
							mSeekBarHor.setProgress((int) (nCurTime - nStartTime));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			int cmpStart = ProtocolDefine.timeCmp(time, mPlayTimes[currtentId].startTime);
			int cmpEnd = ProtocolDefine.timeCmp(time, mPlayTimes[currtentId].endTime);
			if (cmpStart >= 0 && cmpEnd <= 0) {
				updateNextOrPre(time, currtentId);
			}
		}
		return 0;
	}

	/**
	 * Moves a window's span to the mPlayTime-aligned block that holds time. With mPlayTime 3600
	 * and time 3725 s, the span is 3600 to 7200, clamped to the recording's start and its last
	 * file's end. Files inside the span are kept; a file covering the whole span becomes the span;
	 * files overlapping one edge are cut at that edge. Only the selected window's bar is redrawn.
	 */
	private void updateNextOrPre(AV_Time time, int current) {
		long nFirstFileStartTime = ProtocolDefine.getSeconds(time);
		long nSeekHour = nFirstFileStartTime - (nFirstFileStartTime % mPlayTime);
		long nFirstTime = ProtocolDefine.getSeconds(mPlayTimes[current].startTime);
		mPlayTimes[current].seekStartTime = ProtocolDefine.getAV_Time(Math.max(nSeekHour, nFirstTime));
		// Starts the next block; a time exactly on a boundary, such as 3600, gives 7200 here.
		long nNextHour = nFirstFileStartTime + (mPlayTime - (nFirstFileStartTime % mPlayTime));
		RecordFileInfo lastRecordFile = mPlayTimes[current].allRecordList
				.get(mPlayTimes[current].allRecordList.size() - 1);
		long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.endTime);
		mPlayTimes[current].seekEndTime = ProtocolDefine.getAV_Time(Math.min(nNextHour, nLastFileEndTime));
		List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
		for (RecordFileInfo info : mPlayTimes[current].allRecordList) {
			int startCmp = ProtocolDefine.timeCmp(info.startTime, mPlayTimes[current].seekStartTime);
			int endCmp = ProtocolDefine.timeCmp(info.endTime, mPlayTimes[current].seekEndTime);
			if (startCmp >= 0 && endCmp <= 0) {
				nSeekRecordList.add(info);
			} else if (startCmp <= 0 && endCmp >= 0) {
				RecordFileInfo fileInfo = new RecordFileInfo();
				fileInfo.startTime = mPlayTimes[current].seekStartTime;
				fileInfo.endTime = mPlayTimes[current].seekEndTime;
				nSeekRecordList.add(fileInfo);
			} else if (startCmp <= 0) {
				if (ProtocolDefine.timeCmp(info.endTime, mPlayTimes[current].seekStartTime) > 0
						&& ProtocolDefine.timeCmp(info.endTime, mPlayTimes[current].seekEndTime) < 0) {
					RecordFileInfo fileInfo = new RecordFileInfo();
					fileInfo.startTime = mPlayTimes[current].seekStartTime;
					fileInfo.endTime = info.endTime;
					nSeekRecordList.add(fileInfo);
				}
			} else if (startCmp > 0) {
				if (ProtocolDefine.timeCmp(info.startTime, mPlayTimes[current].seekEndTime) < 0
						&& ProtocolDefine.timeCmp(info.endTime, mPlayTimes[current].seekEndTime) > 0) {
					RecordFileInfo fileInfo = new RecordFileInfo();
					fileInfo.startTime = info.startTime;
					fileInfo.endTime = mPlayTimes[current].seekEndTime;
					nSeekRecordList.add(fileInfo);
				}
			}

		}
		mPlayTimes[current].seekRecordList = nSeekRecordList;
		if (current == mCurrentChooseId) {
			updateSeek(mPlayTimes[current].seekStartTime, mPlayTimes[current].seekEndTime,
					mPlayTimes[current].seekRecordList);
		}
	}

	/**
	 * Joins files that follow each other without a gap into one range: 10:00-10:10 and 10:10-10:20
	 * become 10:00-10:20. Only neighbours in list order are compared, and the output is built from
	 * new objects.
	 */
	private List<RecordFileInfo> mergeRecordInfo(List<RecordFileInfo> lstRecordInfo) {
		List<RecordFileInfo> nlstRecordInfo = new ArrayList<RecordFileInfo>();
		for (RecordFileInfo info : lstRecordInfo) {
			if (nlstRecordInfo.size() == 0) {
				RecordFileInfo fileInfo = new RecordFileInfo();
				fileInfo.startTime = info.startTime;
				fileInfo.endTime = info.endTime;
				nlstRecordInfo.add(fileInfo);
			} else {
				RecordFileInfo lastRI = nlstRecordInfo.get(nlstRecordInfo.size() - 1);
				if (ProtocolDefine.timeCmp(lastRI.endTime, info.startTime) == 0) {
					lastRI.endTime = info.endTime;
				} else {
					RecordFileInfo fileInfo = new RecordFileInfo();
					fileInfo.startTime = info.startTime;
					fileInfo.endTime = info.endTime;
					nlstRecordInfo.add(fileInfo);
				}
			}
		}
		return nlstRecordInfo;
	}

	@Override
	public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime,
			List<RecordFileInfo> inLstRecordInfo) {
		channgeRecordInfo((Integer) outParam, startTime, endTime, inLstRecordInfo, true);
	}

	@Override
	public void playBackFinish(AV_HANDLE hHandle) {
		Log.d("aa", "playback finish");
		// A paused window ignores the finish notification
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i] != null && mWindows[i].player == hHandle && !mPlayStates[i]) {
				return;
			}
		}
		final AV_HANDLE nHandle = hHandle;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int index = -1;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (mWindows[i] != null && mWindows[i].player == nHandle) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					stopRecord(index);
					AV_IN_Seek inSeek = new AV_IN_Seek();
					inSeek.nSeekType = 0;
					inSeek.stuPlayPos = mPlayTimes[index].startTime;
					AVNetSDK.AV_SeekPlayBack(nHandle, inSeek, null);
					mPlayStates[index] = false;
					AV_IN_Pause refInParam = new AV_IN_Pause();
					refInParam.bPause = true;
					AVNetSDK.AV_PausePlayBack(nHandle, refInParam, null);
					AVNetSDK.AV_EnableRender(mWindows[index].player, false);
					mPlayTimes[index].currentPlayTime = mPlayTimes[index].startTime;
					mPlayTimes[index].seekStartTime = mPlayTimes[index].startTime;
					long nFirstFileStartTime = ProtocolDefine.getSeconds(mPlayTimes[index].seekStartTime);
					long nNextHour = nFirstFileStartTime
							+ (mPlayTime - (nFirstFileStartTime % mPlayTime));
					RecordFileInfo lastRecordFile = mPlayTimes[index].allRecordList
							.get(mPlayTimes[index].allRecordList.size() - 1);
					long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.endTime);
					mPlayTimes[index].seekEndTime = ProtocolDefine
							.getAV_Time(Math.min(nNextHour, nLastFileEndTime));
					List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
					for (RecordFileInfo info : mPlayTimes[index].allRecordList) {
						if (ProtocolDefine.timeCmp(info.endTime, mPlayTimes[index].seekEndTime) <= 0) {
							nSeekRecordList.add(info);
						} else {
							if (ProtocolDefine.timeCmp(info.startTime, mPlayTimes[index].seekEndTime) < 0
									&& ProtocolDefine.timeCmp(info.endTime,
											mPlayTimes[index].seekEndTime) > 0) {
								RecordFileInfo fileInfo = new RecordFileInfo();
								fileInfo.startTime = info.startTime;
								fileInfo.endTime = mPlayTimes[index].seekEndTime;
								nSeekRecordList.add(fileInfo);
							}
						}
					}
					mPlayTimes[index].seekRecordList = nSeekRecordList;
					if (index == mCurrentChooseId) {
						mPlayButton.setImageResource(R.drawable.playback_play_s);
						mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
						String sTime = String.format(Locale.US, "%02d:%02d:%02d",
								mPlayTimes[index].seekStartTime.nHour,
								mPlayTimes[index].seekStartTime.nMinute,
								mPlayTimes[index].seekStartTime.nSecond);
						String eTime = String.format(Locale.US, "%02d:%02d:%02d",
								mPlayTimes[index].seekEndTime.nHour, mPlayTimes[index].seekEndTime.nMinute,
								mPlayTimes[index].seekEndTime.nSecond);

						mStartTimeView.setText(sTime);
						mStartTimeViewHor.setText(sTime);
						mCurrentTimeText.setText(sTime);
						mEndTimeView.setText(eTime);
						mEndTimeViewHor.setText(eTime);

						updateSeek(mPlayTimes[mCurrentChooseId].seekStartTime,
								mPlayTimes[mCurrentChooseId].seekEndTime,
								mPlayTimes[mCurrentChooseId].seekRecordList);
						mSeekBar.setProgress(0);
						mSeekBarHor.setProgress(0);
					}
				}
			}
		});
	}

	/**
	 * Cycles the span length 60 to 5 to 30 to 60 minutes, updating both mode images. Each playing
	 * window then gets a new span around its current play time.
	 */
	private void channgeTimeMode() {
		switch (mTimeMode) {
		case Five:
			mTimeMode = TimeMode.Thirty;
			mPlayTime = 30 * 60;
			mPlayModeView.setImageResource(R.drawable.playback_30min);
			mPlayModeViewHor.setImageResource(R.drawable.horizontal_playback_30min_s);
			break;
		case Thirty:
			mPlayTime = 60 * 60;
			mTimeMode = TimeMode.Sixty;
			mPlayModeView.setImageResource(R.drawable.playback_60min);
			mPlayModeViewHor.setImageResource(R.drawable.horizontal_playback_60min_s);
			break;
		case Sixty:
			mPlayTime = 5 * 60;
			mTimeMode = TimeMode.Five;
			mPlayModeView.setImageResource(R.drawable.playback_5min);
			mPlayModeViewHor.setImageResource(R.drawable.horizontal_playback_5min_s);
			break;
		}

		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mPlayTimes[i] != null && mWindows[i] != null && mWindows[i].player != null) {
				updateNextOrPre(mPlayTimes[i].currentPlayTime, i);
			}
		}
	}

	// 更新录像信息
	private void channgeRecordInfo(final int index, final AV_Time startTime, final AV_Time endTime,
			final List<RecordFileInfo> inLstRecordInfo, final boolean update) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<RecordFileInfo> lstRecordInfo = mergeRecordInfo(inLstRecordInfo);
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (i == Integer.valueOf(index)) {
						mPlayTimes[i].startTime = startTime;
						mPlayTimes[i].endTime = endTime;
						mPlayTimes[i].allRecordList = lstRecordInfo;
						mPlayTimes[i].currentPlayTime = startTime;
						mPlayTimes[i].seekStartTime = startTime;
						long nFirstFileStartTime = ProtocolDefine.getSeconds(startTime);
						long nNextHour = nFirstFileStartTime + (mPlayTime - (nFirstFileStartTime % mPlayTime));
						RecordFileInfo lastRecordFile = lstRecordInfo.get(lstRecordInfo.size() - 1);
						long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.endTime);
						if (isPushEvent) {
							mPlayTimes[i].seekEndTime = ProtocolDefine.getAV_Time(nLastFileEndTime);
						} else {

							mPlayTimes[i].seekEndTime = ProtocolDefine.getAV_Time(Math.min(nNextHour, nLastFileEndTime));
						}
						List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
						for (RecordFileInfo info : lstRecordInfo) {
							if (ProtocolDefine.timeCmp(info.endTime, mPlayTimes[i].seekEndTime) <= 0) {
								nSeekRecordList.add(info);
							} else {
								if (ProtocolDefine.timeCmp(info.startTime, mPlayTimes[i].seekEndTime) < 0 &&
										ProtocolDefine.timeCmp(info.endTime, mPlayTimes[index].seekEndTime) > 0) {
									RecordFileInfo fileInfo = new RecordFileInfo();
									fileInfo.startTime = info.startTime;
									fileInfo.endTime = mPlayTimes[i].seekEndTime;
									nSeekRecordList.add(fileInfo);
								}
							}
						}
						mPlayTimes[i].seekRecordList = nSeekRecordList;
						if (i == mCurrentChooseId && update) {
							updateSeek(mPlayTimes[i].seekStartTime, mPlayTimes[i].seekEndTime,
									mPlayTimes[i].seekRecordList);
						}
					}
				}
			}
		});
	}

	/**
	 * Sets bar length to span seconds and converts each file to a clip offset from the span start.
	 * In a 3600 s span starting at 10:00, a file from 10:15 to 10:40 becomes clip 900 to 2400. A
	 * null start clears both bars and resets the labels to 00:00:00.
	 */
	private void updateSeek(AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {

		if (startTime != null) {
			long mStartTime = ProtocolDefine.getSeconds(startTime);
			long mEndTime = ProtocolDefine.getSeconds(endTime);
			long maxPro = mEndTime - mStartTime;
			final String sTime = String.format(Locale.US, "%02d:%02d:%02d", startTime.nHour, startTime.nMinute,
					startTime.nSecond);
			final String eTime = String.format(Locale.US, "%02d:%02d:%02d", endTime.nHour, endTime.nMinute,
					endTime.nSecond);
			mSeekBar.setMax(maxPro);
			mSeekBarHor.setMax(maxPro);

			ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
			for (int i = 0; i < lstRecordInfo.size(); i++) {
				int start = (int) (ProtocolDefine.getSeconds(lstRecordInfo.get(i).startTime) - mStartTime);
				int end = (int) (ProtocolDefine.getSeconds(lstRecordInfo.get(i).endTime) - mStartTime);
				ClipRect cp = new ClipRect(start, end);
				clips.add(cp);
			}
			mSeekBar.setClipRects(clips);
			mSeekBarHor.setClipRects(clips);
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mStartTimeView.setText(sTime);
					mStartTimeViewHor.setText(sTime);
					mEndTimeView.setText(eTime);
					mEndTimeViewHor.setText(eTime);
					mSeekBar.invalidate();
					mSeekBarHor.invalidate();
				}
			});
		} else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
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

	@Override
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam) {
		if (!bOnline) {
			final AV_HANDLE handleTmp = hHandle;
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (mWindows[i] != null && handleTmp == mWindows[i].player) {
							close(i, DISCONNECTCLOSE);
							break;
						}
					}
				}

			});
		}
		return 0;
	}

	@Override
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
		if (nMsgType == 1) {
			final SurfaceView nSurfaceView = nParam1;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (nSurfaceView == mWindows[i].surfaceView) {
							close(i, LOWMEMORYCLOSE);
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * Hides the other windows and stops their rendering, so the selected window fills the canvas.
	 * Scaling is then decided against the full canvas width, which is two cells.
	 */
	private void fullScreen() {
		mIsFullScreen = true;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (i != mCurrentChooseId) {
				mWindows[i].surfaceRoot.setVisibility(View.GONE);
				mWindows[i].surfaceBack.setVisibility(View.GONE);
				mWindows[i].surfaceView.setVisibility(View.GONE);

				if (mWindows[i].player != null) {
					AVNetSDK.AV_EnableRender(mWindows[i].player, false);
				}
			}
		}
		changeWindow(true);

		if (((mWindows[mCurrentChooseId].videoWidth * 2) / 3) > (mSurfaceRootWidth * 2)) {
			AVNetSDK.AV_EnableImageScale(mWindows[mCurrentChooseId].player, true);
		} else {
			AVNetSDK.AV_EnableImageScale(mWindows[mCurrentChooseId].player, false);
		}
	}

	/**
	 * Shows all windows again and resumes rendering on those that are playing. Scaling for the
	 * selected window is then decided against one cell's width.
	 */
	private void simpleScreen() {
		mIsFullScreen = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			mWindows[i].surfaceRoot.setVisibility(View.VISIBLE);
			mWindows[i].surfaceBack.setVisibility(View.VISIBLE);
			mWindows[i].surfaceView.setVisibility(View.VISIBLE);
			changeWindow(true);

			if (mWindows[i].player != null) {
				if (mPlayStates[i]) {
					AVNetSDK.AV_EnableRender(mWindows[i].player, true);
				}
			}
		}

		if (((mWindows[mCurrentChooseId].videoWidth * 2) / 3) > mSurfaceRootWidth) {
			AVNetSDK.AV_EnableImageScale(mWindows[mCurrentChooseId].player, true);
		} else {
			AVNetSDK.AV_EnableImageScale(mWindows[mCurrentChooseId].player, false);
		}
	}

	/**
	 * Empties a window. If it is selected, the shared controls are reset. An error reason is
	 * prefixed to the label and cleared after five seconds unless the window was reopened.
	 * Recording, audio and playback are stopped. The device login is released when no other window
	 * uses it. Exceptions are caught so one failing window does not stop a closeAll loop.
	 */
	private void close(final int index, int type) {
		try {
			if (index == mCurrentChooseId) {
				mSeekBar.clear();
				mSeekBarHor.clear();
				mStartTimeView.setText("00:00:00");
				mStartTimeViewHor.setText("00:00:00");
				mEndTimeView.setText("00:00:00");
				mEndTimeViewHor.setText("00:00:00");
				mPlayButton.setImageResource(R.drawable.playback_play_s);
				mPlayButtonHor.setImageResource(R.drawable.horizontal_playback_play_s);
			}
			String text;
			switch (type) {
			case NORMALCLOSE:
				mWindows[index].surfaceText.setText("");
				break;
			case DISCONNECTCLOSE:
				text = getString(R.string.dev_state_disconnected) + " - "
						+ mWindows[index].surfaceText.getText().toString();
				mWindows[index].surfaceText.setText(text);
				break;
			case LOWMEMORYCLOSE:
				text = getString(R.string.common_msg_low_memory) + " - "
						+ mWindows[index].surfaceText.getText().toString();
				mWindows[index].surfaceText.setText(text);
				break;
			case NOTSUPPORTRESOLUTIONCLOSE:
				text = getString(R.string.player_resolution_not_supportd) + " - "
						+ mWindows[index].surfaceText.getText().toString();
				mWindows[index].surfaceText.setText(text);
				break;
			}
			if (NORMALCLOSE != type) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mWindows[index].player == null && mWindows[index] != null
								&& mWindows[index].surfaceText != null) {
							mWindows[index].surfaceText.setText("");
						}
					}
				}, 5000);
			}
			if (mWindows[index].player != null) {
				boolean record = mWindows[index].bRecording;
				if (record) {
					stopRecord(index);
				}
				AVNetSDK.AV_CloseAudio(mWindows[index].player);
				AVNetSDK.AV_StopPlayBack(mWindows[index].player);
				checkForHasChannel(index, null);
				mPlayTimes[index].clear();
				mPlayStates[index] = false;
			}
			mWindows[index].close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs out a device and removes it from the list when no window with a player uses it. The
	 * open path calls this after a failed open, before any window holds that player.
	 */
	private void checkForHasChannel(AV_HANDLE device) {
		boolean hasChannel = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null && mWindows[i].device == device) {
				hasChannel = true;
				break;
			}
		}
		if (!hasChannel) {
			AVNetSDK.AV_Logout(device);
			synchronized (mDeviceList) {
				mDeviceList.remove(device);
			}
		}
	}

	/**
	 * Same check for a window being closed; its own slot is skipped. The second branch keeps the
	 * login only when the given device equals the window's device, and callers here pass null.
	 */
	private void checkForHasChannel(int index, AV_HANDLE device) {
		AV_HANDLE nDevice = mWindows[index].device;
		boolean hasChannel = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null && i != index && mWindows[i].device == nDevice) {
				hasChannel = true;
				break;
			} else if (i == index && nDevice == device) {
				hasChannel = true;
				break;
			}
		}
		if (!hasChannel) {
			AVNetSDK.AV_Logout(nDevice);
			synchronized (mDeviceList) {
				mDeviceList.remove(nDevice);
			}
		}
	}

	/**
	 * Closes every window with the normal reason, which clears all labels.
	 */
	private void closeAll() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			close(i, NORMALCLOSE);
		}
	}

	/**
	 * Closes all windows, logs out devices still listed, and waits for update threads before the
	 * host exits.
	 */
	private void exit() {
		closeAll();
		synchronized (mDeviceList) {
			for (int i = 0; i < mDeviceList.size(); i++) {
				AVNetSDK.AV_Logout(mDeviceList.get(i));
			}
			mDeviceList.clear();
		}
		UIUtility.waitUpdateExit(mUpdateList, mActivity);
	}

	@Override
	public void onResume() {
		if (!mIsFullScreen) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mWindows[i].player != null) {
					AVNetSDK.AV_EnableRender(mWindows[i].player, true);
				}
			}
		} else {
			if (mWindows[mCurrentChooseId].player != null) {
				AVNetSDK.AV_EnableRender(mWindows[mCurrentChooseId].player, true);
			}
		}
		if (mWindows[mCurrentChooseId].player != null && mSoundOn) {
			AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
		}
		synchronized (mStateFlg) {
			mState = ActivityState.Resume;
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null) {
				AVNetSDK.AV_EnableRender(mWindows[i].player, false);
				if (mSoundOn) {
					if (i == mCurrentChooseId) {
						AVNetSDK.AV_CloseAudio(mWindows[mCurrentChooseId].player);
					}
				}
			}
		}
		synchronized (mStateFlg) {
			mState = ActivityState.Pause;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mPlayVideoThread != null) {
			if (mPlayVideoThread.isAlive()) {
				try {
					mPlayVideoThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		mHandler.removeMessages(PLAYBACKFAILED);
		mHandler.removeMessages(PLAYBACKSUCCESS);
		dismissDialog();
		stopHideHorMenuThread();
		Log.d("Playback", "ondestroy");
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null) {
				boolean record = mWindows[i].bRecording;
				if (record) {
					stopRecord(i);
				}
				AVNetSDK.AV_CloseAudio(mWindows[i].player);
				AVNetSDK.AV_StopPlayBack(mWindows[i].player);
				checkForHasChannel(i, null);
				mWindows[i].player = null;
			}
		}
		if (mCaptureTimerTask != null) {
			mCaptureTimerTask.cancel();
			mCaptureTimerTask = null;
		}
		if (mCaptureTimer != null) {
			mCaptureTimer.cancel();
			mCaptureTimer = null;
		}
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		for (int i = 0; i < WINDOWCOUNT; i++) {
			((IPlayView) mWindows[i].surfaceView).uninit();
		}
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).setFlagment(null);
		}
		Log.d("Playback", "关闭对话框");

		dismissDialog();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Also tells a push-event host that the request has ended. Worker threads call this too.
	 */
	private void dismissDialog() {
		setRequest(false);
		Log.d("Playback", "进入准备关闭1");
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			Log.d("Playback", "真正关闭");
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mIsOpenDialog = false;
		if (mIsFullScreen) {
			if (mWindows[mCurrentChooseId].player != null) {
				AVNetSDK.AV_EnableRender(mWindows[mCurrentChooseId].player, true);
			}
		} else {
			for (int j = 0; j < WINDOWCOUNT; j++) {
				if (mWindows[j].player != null) {
					AVNetSDK.AV_EnableRender(mWindows[j].player, true);
				}
			}
		}

		if (requestCode == OPENDEVICE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();

					if (bundle != null && !bundle.isEmpty()) {
						openPlaybackVideo(bundle, false);
					}
				}
			}
		}
	}

	/**
	 * Shows a blocking progress dialog and opens playback on a worker thread. Every failure path
	 * posts PLAYBACKFAILED with a reason prefixed to "device - channel", releases the device login
	 * and dismisses the dialog. Success posts PLAYBACKSUCCESS.
	 */
	void openPlaybackVideo(Bundle bundle, Boolean isPushEvent) {
		setRequest(true);
		final Bundle nData = bundle;
		mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.common_msg_wait),
				getString(R.string.common_msg_connecting));
		mProgressDialog.setCancelable(false);
		mPlayVideoThread = new Thread(THREADNAME + (++mThreadIndex)) {
			@Override
			public void run() {
				try {
					if (!UIUtility.checkSDCard()) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showToast(R.string.common_msg_sdcard_full);
							}
						});

						dismissDialog();
					} else {
						// Stops whatever the selected window was playing before reusing it.
						if (mWindows[mCurrentChooseId].player != null) {
							AVNetSDK.AV_CloseAudio(mWindows[mCurrentChooseId].player);
							AVNetSDK.AV_StopPlayBack(mWindows[mCurrentChooseId].player);
							checkForHasChannel(mWindows[mCurrentChooseId].device);
							mWindows[mCurrentChooseId].player = null;
						}
						final int localChannelId = nData.getInt("channelId", -1);
						final int channelNum = nData.getInt("channelNum", 0);
						AV_OUT_Login outLoginParam = new AV_OUT_Login();
						// Returns null on failure, leaving the error code in outLoginParam for the
						// message.
						AV_HANDLE device = loginDevice(localChannelId, outLoginParam);
						String textName = nData.getString("deviceName") + " - " + nData.getString("channelName");
						if (device == null) {
							Message m = mHandler.obtainMessage();
							Bundle b = new Bundle();
							m.what = PLAYBACKFAILED;
							b.putInt("num", mCurrentChooseId);
							textName = getString(mHelper.getMsg(outLoginParam.emErrorCode)) + " - " + textName;
							b.putString("textName", textName);
							m.setData(b);
							mHandler.sendMessage(m);
							dismissDialog();
						} else {
							int channelCount = ((CDevice) device).getDevInfo().channelcount;
							// Channel numbers run from 0 to channelcount - 1, so a number equal to
							// the count is rejected.
							if (channelNum >= channelCount) {
								Message msg = new Message();
								msg.what = PLAYBACKFAILED;
								Bundle b = new Bundle();
								b.putInt("num", mCurrentChooseId);
								textName = getString(R.string.push_chn_not_exist) + " - " + textName;
								b.putString("textName", textName);
								msg.setData(b);
								mHandler.sendMessage(msg);
								checkForHasChannel(device);
								dismissDialog();
							} else {
								AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
								inParam.nChanneID = nData.getInt("channelNum", 0);
								inParam.authTpe = AuthType.REPLAY;
								AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
								// A failed query is reported as a login timeout; a completed query
								// without replay permission is reported separately.
								boolean operate = AVNetSDK.AV_QuerryUserInfo(device, inParam, outParam);
								if (!operate) {
									Message m = mHandler.obtainMessage();
									Bundle b = new Bundle();
									m.what = PLAYBACKFAILED;
									b.putInt("num", mCurrentChooseId);

									textName = getString(R.string.login_timeout) + " - " + textName;
									b.putString("textName", textName);
									m.setData(b);
									mHandler.sendMessage(m);
									checkForHasChannel(device);
									dismissDialog();
								} else {
									if (!outParam.bHasPermission) {
										Message m = mHandler.obtainMessage();
										Bundle b = new Bundle();
										m.what = PLAYBACKFAILED;
										b.putInt("num", mCurrentChooseId);

										textName = getString(R.string.common_msg_no_permission) + " - " + textName;
										b.putString("textName", textName);
										m.setData(b);
										mHandler.sendMessage(m);
										checkForHasChannel(device);
										dismissDialog();
									} else {
										// Start and end times come from the bundle and always
										// share one year, month and day.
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
										refInParam.nRecordType = 0;
										// Sub-stream type defaults to 2 when the bundle does not
										// give one.
										refInParam.nSubType = nData.getInt("subType", 2);
										refInParam.playerEventListener = PlayBackActivity.this;
										refInParam.netWorkListener = PlayBackActivity.this;
										refInParam.stuStartTime = new AV_Time(year, month, day, sHour, sMinute,
												sSecond, 0);
										refInParam.stuEndTime = new AV_Time(year, month, day, ehour, eMinute, eSecond,
												0);
										refInParam.playView = (IPlayView) mWindows[mCurrentChooseId].surfaceView;
										// The window index travels as the user parameter, so
										// onRecordInfo knows which window the record list belongs
										// to.
										refInParam.pUserParam = mCurrentChooseId;
										AV_HANDLE player = AVNetSDK.AV_PlayBackByTime(device, refInParam, null);
										if (player == null) {
											int errorID = AVNetSDK.AV_GetLastError();
											Message m = mHandler.obtainMessage();
											Bundle b = new Bundle();
											m.what = PLAYBACKFAILED;
											b.putInt("num", mCurrentChooseId);
											textName = getString(mHelper.getMsg(errorID)) + " - " + textName;
											b.putString("textName", textName);
											m.setData(b);
											mHandler.sendMessage(m);
											dismissDialog();
											checkForHasChannel(device);
										} else {
											mWindows[mCurrentChooseId].open(localChannelId, channelNum, player, device);
											// Reads the lifecycle state under the lock, so a
											// player opened while paused does not render until
											// onResume.
											synchronized (mStateFlg) {
												if (mState == ActivityState.Resume) {
													AVNetSDK.AV_EnableRender(mWindows[mCurrentChooseId].player, true);
												} else {
													AVNetSDK.AV_EnableRender(mWindows[mCurrentChooseId].player, false);
												}
											}
											Message m = mHandler.obtainMessage();
											Bundle b = new Bundle();
											m.what = PLAYBACKSUCCESS;
											b.putInt("num", mCurrentChooseId);
											b.putString("textName", textName);
											m.setData(b);
											mHandler.sendMessage(m);
											dismissDialog();
											if (mSoundOn) {
												if (mWindows[mCurrentChooseId].player != null) {
													AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
												}
											}
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("testpush", "打开录像回放异常");
					dismissDialog();
				}
			}
		};
		mPlayVideoThread.start();

	}

	/**
	 * Tells a PushEventsTabActivity host whether a request is in progress; other hosts are not
	 * notified.
	 */
	private void setRequest(boolean isRequest) {
		if (mActivity instanceof PushEventsTabActivity) {
			((PushEventsTabActivity) mActivity).setRequest(isRequest);
		}
	}

	/**
	 * Finds the device row for a local channel id and returns a logged-in handle. A listed device
	 * with the same IP and port is reused. Otherwise a new login is added to the list, its channel
	 * names are refreshed in the database and its device type stored. Returns null when no row
	 * exists or login fails.
	 */
	private AV_HANDLE loginDevice(int channelId, AV_OUT_Login outLoginParam) {
		int deviceId = -1;
		AV_HANDLE device = null;
		AV_IN_Login inLoginParm = null;
		String getDeviceSQL = "SELECT ip,port,username,password,id,playbackType,devicetype FROM devices WHERE id = (SELECT did FROM channels WHERE id = ?)";
		Cursor cursor = mDataBase.rawQuery(getDeviceSQL, new String[] { String.valueOf(channelId) });
		if (cursor.moveToNext()) {
			inLoginParm = new AV_IN_Login();
			inLoginParm.strDevIP = cursor.getString(0);
			inLoginParm.nDevPort = cursor.getInt(1);
			inLoginParm.strUsername = cursor.getString(2);
			inLoginParm.strPassword = cursor.getString(3);
			inLoginParm.deviceType = cursor.getInt(6);
			inLoginParm.nSpecCap = 0;
			inLoginParm.connStatusListener = this;
			deviceId = cursor.getInt(4);
		}
		cursor.close();
		if (inLoginParm != null) {
			String ip = inLoginParm.strDevIP;
			int port = inLoginParm.nDevPort;
			synchronized (mDeviceList) {
				for (CDevice listedDevice : mDeviceList) {
					device = listedDevice;
					if (ip.equals(listedDevice.getDevIp()) && port == listedDevice.getDevPort()) {
						return device;
					}
				}
			}
			device = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
			if (device != null) {
				synchronized (mDeviceList) {
					mDeviceList.add((CDevice) device);
				}
				final AV_HANDLE nDevice = device;
				final int ndeviceId = deviceId;
				AV_IN_Config inParam = new AV_IN_Config();
				AV_OUT_Config outParam = new AV_OUT_Config();
				inParam.type = E_ConfigType.CHANNEL_NAME;

				boolean bGet = AVNetSDK.AV_GetDeviceConfig(nDevice, inParam, outParam);
				if (bGet) {
					updateLocalName((String[]) outParam.value, ndeviceId);
				}
				DeviceManager.instance().upDateDeviceType(inLoginParm.deviceType, outLoginParam.nDeviceType, deviceId);
			}
		}
		return device;
	}

	/**
	 * Syncs local channel rows with names from the device. Rows numbered at or above the new count
	 * are deleted, existing numbers are renamed and missing ones inserted. With two rows stored
	 * and four names, rows 0 and 1 are updated and 2 and 3 inserted. The device's channel count is
	 * then set to the number of names.
	 */
	private void updateLocalName(String[] channelNames, int deviceId) {
		if (channelNames != null) {
			int len = channelNames.length;
			mDataBase.delete("channels", "did=? and num >=?",
					new String[] { String.valueOf(deviceId), String.valueOf(len) });
			String insertChannelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
			String sql = "UPDATE channels SET name =?  WHERE did = ? AND num = ?";
			String maxSql = "SELECT count(*) FROM channels WHERE did = " + deviceId;
			Cursor c = mDataBase.rawQuery(maxSql, null);
			int preCount = 0;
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
	}

	@Override
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int devPort, Object refUserParam) {
		if (!bOnline) {
			synchronized (mDeviceList) {
				if (mDeviceList.contains(hLoginID)) {
					mDeviceList.remove(hLoginID);
				}
			}
		}
		return 0;
	}

	@Override
	public void onPlayEvent(AV_HANDLE hHandle, PlayEvent event) {
		if (event.SDCardFull) {
			final AV_HANDLE hHandletmp = hHandle;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToast(R.string.common_msg_sdcard_full);
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (hHandletmp == mWindows[i].player) {
							stopRecord(i);
							break;
						}
					}
				}

			});
		}
	}

	/**
	 * Takes snapshots of one window, one per timer run. Mode 1 takes three and mode 2 five. On the
	 * run after the last snapshot, it cancels itself and the timer and clears both fields so a new
	 * burst can start. With any other mode, count stays 0 and the first run cancels without a
	 * snapshot.
	 */
	private class CaptureTimerTask extends TimerTask {
		int index = 0;
		int count = 0;
		int current = 0;

		public CaptureTimerTask(int mode, int index) {
			this.current = index;
			switch (mode) {
			case 1:
				count = 3;
				break;
			case 2:
				count = 5;
				break;
			}
		}

		@Override
		public void run() {
			if (index >= count) {
				index = 0;
				count = 0;
				if (mCaptureTimerTask != null) {
					mCaptureTimerTask.cancel();
					mCaptureTimerTask = null;
				}
				if (mCaptureTimer != null) {
					mCaptureTimer.cancel();
					mCaptureTimer = null;
				}
			} else {
				snapShot(current);
				index++;
			}
		}

	}

	/**
	 * Gesture callbacks other than taps do nothing and report the event as unhandled; taps are
	 * handled by DoubleTapListener.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * A confirmed single tap toggles the landscape menu using the view and selection recorded by
	 * the click listener. A double tap switches between full screen and the grid, except in
	 * push-event mode.
	 */
	private class DoubleTapListener implements OnDoubleTapListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			showOrHideHorMenuAtSurfaceClick(mCurrentPlayView, mPreChooseId);
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!isPushEvent) {
				if (mIsFullScreen) {
					simpleScreen();
				} else {
					fullScreen();
				}
			}
			return false;

		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

	}


	/**
	 * Called by MainActivity when the app exits.
	 */
	@Override
	public void onExit() {
		exit();
	}

	/**
	 * Time state of one window. startTime and endTime bound the requested recording and
	 * allRecordList holds its merged files. seekStartTime, seekEndTime and seekRecordList describe
	 * the span on the seek bar, with files cut to it. currentPlayTime is the last reported
	 * position. close() calls clear() so an empty window holds no stale span.
	 */
	private class PlayTime {
		public AV_Time currentPlayTime;
		public AV_Time startTime;
		public AV_Time endTime;
		public AV_Time seekStartTime;
		public AV_Time seekEndTime;
		public List<RecordFileInfo> seekRecordList;
		public List<RecordFileInfo> allRecordList;

		public void clear() {
			currentPlayTime = null;
			startTime = null;
			endTime = null;
			seekStartTime = null;
			seekEndTime = null;
			seekRecordList = null;
			allRecordList = null;
		}
	}
}

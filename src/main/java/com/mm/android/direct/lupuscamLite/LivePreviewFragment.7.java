package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_OpenDoor;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_OpenDoor;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.RealplayerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewFragment extends Fragment implements IViewListener,IAV_NetWorkListener,IAV_PlayerEventListener,ConnectStatusListener,IPlayerEventListenr,ILoginResultListener,DisconnectEventListener,MainActivity.OnExitListener,IAV_NotifyProcess{

    private static final String PICTUREPATH = Environment
            .getExternalStorageDirectory().getPath() + "/snapshot/";
    private RealplayerManager realplayerManager;
    /**
     * mWindows is indexed by window index, up to 256 entries. mWindowViews is indexed by on-screen
     * view slot, up to 16. getViewIndexBywindowIndex maps a window to its slot.
     */
    private Window_module_new[] mWindows = new Window_module_new[256];
    private Window_widget_module[] mWindowViews = new Window_widget_module[16];
    private MsgHelper mHelper;
    private Activity mActivity;
    private MusicTool mMusicCapture;
    private Animation mAnimation;
    private Timer mCaptureTimer;
    private TimerTask mCaptureTimerTask;
    private View mContralView;
    private ImageView mCurrentMenuView;
    private RelativeLayout mHeightScreenMenu;
    private LinearLayout mHorCloudFunctionyout;
    private ImageView mMenuHorCloud;
    private View mMenuSecondCloud;
    private View mMenuSecondHome;
    private ImageView mMenuTalk;
    private View mRootView;
    private AbsoluteLayout mScreenWallLayout;
    private int mSurfaceRootHeight;
    private int mSurfaceRootWidth;
    private LinearLayout mWidthMenu;
    private ImageView menu_hor_talk;

    private boolean mIsPortrait = true;

    private boolean mIsOpenDialog = false;
    private boolean mIsTalking = false;
    private boolean mSoundOn = false;
    private boolean mIsSnapShoting = false;
    private boolean mIsEptz = false;
    private boolean mHorIsShowSecondMenu = false;
    private boolean mIsPlayback = false;
    private int mCurrentViewId = 0;
    private long mStartRecordTime = 0;
    private int mTalkDeviceId = -1;
    private AlarmPopWindow mAlarmPopwindow;
    private LoginHandleManager loginHandleManager;
    private int mCaptureMode = 0;
    private int mCanvasType = 0;
    private int mPrePlaybackTime = 15;
    private int mFragmentMode = 0;
    /**
     * 窗口的几种模式
     * CLOUDMODE 云台模式
     * ONE：纯播放模式
     * Four：四画面模式
     * nine：九画面模式
     * sixteen：16画面模式
     */
    private enum WindowMode {CLOUDMODE, ONE,Four,Nine,SixTeen,NONE};

    /**
     * 当前窗口的模式
     */
    private WindowMode mCurrentWindowMode = WindowMode.Four;
    private WindowMode mTempWindowMode = WindowMode.NONE;


    private void snapShotFunction() {
        // No new capture starts while a snapshot is in progress. A positive capture mode selects a
        // burst instead of a single shot.
        if (!mIsSnapShoting) {
            if (mCaptureMode > 0) {
                multiCapture(mCaptureMode, getCurrentIndex());
            } else {
                snapShot(getCurrentIndex());
            }
        }

    }

    private void openAudioFunction() {
        if (mSoundOn) {
            closeAudio();
        } else {
            // Audio and talk are exclusive, so opening audio first ends an active talk and resets
            // both talk icons.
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

    private void recordFunction() {
        int index = getCurrentIndex();
        // isRecording is checked by window index, but start and stop receive the view id. That id
        // only picks the record button to flash. The recorded window is always getCurrentIndex().
        if (!mIsSnapShoting && mWindows[index].isPlaySuccess()) {
            boolean isRecording = realplayerManager.isRecording(index);
            if (isRecording) {
                stopRecord(mCurrentViewId);
            } else {
                startRecord(mCurrentViewId);
            }
        }
    }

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
                    // In landscape the popup is twice the surface height wide and centred. For
                    // example, a root 1280 wide with a surface height of 360 gives a width of 720
                    // and x = (1280 - 720) / 2 = 280.
                    width = mSurfaceRootHeight * 2;
                    devideX = (mRootView.getWidth() - width) / 2;
                    devideY = height + mWidthMenu.getHeight();
                }
                v.setSelected(true);
                // The vertical offset is passed negated.
                mAlarmPopwindow.showPopWindow(mRootView, width, height, devideX, -devideY);
                // While this is true, a second popup, the door command and the talk list are all
                // blocked. The dismiss listener clears it.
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

    private SharedPreferences config;
    private View guideCloudLayout;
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
                // In ONE mode the screen already shows a single window, so only the mode flag
                // changes. Other layouts are rebuilt by normalMode.
                if (mCurrentWindowMode == WindowMode.ONE) {
                    mCurrentWindowMode = WindowMode.CLOUDMODE;
                } else {
                    normalMode(WindowMode.CLOUDMODE, true, false);
                }
                v.setSelected(true);
                mCurrentMenuView = (ImageView) v;
                mMenuSecondCloud.setVisibility(View.VISIBLE);
                mMenuSecondCloud.startAnimation(mAnimation);
                // Fragment modes 2 and 3 never show the cloud guide.
                if(mFragmentMode == 3||mFragmentMode==2){
                }else{
                    // The guide shows for as long as "first_cloud" is missing or true.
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

    private void cloudHorFunction(View v) {
        if (v.isSelected()) {
            // Restore the saved layout, then reset it to NONE so the next entry saves afresh.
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
                // Auto-hiding of the landscape menu stays stopped while the cloud panel is
                // visible. clearHorCloudPanel and the alarm dismiss listener restart it.
                stopHideHorMenu();
                mHorCloudFunctionyout.setVisibility(View.VISIBLE);
                mHorCloudFunctionyout.startAnimation(anim);
            }
        }
    }

    private void recordEnterPTZOrEPTZWindowMode() {
        // Only the first entry into PTZ or EPTZ saves the layout. Switching between the two
        // therefore never overwrites the saved mode with CLOUDMODE. NONE means nothing is saved.
        if (mTempWindowMode == WindowMode.NONE) {
            mTempWindowMode = mCurrentWindowMode;
        }
    }

    private void EPTZPortraitFunction(View v) {
        // EPTZ is ignored when the canvas type is 1.
        if (mCanvasType == 1) {
            return;
        }
        if (mWindows[getCurrentIndex()].isPlaySuccess()) {
            // The flag toggles on every press. Leaving EPTZ calls setIdentity on the current
            // window.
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

                // An open cloud panel is closed before entering EPTZ, so only one of the two
                // panels is shown.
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

    private void openDoor(final View v) {
        // The door command runs on a worker thread. The result toast is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The window index is read when the thread runs, not when the button is pressed.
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


    private void clearHorCloudPanel() {
        mMenuHorCloud.setSelected(false);
        Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.menu_slide_left);
        mHorIsShowSecondMenu = false;
        startHideHorMenu();
        mHorCloudFunctionyout.setVisibility(View.GONE);
        mHorCloudFunctionyout.startAnimation(anim);
        // The tag must already hold a Boolean, because a null tag fails when unboxed. It records
        // whether the control view is attached to the screen wall.
        if ((Boolean) mContralView.getTag()) {
            mScreenWallLayout.removeView(mContralView);
            mContralView.setTag(false);
        }
    }


    /**
     * Returns null in three cases: the user query fails, the user lacks replay permission, or
     * AV_PlayBackByTime fails. Each failure sends message 123 with the error text prefixed to
     * textName, releases the device login and reopens the preview. Success sends 122 instead.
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
        long curPlayTime = realplayerManager.getRealPlayer(index).getCurPlayerTime();
        AV_Time endTime = ProtocolDefine.getAV_Time(curPlayTime);
        // Playback covers the mPrePlaybackTime units (15 by default) before the current play
        // position, in the same unit that getCurPlayerTime returns. It ends exactly at the frame
        // being shown.
        AV_Time startTime = ProtocolDefine.getAV_Time(curPlayTime - mPrePlaybackTime);
        AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
        refInParam.nChannelID = getChannelNumByIndex();
        refInParam.nRecordType = 0;
        // Stream type 0 requests sub type 1; any other stream type requests sub type 2.
        refInParam.nSubType = (realplayerManager.getRealPlayer(getCurrentIndex()).getCurrentStreamType() == 0) ? 1 : 2;
        refInParam.playerEventListener = this;
        refInParam.netWorkListener = this;
        refInParam.stuStartTime = startTime;
        refInParam.stuEndTime = endTime;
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
        // This is stored even when player is null, so a failed request clears the window's
        // playback player. Snapshots then fall back to the live stream.
        mWindows[index].setPlaybackPlayer(player);
        return player;
    }

    private void switchToPreview(int index) {
        Log.d("RealplayerManager", "重新打开监视");
        int viewIndex = getViewIndexBywindowIndex(index);
        ArrayList<View> views = new ArrayList<View>();
        startOpenAndGetView(views, viewIndex);
        // startOpenAndGetView must add at least one view. An empty list throws here.
        realplayerManager.playOneChannel(index, views.get(0));
    }

    /**
     * 单张抓图
     *
     * @param index
     */
    private void snapShot(int index) {
        // Skipped while the activity is finishing.
        if (mWindows[index].isPlaySuccess() && mWindows[index].isPlaying() && !mActivity.isFinishing()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final Date now = new Date();
                final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                // Snapshots taken within the same second map to the same file name.
                String strFileName = PICTUREPATH + df.format(now) + ".jpg";
                AV_HANDLE playBackPlayer = mWindows[index].getPlaybackPlayer();
                // While a window plays back, the snapshot comes from the playback handle rather
                // than the live player.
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
     * Returns true only when the snapshot is written. It shows a toast for a full or missing card,
     * and does nothing if the window is not playing.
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
        if (mWindows[index] != null && mWindows[index].isPlaying()) {
            // A non-null task means a burst is already scheduled, so further presses add no second
            // timer. The first shot fires at once, then one per second.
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
                    // The name is a 14-digit timestamp to the second. Two recordings started in
                    // the same second get the same name.
                    String strFilePath = PICTUREPATH + "video/" + df.format(now);
                    String videoName = strFilePath + ".dav";
                    String imageName = strFilePath + ".jpg";

                    // Recording starts only if the thumbnail snapshot succeeds. The .jpg and .dav
                    // files share one base name.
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
        long curTime = System.currentTimeMillis();
        // Presses within 1000 ms of the start are ignored and the recording keeps running. For
        // example, a stop at 600 ms does nothing, while one at 1000 ms stops it.
        if (curTime - mStartRecordTime >= 1000) {
            mWindowViews[index].stopFlashRecordBtn();
            realplayerManager.stopRecord(getCurrentIndex());
        }
    }

    /**
     * 打开设备状态和设备对讲设备列表
     */
    private void openTalkList() {
        if (!mIsOpenDialog) {
            Intent i = new Intent();
            i.putExtra("talkId", mTalkDeviceId);
            i.setClass(mActivity, DeviceTalkActivity.class);
            startActivityForResult(i, 110);
            mIsOpenDialog = true;
            int startIndex = getStartIndex();
            // Rendering pauses for every played window visible in the current layout while the
            // talk list (request code 110) is open.
            for (int j = startIndex; j < (getShowWindowCount(mCurrentWindowMode) + startIndex); j++) {
                if (mWindows[j].isPlaySuccess()) {
                    realplayerManager.enableRender(j, false);
                }
            }
        }
    }
}

package com.mm.android.direct.lupuscamLite;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.RealplayerManager;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewFragment extends Fragment implements IViewListener,
        IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener,
        IPlayerEventListenr, ILoginResultListener, DisconnectEventListener ,MainActivity.OnExitListener,
        IAV_NotifyProcess {

    private enum WindowMode{CLOUDMODE,ONE,Four,Nine,SixTeen, NONE}

    private RealplayerManager realplayerManager;
    private Window_module_new[] mWindows = new Window_module_new[256];
    
    private Timer mFlingTimer = null;
    private TimerTask mFlingTimerTask = null;
    private boolean mIsFavMode = false;
    private boolean mIsEptz = false;
    private boolean mIsPlayback = false;
    private int mPTZStep = 5;
    private long mStartFlingTime = 0;
    private long mEndFlingTime = 0;

    private int mCurrentPage = 0;
    private int mTotalPages = 1;
    private int mFragmentMode = 0;
    private WindowMode mCurrentWindowMode = WindowMode.Four;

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
            if (mIsEptz)
                return false;
            // PTZ by swipe applies only in CLOUDMODE, with the current window playing and the
            // listener created with type 102. Every other case falls through to page switching.
            if (mCurrentWindowMode == WindowMode.CLOUDMODE && mWindows[getCurrentIndex()].isPlaySuccess() && mType == 102) {
                mEndFlingTime = System.currentTimeMillis();

                // 时间间隔判断
                if (mEndFlingTime - mStartFlingTime < 600) {
                    // The start time is reset even when a fling is dropped, so each fling restarts
                    // the 600 ms window. With flings at 0, 500 and 1000 ms, the last two are both
                    // ignored.
                    mStartFlingTime = System.currentTimeMillis();
                    return false;
                }
                mStartFlingTime = System.currentTimeMillis();
                // Straight moves leave nParam1 at 0 and put the step in nParam2. The diagonal
                // branches below also set nParam1 to the step.
                final AV_IN_PTZ pInParam = new AV_IN_PTZ();
                pInParam.nChannelID = getChannelNumByIndex();
                pInParam.nParam1 = 0;
                pInParam.nParam2 = mPTZStep;
                pInParam.nParam3 = 0;
                pInParam.bStop = false;
                AV_OUT_PTZ outParam = new AV_OUT_PTZ();
                // A straight fling needs more than 40 px of travel and more than 100 px/s on its
                // axis, and less than 70 px of drift on the other axis. The straight tests run
                // first, so the diagonal branches are only reached once these fail.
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
                // Returning false leaves the fling unconsumed in PTZ mode.
                return false;
            } else {
                int totalChannels = realplayerManager.getWindowsNum();
                // 显示下一页
                if (e1.getX() - e2.getX() > 40 && Math.abs(velocityX) > 100) {
                    // Paging is disabled in fragment modes 2 and 3 and during playback.
                    if (mFragmentMode == 3 || mFragmentMode == 2) {
                        return false;
                    }

                    // mCurrentPage stays within 0 to mTotalPages - 1.
                    if (mCurrentPage >= mTotalPages -1) {
                        return false;
                    }
                    if (mIsPlayback) {
                        return false;
                    }
                    // The page being left is closed before the index changes.
                    closePrePager();
                    mCurrentPage++;
                    setPageTips();
                    surfaceClickOfClearFlashLight();
                    // A Timer cannot schedule again once cancelled, and a TimerTask runs only
                    // once. The null/cancel pairs here and the re-creation below always leave a
                    // fresh Timer and a fresh task for the new page. Any open still pending from
                    // an earlier fling is cancelled.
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

                    // The channels open 1 s after the last fling, so a quick run of flings opens
                    // only the page it ends on.
                    mFlingTimer.schedule(mFlingTimerTask, 1000);
                    // The fling is consumed only in favourites mode.
                    return (mIsFavMode);
                }
                // 显示上一页
                else if (e2.getX() - e1.getX() > 40 && Math.abs(velocityX) > 100) {
                    if (mFragmentMode == 3 || mFragmentMode == 2) {
                        return false;
                    }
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

    /**
     * Opens the channels of one page on the Timer's background thread, not the UI thread.
     */
    private class FlingOpenChannels extends TimerTask {
        private ArrayList<View> views;
        private WindowMode windowMode = WindowMode.Four;
        private int playPage = 0;
        /**
         * The views, window mode and page are captured here. Page changes made after scheduling do
         * not alter which page this task opens.
         */
        public FlingOpenChannels(ArrayList<View> views, WindowMode windowMode, int playPage) {
            this.views = views;
            this.windowMode = windowMode;
            this.playPage = playPage;
        }

        @Override
        public void run() {
            // The fields are cleared before playing, so the next fling builds a new Timer and
            // task. Cancelling the Timer from inside its own task lets this run finish and then
            // ends the Timer thread.
            if (mFlingTimerTask != null) {
                mFlingTimerTask.cancel();
                mFlingTimerTask = null;
            }
            if (mFlingTimer != null) {
                mFlingTimer.cancel();
                mFlingTimer = null;
            }
            RealplayerManager.instance().startPlayPage(getShowWindowCount(windowMode), playPage, this.views);
        }
    }
}

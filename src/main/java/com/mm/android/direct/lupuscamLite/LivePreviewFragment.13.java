package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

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

public class LivePreviewFragment extends Fragment implements IViewListener, IAV_NetWorkListener,IAV_PlayerEventListener,ConnectStatusListener,IPlayerEventListenr,ILoginResultListener,DisconnectEventListener,MainActivity.OnExitListener, IAV_NotifyProcess {

    /**
     * Indexed by getCurrentIndex(), while mWindowViews is indexed by mCurrentViewId.
     */
    private Window_module_new[] 			mWindows				= new Window_module_new[256];
    private Window_widget_module[] 		mWindowViews		= new Window_widget_module[16];
    private Activity 						mActivity;
    private RealplayerManager 				realplayerManager;
    private ImageView 						mCurrentMenuView, mMenuCloud,
            mMenuHorCloud;
    private PopupWindow 					mDeleteWindow;
    private int 							mPreviewParentWidth, mPreviewParentHeight;
    private AbsoluteLayout 					mScreenWallLayout;
    private View 							mMenuSecondCloud, mContralView;
    private LinearLayout 					mHorCloudFunctionyout;
    private Animation 						mAnimation;


    private boolean							mIsPortrait				= true;
    private boolean							mIsFavMode				= false;
    private boolean							mIsLongClick			= false;
    private boolean							mIsEptz					= false;
    private boolean							mHorIsShowSecondMenu	= false;
    private boolean                         mIsPlayback             = false;

    private int 							mCurrentViewId 			= 0;

    /**
     * Sent as nParam2 with every pinch PTZ command.
     */
    private int 							mPTZStep 				= 5;

    private long							mStartFlingTime			= 0;

    private int                             mFragmentMode           = 0;

    private WindowMode                      mCurrentWindowMode      = WindowMode.Four;

    private WindowMode						mPreWindowMode						= WindowMode.Four;

    private WindowMode                      mTempWindowMode         = WindowMode.NONE;
    private class mDoubleTapListener implements
            GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap is ignored in favourite mode, for an index past the 256 windows, in
            // fragment modes 2 and 3, and during playback. It always returns false.
            if (mIsFavMode
                    || getCurrentIndex() >= 256
                    || mFragmentMode == 3 || mFragmentMode == 2 || mIsPlayback) {
                return false;
            }
            // Toggles layout: a single window goes back to the previous layout, and any other
            // layout switches to one window.
            if (isOneWindow()) {
                // Returning to cloud mode also reopens the cloud menu matching the current
                // orientation.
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
                    // Leaving cloud mode clears the stored temporary mode.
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
     * Handles touches on the preview. It covers digital zoom and pan, pinch-driven PTZ, and
     * long-press window dragging onto the delete area.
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

        /**
         * Digital zoom is held between 1x and 3x once a gesture ends.
         */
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
            // Masking drops the pointer index, so second-finger down and up events match the
            // POINTER cases.
            int type = event.getAction() & MotionEvent.ACTION_MASK;
            // The view size is read before the switch, so a dragged window keeps its size.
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

            // Zoom and PTZ gestures apply only in cloud mode while the current window is playing.
            // Otherwise touches move or delete windows.
            if (mCurrentWindowMode == WindowMode.CLOUDMODE && mWindows[getCurrentIndex()].isPlaySuccess()) {
                if (mIsEptz) {
                    switch (type) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // One finger drags and a second finger switches to zoom. The starting
                            // scale is captured on every down, so each pinch multiplies from the
                            // scale it found.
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
                            if (mode == ZOOM) {
                                float curScale = realplayerManager
                                        .getScale(getCurrentIndex());
                                // Zoom levels left out of the 1..3 range on release are corrected
                                // here. Below 1 resets the transform; above 3 is scaled back down
                                // to exactly 3.
                                if (curScale < SCALE_MIN) {
                                    realplayerManager.setIdentity(getCurrentIndex());
                                }

                                if (curScale > SCALE_MAX) {
                                    float tScale = SCALE_MAX / curScale;
                                    realplayerManager.scale(getCurrentIndex(),
                                            tScale);
                                }
                                // The ratio base must start at 1 again, because the next pinch
                                // measures its ratio from its own start spacing.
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
                            // Bounds check in normalised units: the view spans -1..1 on both axes,
                            // and the scaled image spans translate ± scale, with y pointing up.
                            // For example, at scale 2 with translateX 1.5, left = -0.5 > -1, so
                            // ptX = -1 - (-0.5) = -0.5, which puts the left edge back on -1.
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
                            realplayerManager.translate(mCurrentViewId, ptX,
                                    ptY);
                            realplayerManager.stopEPTZ(getCurrentIndex());
                            mode = NONE;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (mode == DRAG) {
                                // At scale 1 the image already fills the view, so there is nothing
                                // to pan. The event is also not passed to the gesture detector.
                                if (realplayerManager.getScale(getCurrentIndex()) == 1) {
                                    return false;
                                }
                                // Converts pixels to normalised units, where the full parent width
                                // equals 2. A 250 px drag on a 1000 px parent gives dX = 0.5. Y is
                                // negated because screen y grows downward while the image y grows
                                // upward.
                                float dX = 2 * (event.getRawX () - preX) / mPreviewParentWidth;
                                float dY = 2 * -(event.getRawY () - preY) / mPreviewParentHeight;
                                realplayerManager.translate(mCurrentViewId, dX, dY);
                                preX = event.getRawX ();
                                preY = event.getRawY ();
                            } else if (mode == ZOOM) {
                                curScale = realplayerManager
                                        .getScale(getCurrentIndex());
                                zoomEnddis = spacing(event);
                                // mCurrentScale is the finger-spacing ratio since the gesture
                                // started. scale() takes a factor relative to the current scale,
                                // so only the change since the last move is applied. With spacing
                                // 100, then 150, then 200: tScale is 1.5, then 2.0 / 1.5 ≈ 1.33,
                                // which adds up to 2.0.
                                float mCurrentScale = (float) zoomEnddis
                                        / zoomStartdis;
                                float newScale = startZoomScale * mCurrentScale;
                                float tScale = 0.0f;
                                // Past either limit, the factor is chosen so the result lands
                                // exactly on the limit. For example, at curScale 2.5, tScale = 3 /
                                // 2.5 = 1.2.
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
                    // In PTZ mode a single finger only feeds the gesture detector; only
                    // multi-finger pinches send commands.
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
                            // Both spacings must be positive before the distance is compared.
                            if (!(startLength > 0 && endLength > 0)) { break;}

                            // fling zoom-out
                            if (startLength - endLength > 100)
                            {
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

                                // The stop command repeats the same type and step with bStop set,
                                // so the motion lasts about 200 ms. Channel and login handle are
                                // looked up again when it runs, so they follow whichever window is
                                // current at that moment.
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
                    // Multi-touch events are consumed here and never reach the gesture detector.
                    return event.getPointerCount() <= 1 ? onTouchEvent(event) : false;
                }
            } else {
                // Window dragging needs a player item for the current index.
                if (realplayerManager.getPlayerItem(getCurrentIndex()) != null) {
                    switch (type) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // drag the long-pressed window; mark delete when moved into the delete area
                            if (mIsLongClick) {
                                // Finger displacement since the down event. Both points are
                                // relative to the screen wall, so the layout offset cancels out.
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
                                // The window is marked for deletion once its moved centre reaches
                                // the band at the top of the screen wall that is as tall as the
                                // delete popup.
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
                                // On release the view always goes back to its start position. The
                                // window is closed only if the delete area was selected when the
                                // finger lifted.
                                ScaleViewParams = new AbsoluteLayout.LayoutParams(
                                        ScaleViewWidth,
                                        ScaleViewHeight,
                                        mWindowViews[mCurrentViewId].WindowParam.start.x,
                                        mWindowViews[mCurrentViewId].WindowParam.start.y);
                                mWindowViews[mCurrentViewId].surfaceRoot.setLayoutParams(ScaleViewParams);// restore position
                                if (mDeleteWindow.getContentView().isSelected()) {
                                    closeOneWindow(getCurrentIndex(),
                                            111);
                                } else {
                                    mWindowViews[mCurrentViewId].hideSurfaceBack();// restore color;
                                }

                                mIsLongClick = false;
                            }
                            // The control view's tag must hold a Boolean before touches arrive;
                            // the unboxing here needs it.
                            if ((Boolean) mContralView.getTag()) {// reappear PTZ control board;
                                mContralView.bringToFront();
                            }
                            // The delete popup is dismissed on every up or cancel, even without a
                            // long click.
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

    private enum WindowMode {

        CLOUDMODE,
        ONE,
        Four,
        Nine,
        SixTeen,
        NONE
    }
}

package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mm.android.avnetsdk.module.playback.CPlayBack;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.direct.db.Group;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.RealplayerManager;
import java.util.HashMap;

public class LivePreviewFragment  extends Fragment implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener, 
ConnectStatusListener, IPlayerEventListenr, ILoginResultListener, DisconnectEventListener, MainActivity.OnExitListener, IAV_NotifyProcess{

	private final static int[] mWindowRes = new int[] {R.id.window1, R.id.window2, R.id.window3, R.id.window4,
			R.id.window5, R.id.window6, R.id.window7, R.id.window8, R.id.window9, R.id.window10, R.id.window11,
			R.id.window12, R.id.window13, R.id.window14, R.id.window15, R.id.window16};
	/**
	 * Holds 256 channel slots but only 16 views. getCurrentIndex maps a view position to a slot,
	 * and any slot index of 256 or more is rejected by the click handlers.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256]; 
	private Window_widget_module[] mWindowViews = new Window_widget_module[16];
	private boolean mIsPortrait = true;
	private boolean mIsFavMode = false;
	private boolean mSoundOn = false;
	private boolean mIsLongClick = false;
	private boolean mIsPlayback = false;
	private int mCurrentViewId = 0;
	private int mCanvasType = 0;
	private int mFragmentMode = 0;
	private Activity mActivity; 
	private RelativeLayout mWidthScreenMenu;
	private LinearLayout mHorCloudFunctionyout;
	private ImageView mMenuFlashLight;
	private View mMenuSecondHome;
	private ViewStub mPreviewContent;
	private AbsoluteLayout mScreenWallLayout;
	private ImageView mFlingView;
	private Group mCurGroup;
	private PopupWindow mPopupWindow;
	private PopupWindow mDeleteWindow;
	private Animation mHideHorMenuAnimation;
	private Animation mAnimation;
	private RealplayerManager realplayerManager;
	private HashMap<Integer,Integer> mFavSelectMap = new HashMap<Integer, Integer>();
	private LinearLayout mFavSelectAll;
	private int mPreviewParentWidth;
	private int mPreviewParentHeight;
	private WindowMode mCurrentWindowMode = WindowMode.Four;
	private View mContralView;
	private ImageView mCurrentMenuView;

	private enum MenuMode{
		NORMAL,PLAYBACK_WINDOW,PLAYBACK_OTHER_WINDOW,PUSH_WINDOW
	}

	private enum WindowMode{
		CLOUDMODE,ONE,Four,Nine,SixTeen,NONE
	}

	/**
	 * Toggles the favourite mark of view i and tracks it in mFavSelectMap by slot index. Views
	 * whose slot has no player item are ignored.
	 */
	private void surfaceClickOfFav(int i){
		stopHideHorMenu();
		if(null != realplayerManager.getPlayerItem(getCurrentIndex(i))){
			if(mWindowViews[i].surfaceFav.isSelected()){
				mWindowViews[i].surfaceFav.setSelected(false);
				mFavSelectMap.remove(getCurrentIndex(i));
			}else{
				// Caps the group's saved channels plus the newly selected ones at 256. For
				// example, 250 saved and 6 selected blocks a seventh selection.
				if((mCurGroup.getChannelMap().size() + mFavSelectMap.size()) >= 256){
					showToast(R.string.fav_save_max_camera);
					return;
				}
				mWindowViews[i].surfaceFav.setSelected(true);
				mFavSelectMap.put(getCurrentIndex(i), 0);
			}
			// "Select all" is lit only while every open window is selected.
			if(RealplayerManager.instance().getWindowsNum() == mFavSelectMap.size()){
				mFavSelectAll.setSelected(true);
			}else{
				mFavSelectAll.setSelected(false);
			}
		}
	}

	/**
	 * The ViewStub is inflated here, and a stub can be inflated only once, so this must run a
	 * single time per view. mCanvasType 0 picks the plain preview stub, and any other value picks
	 * the canvas one.
	 */
	private void InitSurfaceView(View view){
		if(mCanvasType == 0){
			mPreviewContent = (ViewStub)view.findViewById(R.id.preview_content);
		}else{
			mPreviewContent = (ViewStub)view.findViewById(R.id.preview_content_canvas);
		}
		View surfaceViewLayout = mPreviewContent.inflate();
		mScreenWallLayout = (AbsoluteLayout)surfaceViewLayout.findViewById(R.id.screen_wall);
		// Sizes the screen wall to the measured preview parent and centres it.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mPreviewParentWidth, mPreviewParentHeight);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		mScreenWallLayout.setLayoutParams(param);
		mScreenWallLayout.bringToFront();
		// Every one of the 256 slot models is created, but only the first 16 get on-screen views
		// and listeners. Window 0 starts chosen.
		for (int i=0; i<256; i++) {
			mWindows[i] = new Window_module_new();
			
			if (i <16) {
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
				mWindowViews[i].setIconMode(AppDefine.CENTER_ICON_MODE.NORMAL);
				((IPlayView)mWindowViews[i].surfaceView).init(this);
				if (i == 0) {
					mWindowViews[i].choose(false);
					mCurrentViewId = 0;
				} else {
					mWindowViews[i].unChoose(false);
				}
				mGestureListener listener = new mGestureListener(102);
				mGestureDetectorClass detector = new mGestureDetectorClass(mActivity, listener);
				mDoubleTapListener douListener = new mDoubleTapListener();
				detector.setOnDoubleTapListener(douListener);
				mWindowViews[i].surfaceView.setOnTouchListener(detector);
				final int index = i;
				mWindowViews[i].surfaceView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mIsFavMode){
							surfaceClickOfFav(index);
						}else if(getCurrentIndex(index) >= 256){
							showToast(R.string.preview_atmost_open_max_camera);
						}else{
							// Tapping the window that is already chosen only toggles the landscape
							// menu. Tapping another window moves the selection to it.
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
								// Must stay after the calls above. surfaceClickOfUI and
								// surfaceClickOfSound read mCurrentViewId as the previously chosen
								// window, to unchoose it and to close its audio.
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
							// Returning false leaves the long press unconsumed in favourite mode,
							// past the slot limit, in fragment modes 2 and 3, in cloud mode and
							// during playback.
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
							// An empty slot still consumes the long press but shows no delete
							// popup.
							if(realplayerManager.getRealPlayer(getCurrentIndex(index)) == null){
								return true;
							}else{
								// Show the delete popup over the screen wall for the selected window
								mWindowViews[mCurrentViewId].surfaceView.setBackgroundResource(0);
								mIsLongClick = true;
								// A drop-down sits below its anchor, so shifting it up by the
								// wall's height places the popup at the top of the screen wall.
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
							openDeviceList("singleopen");
						}
					}
				});
			}
		}
		mFlingView = new ImageView(mActivity);
		mFlingView.setAdjustViewBounds(true);
		mFlingView.setScaleType(ImageView.ScaleType.CENTER);
		mPopupWindow = new PopupWindow(mFlingView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		View layout = View.inflate(mActivity, R.layout.preview_delete_window, null);
		mDeleteWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mDeleteWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				// Clears the selected look of the delete popup's content whenever it closes.
				mDeleteWindow.getContentView().setSelected(false);
			}});
	}

	/**
	 * Only acts while sound is on. It moves audio from the still-current window to window i, for
	 * both live and playback players, so it must run before mCurrentViewId changes.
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
	 * Unchooses the current window, passing its play state only when its slot is within range,
	 * then chooses window i.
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
	 * In playback mode, a window with its own playback player opens the playback menu and second
	 * panel. Other windows get the restricted playback menu.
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
	 * Only has an effect in landscape. Hiding the menu also detaches the control view, whose tag
	 * records whether it is attached, so that tag must always hold a Boolean.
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
				// Auto-hide is started only while the cloud function panel is not shown.
				if(mHorCloudFunctionyout.getVisibility() == View.GONE){
					startHideHorMenu();
				}
			}
		}
	}

	/**
	 * Leaving a window resets the menu if the flashlight entry was the active one.
	 */
	private void surfaceClickOfClearFlashLight(){
		if(mCurrentMenuView == mMenuFlashLight){
			clearPreMenuIcon();
			showSecondHomePanel();
		}
	}

}

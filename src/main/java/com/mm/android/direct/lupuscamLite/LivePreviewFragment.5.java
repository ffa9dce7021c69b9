package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.direct.db.Group;
import com.mm.android.direct.db.MemoryChannel;
import com.mm.android.direct.db.MemoryChannelManager;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.RealplayerManager;
import com.mm.android.ui.widget.wheel.PTZWheel;
import java.util.List;

/**
 * Fragment behind the live preview screen wall. It listens to player, network, login and
 * disconnect events and to the host activity's exit. Window state is kept in arrays indexed by
 * window slot (0-255).
 */
public class LivePreviewFragment extends Fragment implements
		IViewListener, IAV_NetWorkListener,
		IAV_PlayerEventListener, ConnectStatusListener,
		IPlayerEventListenr, ILoginResultListener,
		DisconnectEventListener, MainActivity.OnExitListener, IAV_NotifyProcess
{
	private RealplayerManager realplayerManager;
	private MemoryChannelManager memoryChannelManager;

	private Activity mActivity;
	private AbsoluteLayout mScreenWallLayout;
	private View mRootView;

	private ImageView mMenuFlashLight;
	private ImageView mMenuColor;
	private ImageView mMenuSound;
	private ImageView menu_hor_sound;
	private RelativeLayout mHeightScreenMenu;

	private Animation mAnimation;

	private boolean mIsFavMode = false;

	// 关联图标与二级菜单
	private ImageView mCurrentMenuView = null;
	private View mMenuSecondHome;
	private View mMenuSecondCloud;
	private View mMenuSecondStream;
	private View mMenuSecondColor;
	private View mMenuSecondFlashlight;

	private PopupWindow mMenuSecondFavorite;
	private PopupWindow mMenuSecondFavoriteEdit;

	private PopupWindow mStreamSettingView;
	private PopupWindow mPTZView;
	private View mContralView;

	private LinearLayout mTipsSwitch;
	private ImageView[] mTips;
	private int mPreviewParentWidth;
	private TextView mCurrentPageText;
	
	private boolean mSoundOn = false;

	private FavoriteListAdapter mFavoriteListAdapter;

	private ImageView mHomeWindow4;
	private ImageView mHomeWindow9;
	private ImageView mHomeWindow16;
	private ImageView mHomeFavorit;
	private ImageView mMemorySwitch;

	private ImageView mColorSat;
	private ImageView mColorBri;
	private ImageView mColorHue;
	private ImageView mColorCon;
	private ImageView mColorCurrent;

	private LinearLayout mFavSelectAll;

	private RelativeLayout mParentFunctionLayout;
	private boolean mIsPortrait = true;
	
	// 用于在实况和回放切换时记住当前窗口数
	private WindowMode mCurrentWindowMode = WindowMode.Four;
	// 当前从多窗口切换到一个窗口时记住之前窗口数
	private WindowMode mTempWindowMode = WindowMode.NONE;
	/**
	 * NONE in mTempWindowMode means no multi-window count is remembered. CLOUDMODE is left through
	 * clearCloudView, which always lands in ONE.
	 */
	private enum WindowMode {
		CLOUDMODE, ONE, Four, Nine, SixTeen, NONE
	}
	
	/**
	 * Fixed at 256 slots. The loops over windows and the favorite limit check use the same
	 * literal, so all must change together.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256];
	private Color_module[] mColors = new Color_module[256];
	
	private RelativeLayout mFunctionLayout;
	
	// 当前选中分组
	private Group mCurGroup;
	
	// 横屏下二级菜单
	private LinearLayout mHorTipsSwitch;
	private ImageView mHorTips[];
	private TextView mHorCurrentPageText;
	private boolean mHorIsShowSecondMenu = false;
	
	private boolean mIsPlayback = false;
	
	private void initHomeFunctionPanel(View view)
	{
		mAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.bottom_to_top);
		mParentFunctionLayout = (RelativeLayout) view
				.findViewById(R.id.parent_fuction_layout);
		mFunctionLayout = (RelativeLayout) view.findViewById(R.id.function_layout);
		mTipsSwitch = (LinearLayout) view.findViewById(R.id.realplay_switch);
		mHorTipsSwitch = (LinearLayout) view.findViewById(R.id.hor_realplay_switch);
		mCurrentPageText = (TextView) view.findViewById(R.id.page_text);
		mHorCurrentPageText = (TextView) view.findViewById(R.id.hor_page_text);
		
		// Eight page dots in portrait, five in landscape. Only the first starts selected and
		// visible; the rest stay GONE until pages exist.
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
				// Picking the mode already shown does nothing. A real change drops any remembered
				// mode, because it is an explicit choice.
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
				// Acts as a toggle. With no window open it restores the saved memory channels;
				// otherwise it saves and closes them all.
				if (realplayerManager.getWindowsNum() == 0)
				{
					MemoryChannel memoryChannel = memoryChannelManager
							.getMemoryChannel();
					if (memoryChannel != null)
					{
						int split = memoryChannel.getSplite();
						List<Integer> mChannels02 = memoryChannel
								.getChannelIds();

						// A saved entry with no channels is ignored, and the window mode is left
						// untouched.
						if (mChannels02.size() != 0)
						{
							// The mode is recorded from the saved split before the windows change,
							// so the layout matches the channel count.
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

	private void initCloudPanel(View view)
	{
		mMenuSecondCloud = view.findViewById(R.id.menu_second_cloud);

		mContralView = View.inflate(mActivity, R.layout.ptz_control_menu, null);
		// The tag records whether mContralView is attached to mScreenWallLayout. Every removeView
		// must set it back to false, or later checks would remove it twice or never.
		mContralView.setTag(false);

		View ptzView = View.inflate(mActivity, R.layout.ptz_view, null);
		mPTZView = new PopupWindow(ptzView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable plus outside touchability lets a touch outside the popup dismiss
		// it.
		mPTZView.setBackgroundDrawable(new BitmapDrawable());
		mPTZView.setOutsideTouchable(true);

		final PTZWheel ptzWheel = new PTZWheel(mActivity, ptzView);

		LinearLayout conform = (LinearLayout) ptzView
				.findViewById(R.id.conform);
		conform.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// PTZ commands are sent only when the current window is playing. Otherwise the
				// popup stays open and nothing happens.
				boolean isPlaySuccess = mWindows[getCurrentIndex()]
						.isPlaySuccess();
				if (isPlaySuccess)
				{
					AV_IN_PTZ pInParam = new AV_IN_PTZ();
					pInParam.nChannelID = realplayerManager.getPlayerItem(
							getCurrentIndex()).getChannel().getNum();
					pInParam.nType = 16;

					pInParam.nParam1 = 0;
					// The second parameter carries the wheel's current selection. The channel and
					// login handle both come from the current window index.
					pInParam.nParam2 = ptzWheel.getCurrentNum();
					pInParam.nParam3 = 0;
					pInParam.bStop = false;

					AV_OUT_PTZ outParam = new AV_OUT_PTZ();

					AVNetSDK.AV_ControlPTZ(
							getLoginHandleByIndex(getCurrentIndex(), 0),
							pInParam, outParam);

					// Dismissed only after the command is sent.
					mPTZView.dismiss();

				}
			}
		});

		Button btnZoom = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_zoom);
		btnZoom.setOnClickListener(new ShowCloudControlListener(mContralView, 1));
		Button btnFocus = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_focus);
		btnFocus.setOnClickListener(new ShowCloudControlListener(mContralView, 2));
		Button btnAperture = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_aperture);
		btnAperture.setOnClickListener(new ShowCloudControlListener(mContralView, 3));
		Button btnPoint = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_ptz);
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

				// In portrait the popup is raised by the height of the bottom menu so it sits
				// above it. In landscape it sits at the very bottom.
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

		// 0 selects HD and 1 selects SD. The edit buttons below use the same indices.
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

		// The list height fits three rows of the favorite button plus 32px each. A 48px bitmap
		// gives (48 + 32) * 3 = 240px.
		int height = (bitmap.getHeight() + 32) * 3;
		// The bitmap is decoded only to read its height, so it is released at once.
		bitmap.recycle();

		ListView listView = (ListView) contentView
				.findViewById(R.id.favorite_list);
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));

		mFavoriteListAdapter = new FavoriteListAdapter(mActivity);
		listView.setAdapter(mFavoriteListAdapter);

		// Takes the width held in mPreviewParentWidth at this moment. It must be measured before
		// this runs, and later changes do not resize the popup.
		mMenuSecondFavorite = new PopupWindow(contentView, mPreviewParentWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mMenuSecondFavorite.setBackgroundDrawable(new BitmapDrawable());
		mMenuSecondFavorite.setOutsideTouchable(true);
		// Closing the favorites popup clears the landscape second-menu flag and restarts the
		// auto-hide of the landscape menu.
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
		// Outside touches do not dismiss the edit popup, so it stays until confirm or cancel
		// leaves favorite mode.
		mMenuSecondFavoriteEdit.setOutsideTouchable(false);
		mFavSelectAll = (LinearLayout) editContentView
				.findViewById(R.id.fav_select_btn);
		mFavSelectAll.setSelected(false);
		mFavSelectAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Select-all only acts in favorite mode; otherwise the tap is ignored.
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
						// Over the limit, the button stays unselected and nothing is marked.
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
				// The group is saved while favorite mode is still on, then the mode is left.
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

	private void initColorPanel(View view)
	{
		// One color state per window slot, so every index used by mWindows has a Color_module.
		for(int i = 0; i < 256; i++)
		{
			Color_module colorModule = new Color_module();
			mColors[i] = colorModule;
		}
		mMenuSecondColor = view.findViewById(R.id.color_layout);

		mColorBri = (ImageView) view.findViewById(R.id.color_bri);
		// Each color control starts at 50, kept in its view tag.
		mColorBri.setTag(50);
		mColorBri.setOnClickListener(new ShowColorControlListener(mContralView, 4));
		// Brightness is the default current control.
		mColorCurrent = mColorBri;

		mColorCon = (ImageView) view.findViewById(R.id.color_con);
		mColorCon.setTag(50);
		mColorCon.setOnClickListener(new ShowColorControlListener(mContralView, 5));

		mColorSat = (ImageView) view.findViewById(R.id.color_sat);
		mColorSat.setTag(50);
		// Saturation passes 7 and hue passes 6, not in layout order.
		mColorSat.setOnClickListener(new ShowColorControlListener(mContralView, 7));

		mColorHue = (ImageView) view.findViewById(R.id.color_hue);
		mColorHue.setTag(50);
		mColorHue.setOnClickListener(new ShowColorControlListener(mContralView, 6));

		ImageView colorResert = (ImageView) view
				.findViewById(R.id.color_resert);
		// 默认颜色模式
		colorResert.setOnClickListener(new ColorClickListener(8, false));
	}
	
	private void openAudio()
	{
		mMenuSound.setImageResource(R.drawable.menu_first_soundon);
		menu_hor_sound.setSelected(true);
		mSoundOn = true;
		// Audio opens only for the current window. In playback its playback player is used if
		// present; otherwise live audio needs a playing window.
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
	
	private void closeAudio()
	{
		mMenuSound.setImageResource(R.drawable.menu_first_soundoff);
		menu_hor_sound.setSelected(false);
		mSoundOn = false;
		// Closing goes over every slot, so any window left with sound is silenced.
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
	
	private void clearPreMenuIcon()
	{
		mMenuSecondHome.setVisibility(View.GONE);
		mMenuSecondCloud.setVisibility(View.GONE);
		mMenuSecondStream.setVisibility(View.GONE);
		mMenuSecondColor.setVisibility(View.GONE);
		mMenuSecondFlashlight.setVisibility(View.GONE);

		// Deselection and control-view removal happen only when a first-level menu is selected.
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

		// Showing the home panel always clears the first-level selection.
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

	private void clearCloudView()
	{
		
		// Only acts in cloud mode. It undoes cloud UI and ends in single-window mode with no
		// remembered count.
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

			// EPTZ is stopped after the mode fields are reset.
			stopEPTZ();
		}
		
	}
	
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
}

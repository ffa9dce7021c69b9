package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.direct.db.Group;
import com.mm.android.manager.DisconnectEventListener;
import com.mm.android.manager.ILoginResultListener;
import com.mm.android.manager.IPlayerEventListenr;
import com.mm.android.manager.RealplayerManager;
import com.mm.android.net.EncodeManger;
import com.mm.android.net.SimpleEncodeAbility;
import com.mm.android.ui.widget.FreamSettingView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewFragment extends Fragment implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener,
									ConnectStatusListener, IPlayerEventListenr, ILoginResultListener, DisconnectEventListener, MainActivity.OnExitListener, IAV_NotifyProcess {

	public static LivePreviewFragment instance = null;

    private Activity mActivity;
	private AbsoluteLayout mScreenWallLayout;
	private PopupWindow mStreamSettingView;
	private RelativeLayout mWidthScreenMenu;
	private LinearLayout mWidthMenu;

	private int mControlViewWidrh;
	private int mControlViewHeight;
	private Group mCurGroup;
	/**
	 * Both arrays are indexed by window index, with up to 256 windows.
	 */
	private Window_module_new[] mWindows = new Window_module_new[256];
	private Color_module[] mColors = new Color_module[256];
	private List<Group> mGroupList = new ArrayList<>();
	private Timer mFlingTimer = null;
	private TimerTask mFlingTimerTask = null;
	private enum MenuMode { NORMAL,PLAYBACK_WINDOW, PLAYBACK_OTHER_WINDOW, PUSH_WINDOW,};

    /**
     * Sends a message whose what is mNo and whose bundle holds mIndex under "num".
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

    private Animation mHideHorMenuAnimation;
	private class ColorClickListener implements View.OnClickListener{
		int controlType;
		boolean add;

		public ColorClickListener(int controlType, boolean add) {
			this.controlType = controlType;
			this.add = add;
		}

		public void onClick(View v) {
			// A window with no Color_module ignores the buttons.
			if (mColors[getCurrentIndex()] != null) {
				Color_module colorModule = mColors[getCurrentIndex()];
				// Types 4 to 7 match those passed by ShowColorControlListener. Type 8 resets all
				// values.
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
				// Sends the config after every change, including a reset.
				mColors[getCurrentIndex()].setColorConfig();
			}

		}
	}

	private class EPTZClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			// The same click goes to the portrait or the landscape handler, depending on the
			// current orientation.
			if (mIsPortrait) {
				EPTZPortraitFunction(view);
			} else {
				EPTZHorFunction(view);
			}
		}
	}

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
			// Cancelling from inside the task makes the fling play run once. Clearing both fields
			// lets the next fling schedule a fresh timer and task; a cancelled Timer cannot be
			// reused.
			if (mFlingTimerTask != null) {
				mFlingTimerTask.cancel();
				mFlingTimerTask = null;
			}
			
			if (mFlingTimer != null) {
				mFlingTimer.cancel();
				mFlingTimer = null;
			}
			// Starts the page of channels for this layout, using the window count of the captured
			// mode and page.
			RealplayerManager.instance().startPlayPage(getShowWindowCount(windowMode), playPage, views);
		}
	}
	
	private boolean mIsPortrait = true;
	private boolean mbHideHorMenu = false;
	private int mShowSecond = 0;
	// Hides the landscape menu once it has been shown for five seconds.
	private class HideHorMenuThread extends Thread{
		
		@Override
		public void run() {
			while (mbHideHorMenu) {
				mShowSecond += 1;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mShowSecond == 5) {
					// View changes are posted to mHandler instead of being made on this background
					// thread.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// By the time the post runs the screen may be portrait again, so the
							// menu is hidden only in landscape.
							if (!mIsPortrait) {
								mWidthScreenMenu.setVisibility(View.GONE);
								mWidthScreenMenu.startAnimation(mHideHorMenuAnimation);
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Reports a single item and returns convertView as given, without inflating.
	 */
	class GalleryAdapter extends BaseAdapter {
		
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
			}else {
				Log.d("aa", "new: " + position);
			}
			return convertView;
		}
	
	}

	private SimpleEncodeAbility mAbility = new SimpleEncodeAbility();
	private List<Encode> mEncodes = new ArrayList<>();
	private FreamSettingView mFreamSettingView;
	class GetStreamCnfigListener implements View.OnClickListener {

		private int subType;

		public GetStreamCnfigListener(int type) {
			this.subType = type;
		}

		@Override
		public void onClick(View view) {

			// Stream settings open only for a window whose play succeeded.
			if (mWindows[LivePreviewFragment.this.getCurrentIndex()].isPlaySuccess()) {
				final View contentView = mStreamSettingView.getContentView();
				final AV_HANDLE device = getLoginHandleByIndex(getCurrentIndex(), 0);
				final int channelId = getChannelNumByIndex();
				// A negative channel number means no channel could be resolved, so no popup is
				// shown.
				if (channelId < 0) {
					showToast(R.string.common_msg_get_cfg_failed);
					return ;
				}

				// A single FreamSettingView is kept and refilled with the device, channel and sub
				// type of each click.
				if (mFreamSettingView == null) {
					mFreamSettingView = new FreamSettingView(mActivity, device, channelId, this.subType, contentView);
				} else {
					mFreamSettingView.setExData(device, channelId, this.subType);
				}
				mFreamSettingView.showProgress();
				// The popup appears with a progress indicator before the query thread has
				// returned.
				mStreamSettingView.showAtLocation(mScreenWallLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				new Thread() {
					@Override
					public void run() {
						int nErrorCode;
						// A nonzero code aborts before the config is read, and its message is
						// shown.
						nErrorCode = EncodeManger.querryUserInfo(device, AuthType.ENCODECONF);
						if(nErrorCode != 0) {
                            showToast(MsgHelper.instance().getMsg(nErrorCode));
                            dismissFreamSettingView();
                            return;
						}

						// Fills the shared mAbility and mEncodes fields in place, which the posted
						// runnable then reads.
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
						// Data is applied to the view on the handler's thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mFreamSettingView.setData(mAbility,mEncodes,channelId);
								mFreamSettingView.dismissProgress();
							}
						});
					}
				}.start();
				// The confirm listener is replaced on every click, so it saves with this click's
				// device, channel and sub type.
				LinearLayout conform = (LinearLayout) contentView.findViewById(R.id.conform);
				conform.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mFreamSettingView.showProgress();
						new Thread(){
							@Override
							public void run() {
								boolean nRet =EncodeManger.setEncodeConfig(device,channelId,subType,mFreamSettingView.getEncodes());
								// On a failed save the popup stays open with progress dismissed.
								// Only a successful save closes it.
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
			// Type 1 maps to zoom, 2 to focus and 3 to aperture. Any other type leaves the command
			// types and icons at 0.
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

				// The tag must already hold a Boolean. It records whether the panel is in the
				// layout, so addView runs only once.
				if (!(Boolean) cloudContralView.getTag()) {
					int padding = getResources().getDimensionPixelOffset(R.dimen.control_view_padding);
					if (mIsPortrait) {
						// Anchors the panel at the bottom right. In landscape, bottom 720, height
						// 150, menu 80 and padding 10 give y = 480; right 1280 and width 300 give
						// x = 970.
						params.y = mScreenWallLayout.getBottom() - mControlViewHeight - padding - Window_widget_module.TEXTHEIGHT;
						params.x = mScreenWallLayout.getRight() - mControlViewWidrh - padding;
					}else{
						params.y = mScreenWallLayout.getBottom() - mControlViewHeight - mWidthMenu.getHeight() - padding;
						params.x = mScreenWallLayout.getRight() - mControlViewWidrh - padding;
					}
					mScreenWallLayout.addView(cloudContralView, params);
					cloudContralView.setTag(true);
				}
				// The listeners are rebuilt on each click, so the shared plus and minus buttons
				// switch to this control's commands.
				plus.setOnClickListener(new LivePreviewFragment.CloudClickListener(upType));
				plus.getChildAt(0).setBackgroundResource(upResource);

				minus.setOnClickListener(new LivePreviewFragment.CloudClickListener(downType));
				minus.getChildAt(0).setBackgroundResource(downResource);

		}
	}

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
				// Refreshes the color state before the panel is shown.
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
				// The same control type goes to both buttons; only the add flag differs.
				plus.setOnClickListener(new LivePreviewFragment.ColorClickListener(controlType, true));
				plus.getChildAt(0).setBackgroundResource(upResource);

				minus.setOnClickListener(new LivePreviewFragment.ColorClickListener(controlType, false));
				minus.getChildAt(0).setBackgroundResource(downResource);

			}
	}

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
			// Shows the channel count in parentheses, for example "(3)".
			holder.msgView.setText("(" + String.valueOf(mGroupList.get(position).getChannelMap().size()) + ")");
			// Listeners are set again on every bind, so a recycled row acts on its new position.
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
					// Keeps the chosen group as mCurGroup before favorite mode is switched on.
					mCurGroup = mGroupList.get(position);
					setFavMode(true);
				}
			});
			
			return view;
		}
		
	}

	private enum WindowMode {
        CLOUDMODE,ONE, Four, Nine, SixTeen, NONE
    }

}

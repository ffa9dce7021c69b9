/*
 * Hosts the main screen: a sliding-menu activity with a left function list, a right panel and a
 * swappable center fragment, and it routes launch intents either to live preview or to
 * push-message handling. onCreate and onNewIntent read intent extras; a push intent opens a hidden
 * push-message fragment and goes through checkOrPlay, which may first ask DialogActivity for a
 * password whose result comes back through onActivityResult to openPush. openPush records the
 * message in the "pushMessage" preferences, then either shows the push fragment for storage alarms
 * or starts PushEventsTabActivity after SD-card checks. The "IsLogin" flag in "dss_password" is
 * shared state: it is set true after a passed password check and reset on exit. Fragments register
 * through setFlagment so Back-key and exit handling can be handed to them.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.eventwatch.PushEventsTabActivity;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.ui.slidingmenu.BaseSlidingFragmentActivity;
import com.mm.android.ui.slidingmenu.SlidingMenu;

public class MainActivity extends BaseSlidingFragmentActivity implements
		OnClickListener {
	/**
	 * Request codes for DialogActivity password checks; onActivityResult uses them to decide
	 * whether to continue with a push message or with a live preview.
	 */
	private static final int CHECKPASSWORD = 112;
	private static final int CHECKVIP = 113;
	protected SlidingMenu mSlidingMenu;
	private Fragment mMenuFrag;
	private Fragment mCurrentFragment;
	/**
	 * Set in onCreate and cleared in exit, so it is null once the app has been exited through the
	 * dialog.
	 */
	public static MainActivity instance = null;
	/**
	 * onNewIntent acts on a push intent only while this is non-null, and clears it afterwards.
	 */
	public static String mMsg;
	/**
	 * When the "NoAnswerCall" extra is true, the push type is forced to 3, which checkPushEvent
	 * sends straight to the push tab without storage checks.
	 */
	private boolean isNoAnswerCall = false;
	private Toast mToast;

	/**
	 * Keeps one Toast so repeated calls replace its text instead of queueing new toasts; it is
	 * created LONG but every show resets it to SHORT, and nothing is shown once the activity is
	 * finishing.
	 */
	private void showToast(final int resId) {
		if (!this.isFinishing()) {
			MainActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(MainActivity.this, resId,
								Toast.LENGTH_LONG);
					}
					mToast.setText(resId);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("fragement", "onCreate");
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.main_center_layout);

		// Assigned before initSlidingMenu so anything reaching MainActivity.instance during menu
		// setup already sees this activity.
		instance = this;
		// 初始化slidingMenu
		initSlidingMenu();
		// A true "type" extra marks a launch from a push notification; any other launch checks
		// "start" and then "VIP".
		boolean bPush = getIntent().getBooleanExtra("type", false);
		if (bPush) {
			openPushMessageFragment();
			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the notification that was posted with R.string.app_name as its id.
			notificationManager.cancel(R.string.app_name);
			String msg = getIntent().getStringExtra("msg");
			int type = getIntent().getIntExtra("pushType", 0);
			isNoAnswerCall = getIntent().getBooleanExtra("NoAnswerCall", false);
			if (isNoAnswerCall) {
				type = 3;
			}
			checkOrPlay(msg, type);
		} else {
			boolean start = getIntent().getBooleanExtra("start", false);
			// Removing the extra means later reads of this intent no longer see it.
			getIntent().removeExtra("start");
			if (start) {
				openLivePreview();
			} else {
				boolean vip = getIntent().getBooleanExtra("VIP", false);
				if (vip) {
					SharedPreferences passwordSet = getSharedPreferences(
							"dss_password", Context.MODE_PRIVATE);
					String password = passwordSet.getString("password", null);
					int isOpen = passwordSet.getInt("isOpen", 0);
					boolean isLogin = passwordSet.getBoolean("IsLogin", false);
					// Prompts only when the lock is switched on (isOpen == 1) and no password was
					// accepted yet; with no stored preferences the defaults skip the prompt.
					if (isOpen == 1 && !isLogin) {
						Intent i = new Intent();
						i.putExtra("type", 1);
						i.putExtra("password", password);
						i.setClass(getApplicationContext(),
								DialogActivity.class);
						// Channel data is not passed here; the CHECKVIP branch of onActivityResult
						// reads it back from this activity's intent.
						startActivityForResult(i, CHECKVIP);
					} else {
						int localChannelId = getIntent().getIntExtra(
								"channelId", -1);
						int channelNum = getIntent().getIntExtra("channelNum",
								0);
						// With a missing extra the concatenation still yields text, e.g. "null -
						// null".
						String textName = getIntent()
								.getStringExtra("deviceName")
								+ " - "
								+ getIntent().getStringExtra("channelName");
						openLivePreview(localChannelId, textName, channelNum);
					}
				}
			}
		}
		getIntent().removeExtra("type");

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("fragement", "onNewIntent");
		super.onNewIntent(intent);
		// setIntent lets getIntent and later onActivityResult read the new extras instead of the
		// launch ones.
		setIntent(intent);
		// Unlike onCreate, this VIP path opens the preview without consulting the password
		// preferences.
		boolean vip = getIntent().getBooleanExtra("VIP", false);
		if (vip) {
			int localChannelId = getIntent().getIntExtra("channelId", -1);
			int channelNum = getIntent().getIntExtra("channelNum", 0);
			String textName = getIntent().getStringExtra("deviceName") + " - "
					+ getIntent().getStringExtra("channelName");
			openLivePreview(localChannelId, textName, channelNum);
		} else {
			boolean push = getIntent().getBooleanExtra("type", false);
			if (push && mMsg != null) {
				openPushMessageFragment();
				NotificationManager notificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.string.app_name);
				String msg = getIntent().getStringExtra("msg");
				int type = getIntent().getIntExtra("pushType", 0);
				isNoAnswerCall = getIntent().getBooleanExtra("NoAnswerCall",
						false);
				if (isNoAnswerCall) {
					type = 3;
				}
				checkOrPlay(msg, type);
				mMsg = null;
			}
		}
	}

	private void openLivePreview() {
		Fragment previewFragment = new LivePreviewFragment();
		switchContent(previewFragment);
	}

	/**
	 * The fragment is placed and then hidden in a second transaction; it stays hidden until
	 * onResume or pushDisk shows it, which needs the fragment to have registered itself through
	 * setFlagment.
	 */
	private void openPushMessageFragment() {
		Fragment eventsFragment = new PushMessageFragment();
		switchContent(eventsFragment);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.hide(eventsFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void openLivePreview(int localChannelId, String textName,
			int channelNum) {
		Bundle bundle = new Bundle();
		bundle.putInt("channelId", localChannelId);
		bundle.putInt("channelNum", channelNum);
		bundle.putString("textName", textName);
		// The "VIP" flag plus channel data in the arguments tell LivePreviewFragment which channel
		// to open.
		bundle.putBoolean("VIP", true);
		Fragment previewFragment = new LivePreviewFragment();
		previewFragment.setArguments(bundle);
		switchContent(previewFragment);
	}

	/**
	 * 判断是否需要密码
	 * 
	 * @param type
	 * @param msg
	 */
	private void checkOrPlay(String msg, int type) {
		SharedPreferences passwordSet = getSharedPreferences("dss_password",
				Context.MODE_PRIVATE);
		String password = passwordSet.getString("password", null);
		int isOpen = passwordSet.getInt("isOpen", 0);
		boolean isLogin = passwordSet.getBoolean("IsLogin", false);
		// msg and type travel in the dialog intent so they return in the result data and reach
		// openPush afterwards.
		if (isOpen == 1 && !isLogin) {// 开启密码
			Intent i = new Intent();
			i.putExtra("type", 1);
			i.putExtra("password", password);
			i.putExtra("pushMsg", msg);
			i.putExtra("pushType", type);
			i.setClass(getApplicationContext(), DialogActivity.class);
			startActivityForResult(i, CHECKPASSWORD);
		} else {
			openPush(msg, type);
		}
	}

	private void openPush(String msg, int type) {
		try {
			SharedPreferences prefs = getSharedPreferences("pushMessage",
					MODE_PRIVATE);
			// The message is a "::"-separated record; fewer than 8 fields, a null msg or a
			// non-numeric field 1 throws, is caught, and falls through to checkPushEvent.
			String[] pushMsg = msg.split("::");
			String strPushId = pushMsg[7];
			// Replaces the text after the last "::" with "1", e.g. "a::b::0" becomes "a::b::1",
			// before it is stored under field 7.
			String newMsg = msg.substring(0, msg.lastIndexOf("::")) + "::1";
			Editor editor = prefs.edit();
			// The opened message is stored under its own push id; the first one opened also sets
			// the "first" counter.
			if (prefs.getInt("first", -1) == -1) {
				editor.putString(strPushId, newMsg);
				editor.putInt("first", 0);
			} else if (prefs.getString(strPushId, null) == null) {
				editor.putString(strPushId, newMsg);
			} else {
				editor.putString(strPushId, newMsg);
			}
			// commit writes synchronously, so the stored message is on disk before the push screen
			// opens.
			editor.commit();
			String alarmType = pushMsg[3];
			// These three alarm types stop here and never reach checkPushEvent.
			if (alarmType.equals("StorageNotExist")
					|| alarmType.equals("StorageLowSpace")
					|| alarmType.equals("StorageFailure")) {
				int deviceId = Integer.parseInt(pushMsg[1]);
				String deviceName = pushMsg[0];
				pushDisk(deviceId, deviceName);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkPushEvent(msg, type);
	}

	/**
	 * 判断事件播放是否依赖SD卡
	 * 
	 * @param msg
	 * @param type
	 */
	private void checkPushEvent(String msg, int type) {
		// Type 0 needs mounted storage with free space (UIUtility.checkSDCard), type 1 needs
		// mounted storage only, and every other type goes straight on; a failed check only shows a
		// toast.
		switch (type) {
		case 0: {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (UIUtility.checkSDCard()) {
					goToPushTabActivity(msg, type);
				} else {
					showToast(R.string.common_msg_sdcard_full);
				}
			} else {
				showToast(R.string.pb_sdcard_not_exist);
			}
			break;
		}
		case 1: {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				goToPushTabActivity(msg, type);
			} else {
				showToast(R.string.pb_sdcard_not_exist);
			}
			break;
		}
		case 2:
		case 3: {
			goToPushTabActivity(msg, type);
			break;
		}
		default: {
			goToPushTabActivity(msg, type);
			break;
		}
		}

	}

	/**
	 * 跳转到推送事件列表
	 * 
	 * @param msg
	 * @param type
	 */
	private void goToPushTabActivity(String msg, int type) {
		// Reuses this activity's own intent, so its other extras travel along, and the intent kept
		// by this activity now carries the new class, msg and pushType.
		Intent i = getIntent();
		i.putExtra("msg", msg);
		i.putExtra("pushType", type);
		i.setClass(MainActivity.this, PushEventsTabActivity.class);
		startActivity(i);
		MainActivity.this.overridePendingTransition(R.anim.zoomin,
				R.anim.zoomout);
	}

	private void pushDisk(int deviceId, String name) {
		// Reveals the push-message fragment that openPushMessageFragment left hidden, only if it
		// is the registered current fragment.
		if (mCurrentFragment != null
				&& mCurrentFragment instanceof PushMessageFragment) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.show(mCurrentFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Same reveal as pushDisk: on each resume a registered PushMessageFragment is made visible
		// again.
		if (mCurrentFragment != null
				&& mCurrentFragment instanceof PushMessageFragment) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.show(mCurrentFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * 初始化SlidingMenu, 需先设置 BehindContentView, 再设置高级属性.
	 */
	private void initSlidingMenu() {

		// Menu sizes scale with screen width, e.g. 1080 px gives a 27 px shadow and a 135 px
		// behind offset.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;

		setBehindContentView(R.layout.main_left_layout);// 设置左菜单

		FragmentTransaction mFragementTransaction = getSupportFragmentManager()
				.beginTransaction();
		mMenuFrag = new FunctionListFragment();
		mFragementTransaction.replace(R.id.main, mMenuFrag);

		mFragementTransaction.commit();

		// 实例化滑动菜单对象
		mSlidingMenu = getSlidingMenu();
		// The right menu gets its own layout and RightFragment, hosted in
		// R.id.main_right_fragment.
		mSlidingMenu.setSecondaryMenu(R.layout.main_right_layout);// 设置右菜单

		FragmentTransaction mFragementTransactionRight = getSupportFragmentManager()
				.beginTransaction();
		Fragment mFragRight = new RightFragment();
		mFragementTransactionRight.replace(R.id.main_right_fragment, mFragRight);
		mFragementTransactionRight.commit();

		mSlidingMenu.setMode(0);// 设置滑动菜单模式
		mSlidingMenu.setShadowWidth(mScreenWidth / 40);// 设置阴影宽度
		mSlidingMenu.setBehindOffset(mScreenWidth / 8);// 设置SlidingMenu菜单的宽度
		mSlidingMenu.setFadeDegree(0.35f);// 设置淡入淡出的比例
		mSlidingMenu.setTouchModeAbove(2);// 设置触碰屏幕拖出菜单的模式
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);// 设置左菜单阴影图片
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.right_shadow);// 设置右菜单阴影图片
		mSlidingMenu.setFadeEnabled(true);// 设置滑动时菜单的是否淡入淡出
		mSlidingMenu.setBehindScrollScale(0.333f);// 设置滑动时菜单的是否有滑动效果

		// Opening or closing either menu refreshes the function list through refresh().
		mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			public void onOpened() {
				refresh();
			}
		});

		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			public void onClosed() {
				refresh();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The two title-bar buttons open the left menu and the right menu; other views are
		// ignored.
		switch (v.getId()) {
		case R.id.ivTitleBtnLeft:
			mSlidingMenu.showMenu(true);
			break;
		case R.id.ivTitleBtnRigh:
			mSlidingMenu.showSecondaryMenu(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 改变所显示的内容
	 * 
	 * @param fragment
	 */
	public void switchContent(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.main_content_fragment, fragment);
		// commitAllowingStateLoss lets this run after the state is saved, as from onActivityResult
		// or onNewIntent, without throwing.
		fragmentTransaction.commitAllowingStateLoss();

		Handler h = new Handler();
		// Returns to the content view 50 ms later, closing any open menu after the new fragment is
		// posted.
		h.postDelayed(new Runnable() {
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
	}

	/**
	 * Relies on mMenuFrag being the FunctionListFragment set in initSlidingMenu; calling before
	 * that fails with a null reference.
	 */
	public void refresh() {
		((FunctionListFragment) mMenuFrag).refresh();
	}

	public void setSelectedMenu(int parentId, int menuId) {
		((FunctionListFragment) mMenuFrag).setSelectedMenu(parentId, menuId);
	}

	public SlidingMenu getSlidMenu() {
		return this.mSlidingMenu;
	}

	/**
	 * Fragments register themselves here; pushDisk, onResume, onKeyDown and the exit dialog all
	 * act on this reference.
	 */
	public void setFlagment(Fragment l) {
		mCurrentFragment = l;
	}

	/**
	 * 监听Back键按下事件: 菜单打开时先关闭菜单, 否则询问是否退出应用.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open menu first; otherwise a registered OnKeyDownListener returning false
		// consumes the key, and true lets the exit dialog appear.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSlidingMenu.isMenuShowing()) {
				mSlidingMenu.showContent();
				return true;
			} else {
				if (mCurrentFragment != null
						&& mCurrentFragment instanceof OnKeyDownListener) {
					boolean showExitDialog = ((OnKeyDownListener) mCurrentFragment)
							.onKeyDown(keyCode, event);
					if (!showExitDialog) {
						return true;
					}
				}
				Log.d("fragement", "外部onKeyDown");
				new AlertDialog.Builder(this)
						.setMessage(R.string.common_msg_exit_app)
						.setTitle(R.string.common_msg_title)
						.setCancelable(false)
						.setPositiveButton(R.string.common_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (mCurrentFragment != null
												&& mCurrentFragment instanceof OnExitListener) {
											((OnExitListener) mCurrentFragment)
													.onExit();
										}
										// Runs after the fragment's onExit, so the fragment can
										// release its own resources before devices are logged out
										// and the process ends.
										exit(true);
									}
								})
						.setNegativeButton(R.string.common_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								}).show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing when appExit is false; otherwise it logs out every device, cleans up the SDK,
	 * resets IsLogin so the next launch asks for the password again, and kills the process.
	 */
	private void exit(boolean appExit) {
		Log.d("fragement", "外部Activity exit");
		if (appExit) {
			LoginHandleManager.instance().logoutAllDevice();
			AVNetSDK.AV_Cleanup();
			SharedPreferences settings = getSharedPreferences("dss_password",
					Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			editor.putBoolean("IsLogin", false);
			editor.commit();
			instance = null;
			finish();
			System.exit(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("fragement", "onActivityResult");
		// Result code 100 is checked before the request code, so any returning request with it
		// opens a live preview unless one already exists.
		if (resultCode == 100) {
			Log.d("RealplayerManager", "推送onactivity返回到监视界面");
			if (LivePreviewFragment.instance == null) {
				openLivePreview();
			}
		} else if (requestCode == CHECKPASSWORD) {
			// A passed check marks IsLogin so later checks skip the prompt; any other result,
			// including backing out of the dialog, ends the app.
			if (resultCode == Activity.RESULT_OK) {
				SharedPreferences settings = getSharedPreferences(
						"dss_password", 0);
				Editor editor = settings.edit();
				editor.putBoolean("IsLogin", true);
				editor.commit();
				String msg = data.getStringExtra("pushMsg");
				int type = data.getIntExtra("pushType", 0);
				openPush(msg, type);
			} else {
				finish();
				System.exit(0);
			}
		} else if (requestCode == CHECKVIP) {
			if (resultCode == Activity.RESULT_OK) {
				// Channel data was never sent to the dialog, so it comes from the intent kept by
				// this activity.
				int localChannelId = getIntent().getIntExtra("channelId", -1);
				int channelNum = getIntent().getIntExtra("channelNum", 0);
				String textName = getIntent().getStringExtra("deviceName")
						+ " - "
						+ getIntent().getStringExtra("channelName");

				openLivePreview(localChannelId, textName, channelNum);
			} else {
				finish();
				System.exit(0);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		Log.d("fragement", "外部Activity onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("fragement", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d("fragement", "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The registered fragment's onExit runs just before the app is torn down through the exit
	 * dialog.
	 */
	public interface OnExitListener {
		public void onExit();
	}

	/**
	 * Returning false tells MainActivity the Back key was handled; true lets the exit dialog show.
	 */
	public interface OnKeyDownListener {

		public boolean onKeyDown(int keyCode, KeyEvent event);
	}

}

/*
 * Shows a splash screen while a background thread prepares the database, then moves on no sooner
 * than two seconds after onCreate. When the thread finishes, it posts a message to a handler, and
 * the activity checks connectivity. With no mobile or Wi-Fi connection, the user can open the
 * wireless settings or carry on anyway. If a stored flag turns on password protection, a password
 * dialog activity opens, and its result decides whether the splash closes or the main activity
 * opens. Otherwise the session is marked as logged in and the main activity opens directly.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;

import com.mm.android.direct.db.DBHelper;
import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.LoginHandleStateChangeProcessor;

public class SplashActivity extends Activity {
	private static final int GOTO_MAINACTIVITY = 1;
	/**
	 * Minimum splash time in milliseconds, counted from the startTime set in onCreate.
	 */
	private static final long MIN_WAIT_TIME = 2000;
	private DBHelper mDBHelper;
	private long startTime = 0;
	/**
	 * This handler is created with the activity on the main thread, so handleMessage runs there
	 * and can show dialogs and start activities.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GOTO_MAINACTIVITY) {
				// On false, checkNetworkInfo has already shown a dialog, and that dialog's buttons
				// continue the flow.
				if (checkNetworkInfo()) {
					checkPassword();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		startTime = System.currentTimeMillis();
		UIUtility.checkInit(this);
		LoginHandleManager.instance().setLoginHandleStateChangeListener(LoginHandleStateChangeProcessor.instance());
		new sqlThread().start();
	}

	private void checkPassword() {
		SharedPreferences passwordSet = getSharedPreferences("dss_password", 0);
		String password = passwordSet.getString("password", null);
		// A value of 1 turns on the password prompt; any other value, including the default 0 when
		// nothing is stored, skips it.
		int isOpen = passwordSet.getInt("isOpen", 0);
		if (isOpen == 1) {
			Intent i = new Intent();
			i.putExtra("type", 1);
			i.putExtra("password", password);
			i.setClass(getApplicationContext(), DialogActivity.class);
			// Request code 1 is handled in onActivityResult: RESULT_OK goes on to insert, and any
			// other result closes the splash.
			startActivityForResult(i, 1);
		} else {
			insert();
		}

	}

	private void insert() {
		SharedPreferences settings = getSharedPreferences("dss_password", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("IsLogin", true);
		editor.commit();

		Intent i = new Intent();
		i.putExtra("start", true);
		i.setClass(this, MainActivity.class);
		startActivity(i);
		finish();
		// This runs after finish() so the zoom animations apply to the switch to MainActivity.
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				insert();
			} else {
				finish();
			}
		} else if (requestCode == 2) {
			checkPassword();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		State mobile = null;
		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
			mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		}
		State wifi = null;
		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
			wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		}

		// A network counts when it is connected or still connecting; a null state means the device
		// reports no network of that type.
		if ((mobile != null && (mobile == State.CONNECTED || mobile == State.CONNECTING)) || wifi == State.CONNECTED || wifi == State.CONNECTING) {
			return true;
		}

		// No network: offer the wireless settings, or continue without a connection
		new AlertDialog.Builder(SplashActivity.this).setTitle(R.string.common_msg_title).
				setMessage(R.string.common_msg_no_network).setCancelable(false)
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 2);
					}
				})
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						checkPassword();
					}
				}).show();
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the user cannot leave the splash screen with it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class sqlThread extends Thread {
		public void run() {
			mDBHelper = DBHelper.instance();
			mDBHelper.init(getApplicationContext());
			mDBHelper.open();
			mDBHelper.initDataBase(SplashActivity.this);
			DBHelper.instance().close();

			long nowTime = System.currentTimeMillis();
			long costTime = nowTime - startTime;

			// Example: if database setup took 500 ms, the thread sleeps 1500 ms; if it took 2500
			// ms, it does not sleep.
			if (costTime < MIN_WAIT_TIME) {
				try {
					Thread.sleep(MIN_WAIT_TIME - costTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Sending through the handler moves the network and password steps back onto the main
			// thread.
			mHandler.sendEmptyMessage(GOTO_MAINACTIVITY);
		}
	}
}

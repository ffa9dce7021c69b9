/*
 * Shows and hides a single app-wide progress dialog and a reused short toast for a given Activity,
 * through a singleton whose creation is synchronized. Both show methods act as toggles: if the
 * dialog is up they dismiss it and return false. Otherwise they build a new dialog, but refuse
 * when the Activity is finishing or the last dialog appeared less than 500 ms ago. mProgressDialog
 * and mToast are shared by all callers, so only one dialog and one toast exist at a time.
 */
package com.mm.android.clouddisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.direct.lupuscamLite.R;

public class DialogHelper {
	private static DialogHelper mInstance = null;
	private AlertDialog mProgressDialog = null;
	private Toast mToast = null;
	/**
	 * Time the last dialog was shown, in milliseconds. It is zero until then, so the first show
	 * always passes the 500 ms check.
	 */
	private long mCurrentTime;

	public synchronized static DialogHelper instance() {
		if (mInstance == null) {
			mInstance = new DialogHelper();
		}
		return mInstance;
	}

	protected DialogHelper() {

	}

	public boolean showProgressDialog(final Activity activity,
			boolean isCancelable) {
		if (activity.isFinishing()) {
			return false;
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			dismissProgressDialog();
		} else {
			long time = System.currentTimeMillis();
			// Debounce example: with a dialog shown at 1000 ms, a call at 1300 ms gives 300 < 500
			// and is refused.
			if (time - mCurrentTime < 500) {
				return false;
			}
			if (activity.isFinishing()) {
				return false;
			}
			mProgressDialog = new AlertDialog.Builder(activity).setCancelable(
					isCancelable).create();
			mProgressDialog.show();
			mProgressDialog.setContentView(R.layout.progress_dialog);
			mCurrentTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	public boolean showProgressDialog(final Activity context,
			boolean isCancelable, int str_id) {
		if (context.isFinishing()) {
			return false;
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			dismissProgressDialog();
		} else {
			long time = System.currentTimeMillis();
			if (time - mCurrentTime < 500) {
				return false;
			}
			if (context.isFinishing()) {
				return false;
			}
			mProgressDialog = new AlertDialog.Builder(context).setCancelable(
					true).create();
			mProgressDialog.show();
			View view = View.inflate(context, R.layout.progress_dialog, null);
			TextView text = (TextView) view.findViewById(R.id.progress_text);
			text.setVisibility(View.VISIBLE);
			text.setText(str_id);
			mProgressDialog.setContentView(view);
			mCurrentTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	public void dismissProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				// The field is cleared only after a dismiss, so a dialog that was not showing
				// stays referenced.
				mProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showToast(final Activity activity, final int res) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				// One Toast is kept for the helper's lifetime and later calls only change its
				// text, so rapid calls replace the message rather than queue new toasts.
				if (mToast == null) {
					mToast = Toast.makeText(activity, res, Toast.LENGTH_SHORT);
				}
				mToast.setText(res);
				mToast.show();
			}
		});
	}

	public void showToast(final Activity activity, final String text) {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				if (mToast == null) {
					mToast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
				}
				mToast.setText(text);
				mToast.show();
			}
		});

	}

}

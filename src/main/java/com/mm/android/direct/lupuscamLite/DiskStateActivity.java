/*
 * Shows the disk status of one stored device. A background thread reads the device's login details
 * from the local database, logs in through AVNetSDK and queries system info. It then posts one
 * inflated row per returned disk state into the layout. Every UI change goes through mHandler.
 * Failures show a modal alert that finishes the activity on confirm. The progress dialog opened in
 * onCreate is dismissed once the rows are added, or just before an alert appears.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDiskState;
import com.mm.android.direct.db.DeviceManager;

import java.util.Locale;

public class DiskStateActivity extends Activity
{
	private SQLiteDatabase mDataBase;
	private Handler mHandler = new Handler();
	private ProgressDialog mProgressDialog;
	private Activity mActivity;
	private MsgHelper mHelper;
	/**
	 * Written by the worker thread in initData and read by the posted runnable that builds the
	 * rows; clear() sets it to null.
	 */
	private ClassDevDiskState[] mStates;
	private LinearLayout mParentLayout;
	private LayoutInflater mInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disk_state);
		// Opened here and closed in clear(), which runs from exit() and onDestroy().
		mDataBase = openOrCreateDatabase("devicechannel.db",Context.MODE_PRIVATE, null);
		mHelper = MsgHelper.instance();
		mActivity = this;
		mInflater = LayoutInflater.from(mActivity);
		
		// initUI sets mParentLayout, which the posted row-building runnable adds views to.
		initUI();
		mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.common_msg_wait),
				getString(R.string.common_msg_connecting));
		// Not cancelable, so it stays up until dismissDialog runs, whether after success, before
		// an alert, or on pause.
		mProgressDialog.setCancelable(false);
		
		// initData makes the SDK login and query calls; its results reach the UI only through
		// mHandler posts.
		new Thread()
		{
			public void run()
			{
				initData();
			}
		}.start();
	}
	
	@Override
	protected void onPause()
	{
		dismissDialog();
		super.onPause();
	}
	
	private void initData()
	{
		// The device row id comes from the intent extra "id", or -1 if it is absent.
		int deviceId = mActivity.getIntent().getIntExtra("id", -1);
		String sql = "SELECT ip,port,username,password,devicetype FROM devices WHERE id = " + deviceId;
		Cursor cursor = mDataBase.rawQuery(sql, null);
		AV_IN_Login inLoginParm = null;
		AV_OUT_Login outLoginParm = null;
		// A new pair of parameter objects is built for each matching row, so the last row's values
		// are the ones used.
		while (cursor.moveToNext())
		{
			inLoginParm = new AV_IN_Login();
			outLoginParm = new AV_OUT_Login();
			inLoginParm.strDevIP = cursor.getString(0);
			inLoginParm.nDevPort = cursor.getInt(1);
			inLoginParm.strUsername = cursor.getString(2);
			inLoginParm.strPassword = cursor.getString(3);
			inLoginParm.deviceType = cursor.getInt(4);
			
			inLoginParm.nSpecCap = 0;
		}
		cursor.close();
		
		// A null handle means login failed, and the reason is then in outLoginParm.emErrorCode.
		AV_HANDLE device = AVNetSDK.AV_Login(inLoginParm,outLoginParm);
		if(device == null)
		{
			// outLoginParm exists only if the query matched a row, so the error alert appears only
			// in that case.
			if(mHelper != null && outLoginParm != null)
			{
				AV_Login_ErrorCode error = outLoginParm.emErrorCode;
				showMyDialog(mHelper.getMsg(error));
			}
		}
		else
		{
			// Records the device type reported by login against the stored type for this device
			// id.
			DeviceManager.instance().upDateDeviceType(inLoginParm.deviceType, outLoginParm.nDeviceType, deviceId);
			
			AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
			AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
			// Info type 2; the result in vOutParam.val is read back as a ClassDevDiskState array.
			vInParam.nType = 2;
			boolean diskState = AVNetSDK.AV_QuerrySystemInfo(device, vInParam, vOutParam);
			if(!diskState)
			{
				// Logs out before the alert so the handle is released on this path too.
				AVNetSDK.AV_Logout(device);
				showMyDialog(R.string.hdd_report_no_disk);
			}
			else
			{
				mStates = (ClassDevDiskState[])vOutParam.val;
				if (mStates == null || mStates.length == 0)
				{
					AVNetSDK.AV_Logout(device);
					showMyDialog(R.string.hdd_report_no_disk);
					return;
				}
				else
				{
					mHandler.post(new Runnable()
					{
						public void run()
						{
							// clear() or onDestroy may have nulled these fields before this runs;
							// in that case it only logs out.
							if (mActivity == null || mInflater == null || mStates == null || mParentLayout == null)
							{
								AVNetSDK.AV_Logout(device);
								return;
							}
							// The status text is picked by using dwStatus directly as an index
							// into this array.
							String[] diskStatus = mActivity.getResources().getStringArray(
									R.array.hdd_report_disk_status);
							for (int i = 0; i < mStates.length; i++)
							{
								View itemView = mInflater.inflate(R.layout.disk_state_item, null);
								
								TextView nameText = (TextView)itemView.findViewById(R.id.disk_item_name_value);
								// Disk numbers are shown 1-based and two digits wide, so bDiskNum
								// 0 shows as "... 01".
								String text = String.format(Locale.US,getString(R.string.hdd_report_disk) + " %02d",
										mStates[i].bDiskNum + 1);
								nameText.setText(text);
								
								TextView statusView = (TextView)itemView.findViewById(R.id.disk_item_status_value);
								statusView.setText(diskStatus[mStates[i].dwStatus]);
								
								TextView freeView = (TextView)itemView.findViewById(R.id.disk_item_free_value);
								// Sizes carry the unit M; integer division by 1024 switches to G
								// from 1024 up, so 2048 becomes "2.00 G" and 500 becomes "500 M".
								if (mStates[i].dwFreeSpace / 1024  > 0)
								{
									text = String.format(Locale.US,"%.2f",mStates[i].dwFreeSpace / 1024.0f) + " G";
								}
								else
								{
									text = mStates[i].dwFreeSpace + " M";
								}
								freeView.setText(text);
								
								TextView totalView = (TextView)itemView.findViewById(R.id.disk_item_total_value);
								if (mStates[i].dwVolume  / 1024  > 0)
								{
									text = String.format(Locale.US,"%.2f",mStates[i].dwVolume / 1024.0f) + " G";
								}
								else
								{
									text = mStates[i].dwVolume + " M";
								}
								totalView.setText(text);
								
								mParentLayout.addView(itemView);
							}
							// The handle is released only after every row is added, then the
							// progress dialog is closed.
							AVNetSDK.AV_Logout(device);
							dismissDialog();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Nulling the field makes repeated calls, as from onPause and onDestroy, do nothing.
	 */
	private void dismissDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private void initUI()
	{
		// back
		ImageView btnBack = (ImageView)findViewById(R.id.title_left_image);
		btnBack.setBackgroundResource(R.drawable.title_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				exit();
			}
		});
		TextView title_center = (TextView)findViewById(R.id.title_center);
		
		// title
		String titleName = mActivity.getIntent().getStringExtra("name");
		title_center.setText(titleName);
		
		mParentLayout = (LinearLayout)findViewById(R.id.disk_layout_parent);
	}
	
	/**
	 * Posts to mHandler so the worker thread can call it. It does nothing if the activity is
	 * finishing. Otherwise it closes the progress dialog and shows an alert whose confirm button
	 * finishes the activity.
	 */
	private void showMyDialog(final int resId)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (isFinishing())
				{
					return;
				}
				try
				{
					dismissDialog();
					new AlertDialog.Builder(mActivity).setTitle(R.string.common_msg_title)
							.setMessage(resId).setCancelable(false)
							.setPositiveButton(R.string.common_confirm,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										mActivity.finish();
									}
								}).show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Releases resources before finishing; onDestroy calls clear() again, and its checks make the
	 * second call harmless.
	 */
	private void exit()
	{
		clear();
		mActivity.finish();
	}
	
	/**
	 * Closes the database only if it is still open, then drops the cached states, inflater and
	 * helper.
	 */
	private void clear()
	{
		if ((this.mDataBase != null) && (this.mDataBase.isOpen()))
		{
			this.mDataBase.close();
			this.mDataBase = null;
		}
		if (mStates != null)
		{
			mStates = null;
		}
		if (mInflater != null)
		{
			mInflater = null;
		}
		if (mHelper != null)
		{
			mHelper = null;
		}
		System.gc();
	}
	
	/**
	 * Drops the remaining references after clear(), so any row-building runnable still pending
	 * sees nulls and only logs out.
	 */
	protected void onDestroy()
	{
		clear();
		dismissDialog();
		if (mActivity != null)
		{
			mActivity = null;
		}
		if (mParentLayout != null)
		{
			mParentLayout = null;
		}
		System.gc();
		super.onDestroy();
	}
}

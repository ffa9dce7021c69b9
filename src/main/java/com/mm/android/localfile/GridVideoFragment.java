/*
 * Shows the .jpg snapshots found in the video folder on external storage as a thumbnail grid,
 * where each .jpg stands for a .dav recording with the same base name, and lets the user play,
 * share, delete or export those recordings. getFilePath fills mVideoFilePath in onCreate and
 * onResume, and VideoAdapter draws each cell from it, caching scaled thumbnails. The manage button
 * or a long click enters check mode, and the manage button or the back key leaves it; in check
 * mode taps build mChooseFileList and a bottom popup acts on it. Export runs run() on a worker
 * thread that converts each chosen .dav to MP4, while ExportProgressListener posts byte-based
 * progress to the main Handler.
 */
package com.mm.android.localfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.clouddisk.CloudDiskLoginActivity;
import com.mm.android.convert.ConvertInterface;
import com.mm.android.convert.ConvertListener;
import com.mm.android.direct.lupuscamLite.FilePlayBackActivity;
import com.mm.android.direct.lupuscamLite.MainActivity;
import com.mm.android.direct.lupuscamLite.R;
import com.mm.android.direct.lupuscamLite.UIUtility;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class GridVideoFragment extends Fragment implements MainActivity.OnKeyDownListener, Runnable {
	/**
	 * Base of all storage paths, read once when the fragment instance is built.
	 */
	private final String SDCARD = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Folder scanned for .jpg snapshots; sharing, deleting, playback and export reach each
	 * snapshot's .dav recording by swapping the extension on the same path.
	 */
	private final String VIDEOPATH = SDCARD + "/snapshot/video/";
	/**
	 * Output folder for exported MP4 files, created by run() if absent and shown to the user in
	 * the export dialog.
	 */
	private final String MP4PATH = SDCARD + "/snapshot/mp4/";
	/**
	 * Thumbnail cache; a cell's cached image has the same file name as its snapshot, .jpg
	 * extension included.
	 */
	private final String THUMBPATH = SDCARD + "/snapshot/.thumb/";

	/**
	 * Holds only the bitmap most recently produced in getView; onDestroy recycles it.
	 */
	private Bitmap mBitmap;
	private Activity mActivity;
	private View mRootView;
	private VideoAdapter mAdapter;
	/**
	 * Snapshot paths in display order, rebuilt by getFilePath and trimmed after deletion; adapter
	 * positions index into it.
	 */
	private ArrayList<String> mVideoFilePath = new ArrayList<String>();
	private GridView mVideoGrid;
	private TextView mBackgroundView;
	private PopupWindow mPopupWindow;
	private boolean mIsPortrait;

	private int mWidth;
	private int mHeight;

	private Toast mToast;

	/**
	 * Paths chosen in check mode, kept as a subset of mVideoFilePath; created in onCreateView, so
	 * changePopupWindowIconState must not run before that.
	 */
	private ArrayList<String> mChooseFileList;
	private boolean mIsCheckMode = false;

	private ImageView shareImgView;
	private ImageView exportImgView;
	private ImageView delImgView;
	private ImageView selectImgView;
	private ProgressDialog mProgressDialog = null;
	private View mCloudLayout;

	/**
	 * Created with the fragment, so posts run on the thread that built it; updateProgress and
	 * notifyError use it to touch views from the worker.
	 */
	private Handler mHandler = new Handler();

	// mp4 export
	private Dialog mDialog;
	private ProgressBar mProgressBar;
	private TextView mProgressTV;
	private Button mCancelBtn;
	private TextView mMp4SavePath;
	private Thread mConvertThread;

	/**
	 * Export counters in bytes: mTotalBytes is the summed .dav size of the batch, mConveredBytes
	 * the size of files already finished, and mCurrentBytes that plus the current file's progress.
	 */
	private long mCurrentBytes = 0;
	private long mTotalBytes = 0;
	private long mConveredBytes = 0;
	/**
	 * Per-file sizes in chooseList order; run() indexes it with its file count to advance
	 * mConveredBytes.
	 */
	private ArrayList<Long> mEachFileSizeList = new ArrayList<Long>();
	/**
	 * Starts true and is cleared by the cancel button, by onDestroyView or by error code 1; run()
	 * checks it before each file.
	 */
	private boolean mIsConverting = true;
	/**
	 * Set once progress reaches 100 so the dismiss-and-report step is scheduled only once per
	 * export.
	 */
	private boolean mFinished = false;

	private BitmapFactory.Options mOptions;
	private ConvertInterface ci = new ConvertInterface();
	private ExportProgressListener progressListner = new ExportProgressListener();
	/**
	 * Files reported with error code 2 during the current export; subtracted from the chosen count
	 * in the result message.
	 */
	private int mFaileCount = 0;
	/**
	 * Read when the popup closes to decide whether mCloudLayout stays gone.
	 */
	boolean bUseCloudClient = false;

	/**
	 * Registers with MainActivity for key events and scans the folder before any view exists, so
	 * onCreateView can already choose between the grid and the empty-folder message; getImageSize
	 * needs mActivity, hence it comes after the assignment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).setFlagment(this);
		}

		getFilePath(VIDEOPATH);

		getImageSize();
	}

	/**
	 * Builds the view only once and keeps it in mRootView; later calls return the same tree after
	 * detaching it from its old parent, since a view that still has a parent cannot be added to
	 * another container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (null == mRootView) {
			mChooseFileList = new ArrayList<String>();

			mOptions = new BitmapFactory.Options();
			// getView reuses these options and changes inSampleSize only for snapshots wider than
			// a cell, so 2 stays in force for narrower ones until such a change.
			mOptions.inSampleSize = 2;

			mRootView = inflater.inflate(R.layout.localfile_video_grid, container, false);
			mVideoGrid = (GridView) mRootView.findViewById(R.id.video_grid);
			mBackgroundView = (TextView) mRootView.findViewById(R.id.video_grid_background);
			if (mVideoFilePath.isEmpty()) {
				mBackgroundView.setVisibility(android.view.View.VISIBLE);
				mVideoGrid.setVisibility(android.view.View.GONE);
			} else {
				mBackgroundView.setVisibility(android.view.View.GONE);
				mVideoGrid.setVisibility(android.view.View.VISIBLE);
			}
			mAdapter = new VideoAdapter(mActivity);
			mVideoGrid.setAdapter(mAdapter);
			mVideoGrid.setOnItemClickListener(mAdapter);
			mVideoGrid.setOnItemLongClickListener(mAdapter);

			// The manage button belongs to the parent fragment's view, so this fragment must be
			// nested and the parent's view must already exist.
			getParentFragment().getView().findViewById(R.id.manage).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mIsCheckMode == false) {
						setEditable(true);
					} else {
						setEditable(false);
					}
				}
			});

			mCloudLayout = mRootView.findViewById(R.id.login_cloud_disk_ll);
			TextView loginCloudDisk = (TextView) mRootView.findViewById(R.id.login_cloud_disk);

			loginCloudDisk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), CloudDiskLoginActivity.class);
					startActivity(i);
				}
			});

			// Both calls need mVideoGrid, and initPopupWindow also needs mCloudLayout, so they
			// must follow the lookups above.
			setGridNum();
			initPopupWindow();
		}

		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
		}
		return mRootView;
	}

	/**
	 * Result code 1 replaces the whole list with the returned "paths" extra; the request code is
	 * not checked, and any other result leaves the list untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			mVideoFilePath = data.getStringArrayListExtra("paths");
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Recomputes cell size and column count for the new orientation, then redraws so getView
	 * scales thumbnails to the new mWidth and mHeight.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		getImageSize();
		setGridNum();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Clearing mIsConverting first makes run() stop at its next check, and join blocks this thread
	 * until the worker has returned, so the dialog is dismissed only after conversion work has
	 * ended. Because mIsConverting starts true, this branch also runs when no export was started;
	 * the null checks cover that case.
	 */
	@Override
	public void onDestroyView() {
		if (mIsConverting) {
			try {
				mIsConverting = false;
				if (mConvertThread != null) {
					// The current file's conversion is stopped too, so run() returns at once.
					ci.ConvertPause();
					mConvertThread.join();
				}
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.onDestroyView();
	}

	/**
	 * Drops the lists, adapter, last bitmap and popup; getCount tolerates the null list.
	 */
	@Override
	public void onDestroy() {
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).setFlagment(null);
		}
		if (mVideoFilePath != null) {
			mVideoFilePath.clear();
			mVideoFilePath = null;
		}
		if (mChooseFileList != null) {
			mChooseFileList.clear();
			mChooseFileList = null;
		}
		if (mAdapter != null) {
			mAdapter = null;
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}

		dismissDialog();
		super.onDestroy();
	}

	/**
	 * Reuses one Toast so repeated messages replace each other, and posts to the UI thread so
	 * callers on any thread can use it; nothing is shown once the activity is finishing.
	 */
	private void showToast(final int resId) {
		if (!mActivity.isFinishing()) {

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (null == mToast) {
						mToast = Toast.makeText(mActivity, resId, Toast.LENGTH_LONG);
					}
					mToast.setText(resId);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}

	/**
	 * Enabling hides the back button, swaps the manage icon and shows the action popup at the
	 * bottom of the grid in place of mCloudLayout; disabling reverses this and drops the
	 * selection. Neither path refreshes the popup buttons, so callers that changed the selection,
	 * such as onItemLongClick, call changePopupWindowIconState themselves.
	 */
	private void setEditable(boolean isEditable) {
		if (isEditable) {
			mIsCheckMode = true;

			getParentFragment().getView().findViewById(R.id.title_back).setVisibility(View.GONE);
			getParentFragment().getView().findViewById(R.id.manage)
					.setBackgroundResource(R.drawable.title_manage_cancel_btn);

			if (mPopupWindow.isShowing() == false) {
				mPopupWindow.showAtLocation(mVideoGrid, Gravity.BOTTOM, 0, 0);
				mCloudLayout.setVisibility(View.INVISIBLE);
			}
		} else {
			mIsCheckMode = false;

			getParentFragment().getView().findViewById(R.id.title_back).setVisibility(View.VISIBLE);
			getParentFragment().getView().findViewById(R.id.manage)
					.setBackgroundResource(R.drawable.localfile_manage_btn);

			// Dismissing also runs the dismiss listener, which shows mCloudLayout again unless bUseCloudClient.
			if (mPopupWindow.isShowing() == true) {
				mPopupWindow.dismiss();
				if (bUseCloudClient) {
					mCloudLayout.setVisibility(View.GONE);
				}
			}
			mChooseFileList.clear();
		}
		mAdapter.notifyDataSetChanged();
	}

	private void dismissDialog() {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Width not greater than height counts as portrait. Cell width splits the screen minus 48 px
	 * into 2 or 3 columns and height is 20 px less: a 1080 px portrait width gives (1080 - 48) / 2
	 * = 516 by 496, a 1920 px landscape width gives (1920 - 48) / 3 = 624 by 604.
	 */
	private void getImageSize() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		mIsPortrait = screenWidth > screenHeight ? false : true;

		mWidth = (screenWidth - 48) / (mIsPortrait ? 2 : 3);
		mHeight = mWidth - 20;
	}

	/**
	 * Uses the same 2-or-3 split as getImageSize, so that method must run first.
	 */
	private void setGridNum() {
		mVideoGrid.setNumColumns(mIsPortrait ? 2 : 3);
	}

	/**
	 * Builds the bottom action menu once. mCloudLayout is given the popup's height and pinned to
	 * the bottom, so the popup covers exactly the strip it hides. The first
	 * changePopupWindowIconState call disables the actions because the new selection is empty, and
	 * export is hidden unless UIUtility.getVersion reports "plus".
	 */
	@SuppressWarnings("deprecation")
	private void initPopupWindow() {
		View view = mActivity.getLayoutInflater().inflate(R.layout.localfile_manage_menu, null);
		int height = mActivity.getResources().getDimensionPixelOffset(R.dimen.local_file_menu_height);

		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mCloudLayout.setVisibility(bUseCloudClient ? View.GONE : View.VISIBLE);
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mCloudLayout.setLayoutParams(params);

		shareImgView = (ImageView) view.findViewById(R.id.localfile_manage_message);
		exportImgView = (ImageView) view.findViewById(R.id.localfile_manage_export);
		delImgView = (ImageView) view.findViewById(R.id.localfile_manage_delete);
		selectImgView = (ImageView) view.findViewById(R.id.localfile_manage_empty);

		changePopupWindowIconState();

		shareImgView.setOnClickListener(onClickListener);
		exportImgView.setOnClickListener(onClickListener);
		delImgView.setOnClickListener(onClickListener);
		selectImgView.setOnClickListener(onClickListener);
		if (!UIUtility.getVersion(mActivity.getApplicationContext()).equals("plus")) {
			exportImgView.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets every counter before starting the worker, because run() accumulates mTotalBytes and
	 * appends to mEachFileSizeList. The cancel button only clears mIsConverting; unlike
	 * onDestroyView it does not call ConvertPause, so the worker stops at its next per-file check.
	 */
	private void exportDavToMp4() {
		mIsConverting = true;
		mFinished = false;
		mCurrentBytes = 0;
		mTotalBytes = 0;
		mConveredBytes = 0;
		mFaileCount = 0;
		mEachFileSizeList.clear();

		View inflatView = LayoutInflater.from(getActivity()).inflate(R.layout.localfile_export_mp4_progress, null);
		mProgressBar = (ProgressBar) inflatView.findViewById(R.id.progress_bar);
		mProgressTV = (TextView) inflatView.findViewById(R.id.progress);
		mCancelBtn = (Button) inflatView.findViewById(R.id.cancel);
		mMp4SavePath = (TextView) inflatView.findViewById(R.id.mp4_savepath);
		mMp4SavePath.setText(getString(R.string.mp4_save_path) + MP4PATH);

		mDialog = new Dialog(getActivity(), R.style.Theme_dialog);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		mDialog.show();
		mDialog.setContentView(inflatView);

		mConvertThread = new Thread(this);
		mConvertThread.start();

		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mIsConverting = false;
				mDialog.dismiss();
			}

		});
	}

	/**
	 * Toggles between all and none: when not every file is chosen, the missing ones are added,
	 * with contains preventing duplicates; otherwise the selection is cleared. With 5 files and 2
	 * chosen, 3 are added; pressed again, all 5 are removed. A selected icon means not everything
	 * is chosen, and changePopupWindowIconState sets it again below.
	 */
	private void selectAll() {
		if (mChooseFileList.size() != mVideoFilePath.size()) {
			for (String temp : mVideoFilePath) {
				if (!mChooseFileList.contains(temp)) {
					mChooseFileList.add(temp);
				}
			}
			selectImgView.setSelected(false);
		} else {
			mChooseFileList.clear();
			selectImgView.setSelected(true);
		}
		changePopupWindowIconState();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the select icon and the three action buttons in line with the selection, so it must
	 * run after every change to mChooseFileList or mVideoFilePath. Equal sizes count as everything
	 * chosen, which also holds when both lists are empty.
	 */
	private void changePopupWindowIconState() {
		if (mChooseFileList.size() == mVideoFilePath.size()) {
			selectImgView.setSelected(false);
		} else {
			selectImgView.setSelected(true);
		}
		setPopupWindowBtnEnable(mChooseFileList.isEmpty() ? false : true);
	}

	/**
	 * ImageView.setAlpha(int) takes 0 to 255, so 0x4c is 76 and 0xff fully opaque; export is
	 * dimmed with the rest even when hidden.
	 */
	private void setPopupWindowBtnEnable(boolean enable) {
		shareImgView.setEnabled(enable);
		exportImgView.setEnabled(enable);
		delImgView.setEnabled(enable);
		if (!enable) {/* 30% */
			shareImgView.setAlpha(0x4c);
			exportImgView.setAlpha(0x4c);
			delImgView.setAlpha(0x4c);
		} else {
			shareImgView.setAlpha(0xff);
			exportImgView.setAlpha(0xff);
			delImgView.setAlpha(0xff);
		}

	}

	/**
	 * One listener for all four popup buttons, dispatching by identity of the clicked view.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (shareImgView == v) {
				shareSelectedFiles();
			} else if (exportImgView == v) {
				exportDavToMp4();
			} else if (delImgView == v) {
				deleteSelectedFiles();
			} else if (selectImgView == v) {
				selectAll();
			}
		}
	};

	private void shareSelectedFiles() {
		ArrayList<Uri> list = new ArrayList<Uri>();
		for (int i = 0; i < mChooseFileList.size(); i++) {
			String name = mChooseFileList.get(i);
			name = name.substring(0, name.lastIndexOf("."))+".dav";

			Uri uri = Uri.parse("file://" + name);
			list.add(uri);
		}

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("*/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
		startActivity(intent);
	}

	/**
	 * Asks for confirmation, then deletes on a background thread while a non-cancelable progress
	 * dialog is shown. Only paths whose snapshot still exists are recorded, and for each the .dav
	 * twin is removed before the snapshot; the list and grid are then updated on the UI thread.
	 */
	private void deleteSelectedFiles() {
		new AlertDialog.Builder(mActivity).setTitle(R.string.common_msg_title).setMessage(R.string.common_msg_del_confirm)
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.common_msg_wait),
								mActivity.getString(R.string.common_msg_wait));
						mProgressDialog.setCancelable(false);
						new Thread() {

							@Override
							public void run() {
								final ArrayList<String> deletedList = new ArrayList<String>();
								for (int i = 0; i < mChooseFileList.size(); i++) {
									File file = new File(mChooseFileList.get(i));
									if (file.exists()) {
										deletedList.add(mChooseFileList.get(i));
										String videoFileName = file.getAbsolutePath();
										videoFileName = videoFileName.substring(0, videoFileName.lastIndexOf("."))+".dav";
										File videoFile = new File(videoFileName);
										if (videoFile.exists()) {
											videoFile.delete();
										}
										file.delete();
									}
								}
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										for (String deleted : deletedList) {
											mVideoFilePath.remove(deleted);
										}
										mChooseFileList.clear();
										changePopupWindowIconState();
										mAdapter.notifyDataSetChanged();
										mVideoGrid.invalidate();
										mVideoGrid.postInvalidate();

										// Switches to the empty-folder message once the last file
										// is gone.
										if (mVideoFilePath.isEmpty()) {
											mBackgroundView.setVisibility(android.view.View.VISIBLE);
											mVideoGrid.setVisibility(android.view.View.GONE);
										} else {
											mBackgroundView.setVisibility(android.view.View.GONE);
											mVideoGrid.setVisibility(android.view.View.VISIBLE);
										}
									}
								});

								dismissDialog();
							}
						}.start();

						dialog.dismiss();
					}
				}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Called from the worker through the listener and posts its work to the main thread. Progress
	 * is the byte ratio as a percentage: 7 of 10 MB gives (int)(0.7 * 100) = 70. On reaching 100,
	 * mFinished blocks further updates and a step delayed by 2000 ms closes the dialog and reports
	 * the counts.
	 */
	private void updateProgress() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (!mFinished) {
						int progress = (int) (1.0 * mCurrentBytes / mTotalBytes * 100);
						mProgressBar.setProgress(progress);
						mProgressTV.setText(getString(R.string.mp4_converting) + progress + "%");

						if (progress >= 100) {
							mFinished = true;

							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									try {
										mDialog.dismiss();
										String result = getString(R.string.mp4_convert_result);
										// $1$ becomes the number chosen and $2$ that number minus
										// failures: 5 chosen with one error code 2 gives 5 and 4.
										String formateReslut = result.replace("$1$", mChooseFileList.size() + "").replace("$2$",
												(mChooseFileList.size() - mFaileCount) + "");

										Toast.makeText(mActivity, formateReslut, Toast.LENGTH_LONG).show();

										// The worker iterates its own copy, so clearing the
										// selection here does not affect it.
										mChooseFileList.clear();
										mFaileCount = 0;

										changePopupWindowIconState();
										mAdapter.notifyDataSetChanged();
										mIsConverting = false;
									} catch (Exception e) {
									}
								}

							}, 2000);

						}
					}

				} catch (Exception e) {
				}
			}

		});
	}

	/**
	 * Lists only entries whose name ends in .jpg, ignoring case, then replaces mVideoFilePath with
	 * them in reverse string order, which for names of the form yyyyMMddHHmmss in one folder puts
	 * later timestamps first. A folder that cannot be listed yields null and leaves the previous
	 * list unchanged.
	 */
	private void getFilePath(String path) {
		if (path != null) {
			File file = new File(path);
			File[] fileList = file.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.getName().toLowerCase(Locale.US).endsWith(".jpg"))
						return true;
					return false;
				}
			});

			if (fileList != null) {
				mVideoFilePath.clear();
				for (File tempFile : fileList) {
					if (tempFile.isDirectory())
						getFilePath(tempFile.getPath());
					else
						mVideoFilePath.add(tempFile.getPath());
				}
				Collections.sort(mVideoFilePath, new Comparator<String>() {

					@Override
					public int compare(String object1, String object2) {
						return object2.compareTo(object1);
					}

				});
			}
		}
	}

	/**
	 * Draws each snapshot cell and handles taps: in check mode a tap toggles the file in
	 * mChooseFileList, otherwise it opens playback; a long click chooses the file and enters check
	 * mode.
	 */
	private class VideoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener {
		private LayoutInflater mInflater;

		class ViewHolder {
			ImageView video;
			ImageView checkedBgIcon;
			TextView text;
		}

		public VideoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mVideoFilePath != null ? mVideoFilePath.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled cells through ViewHolder. The label is the file's base name, shown as a
		 * formatted date when it parses as yyyyMMddHHmmss and as the raw name otherwise.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.video_item, null);
				holder = new ViewHolder();
				holder.video = (ImageView) convertView.findViewById(R.id.video_image);
				holder.checkedBgIcon = (ImageView) convertView.findViewById(R.id.video_checked);
				holder.text = (TextView) convertView.findViewById(R.id.video_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mIsCheckMode && mChooseFileList != null) {
				holder.checkedBgIcon.setVisibility(View.VISIBLE);
				if (mChooseFileList.contains(mVideoFilePath.get(position))) {
					holder.checkedBgIcon.setSelected(true);
					holder.text.setBackgroundResource(R.color.localfile_datetime_bg_checked);
				} else {
					holder.checkedBgIcon.setSelected(false);
					holder.text.setBackgroundResource(R.color.localfile_datetime_bg_nor);
				}
			} else {
				holder.checkedBgIcon.setVisibility(View.GONE);
				holder.text.setBackgroundResource(R.color.localfile_datetime_bg_nor);
			}

			String text = mVideoFilePath.get(position);
			text = text.substring(text.lastIndexOf("/") + 1, text.lastIndexOf("."));
			String strTextContent = getTimeByString(text, "yyyyMMddHHmmss");
			if (null == strTextContent) {
				holder.text.setText(text);
			} else {
				holder.text.setText(strTextContent);
			}

			// 获取SD卡中缓存的图片
			int end = mVideoFilePath.get(position).lastIndexOf("/");
			// The cache name keeps the extension, so a snapshot named abc.jpg is cached as
			// .thumb/abc.jpg.
			String path = THUMBPATH + mVideoFilePath.get(position).substring(end + 1, mVideoFilePath.get(position).length());
			File file = new File(path);

			if (file.exists()) {
				mBitmap = BitmapFactory.decodeFile(path, null);
				// A cached image is used only for names that parsed as timestamps; other names
				// always get the dav drawable scaled to the cell.
				if (strTextContent == null) {
					mBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.dav);
					mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
					holder.video.setImageBitmap(mBitmap);
				} else {
					if (mBitmap != null) {
						mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
						holder.video.setImageBitmap(mBitmap);
					}
				}
			}
			// no cached thumbnail: decode the snapshot and cache a scaled copy
			else {
				try {
					// The bounds-only pass reads outWidth without allocating pixels. inSampleSize
					// becomes the integer ratio, e.g. 1920 / 516 = 3, which the decoder rounds
					// down to a power of two. A snapshot no wider than a cell keeps whatever
					// inSampleSize the shared options last held.
					mOptions.inJustDecodeBounds = true;
					mBitmap = BitmapFactory.decodeFile(mVideoFilePath.get(position), mOptions);

					if (mOptions.outWidth > mWidth) {
						mOptions.inSampleSize = mOptions.outWidth / mWidth;
					}

					mOptions.inJustDecodeBounds = false;

					mBitmap = BitmapFactory.decodeFile(mVideoFilePath.get(position), mOptions);
					if (mBitmap != null) {
						// Stretches to exactly mWidth by mHeight, ignoring aspect ratio, then
						// saves the result so the next pass takes the cached branch.
						mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
						holder.video.setImageBitmap(mBitmap);
						UIUtility.saveBitmapToSDCard(mBitmap, path);
					}

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// Retries at one sixth size after running out of memory; that 6 stays in
					// mOptions for later cells until a wider snapshot overwrites it.
					mOptions.inSampleSize = 6;
					mBitmap = BitmapFactory.decodeFile(mVideoFilePath.get(position), mOptions);

					if (mBitmap != null) {
						mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
						holder.video.setImageBitmap(mBitmap);
						UIUtility.saveBitmapToSDCard(mBitmap, path);
					}
				}
			}
			return convertView;
		}

		/**
		 * Playback gets the base name as "name" and the .dav path as "fileName"; request code 0
		 * leads back to onActivityResult. Nothing opens when UIUtility.checkSDCard fails.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mIsCheckMode) {
				if (!mChooseFileList.contains(mVideoFilePath.get(position))) {
					mChooseFileList.add(mVideoFilePath.get(position));
				} else {
					mChooseFileList.remove(mVideoFilePath.get(position));
				}
				changePopupWindowIconState();
				notifyDataSetChanged();
			} else {
				if (!UIUtility.checkSDCard()) {
					showToast(R.string.common_msg_sdcard_full);
				} else {
					Intent i = new Intent();
					String name = mVideoFilePath.get(position);
					i.putExtra("name", name.substring(name.lastIndexOf("/") + 1, name.lastIndexOf(".")));
					name = name.substring(0, name.lastIndexOf("."))+".dav";
					i.putExtra("fileName", name);
					i.setClass(mActivity, FilePlayBackActivity.class);
					startActivityForResult(i, 0);
					mActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		}

		/**
		 * In check mode it returns false and leaves the event unconsumed. Otherwise it chooses the
		 * pressed file, enters check mode and refreshes the buttons, which setEditable does not
		 * do, then returns true to consume the press.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (mIsCheckMode) {
				return false;
			} else {
				if (!mChooseFileList.contains(mVideoFilePath.get(position))) {
					mChooseFileList.add(mVideoFilePath.get(position));
				}

				setEditable(true);
				changePopupWindowIconState();
				return true;
			}
		}
	}

	/**
	 * Receives callbacks from ConvertInterface while ConvertDavToMp4 runs.
	 */
	class ExportProgressListener extends ConvertListener {
		@Override
		public void notifyPosition(int oneFileSize, int oneFileProgress) {
			mCurrentBytes = mConveredBytes + oneFileProgress;
			updateProgress();
		}

		@Override
		public void notifyError(final int errorCode) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					switch (errorCode) {
					case 1: {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}

						mIsConverting = false;
						showToast(R.string.mp4_convert_erroe_sdcard_full);
						return;
					}
					case 2: {
						mFaileCount++;
						return;
					}
					default:
						return;
					}
				}
			});
		}
	}

	/**
	 * Parses strDateTime with strFormat and rewrites it as yyyy-MM-dd HH:mm:ss. A name that does
	 * not parse leaves date null, setTime then throws, and the outer catch makes the method return
	 * null, which getView takes as not a timestamp.
	 */
	private String getTimeByString(String strDateTime, String strFormat) {
		String strDate = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat(strFormat, Locale.US);
			Date date = null;
			try {
				date = format.parse(strDateTime);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int seconds = calendar.get(Calendar.SECOND);

			strDate = String.format(Locale.US, "%4d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, seconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDate;
	}

	/**
	 * 处理按键事件
	 * 
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key press in check mode only leaves check mode and gives the caller false; outside
		// check mode the caller gets true.
		if (mIsCheckMode) {
			setEditable(false);
			return false;

		}
		return true;
	}

	/**
	 * Rescans the folder each time the fragment resumes, so recordings added or removed elsewhere
	 * show up, then switches between grid and empty message.
	 */
	@Override
	public void onResume() {
		getFilePath(VIDEOPATH);

		if (mVideoFilePath.isEmpty()) {
			mBackgroundView.setVisibility(android.view.View.VISIBLE);
			mVideoGrid.setVisibility(android.view.View.GONE);
		} else {
			mBackgroundView.setVisibility(android.view.View.GONE);
			mVideoGrid.setVisibility(android.view.View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * Worker body started by exportDavToMp4. It copies the selection so UI changes cannot alter
	 * the batch, sums the .dav sizes first so progress has a total, then converts file by file,
	 * checking mIsConverting before each.
	 */
	@Override
	public void run() {

		File mp4Dir = new File(MP4PATH);
		if (!mp4Dir.exists()) {
			mp4Dir.mkdirs();
		}

		final ArrayList<String> chooseList = new ArrayList<String>(mChooseFileList);
		for (String choosePath : chooseList) {
			// replace swaps every ".jpg" in the path, not only the extension. A missing .dav has
			// length 0 and adds nothing to the total.
			choosePath = choosePath.replace(".jpg", ".dav");
			File file = new File(choosePath);
			long len = file.length();
			mEachFileSizeList.add(len);
			mTotalBytes += len;
		}
		int count = 0;
		for (String choosePath : chooseList) {
			// On cancel, stops the converter and clears the selection on the main thread; the null
			// check covers onDestroy having dropped the list first.
			if (!mIsConverting) {
				ci.ConvertPause();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != mChooseFileList) {
							mChooseFileList.clear();
							mAdapter.notifyDataSetChanged();
							changePopupWindowIconState();
						}
					}
				});

				return;
			}
			choosePath = choosePath.replace(".jpg", ".dav");
			String fileName = choosePath.substring(choosePath.lastIndexOf("/") + 1, choosePath.lastIndexOf("."));

			if (mIsConverting) {
				ci.ConvertDavToMp4(progressListner, choosePath, MP4PATH, fileName);

				// The byte offset and count advance only after ConvertDavToMp4 returns. count
				// indexes mEachFileSizeList, which was filled by a loop over the same
				// chooseList in the same order, so the list must not change between the two
				// loops.
				mConveredBytes += mEachFileSizeList.get(count);
				count++;
			}
		}
	}
}

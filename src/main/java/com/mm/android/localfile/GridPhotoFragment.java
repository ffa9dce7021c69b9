/*
 * Shows the .jpg photos in the external storage "snapshot" folder as a grid of 100x100 thumbnails,
 * and caches each thumbnail under "snapshot/.thumb" the first time it is drawn. onCreateView
 * builds the view once and scans the folder, and onResume scans it again; the inner adapter draws
 * the cells and handles taps. A long press or the parent fragment's manage button enters edit
 * mode, where taps toggle paths in mChooseFileList and a bottom popup offers share, delete and
 * select-all. mPhotoFilePath and mChooseFileList hold full file paths and are shared by the
 * adapter, the popup buttons and the delete thread.
 */
package com.mm.android.localfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.clouddisk.CloudDiskLoginActivity;
import com.mm.android.direct.lupuscamLite.MainActivity;
import com.mm.android.direct.lupuscamLite.PhotoActivity;
import com.mm.android.direct.lupuscamLite.R;
import com.mm.android.direct.lupuscamLite.UIUtility;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class GridPhotoFragment extends Fragment implements MainActivity.OnKeyDownListener {

	/**
	 * Root of external storage, read once when the fragment object is constructed.
	 */
	private final String SDCARD = Environment.getExternalStorageDirectory().getPath();

	private final String IMAGEPATH = SDCARD + "/snapshot/";

	/**
	 * Thumbnail cache, where a thumbnail has the same file name as its photo, e.g.
	 * ".../snapshot/a.jpg" is cached as ".../snapshot/.thumb/a.jpg".
	 */
	private final String THUMBPATH = SDCARD + "/snapshot/.thumb/";

	/**
	 * Full paths of the listed photos in reverse string order; a grid position indexes this list
	 * directly.
	 */
	private ArrayList<String> mPhotoFilePath = new ArrayList<String>();

	// 是否处于编辑模式
	private boolean mIsCheckMode = false;

	private Activity mActivity;

	/**
	 * Holds only the most recently decoded thumbnail; each getView call overwrites it, and
	 * onDestroy recycles whatever it holds last.
	 */
	private Bitmap mBitmap;

	/**
	 * Shared by every thumbnail decode, so an inSampleSize set for one photo stays in place for
	 * the next one unless that photo's width resets it.
	 */
	private BitmapFactory.Options mOptions;

	// 图片小图列表
	private GridView mPhotoGrid;

	// 编辑状态下弹出的选项
	private PopupWindow mPopupWindow;

	private ImageAdapter mAdapter;

	ImageView selectAll;

	ImageView delete;

	ImageView message;

	/**
	 * Paths picked in edit mode, a subset of mPhotoFilePath without duplicates; onCreateView
	 * creates it before initPopupWindow reads its size.
	 */
	private ArrayList<String> mChooseFileList;

	private View mCloudLayout;

	private View rootView;

	private ProgressDialog mProgressDialog = null;

	private TextView backgroundView;

	/**
	 * When true, the cloud login strip is hidden rather than shown again after the popup closes.
	 */
	boolean bUseCloudClient = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// Registers with MainActivity only when hosted there; onDestroy passes null to undo the
		// registration.
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).setFlagment(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and wired only once; later calls reuse rootView and keep its state,
		// such as the selection.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.localfile_photo_grid, container,false);
			// Called with the thumbnail folder before getView saves any thumbnail into it.
			UIUtility.createFilePath(null, THUMBPATH);
			backgroundView = (TextView) rootView.findViewById(R.id.photo_grid_background);
			// 获取文件路径
			getFilePath(IMAGEPATH);
			mChooseFileList = new ArrayList<String>();
			mOptions = new BitmapFactory.Options();
			// Starting sample size for decoding; getView replaces it with width/100 for photos
			// wider than 100 pixels.
			mOptions.inSampleSize = 5;
			mPhotoGrid = (GridView) rootView.findViewById(R.id.photo_grid);
			if (mPhotoFilePath.isEmpty()) {
				backgroundView.setVisibility(View.VISIBLE);
				mPhotoGrid.setVisibility(View.GONE);
			} else {
				backgroundView.setVisibility(View.GONE);
				mPhotoGrid.setVisibility(View.VISIBLE);
			}
			mAdapter = new ImageAdapter(mActivity);
			mPhotoGrid.setAdapter(mAdapter);
			mPhotoGrid.setOnItemClickListener(mAdapter);
			mPhotoGrid.setOnItemLongClickListener(mAdapter);
			// 设置管理键的点击事件
			getParentFragment().getView().findViewById(R.id.manage).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (!mIsCheckMode) {
						setEditable(true);
					} else {
						setEditable(false);
					}
				}
			});
			// 设置登录云盘按钮的点击事件
			mCloudLayout = rootView.findViewById(R.id.login_cloud_disk_ll);
			TextView loginCloudDisk = (TextView) rootView.findViewById(R.id.login_cloud_disk);

			loginCloudDisk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), CloudDiskLoginActivity.class);
					startActivity(i);
				}
			});

			// 设置分享、删除、全选按钮的点击事件
			initPopupWindow();
		}
		// A reused rootView may still be attached to the container of an earlier view; detaching
		// it lets the framework add it again without an "already has a parent" failure.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	// 设置显示模式
	void setEditable(boolean isEditable) {
		// Entering edit mode hides the back button, switches the manage icon to a cancel look and
		// shows the popup over the bottom of the grid, hiding the cloud strip behind it.
		if (isEditable) {
			// 进入编辑模式
			mIsCheckMode = true;
			getParentFragment().getView().findViewById(R.id.title_back).setVisibility(View.GONE);
			getParentFragment().getView().findViewById(R.id.manage).setBackgroundResource(R.drawable.title_manage_cancel_btn);
			if (!mPopupWindow.isShowing()) {
				mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM, 0, 0);
				mCloudLayout.setVisibility(View.INVISIBLE);
			}
		} else {
			// 退出编辑模式
			mIsCheckMode = false;
			getParentFragment().getView().findViewById(R.id.title_back).setVisibility(View.VISIBLE);
			getParentFragment().getView().findViewById(R.id.manage).setBackgroundResource(R.drawable.localfile_manage_btn);
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				if (bUseCloudClient) {
					mCloudLayout.setVisibility(View.GONE);
				}
			}
			// Leaving edit mode always drops the selection, so re-entering starts with nothing
			// chosen unless a long press preselects a photo.
			mChooseFileList.clear();
		}
		// Redraws every cell so the check marks appear or disappear with the mode.
		mAdapter.notifyDataSetChanged();
	}

	private void dismissDialog() {
		// Set to null after dismissal, so a second call does nothing; it runs both from onDestroy
		// and from the delete worker thread.
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onResume() {
		// Rescans on every resume so photos added or removed elsewhere show up; the rescan leaves
		// mChooseFileList untouched.
		getFilePath(IMAGEPATH);
		if (mPhotoFilePath.isEmpty()) {
			backgroundView.setVisibility(View.VISIBLE);
			mPhotoGrid.setVisibility(View.GONE);
		} else {

			backgroundView.setVisibility(View.GONE);
			mPhotoGrid.setVisibility(View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();

		super.onResume();
	}

	private void initPopupWindow() {
		View view = mActivity.getLayoutInflater().inflate(R.layout.localfile_manage_menu, null);
		// The shared menu layout has an export button, which this photo screen hides.
		view.findViewById(R.id.localfile_manage_export).setVisibility(View.GONE);

		int height = mActivity.getResources().getDimensionPixelOffset(R.dimen.local_file_menu_height);
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height);

		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Whenever the popup closes, including on an outside touch, the cloud layout is
				// shown again unless the cloud client is in use.
				mCloudLayout.setVisibility(bUseCloudClient ? View.GONE : View.VISIBLE);
			}
		});
		// Gives the cloud login strip the popup's height and pins it to the bottom, so the popup
		// covers exactly that strip when shown.
		android.widget.RelativeLayout.LayoutParams params = new  android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mCloudLayout.setLayoutParams(params);
		message = (ImageView) view.findViewById(R.id.localfile_manage_message);
		delete = (ImageView) view.findViewById(R.id.localfile_manage_delete);
		selectAll = (ImageView) view.findViewById(R.id.localfile_manage_empty);
		// Needs mChooseFileList to exist already, which is why onCreateView creates it before
		// calling this method.
		changePopupWindowIconState();
		message.setOnClickListener(onClickListener);
		delete.setOnClickListener(onClickListener);
		selectAll.setOnClickListener(onClickListener);
	}

	// 遍历目录，获取jpg文件路径到list中，并按路径倒序排列
	private void getFilePath(String filePath) {

		if (filePath != null) {
			File file = new File(filePath);
			FileFilter fileFilter = new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Lower-casing with a fixed locale makes ".JPG" match too; only names ending
					// in ".jpg" pass, so a subdirectory is entered only when its own name ends
					// that way.
					return pathname.getName().toLowerCase(Locale.US).endsWith(".jpg");
				}
			};
			File[] fileList = file.listFiles(fileFilter);
			// listFiles returns null when the folder is missing or unreadable, and the old list is
			// then kept as it is.
			if (fileList != null) {
				mPhotoFilePath.clear();
				for (File tempFile : fileList) {
					if (tempFile.isDirectory()) {
						getFilePath(tempFile.getPath());
					} else {
						mPhotoFilePath.add(tempFile.getPath());
					}
				}
				// Descending string order, e.g. ".../2.jpg" comes before ".../1.jpg".
				Collections.sort(mPhotoFilePath, new Comparator<String>() {

					@Override
					public int compare(String object1, String object2) {
						return object2.compareTo(object1);
					}
				});

			}
		}
	}

	// 改变手动选择按钮的状态
	private void changePopupWindowIconState() {
		// The select-all icon is unselected only when the two sizes match; with no photos and no
		// selection both are 0, so it is unselected then too.
		if (mChooseFileList.size() == mPhotoFilePath.size()) {
			selectAll.setSelected(false);
		} else {
			selectAll.setSelected(true);
		}
		// 消息、删除按钮只能在选择了文件的条件下可用
		setPopupWindowBtnEnable(!mChooseFileList.isEmpty());
	}

	private void setPopupWindowBtnEnable(boolean enable) {
		message.setEnabled(enable);
		delete.setEnabled(enable);
		if (!enable) {
			// 76 out of 255 makes the disabled icons about 30% opaque.
			message.setAlpha(76);
			delete.setAlpha(76);
		} else {
			message.setAlpha(255);
			delete.setAlpha(255);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 replaces the whole path list with the "paths" extra of the returned
		// intent, without rescanning the folder.
		if (resultCode == 1) {
			mPhotoFilePath = data.getStringArrayListExtra("paths");
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).setFlagment(null);
		}
		// The lists are set to null after clearing, which is why getCount checks mPhotoFilePath
		// for null.
		if (mPhotoFilePath != null) {
			mPhotoFilePath.clear();
			mPhotoFilePath = null;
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

	private class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		private LayoutInflater mInflater;

		class ViewHolder {
			ImageView photo;

			ImageView checkedBgIcon;
		}

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mPhotoFilePath != null ? mPhotoFilePath.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position alone; the path is read from mPhotoFilePath where
			// it is needed.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells keep their ViewHolder in the view tag, so findViewById runs only for
			// newly inflated cells.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.photo_item, null);
				viewHolder = new ViewHolder();
				viewHolder.photo = (ImageView) convertView.findViewById(R.id.photo_image);
				viewHolder.checkedBgIcon = (ImageView) convertView.findViewById(R.id.photo_checked);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Check marks show only in edit mode, and a cell is marked selected when its path is
			// in mChooseFileList.
			if (mIsCheckMode && mChooseFileList != null) {
				viewHolder.checkedBgIcon.setVisibility(View.VISIBLE);
				if (mChooseFileList.contains(mPhotoFilePath.get(position))) {
					viewHolder.checkedBgIcon.setSelected(true);
				} else {
					viewHolder.checkedBgIcon.setSelected(false);
				}

			} else {
				viewHolder.checkedBgIcon.setVisibility(View.GONE);
			}
			// 设置photo的图片，如果图片过大，进行压缩。
			int indexFilePath = mPhotoFilePath.get(position).lastIndexOf("/");

			String thumbFilePath = THUMBPATH + mPhotoFilePath.get(position)
					.substring(indexFilePath + 1, mPhotoFilePath.get(position).length());
			File thumb = new File(thumbFilePath);
			// A cached thumbnail is decoded as it is, which skips the sampling and scaling below.
			if (thumb.exists()) {
				mBitmap = BitmapFactory.decodeFile(thumbFilePath, null);
				if (mBitmap != null) {
					viewHolder.photo.setImageBitmap(mBitmap);
				}
			} else {
				try {
					// The first pass reads only the dimensions. inSampleSize then becomes
					// width/100, e.g. a photo 1920 pixels wide gives 19, and the second pass
					// decodes the reduced image.
					mOptions.inJustDecodeBounds = true;
					mBitmap = BitmapFactory.decodeFile(mPhotoFilePath.get(position), mOptions);
					if (mOptions.outWidth > 100) {
						mOptions.inSampleSize = mOptions.outWidth / 100;
					}
					mOptions.inJustDecodeBounds = false;
					mBitmap = BitmapFactory.decodeFile(mPhotoFilePath.get(position), mOptions);
					if (mBitmap != null) {
						// Squeezed to exactly 100x100 whatever the aspect ratio, then shown and
						// saved as the thumbnail, so later draws take the cached branch.
						mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);
						viewHolder.photo.setImageBitmap(mBitmap);
						UIUtility.saveBitmapToSDCard(mBitmap, thumbFilePath);
					}
				} catch (OutOfMemoryError o) {
					// When memory runs out, the decode is retried with a coarser sample size of
					// 10, which also stays in mOptions for later photos.
					mOptions.inSampleSize = 10;
					mBitmap = BitmapFactory.decodeFile(mPhotoFilePath.get(position), mOptions);
					if (mBitmap != null) {
						mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);
						viewHolder.photo.setImageBitmap(mBitmap);
						UIUtility.saveBitmapToSDCard(mBitmap, thumbFilePath);
					}
				}
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (mIsCheckMode) {
				// A tap in edit mode toggles the photo's path in the selection and refreshes the
				// popup buttons.
				if (!mChooseFileList.contains(mPhotoFilePath.get(position))) {
					mChooseFileList.add(mPhotoFilePath.get(position));
				} else {
					mChooseFileList.remove(mPhotoFilePath.get(position));
				}
				changePopupWindowIconState();
				notifyDataSetChanged();
			} else {
				Intent intent = new Intent();
				// PhotoActivity receives only the position; its result for request code 0 comes
				// back through onActivityResult.
				intent.putExtra("index", position);
				intent.setClass(mActivity, PhotoActivity.class);
				startActivityForResult(intent, 0);
				mActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean result = false;
			// In edit mode the long press is not consumed; otherwise it selects the pressed photo,
			// enters edit mode and consumes the event.
			if (mIsCheckMode) {
				result = false;
			} else {
				if (!mChooseFileList.contains(mPhotoFilePath.get(position))) {
					mChooseFileList.add(mPhotoFilePath.get(position));
				}
				setEditable(true);
				changePopupWindowIconState();
				result = true;
			}

			return result;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (message == v) {

				// 将文件的对应Uri放入ArrayList，进行发送
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (int i = 0; i < mChooseFileList.size(); i++) {
					Uri uri = Uri.parse("file://" + mChooseFileList.get(i));
					uris.add(uri);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				sendIntent.setType("image/*");
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				startActivity(sendIntent);
			} else if (delete == v) {
				new AlertDialog.Builder(mActivity).setTitle(R.string.common_msg_title)
						.setMessage(R.string.common_msg_del_confirm)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										mProgressDialog = ProgressDialog.show(mActivity,
												mActivity.getString(R.string.common_msg_wait),
												mActivity.getString(R.string.common_msg_connecting));
										mProgressDialog.setCancelable(false);
										// Files are deleted off the UI thread and removed from the
										// list on the UI thread. A chosen path whose file no longer exists stays
										// in mPhotoFilePath. The grid and background are refreshed
										// back on the UI thread.
										new Thread() {
											@Override
											public void run() {
												// Only paths whose files existed when checked are
												// collected, so the UI thread removes just those
												// from the grid.
												final ArrayList<String> deleted = new ArrayList<String>();
												for (int i = 0; i < mChooseFileList.size(); i++) {
													File tempFile = new File(mChooseFileList.get(i));
													if (tempFile.exists()) {
														deleted.add(mChooseFileList.get(i));
														tempFile.delete();
													}
												}
												mActivity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														for (String path : deleted) {
															mPhotoFilePath.remove(path);
														}
														mChooseFileList.clear();
														changePopupWindowIconState();
														mAdapter.notifyDataSetChanged();
														mPhotoGrid.invalidate();
														mPhotoGrid.postInvalidate();
														if (mPhotoFilePath.isEmpty()) {
															backgroundView.setVisibility(View.VISIBLE);
															mPhotoGrid.setVisibility(View.GONE);
														} else {

															backgroundView.setVisibility(View.GONE);
															mPhotoGrid.setVisibility(View.VISIBLE);
														}
													}
												});
												dismissDialog();
											}
										}.start();
										dialog.dismiss();
									}
								})
						.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			} else if (selectAll == v) {
				// Works as a toggle: when everything is chosen it clears the selection, otherwise
				// it adds only the paths not yet chosen, so no path is added twice.
				if (mChooseFileList.size() == mPhotoFilePath.size()) {
					mChooseFileList.clear();
				} else {
					for (String temp : mPhotoFilePath) {
						if (!mChooseFileList.contains(temp)) {
							mChooseFileList.add(temp);
						}
					}
				}
				changePopupWindowIconState();
				Log.d("dev", "mChooseFileList.size()=" + mChooseFileList.size());
				mAdapter.notifyDataSetChanged();

			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bUsed = false;
		// Returns false after leaving edit mode; outside edit mode it returns true and changes
		// nothing.
		if (mIsCheckMode) {
			setEditable(false);
			bUsed = false;
		} else {
			bUsed = true;
		}
		return bUsed;
	}
}

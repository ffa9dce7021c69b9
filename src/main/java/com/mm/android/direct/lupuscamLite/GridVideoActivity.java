/*
 * Shows the .jpg preview pictures found under the snapshot video folder on external storage as a
 * two- or three-column grid, each captioned with a timestamp parsed from its file name. Each
 * picture stands for a recording: tapping it opens FilePlayBackActivity with the matching .dav
 * path, and delete and email act on the .dav beside each .jpg. mFilePath is filled once in
 * onCreate and shared by the adapter, the click handlers and the delete threads. mChooseFileList
 * and mIsCheckMode hold selection mode, which a long press starts and which email or delete ends.
 * Cell size and column count come from the screen width, and scaled thumbnails are cached in a
 * hidden .thumb folder.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class GridVideoActivity extends Fragment {
	private View rootView;
	private ImageAdapter mAdapter;
	private GridView mPhotoGrid;
	private TextView backgroundView;   // shown when there are no files
	private static final String SDCARD = Environment.getExternalStorageDirectory().getPath();
	/**
	 * A recording is found through its .jpg preview in this folder, and the .dav beside it shares
	 * the same base name.
	 */
	private static final String IMAGEPATH = SDCARD + "/snapshot/" + "video/" ;
	/**
	 * A cached thumbnail keeps the name of its source .jpg, so the cache key is just the part
	 * after the last slash.
	 */
	private static final String THUMBPATH = SDCARD + "/snapshot/" + ".thumb/" ;
	/**
	 * One decode options object is shared by every getView call, so an inSampleSize set for one
	 * cell carries over to the next.
	 */
	private BitmapFactory.Options mOptions;
	/**
	 * Holds only the most recently decoded thumbnail, which is the one onDestroy recycles.
	 */
	private Bitmap mBitmap;
	private Activity mActivity;
	/**
	 * Cell size in pixels, set by getImageSize and used to scale every thumbnail.
	 */
	private int mHeight,mWidth;
	private PopupWindow mPopupWindow;
	private boolean mIsPortrait;
	private Toast mToast;
	/**
	 * Posts to the UI thread so it can be called from worker threads, and does nothing once the
	 * activity is finishing. A single Toast is reused, so a repeated call replaces the text
	 * instead of stacking messages.
	 */
	private void showToast(final int resId)
	{
		if(!mActivity.isFinishing())
		{
			mActivity.runOnUiThread(new Runnable()
			{
				public void run() {
					if(mToast == null) {
						mToast = Toast.makeText(mActivity, resId, Toast.LENGTH_LONG);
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
		super.onCreate(savedInstanceState);
		// mActivity must be set before getImageSize, which reads the window manager through it.
		mActivity = getActivity();
		// The file list is loaded before any view exists, so onCreateView can choose between the
		// empty background and the grid.
		getFilePath(IMAGEPATH);
		getImageSize();
	}
	/**
	 * Absolute .jpg paths in descending order. Index i here is grid position i in the adapter and
	 * the click handlers.
	 */
	private ArrayList<String> mFilePath = new ArrayList<String>();
	private boolean mIsCheckMode  = false;
	private ArrayList<String> mChooseFileList;

	/**
	 * The view tree is built only on the first call and kept in rootView. Later calls return the
	 * same tree after detaching it from its old parent, because a View can have only one parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.photo_grid, container, false);
			ImageView left = (ImageView)rootView.findViewById(R.id.title_left_image);
			left.setVisibility(View.VISIBLE);
			left.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIUtility.showLeftMainMenu(GridVideoActivity.this);
				}
			});
			TextView titleText = (TextView)rootView.findViewById(R.id.title_center);
			titleText.setText(R.string.fun_local_files);
			titleText.setVisibility(View.VISIBLE);
			
			ImageView right = (ImageView)rootView.findViewById(R.id.title_right_image);
			right.setVisibility(View.VISIBLE);
			right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The delete-all confirmation appears only when at least one file is listed.
					if (!mFilePath.isEmpty()) {
						new AlertDialog.Builder(mActivity)
						.setTitle(R.string.common_msg_title)
						.setMessage(R.string.common_msg_del_allfile_confirm)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.common_msg_wait), mActivity.getString(R.string.common_msg_wait));
								// The wait dialog cannot be cancelled and is dismissed after the
								// worker thread has finished deleting.
								mProgressDialog.setCancelable(false);
								new Thread(){
									@Override
									public void run() {
										// Each listed picture is removed together with its
										// recording. For example, .../snapshot/video/cam1.jpg also
										// removes .../snapshot/video/cam1.dav.
										for (int i = 0; i < mFilePath.size(); i++) {
											File file =new File(mFilePath.get(i));
											// Delete dav-file when delete picture
											String VideoStr = file.getAbsolutePath();
											// Every path passed the .jpg filter, so it always
											// contains a dot.
											VideoStr = VideoStr.substring(0, VideoStr.lastIndexOf("."));
											VideoStr = VideoStr + ".dav";
											File thumbnailFile = new File(VideoStr);
											if(thumbnailFile.exists())
		                                    	{
		                                        	thumbnailFile.delete();
		                                    	}
											if (file.exists()) {
												file.delete();
											}
										}
										mFilePath.clear();	
										// Views may only be touched on the UI thread, so the
										// refresh is posted there after the deletions.
										mActivity.runOnUiThread(new Runnable() {
											public void run() {
												mChooseFileList.clear();
												mIsCheckMode = false;
												mAdapter.notifyDataSetChanged();
												mPhotoGrid.invalidate();
												mPhotoGrid.postInvalidate();
												if (mFilePath.isEmpty()) {
										        	backgroundView.setVisibility(View.VISIBLE);
										        	mPhotoGrid.setVisibility(View.GONE);
										        }
										        else {
										        	backgroundView.setVisibility(View.GONE);
										        	mPhotoGrid.setVisibility(View.VISIBLE);
										        }
											}
										});
										dismissDialog();
									}
								}.start();
								dialog.dismiss();
								if (mPopupWindow != null && mPopupWindow.isShowing()) {
									mPopupWindow.dismiss();
								}
							}
						})
						.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
					}
				}
			});
			
			mChooseFileList = new ArrayList<String>();
			mOptions = new BitmapFactory.Options();
			// Initial subsampling for decoding source pictures. getView may overwrite it.
			mOptions.inSampleSize = 2;
			mPhotoGrid = (GridView)rootView.findViewById(R.id.photo_grid);
			backgroundView = (TextView)rootView.findViewById(R.id.photo_grid_background);
			backgroundView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.empty_playback, 0, 0);
			// The empty-state background and the grid are mutually exclusive, and the same switch
			// is repeated after each delete.
			if (mFilePath.isEmpty()) {
	        	backgroundView.setVisibility(View.VISIBLE);
	        	mPhotoGrid.setVisibility(View.GONE);
	        }
	        else {
	        	backgroundView.setVisibility(View.GONE);
	        	mPhotoGrid.setVisibility(View.VISIBLE);
	        }
			mAdapter = new ImageAdapter(mActivity);
			mPhotoGrid.setAdapter(mAdapter);
			mPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// In selection mode a tap toggles the cell. This expects the check image at
					// child index 1 of the cell's RelativeLayout, the same view whose "on"/"off"
					// tag getView sets.
					if (mIsCheckMode) {
						RelativeLayout layout = (RelativeLayout)arg1;
						View checkView = layout.getChildAt(1);
						int res = 0;
						if (checkView.getTag().equals("off")) {
							checkView.setTag("on");
							layout.setBackgroundColor(Color.GREEN);
							res = R.drawable.grid_check_on;
							mChooseFileList.add(mFilePath.get(arg2));
						}
						else {
							checkView.setTag("off");
							res = R.drawable.grid_check_off;
							layout.setBackgroundColor(Color.WHITE);
							// ArrayList.remove(Object) drops the first equal path, and the list
							// holds each path at most once because it is added only while the tag
							// is "off".
							mChooseFileList.remove(mFilePath.get(arg2));
						}
						checkView.setBackgroundResource(res);
					}
					else {
						if (UIUtility.checkSDCard() != true) {
							showToast(R.string.common_msg_sdcard_full);
							return;
						}
						Intent i = new Intent();
						String name = mFilePath.get(arg2);
						// For example, .../video/cam1.jpg sends name "cam1" and fileName
						// .../video/cam1.dav.
						i.putExtra("name", name.substring(name.lastIndexOf("/")+1,name.lastIndexOf(".")));
						name = name.substring(0,name.lastIndexOf("."))+".dav";
						i.putExtra("fileName", name);
						i.setClass(mActivity, FilePlayBackActivity.class);
						// Request code 0; onActivityResult acts only on result code 1.
						startActivityForResult(i, 0);
						mActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					}
				}});
			
			// long click enters selection mode
			mPhotoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// A long press only enters selection mode. It returns false, so the event is
					// not reported as consumed.
					if (!mIsCheckMode) {
						mIsCheckMode = true;
						mAdapter.notifyDataSetChanged();
						// mPopupWindow exists by now because initPopupWindow runs while the view
						// is first built.
						mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM, 0, 0);
					}
					return false;
				}
			});
			
			// Must run after mPhotoGrid is found and after getImageSize has set mIsPortrait.
			setGridNum();
			initPopupWindow();
		}
		
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private ProgressDialog mProgressDialog = null;
	/**
	 * Clears the field after dismissing, so a second call does nothing.
	 */
	private void dismissDialog() {
		if( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sizes are computed again for the new orientation, and the adapter redraws every cell at
		// the new scale.
		getImageSize();
		setGridNum();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Uses a 48-pixel margin and makes cells 20 pixels shorter than wide. For example, a 1080-wide
	 * portrait screen gives (1080-48)/2 = 516 by 496, and a 1920-wide landscape screen gives
	 * (1920-48)/3 = 624 by 604. A square screen counts as portrait.
	 */
	private void getImageSize()
	{
		Display display = mActivity.getWindowManager().getDefaultDisplay();
        
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        
        if (screenWidth <= screenHeight) {  //portrait
        	mIsPortrait = true;
        }
        else {
        	mIsPortrait = false;
        }
        
        if (mIsPortrait) {      // two columns
			mWidth = (screenWidth - 48)/2;
			mHeight = mWidth - 20;
		}
		else {
			mWidth = (screenWidth - 48)/3;
			mHeight = mWidth - 20;
		}
	}
	private void setGridNum() {
		if (mIsPortrait) {
			mPhotoGrid.setNumColumns(2);
		}
		else {
			mPhotoGrid.setNumColumns(3);
		}
	}
	
	/**
	 * Builds the bottom menu shown during selection mode. The window spans the full width and
	 * closes on outside touches.
	 */
	private void initPopupWindow() {
		View view = mActivity.getLayoutInflater().inflate(R.layout.photo_menu, null);
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		LinearLayout email = (LinearLayout)view.findViewById(R.id.photo_menu_email);
		email.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<Uri> list = new ArrayList<Uri>();
		        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);       
		        for (int i = 0; i < mChooseFileList.size(); i++) {
		        	String name = mChooseFileList.get(i);
		        	name = name.substring(0, name.lastIndexOf("."))+".dav";
		        	Uri uri = Uri.parse("file://" + name); 
		        	list.add(uri);
				}
		        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);     
		        emailIntent.setType("application/octet-stream");       
		        startActivity(Intent.createChooser(emailIntent, "Email:"));
		        mPopupWindow.dismiss();
		        mIsCheckMode = false;
		        mAdapter.notifyDataSetChanged();
			}
		});
		
		LinearLayout delete = (LinearLayout)view.findViewById(R.id.photo_menu_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The confirmation appears only when something is selected.
				if (mChooseFileList.size() > 0) {
					new AlertDialog.Builder(mActivity)
					.setTitle(R.string.common_msg_title)
					.setMessage(R.string.common_msg_del_confirm)
					.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.common_msg_wait), mActivity.getString(R.string.common_msg_wait));
							mProgressDialog.setCancelable(false);
							new Thread(){
								@Override
								public void run() {
									// Collects only the paths whose .jpg existed when checked. The
									// UI thread removes exactly these from mFilePath, so the grid
									// keeps entries for files that were never found.
									final ArrayList<String> removed = new ArrayList<String>();
									for (int i = 0; i < mChooseFileList.size(); i++) {
										File file =new File(mChooseFileList.get(i));
										if (file.exists()) {
											removed.add(mChooseFileList.get(i));
											
											// Delete dav-file when delete picture
											String VideoStr = file.getAbsolutePath();
											VideoStr = VideoStr.substring(0, VideoStr.lastIndexOf("."));
											VideoStr = VideoStr + ".dav";
											File videFile = new File(VideoStr);
											if (videFile.exists()) {
												videFile.delete();
											}
											file.delete();
										}
									}
									mActivity.runOnUiThread(new Runnable() {
										public void run() {
											for (String removedPath : removed) {
												mFilePath.remove(removedPath);
											}
											mChooseFileList.clear();
											mIsCheckMode = false;
											mAdapter.notifyDataSetChanged();
											mPhotoGrid.invalidate();
											mPhotoGrid.postInvalidate();
											if (mFilePath.isEmpty()) {
									        	backgroundView.setVisibility(View.VISIBLE);
									        	mPhotoGrid.setVisibility(View.GONE);
									        }
									        else {
									        	backgroundView.setVisibility(View.GONE);
									        	mPhotoGrid.setVisibility(View.VISIBLE);
									        }
										}
									});
									dismissDialog();
								}
							}.start();
							dialog.dismiss();
							mPopupWindow.dismiss();
						}
					})
					.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
				}
			}
		});
	}
	
	/**
	 * Items are plain positions. Cells read mFilePath and mChooseFileList directly, so
	 * notifyDataSetChanged must follow any change to those lists.
	 */
	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			// mFilePath is null after onDestroy, and the count is then 0.
			return (mFilePath != null) ? mFilePath.size() : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses cells through ViewHolder. Selection state and background are reset on every call,
		 * so a recycled cell never keeps another item's check mark.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView)convertView.findViewById(R.id.photo_image);
				holder.checkImg = (ImageView)convertView.findViewById(R.id.photo_checked);
				holder.text = (TextView)convertView.findViewById(R.id.video_text);   
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// selection state
			if (mIsCheckMode && mChooseFileList != null) {
				holder.checkImg.setVisibility(View.VISIBLE);
				if (mChooseFileList.contains(mFilePath.get(position))) {
					holder.checkImg.setTag("on");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_on);
					convertView.setBackgroundColor(Color.GREEN);
				}
				else {
					holder.checkImg.setTag("off");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
					convertView.setBackgroundColor(Color.WHITE);
				}
			}
			else {
				holder.checkImg.setVisibility(View.GONE);  
				holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
				holder.checkImg.setTag("off");
				convertView.setBackgroundColor(Color.WHITE);
			}
			
			// The cache path is THUMBPATH plus the source file name. For example,
			// .../video/cam1.jpg maps to .../.thumb/cam1.jpg.
			int end = mFilePath.get(position).lastIndexOf("/");
			String path = THUMBPATH + mFilePath.get(position).substring(end + 1,mFilePath.get(position).length());
			File file = new File(path);
			if (file.exists()) {
				mBitmap = BitmapFactory.decodeFile(path,null);
				if (mBitmap != null) {
					// A cached thumbnail is rescaled on every bind, because the cell size may have
					// changed since it was saved.
					mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
					holder.photo.setImageBitmap(mBitmap);
				}
			}
			else {
				try {
					// This bounds-only pass fills outWidth without allocating pixels. For example,
					// outWidth 1920 and mWidth 516 give inSampleSize 3 through integer division.
					// If the picture is no wider than the cell, the previous inSampleSize is kept.
					mOptions.inJustDecodeBounds = true;
					mBitmap = BitmapFactory.decodeFile(mFilePath.get(position), mOptions); 
					if(mOptions.outWidth > mWidth) {
						mOptions.inSampleSize = mOptions.outWidth/mWidth;
					}
					mOptions.inJustDecodeBounds = false;
					mBitmap = BitmapFactory.decodeFile(mFilePath.get(position), mOptions);
					if(mBitmap != null) {
						mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
						holder.photo.setImageBitmap(mBitmap);
						// The scaled result is written to the cache path, so later binds take the
						// cached branch.
						UIUtility.saveBitmapToSDCard(mBitmap, path);
					}
				} catch (OutOfMemoryError oe) {
					oe.printStackTrace();
					// After running out of memory, decoding is retried at a coarser sample size of
					// 6, which stays in mOptions for later cells.
					mOptions.inSampleSize = 6;
					mBitmap = BitmapFactory.decodeFile(mFilePath.get(position), mOptions);
					if(mBitmap != null) {
						mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);  
						holder.photo.setImageBitmap(mBitmap);
						UIUtility.saveBitmapToSDCard(mBitmap, path);
					}
				}
			}

			holder.text.setVisibility(View.VISIBLE);
			String filename = mFilePath.get(position);
			// The caption comes from the file name without folder or extension, read as
			// yyyyMMddHHmmss.
			filename = filename.substring(filename.lastIndexOf("/")+1, filename.lastIndexOf("."));
			filename = getTimeByString(filename, "yyyyMMddHHmmss");
			holder.text.setText(filename);
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView photo;
			TextView text;
			ImageView checkImg;
		}
	}

	/**
	 * The filter keeps only entries whose names end in .jpg, so a subfolder is searched only when
	 * its name also ends that way. A missing folder makes listFiles return null, and the method
	 * then returns with the list unchanged.
	 */
	private void getFilePath(String path) {
		
		if(path == null)
			return;
		
		File file = new File(path);
		File[] fileList = file.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return (pathname.getName().toLowerCase().endsWith(".jpg"));
			}
		});
		
		if (fileList == null) return;
		
		for (File tempFile : fileList) {
			
			if (tempFile.isDirectory()) {
				getFilePath(tempFile.getPath());
			} else {
				mFilePath.add(tempFile.getPath());
			}
		}
		// Sorts by full path in reverse string order. With fixed-width timestamp names in one
		// folder, the later names come first. Recursive calls append to the shared list and sort
		// again.
		Collections.sort(mFilePath, new Comparator<String>() {
			public int compare(String object1, String object2) { 
				return object2.compareTo(object1);
				}
		});
	}

	//yyyyMMddHHmmss
	private String getTimeByString(String strDateTime,String strFormat) {
		String strDate = null;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(strFormat,Locale.US);
			Date dt1 = null;
			try {
				dt1 = sdf.parse(strDateTime);	
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt1);
			
			int Year = cal.get(Calendar.YEAR);
			// Calendar months start at zero, so one is added for display.
			int Month = cal.get(Calendar.MONTH) + 1;
			int Day = cal.get(Calendar.DAY_OF_MONTH);
			int Hour = cal.get(Calendar.HOUR_OF_DAY);
			int Minute = cal.get(Calendar.MINUTE);
			int Second = cal.get(Calendar.SECOND);

			String strFile = "%4d-%02d-%02d %02d:%02d:%02d";
			strDate = String.format(Locale.US, strFile, Year, Month, Day, Hour, Minute, Second);
		
		} catch (Exception e) {
		}
		
		return strDate;
	}
	
	/**
	 * Only result code 1 changes anything: the list is replaced by the "paths" string list sent
	 * back by the player, and the grid is redrawn.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			mFilePath = data.getStringArrayListExtra("paths");
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Releases the lists, the adapter reference, the last decoded bitmap, the popup and any wait
	 * dialog before the fragment is destroyed.
	 */
	public void onDestroy() {
		if (mFilePath != null) {
			mFilePath.clear();
			mFilePath = null;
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
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
			mPopupWindow=null;
		}
		
		dismissDialog();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}

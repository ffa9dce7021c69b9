/*
 * Browses the .jpg snapshots under the external storage "snapshot" folder. A Gallery strip shows
 * thumbnails from its hidden ".thumb" subfolder, and an ImageSwitcher above it shows a downsampled
 * copy of the selected picture. mGallery holds the file paths and mTempPosition the current index;
 * gallery selection, horizontal flings and deletions all update these and call switcherGetView.
 * The title-right button or a long press opens a dialog to share or delete the current picture.
 * After a delete, leaving by the back button or key returns result code 1 with the remaining paths
 * in the "paths" extra; otherwise it returns RESULT_OK.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoActivity extends Activity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

	/**
	 * Built once when the class loads, from the external storage root; a thumbnail has the same
	 * file name as its picture, inside the hidden thumb folder.
	 */
	private static final String SDCARD = Environment.getExternalStorageDirectory().getPath();
	private static final String IMAGEPATH = SDCARD + "/"
			+ "snapshot" + "/";
	private static final String THUMBPATH = SDCARD + "/"
			+ "snapshot" + "/." + "thumb" + "/";

	private static final int SHOWDIALOG = 111;

	private ImageSwitcher mSwitcher;
	private Gallery mGalleryView;
	private ImageAdapter mImageAdapter;
	/**
	 * Absolute paths of the shown pictures in descending string order; the adapter, the switcher
	 * and the dialog all index into this list.
	 */
	private ArrayList<String> mGallery = new ArrayList<String>();

	/**
	 * Index of the picture currently shown; it starts from the "index" extra and follows
	 * selection, flings and deletes.
	 */
	private int mTempPosition;
	private Bitmap mBitmapG;
	private Bitmap mBitmapS;
	private Toast mToast;

	/**
	 * Set after a delete so that leaving returns the updated path list to the caller.
	 */
	private boolean mChanged = false;

	private void showToast(final int id) {

		// Does nothing once the activity is finishing. Otherwise it reuses one Toast on the UI
		// thread, so repeated messages replace each other, and the duration always ends up short.
		if (!isFinishing()) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (null == mToast) {
						mToast = Toast.makeText(PhotoActivity.this, id, Toast.LENGTH_LONG);
					}
					mToast.setText(id);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		mTempPosition = getIntent().getIntExtra("index", 0);

		ImageView backButton = (ImageView) findViewById(R.id.title_left_image);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.title_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mChanged) {
					Intent intent = new Intent();
					intent.putStringArrayListExtra("paths", mGallery);
					setResult(1, intent);
				} else {
					setResult(RESULT_OK, null);
				}
				PhotoActivity.this.finish();

			}
		});
		TextView textView = (TextView) findViewById(R.id.title_center);
		String[] displayTypeStrings = getResources().getStringArray(R.array.push_display_type);
		// The title text is entry 1 of the push_display_type array.
		textView.setText(displayTypeStrings[1]);
		textView.setVisibility(View.VISIBLE);

		ImageView titleRight = (ImageView) findViewById(R.id.title_right_image);
		titleRight.setVisibility(View.VISIBLE);
		titleRight.setBackgroundResource(R.drawable.title_btn_modify);
		titleRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mGallery != null && !mGallery.isEmpty()) {
					showDialog(SHOWDIALOG);
				}
			}
		});

		// Without mounted storage no views are wired, mSwitcher and mGalleryView stay null, and
		// only the toast is shown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			getFilePath(IMAGEPATH);
			mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
			mSwitcher.setFactory(this);
			mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			GestureListene mLis = new GestureListene();
			GestureDetectorClass gestureScanner = new GestureDetectorClass(this, mLis);
			mSwitcher.setOnTouchListener(gestureScanner);
			mSwitcher.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mGallery != null && !mGallery.isEmpty()) {
						showDialog(SHOWDIALOG);
					}
					// Returning false reports the long click as not consumed.
					return false;
				}
			});

			mGalleryView = (Gallery) findViewById(R.id.gallery);

			mImageAdapter = new ImageAdapter(this);
			mGalleryView.setAdapter(mImageAdapter);
			mGalleryView.setOnItemSelectedListener(this);
			mGalleryView.setSelection(mTempPosition);
		} else {
			showToast(R.string.common_msg_no_sdcard);
		}

	}

	private void getFilePath(String filePath) {

		if (filePath != null) {
			File f = new File(filePath);
			// Only names ending in .jpg, in any letter case, pass the filter, so a subfolder is
			// searched only if its own name ends in .jpg.
			File[] files = f.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					return pathname.getName().toLowerCase().endsWith(".jpg");
				}
			});
			if (files != null) {
				int count = files.length;
				for (int i = 0; i < count; i++) {
					File file = files[i];
					if (file.isDirectory()) {
						getFilePath(file.getPath());
					} else {
						mGallery.add(file.getPath());
					}
				}

				// Sorts the whole list after each folder in descending string order, not numeric
				// order: "snap9.jpg" sorts before "snap10.jpg" because '9' is greater than '1'.
				Collections.sort(mGallery, new Comparator<String>() {

					@Override
					public int compare(String object1, String object2) {
						return object2.compareTo(object1);
					}
				});
			}
		}
	}

	// GestureDetector OnGestureListener
	private class GestureListene implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		private static final int FLING_MIN_DISTANCE = 40;
		private static final int FLING_MIN_VELOCITY = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only horizontal distance and speed count. A left swipe of more than 40 px at over
			// 100 px/s shows the next picture, a right swipe shows the previous one, and nothing
			// moves past either end. Example: a swipe from x=300 to x=200 gives 100 > 40, so the
			// next index is shown and the strip follows.
			if (mGallery.size() > 0) {
				if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
					if (mTempPosition != mGallery.size() - 1) {
						mTempPosition++;
						switcherGetView(mTempPosition);
						mGalleryView.setSelection(mTempPosition);
					}
				} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
					if (mTempPosition != 0) {
						mTempPosition--;
						switcherGetView(mTempPosition);
						mGalleryView.setSelection(mTempPosition);
					}
				}
			}
			return false;
		}
	}

	private class GestureDetectorClass extends GestureDetector implements View.OnTouchListener {

		public GestureDetectorClass(Context context, GestureDetector.OnGestureListener listener) {
			super(context, listener);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Feeds each touch on the switcher into the gesture detector and passes back its
			// result.
			return onTouchEvent(event);
		}
	}

	@Override
	public View makeView() {
		// Creates the child views the ImageSwitcher swaps between: each has a black background and
		// shows the whole picture, fitted and centred, filling the frame.
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(0xFF000000);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			// Reads the first attribute of the Gallery1 styleable as the background drawn behind
			// each thumbnail, or 0 if it is unset, then recycles the TypedArray.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		@Override
		public int getCount() {
			return mGallery.size();
		}

		@Override
		public Object getItem(int position) {
			// The position serves as both item and id, since the adapter's data is the path list.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = null;
			try {
				// Reuses the recycled view when the Gallery passes one in.
				i = (ImageView) convertView;
				if (convertView == null) {
					i = new ImageView(mContext);
				}

				int indast = mGallery.get(position).lastIndexOf("/");

				// The thumbnail path is THUMBPATH plus the file name after the last slash, so
				// ".../snapshot/a.jpg" maps to "a.jpg" in the thumb folder.
				String thumbPath = THUMBPATH + mGallery.get(position).substring(indast + 1, mGallery.get(position).length());
				File file = new File(thumbPath);
				// With no thumbnail the view is returned without a new image, so a reused view
				// keeps whatever it showed before.
				if (file.exists()) {
					mBitmapG = BitmapFactory.decodeFile(thumbPath, null);
					i.setImageBitmap(mBitmapG);
					i.setScaleType(ImageView.ScaleType.FIT_CENTER);
					i.setBackgroundResource(mGalleryItemBackground);
				}
			} catch (OutOfMemoryError error) {
			}
			// An OutOfMemoryError while decoding is swallowed, and the view is still returned.
			return i;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Keeps the index in step with the strip, so flings and the dialog act on the selected
		// picture.
		mTempPosition = position;
		switcherGetView(position);
	}

	private void switcherGetView(int position) {

		try {

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode uses inSampleSize 10. If either side of the result is under 300
				// px, that bitmap is recycled and the file is decoded again with inSampleSize set
				// to its width / 30. Example: a first pass 200 px wide gives 200 / 30 = 6 for the
				// second pass.
				options.inSampleSize = 10;

				Bitmap bmp = BitmapFactory.decodeFile(mGallery.get(position), options);
				if (null != bmp) {
					int tempW = bmp.getWidth();
					int tempH = bmp.getHeight();
					if (tempW >= 300 && tempH >= 300) {
						mBitmapS = bmp;
					} else {
						bmp.recycle();
						options.inSampleSize = tempW / 30;
						mBitmapS = BitmapFactory.decodeFile(mGallery.get(position), options);
					}
					BitmapDrawable bd = new BitmapDrawable(getResources(), mBitmapS);
					mSwitcher.setImageDrawable(bd);
				}
			} catch (OutOfMemoryError error) {
			}
		} catch (Exception e) {
			// Other exceptions, such as an index outside mGallery, clear the switcher. An
			// OutOfMemoryError is caught by the inner block and leaves the old picture showing.
			mSwitcher.setImageDrawable(null);
			e.printStackTrace();
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mChanged) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("paths", mGallery);
				setResult(1, intent);
			} else {
				setResult(RESULT_OK, null);
			}
		}
		// The result matches the title back button; super then does the default back handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// showDialog builds this dialog once for SHOWDIALOG and reuses it afterwards. Its handlers
		// read mTempPosition when clicked, so they act on the picture current at that moment.
		switch (id) {
			case SHOWDIALOG: {
				String string_send = getString(R.string.local_file_menu_send);
				String string_del = getString(R.string.common_title_del);
				String[] list = { string_send, string_del };
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.common_msg_title).setCancelable(false).setItems(list, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0: {

								ArrayList<Uri> uris = new ArrayList<Uri>();
								Uri uri = Uri.parse("file://" + mGallery.get(mTempPosition));
								uris.add(uri);
								Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
								emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
								emailIntent.setType("image/*");
								startActivity(emailIntent);
							}
								break;
							case 1: {
								File file = new File(mGallery.get(mTempPosition));
								if (file.exists()) {
									// Shows a neighbour first, then removes the entry. For the
									// last item, the previous picture is shown and the last entry
									// dropped; otherwise the next picture is shown, and removing
									// the current entry shifts it down to mTempPosition. Example:
									// with 3 items at index 1, index 2 is shown, index 1 is
									// removed, and the old index 2 now sits at 1. With a single
									// item, index -1 is requested and switcherGetView's catch
									// clears the switcher.
									if (mTempPosition >= mGallery.size() - 1) {
										switcherGetView(mTempPosition - 1);
										mGallery.remove(mGallery.size() - 1);
									} else {
										switcherGetView(mTempPosition + 1);
										mGallery.remove(mTempPosition);
									}
									mChanged = true;
									// The list entry is removed before the file is deleted, and
									// the adapter is then told to redraw the strip.
									file.delete();
									mImageAdapter.notifyDataSetChanged();
									mGalleryView.setSelection(mTempPosition);
								}
							}
								break;
							default:
								break;
						}
					}
				}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
			}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}

/*
 * Displays a map image whose path comes from the launching intent, lays channel markers over it,
 * and returns the chosen channel ids to the caller through setResult. onCreate calls InitData,
 * which reads the extras, opens the database and measures the marker icon, and then InitEmapView,
 * which attaches the touch listener. After a 500 ms delay, InsertEditEmap decodes a downsampled
 * bitmap, InsertEmap fits it to the layout, and markers listed in the "desc" extra are added if
 * their id exists in the channels table. The touch listener, the insert methods and clearBitmap
 * share mEmapViewCenter, mScale, mCurrentScale and mChannelList, so marker pixel positions must be
 * moved in step with the image matrix.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class EMapShowActivity extends Activity {
	// view
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	/**
	 * Guards the start button against repeated clicks; it is reset to false only when no channel
	 * is selected, because a successful click finishes the activity.
	 */
	private boolean mHasStartPreview = false;
	private LinearLayout mBtnStartPreview;

	/**
	 * Marker image for a channel that is not selected; selected markers use emap_bind_chose
	 * instead.
	 */
	private static final int BINDRES = R.drawable.emap_bind_nor;

	// dataBase
	private SQLiteDatabase mDataBase;

	// channelinfo
	private ArrayList<Integer> mOpendList;
	/**
	 * Read from the "type" extra with TYPE_ONE as the default; it decides whether tapping a marker
	 * returns that channel at once or toggles its selection.
	 */
	private int mType;
	public static final int TYPE_ONE = 1;
	public static final int TYPE_ALL = 2;
	/**
	 * Holds one element per marker added by addChannelView, with start, center and end in layout
	 * pixels; the touch listener rewrites these after each gesture.
	 */
	private ArrayList<EmapChannelElement> mChannelList = new ArrayList<EmapChannelElement>();

	// emapBitmap scale size
	private final int maxScaleSize = 16 * 1024 * 1024;
	/**
	 * Byte budget for the first decoded map; InsertEditEmap raises the sample size until the
	 * estimated size fits. maxScaleSize above is the budget checked while pinching.
	 */
	private final int maxInitBitmapSize = 3 * 1024 * 1024;
	private float emapBitmapWidth;
	private float emapBitmapHeight;
	/**
	 * Bytes per pixel of the decoded bitmap, used only in the zoom memory estimate.
	 */
	private float emapRGBAType;
	/**
	 * Horizontal scale of the image matrix when the current pinch began, so the zoom estimate
	 * accounts for zoom already applied.
	 */
	private float preScale;

	/**
	 * Reuses a single Toast and posts to the UI thread so it can be called from any thread;
	 * nothing is shown once the activity is finishing.
	 */
	private void showToast(final int resId) {
		if (isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(EMapShowActivity.this, resId, Toast.LENGTH_LONG);
				}
				mToast.setText(resId);
				mToast.setDuration(Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}

	private Toast mToast;

	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, otherwise the framework
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emap_show);
		InitData();
		InitEmapView();

		mBtnStartPreview = (LinearLayout) findViewById(R.id.start_parent);
		mBtnStartPreview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mHasStartPreview) {
					mHasStartPreview = true;
				} else {
					return;
				}
				// Collects the ids of every selected marker in list order, e.g. markers 2 and 5
				// selected give ids [2, 5] under the "ids" extra.
				ArrayList<Integer> ids = new ArrayList<Integer>();
				int len = mChannelList.size();
				for (int i = 0; i < len; i++) {
					if (mChannelList.get(i).isSelected) {
						ids.add(mChannelList.get(i).channelId);
					}
				}
				if (ids.size() == 0) {
					showToast(R.string.remote_chn_open_channel_first);
					mHasStartPreview = false;
				} else {
					Intent i = new Intent();
					i.putIntegerArrayListExtra("ids", ids);
					setResult(RESULT_OK, i);
					mActivity.finish();
				}
			}
		});
		// In single mode a tap on a marker already returns the result, so the start button is
		// hidden.
		if (mType == TYPE_ONE) {
			mBtnStartPreview.setVisibility(View.GONE);
		}


		// The dialog cannot be cancelled, and the touch listener swallows all touches while it is
		// showing, so the map cannot be moved before it is built.
		mProgressDialog = ProgressDialog.show(mActivity, mActivity
		                .getString(R.string.common_msg_wait), mActivity
		                .getString(R.string.common_msg_opening));
		mProgressDialog.setCancelable(false);

		// Map insertion runs on the main thread after a delay because InsertEmap sizes the image
		// from the layout's measured width and height, which are only known after layout.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				InsertEditEmap();
			}
		}, 500);
	}

	protected void onDestroy() {
		// Views and bitmap are released before the database and dialog; clearBitmap also empties
		// mChannelList.
		clearBitmap();
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		dismissDialog();
		super.onDestroy();
	}

	/**
	 * Pixel size of the marker icon; every marker offset and clamp uses it instead of the view's
	 * real size.
	 */
	private int mChannelViewWidth, mChannelViewHeight;

	// edit map
	private AbsoluteLayout mEmapLayout;
	/**
	 * Layout position of the image center; it stays null until makeImgSuitSize runs, and the touch
	 * listener ignores touches until then.
	 */
	private Point mEmapViewCenter;

	/**
	 * Needs mBitmap to be non-null; it records the bitmap size and bytes per pixel, adds the image
	 * view and fits it to the layout.
	 */
	private void InsertEmap() {
		mEmapView = new ImageView(this);
		mEmapView.setScaleType(ScaleType.MATRIX);
		mEmapView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));
		mEmapView.setImageBitmap(mBitmap);
		emapBitmapWidth = mBitmap.getWidth();
		emapBitmapHeight = mBitmap.getHeight();
		Config tempRGBAType = mBitmap.getConfig();
		if (tempRGBAType != null) {
			// A null or unlisted config is counted as 4 bytes per pixel, which overestimates
			// rather than underestimates memory.
			switch (tempRGBAType) {
			case ALPHA_8:
				// Each pixel is stored on 1 byte. 
				emapRGBAType = 1.0f;
				break;
			case ARGB_4444:
				// Each pixel is stored on 2 bytes.
				emapRGBAType = 2.0f;
				break;
			case ARGB_8888:
				// Each pixel is stored on 4 bytes.
				emapRGBAType = 4.0f;
				break;
			case RGB_565:
				// Each pixel is stored on 2 bytes.
				emapRGBAType = 2.0f;
				break;
			default:
				emapRGBAType = 4.0f;
				break;
			}
		} else {
			emapRGBAType = 4.0f;
		}
		// The view must already hold the bitmap, because makeImgSuitSize reads the intrinsic size
		// of its drawable.
		mEmapLayout.addView(mEmapView);
		makeImgSuitSize(mEmapLayout.getMeasuredWidth(), mEmapLayout.getMeasuredHeight());
		mEmapView.setLayoutParams(new LayoutParams(mEmapLayout.getMeasuredWidth(), mEmapLayout
		                        .getMeasuredHeight(), 0, 0));
	}

	private Handler mHandler = new Handler();

	private void InitData() {
		mActivity = this;
		// The "openlist" ids mark which markers start selected (see hasOpen).
		mOpendList = getIntent().getIntegerArrayListExtra("openlist");
		mType = getIntent().getIntExtra("type", TYPE_ONE);
		mDataBase = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
		// Measured only when zero, and clearBitmap resets the size to zero, so the icon is
		// measured again after a clear.
		if (mChannelViewWidth == 0) {
			int[] channelViewSize = getIconSize(R.drawable.emap_bind_chose);
			mChannelViewWidth = channelViewSize[0];
			mChannelViewHeight = channelViewSize[1];
		}
	}

	/**
	 * Touches are taken on the whole layout rather than on the image, so a gesture may start over
	 * a marker or an empty area.
	 */
	private void InitEmapView() {
		mEmapLayout = (AbsoluteLayout) findViewById(R.id.emap_show_root);
		EmapTouchListener listener = new EmapTouchListener();
		mEmapLayout.setOnTouchListener(listener);
		mEmapLayout.setLongClickable(true);
	}

	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Gesture state machine: DOWN snapshots the image matrix into savedMatrix, MOVE rebuilds
	 * matrix from that snapshot and moves marker views only through layout params, and UP commits
	 * the final delta or scale into channelParam.
	 */
	class EmapTouchListener implements OnTouchListener {
		private Matrix savedMatrix = new Matrix();
		private Matrix matrix = new Matrix();
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		int mode = NONE;
		float startX, startY;
		float desx, desy;
		float ZoomStartdis, ZoomEnddis;
		float Zoomscale;
		float midX, midY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the event, so nothing under the layout reacts while loading.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				return true;
			}
			if (mEmapViewCenter == null) {
				return false;
			}
			ImageView view = mEmapView;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				desx = 0;
				desy = 0;
				// Two or more pointers start a zoom; a second finger arriving during a drag
				// switches to zoom through ACTION_POINTER_DOWN.
				if (event.getPointerCount() > 1) {
					mode = ZOOM;
				} else {
					mode = DRAG;
				}
				// With three or more fingers the earlier snapshot is kept unchanged.
				if (event.getPointerCount() <= 2) {
					if (mode == DRAG) {
						savedMatrix.set(view.getImageMatrix());
						startX = event.getX();
						startY = event.getY();
					} else if (mode == ZOOM) {
						// spacing and midPoint read pointers 0 and 1, which exist because this
						// branch needs more than one pointer.
						ZoomStartdis = spacing(event);
						midPoint(event);
						savedMatrix.set(view.getImageMatrix());
						float[] matrixV = new float[9];
						savedMatrix.getValues(matrixV);
						preScale = matrixV[Matrix.MSCALE_X];
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (event.getPointerCount() <= 2) {
					if (mode == ZOOM) {
						float[] values = new float[9];
						matrix.getValues(values);
						// A pinch that ends below the fit scale snaps back to the fit matrix.
						// Markers are then rebuilt from their relative positions around the
						// visible center. Example: scale 0.5 on a 1000x800 map gives 500x400; with
						// center x 360 the image spans 110..610, and xInParent 0.2 with a 40 px
						// icon gives sX = 100 + 360 - 20 = 440.
						if (mScale > values[Matrix.MSCALE_X]) {
							matrix.set(mEmapViewMatrix);
							Rect rect = new Rect();
							mEmapLayout.getLocalVisibleRect(rect);
							int x = (rect.left + rect.right) / 2;
							int y = (rect.top + rect.bottom) / 2;
							mEmapViewCenter.x = x;
							mEmapViewCenter.y = y;
							int len = mChannelList.size();
							float width = mBitmap.getWidth() * mScale;
							float height = mBitmap.getHeight() * mScale;
							int left = (int) ((float) x - width / 2.0f);
							int right = (int) ((float) x + width / 2.0f);
							int top = (int) ((float) y - height / 2.0f);
							int bottom = (int) ((float) y + height / 2.0f);
							for (int i = 0; i < len; i++) {
								int sX = (int) (mChannelList.get(i).channelParam.xInParent * width
								                 + mEmapViewCenter.x - mChannelViewWidth / 2);
								int extY = 0;
								int sY = (int) (mChannelList.get(i).channelParam.yInParent * height
								                 + mEmapViewCenter.y - mChannelViewHeight + extY);
								// Keeps each marker inside the image bounds with a 5 px margin.
								if (sX < left) {
									sX = left + 5;
								}
								if (sX > right - mChannelViewWidth) {
									sX = right - mChannelViewWidth - 5;
								}
								if (sY > bottom - mChannelViewHeight) {
									sY = bottom - mChannelViewHeight - 5;
								}
								if (sY < top) {
									sY = top + 5;
								}
								mChannelList.get(i).channelParam.start.x = sX;
								mChannelList.get(i).channelParam.start.y = sY;
								mChannelList.get(i).channelParam.center.x = mChannelViewWidth / 2 + sX;
								mChannelList.get(i).channelParam.center.y = mChannelViewHeight / 2 + sY;
								mChannelList.get(i).channelParam.end.x = mChannelViewWidth + sX;
								mChannelList.get(i).channelParam.end.y = mChannelViewHeight + sY;
								mChannelList.get(i).channelView
								                .setLayoutParams(new AbsoluteLayout.LayoutParams(
								                                mChannelViewWidth, mChannelViewHeight,
								                                sX, sY));
							}
							mCurrentScale = mScale;
						} else {
							// Otherwise the scale accumulates and the center and markers are
							// scaled about the pinch midpoint. The icon-size terms keep the
							// marker's bottom-center anchor in place; e.g. Zoomscale 2, midX 200,
							// start.x 150 and icon width 40 give (150-200)*2 + 200 + 20 = 120.
							mCurrentScale = mCurrentScale * Zoomscale;
							mEmapViewCenter.x = (int) ((float) (mEmapViewCenter.x - midX)
							                * Zoomscale + midX);
							mEmapViewCenter.y = (int) ((float) (mEmapViewCenter.y - midY)
							                * Zoomscale + midY);
							int len = mChannelList.size();
							for (int i = 0; i < len; i++) {
								int zoomDesX = (int) ((float) (mChannelList.get(i).channelParam.start.x - midX)
								                * Zoomscale + midX + (float) mChannelViewWidth
								                                * (Zoomscale - 1) / 2);
								int zoomDesY = (int) ((float) (mChannelList.get(i).channelParam.start.y - midY)
								                * Zoomscale + midY + (float) mChannelViewHeight
								                                * (Zoomscale - 1));
								mChannelList.get(i).channelParam.start.x = zoomDesX;
								mChannelList.get(i).channelParam.start.y = zoomDesY;
								mChannelList.get(i).channelParam.center.x = mChannelViewWidth / 2 + zoomDesX;
								mChannelList.get(i).channelParam.center.y = mChannelViewHeight / 2 + zoomDesY;
								mChannelList.get(i).channelParam.end.x = mChannelViewWidth + zoomDesX;
								mChannelList.get(i).channelParam.end.y = mChannelViewHeight + zoomDesY;
							}
						}
					}

					// The drag delta is added once, here, to the center and to every marker point,
					// because MOVE only previewed it.
					if (mode == DRAG) {
						matrix.set(view.getImageMatrix());
						mEmapViewCenter.x += desx;
						mEmapViewCenter.y += desy;
						int len = mChannelList.size();
						for (int i = 0; i < len; i++) {
							mChannelList.get(i).channelParam.start.x += desx;
							mChannelList.get(i).channelParam.center.x += desx;
							mChannelList.get(i).channelParam.end.x += desx;
							mChannelList.get(i).channelParam.start.y += desy;
							mChannelList.get(i).channelParam.center.y += desy;
							mChannelList.get(i).channelParam.end.y += desy;
						}
					}
					// Resets the mode and applies the committed matrix.
					mode = NONE;
					view.setImageMatrix(matrix);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_MOVE:
				// No dragging is allowed at fit scale, since the whole map is already visible.
				if (mBitmap == null) {
					break;
				}
				if (mode == DRAG) {
					if (mCurrentScale == mScale) {
						break;
					}
				}
				// Delta is measured from the gesture start, not from the previous event, because
				// each MOVE rebuilds from savedMatrix.
				desx = event.getX() - startX;
				desy = event.getY() - startY;
				// MTRANS_X is the image's left edge. When dragging right, the delta is capped so
				// the left edge stops at 0, e.g. edge -100 and drag +150 give 100, and it is
				// zeroed if the edge is already at or right of the layout left. When dragging
				// left, it is capped so the right edge stays at or beyond the layout width.
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					float[] values = new float[9];
					savedMatrix.getValues(values);
					if (values[Matrix.MTRANS_X] <= 1 && desx >= 0) {
						desx = desx > -values[Matrix.MTRANS_X] ? -values[Matrix.MTRANS_X] : desx;
						if (values[Matrix.MTRANS_X] >= mEmapLayout
						                .getLeft()) {
							desx = 0;
						}
					} else if (desx <= 0) {
						desx = -desx > (values[Matrix.MTRANS_X] + mBitmap.getWidth()
						                * values[Matrix.MSCALE_X] - mEmapLayout
						                .getWidth()) ? mEmapLayout.getWidth()
						                - mBitmap.getWidth() * values[Matrix.MSCALE_X]
						                - values[Matrix.MTRANS_X] : desx;
						if (values[Matrix.MTRANS_X] + mBitmap.getWidth()
						                * values[Matrix.MSCALE_X] <= mEmapLayout
						                .getRight()) {
							desx = 0;
						}
					}
					// Vertical drag is zeroed when the top edge is already at or below the layout
					// top while moving down, or the bottom edge is at or above the layout bottom
					// while moving up; otherwise it is capped like the horizontal delta.
					if ((values[Matrix.MTRANS_Y] >= mEmapLayout
					                .getTop() && desy >= 0)
					                        || (values[Matrix.MTRANS_Y] + mBitmap.getHeight()
					                                * values[Matrix.MSCALE_Y] <= mEmapLayout
					                                .getBottom() && desy <= 0)) {
						desy = 0;
					} else if (!(values[Matrix.MTRANS_Y] <= 0 && desy >= 0)) {
						if (desy <= 0) {
							desy = -desy > (values[Matrix.MTRANS_Y] + mBitmap.getHeight()
							                * values[Matrix.MSCALE_Y] - mEmapLayout
							                .getHeight()) ? mEmapLayout.getHeight()
							                - mBitmap.getHeight() * values[Matrix.MSCALE_Y]
							                - values[Matrix.MTRANS_Y] : desy;

						}
					} else {
						desy = desy > -values[Matrix.MTRANS_Y] ? -values[Matrix.MTRANS_Y] : desy;
					}
					matrix.postTranslate(desx, desy);
					int len = mChannelList.size();
					// Marker views follow the drag here, but channelParam is left unchanged until
					// UP.
					for (int i = 0; i < len; i++) {
						int destX = (int) (mChannelList.get(i).channelParam.start.x + desx);
						int destY = (int) (mChannelList.get(i).channelParam.start.y + desy);
						mChannelList.get(i).channelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
						                        mChannelViewWidth, mChannelViewHeight, destX, destY));
					}
				} else if (mode == ZOOM) {
					ZoomEnddis = spacing(event);
					// Estimated bytes of the zoomed image; moves whose estimate exceeds
					// maxScaleSize are dropped and the last matrix is kept. Example: 1000x800
					// ARGB_8888 at preScale 1 is 3,200,000 bytes, so a ratio of 6 gives
					// 19,200,000, above 16,777,216, and the move is dropped.
					float mEnableSize = emapBitmapWidth * emapBitmapHeight
					                * emapRGBAType * ZoomEnddis / ZoomStartdis * preScale;
					if (mEnableSize > maxScaleSize) {
						break;
					}
					Zoomscale = ZoomEnddis / ZoomStartdis;
					matrix.set(savedMatrix);
					// Scaling about the pinch midpoint keeps the point between the fingers fixed.
					matrix.postScale(Zoomscale, Zoomscale, midX, midY);
					int len = mChannelList.size();
					for (int i = 0; i < len; i++) {
						int zoomDesX = (int) ((float) (mChannelList.get(i).channelParam.start.x - midX)
						                * Zoomscale + midX + (float) mChannelViewWidth
						                                * (Zoomscale - 1) / 2);
						int zoomDesY = (int) ((float) (mChannelList.get(i).channelParam.start.y - midY)
						                * Zoomscale + midY + mChannelViewHeight * (Zoomscale - 1));
						mChannelList.get(i).channelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
						                        mChannelViewWidth, mChannelViewHeight, zoomDesX, zoomDesY));
					}
				}
				view.setImageMatrix(matrix);
				break;
			}
			return true;
		}

		/**
		 * Distance between the first two pointers; the caller must make sure two pointers exist.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

		/**
		 * Stores the midpoint of the first two pointers in midX and midY, which both the preview
		 * and the commit on UP use.
		 */
		private void midPoint(MotionEvent event) {
			midX = event.getX(0) + event.getX(1);
			midY = event.getY(0) + event.getY(1);
			midX /= 2;
			midY /= 2;
		}
	}

	/**
	 * Decodes the full file once to measure it, then decodes again with a power-of-two sample
	 * size. Example: 4000x3000 ARGB_8888 has 16000 row bytes, so 48,000,000 bytes becomes
	 * 12,000,000 at sample 2 and 3,000,000 at sample 4, which fits under 3,145,728.
	 */
	private void InsertEditEmap() {
		String path = mActivity.getIntent().getStringExtra("path");
		try {
			mBitmap = BitmapFactory.decodeFile(path);
			if (mBitmap == null) {
				dismissDialog();
				return;
			}
			// limit decode picture 
			int picSize = mBitmap.getHeight() * mBitmap.getRowBytes();
			int inSampleSize = 1;
			while (picSize > maxInitBitmapSize) {
				inSampleSize = inSampleSize << 1;
				// Doubling the sample size divides both dimensions by two, so the estimate drops
				// to a quarter.
				picSize = picSize >> 2;
			}
			mBitmap.recycle();
			Options option = new BitmapFactory.Options();
			option.inSampleSize = inSampleSize;
			mBitmap = BitmapFactory.decodeFile(path, option);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Options option = new BitmapFactory.Options();
			// If decoding runs out of memory, a fixed sample size of 3 is tried instead.
			option.inSampleSize = 3;
			mBitmap = BitmapFactory.decodeFile(path, option);
		}
		if (mBitmap == null) {
			try {
				dismissDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		try {
			InsertEmap();
			// "desc" holds entries separated by "::", each written as id,x,y with x and y relative
			// positions, e.g. "3,0.25,-0.1"; an id missing from the channels table is skipped.
			String desc = mActivity.getIntent().getStringExtra("desc");
			if (desc != null) {
				String[] channels = desc.split("::");
				for (int i = 0; i < channels.length; i++) {
					String channel = channels[i];
					String[] elements = channel.split(",");
					int channelId = Integer.parseInt(elements[0]);
					if (!checkChannelId(channelId)) {
						continue;
					}
					double xInParent = Double.parseDouble(elements[1]);
					double yInParent = Double.parseDouble(elements[2]);
					// xInParent and yInParent are offsets from the image center as fractions of
					// its scaled size, so 0 puts the marker on the center.
					int sX = (int) (mBitmap.getWidth() * xInParent * mCurrentScale)
					                + mEmapViewCenter.x - mChannelViewWidth / 2;
					int sY = (int) (mBitmap.getHeight() * yInParent * mCurrentScale)
					                + mEmapViewCenter.y - mChannelViewHeight / 2;
					addChannelView(sX, sY, channelId, xInParent, yInParent, BINDRES);
				}
			}
			// With nothing preselected, the start button is disabled and runs the
			// UIUtility.changeAlpha animation.
			if (!hasChannelOpend()) {
				mBtnStartPreview.setEnabled(false);
				mBtnStartPreview.startAnimation(UIUtility.changeAlpha());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				dismissDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when at least one row in the channels table has this id.
	 */
	private boolean checkChannelId(int channelId) {
		boolean valid = false;
		String sql = "SELECT count(*) FROM " + "channels" + " WHERE id = " + channelId;
		Cursor c = mDataBase.rawQuery(sql, null);
		while (c.moveToNext()) {
			int num = c.getInt(0);
			if (num > 0) {
				valid = true;
			}
		}
		c.close();
		return valid;
	}

	/**
	 * Adds the marker on top of all existing children and records it in mChannelList; its click
	 * handler finds its element by comparing view identity.
	 */
	private void addChannelView(int startX, int startY, final int channelId, double xInParent,
	                double yInParent, int res) {

		ImageView channelView = new ImageView(this);
		channelView.setPadding(1, 1, 1, 1);
		channelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = 0;
				int len = mChannelList.size();
				for (i = 0; i < len; i++) {
					EmapChannelElement channelElement = mChannelList.get(i);
					if (v != channelElement.channelView) {
						continue;
					}
					// TYPE_ONE returns just this channel and finishes; TYPE_ALL toggles the
					// selection, swaps the icon and enables the start button only while at least
					// one marker is selected.
					switch (mType) {
					case TYPE_ONE:
						ArrayList<Integer> ids = new ArrayList<Integer>();
						ids.add(channelElement.channelId);
						Intent intent = new Intent();
						intent.putIntegerArrayListExtra("ids", ids);
						setResult(RESULT_OK, intent);
						mActivity.finish();
						break;
					case TYPE_ALL:
						if (channelElement.isSelected) {
							channelElement.isSelected = false;
							channelElement.channelView.setImageResource(R.drawable.emap_bind_nor);
						} else {
							channelElement.isSelected = true;
							channelElement.channelView.setImageResource(R.drawable.emap_bind_chose);
						}
						if (!hasChannelOpend()) {
							mBtnStartPreview.setEnabled(false);
							mBtnStartPreview.startAnimation(UIUtility.changeAlpha());
						} else {
							mBtnStartPreview.setEnabled(true);
							mBtnStartPreview.clearAnimation();
						}
						break;
					default:
						break;
					}
					break;
				}
			}
		});
		int lastIndex = mEmapLayout.getChildCount();
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
		                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, startX, startY);
		mEmapLayout.addView(channelView, lastIndex, params);
		EmapChannelElement element = new EmapChannelElement();
		// Markers whose id is in the openlist start out selected.
		if (hasOpen(channelId)) {
			channelView.setImageResource(R.drawable.emap_bind_chose);
			element.isSelected = true;
		} else {
			channelView.setImageResource(res);
			element.isSelected = false;
		}
		element.channelView = channelView;
		// The stored bounds use the measured icon size, because the view is WRAP_CONTENT and not
		// yet laid out.
		Point start = new Point(startX, startY);
		Point end = new Point(mChannelViewWidth + startX, mChannelViewHeight + startY);
		Point center = new Point(mChannelViewWidth / 2 + startX, mChannelViewHeight / 2 + startY);
		WindowParam channelParam = new WindowParam(xInParent, yInParent, start, center, end);
		element.channelParam = channelParam;
		element.channelId = channelId;
		mChannelList.add(element);
	}

	/**
	 * Returns {width, height} of the decoded resource, or {0, 0} when decoding yields null.
	 */
	private int[] getIconSize(int resId) {
		int[] size = new int[2];
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), resId);
		if (bitmap != null) {
			size[0] = bitmap.getWidth();
			size[1] = bitmap.getHeight();
		}
		return size;
	}

	private Bitmap mBitmap;
	private ImageView mEmapView;
	/**
	 * The fit-to-layout matrix, reused to snap back when a pinch ends below mScale.
	 */
	private Matrix mEmapViewMatrix;
	/**
	 * mScale is the fit scale; mCurrentScale tracks the cumulative zoom and equals mScale whenever
	 * the map is fitted, which blocks dragging.
	 */
	private float mScale;
	private float mCurrentScale;

	/**
	 * Picks the smaller of the width and height ratios so the whole image fits, then centers it.
	 * Example: a 720x1000 layout and a 1000x800 image give 0.72, a 720x576 image and a translate
	 * of (0, 212).
	 */
	private void makeImgSuitSize(int parentWidth, int parentHeight) {
		float imgh = mEmapView.getDrawable().getIntrinsicHeight();
		float imgw = mEmapView.getDrawable().getIntrinsicWidth();
		float wscalera = parentWidth / imgw;
		float hscalera = parentHeight / imgh;
		float scale = 0;
		if (wscalera < hscalera) {
			scale = wscalera;
		} else {
			scale = hscalera;
		}
		mScale = scale;
		mCurrentScale = mScale;
		float suitw = scale * imgw;
		float suith = scale * imgh;
		mEmapViewMatrix = null;
		mEmapViewMatrix = new Matrix();
		mEmapViewMatrix.postScale(scale, scale, 0.5f, 0.5f);
		mEmapViewMatrix.postTranslate((parentWidth - suitw) / 2, (parentHeight - suith) / 2);
		mEmapView.setImageMatrix(mEmapViewMatrix);
		mEmapView.invalidate();
		mEmapView.requestLayout();
		mEmapLayout.invalidate();
		mEmapLayout.requestLayout();
		// The center uses the layout's current width and height, halved.
		mEmapViewCenter = new Point(mEmapLayout.getWidth() / 2, mEmapLayout.getHeight() / 2);
	}

	/**
	 * Removes every child, markers included, recycles the bitmap and nulls mEmapViewCenter, so
	 * touches are ignored afterwards.
	 */
	private void clearBitmap() {
		if (mEmapLayout != null) {
			mEmapLayout.removeAllViews();
		}
		if (mEmapView != null) {
			mEmapView.setImageResource(0);
			mEmapView.setImageBitmap(null);
			mEmapView = null;
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mEmapViewMatrix = null;
		mScale = 0;
		mCurrentScale = 0;
		mEmapViewCenter = null;
		mChannelViewWidth = 0;
		mChannelViewHeight = 0;
		if (mChannelList != null) {
			mChannelList.clear();
		}
		System.gc();
	}

	/**
	 * Linear search of the openlist; each Integer is unboxed for the comparison.
	 */
	private boolean hasOpen(int channelId) {
		for (Integer i : mOpendList) {
			if (i == channelId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any marker is selected; this decides whether the start button is enabled.
	 */
	private boolean hasChannelOpend() {
		for (EmapChannelElement element : mChannelList) {
			if (element.isSelected) {
				return true;
			}
		}
		return false;
	}
}

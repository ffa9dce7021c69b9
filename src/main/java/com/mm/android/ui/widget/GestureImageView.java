/*
 * Draws one bitmap into a movable rectangle and lets the user drag it with one finger, pinch it
 * with two and tap it, and lets code zoom about the window center. Four rectangles work together:
 * mRect is the bitmap's source bounds, mWindowRectF the fitted rectangle at scale 1, mNowRectF a
 * snapshot taken at each gesture start and end, and mRectF the rectangle actually drawn. Drag and
 * zoom always compute from mNowRectF, so offsets are relative to the gesture start. setRect
 * rebuilds all of them and resets every gesture value whenever the bitmap size, scale type or view
 * size changes.
 */
package com.mm.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class GestureImageView extends View
{
	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
	/** 原始数据 **/
	private Bitmap mBitmap;
	/** 画笔 **/
	private Paint mPaint;
	/** 原始数据的图像原始矩形 **/
	private Rect mRect;
	/** 适应的图像矩形 **/
	private RectF mRectF;
	/** view显示窗口的矩形 **/
	private RectF mWindowRectF;
	/** 上次手势操作后的图像矩形 **/
	private RectF mNowRectF;
	/** 当前图像的缩放比例 **/
	private float mCurrentScale = 1.0F;
	/** 缩放系数 **/
	private float ZoomScale;

	/** view宽 **/
	private int mWidth;
	/** view高 **/
	private int mHeight;

	/** 无操作 **/
	private static final int NONE = 0;
	/** 拖拽操作 **/
	private static final int DRAG = 1;
	/** 缩放操作 **/
	private static final int ZOOM = 2;

	/** 当前手势操作类型 **/
	private int mMode = NONE;

	private float startX;
	private float startY;
	private float midX;
	private float midY;
	private float desx;
	private float desy;
	private float ZoomStartdis;
	private float ZoomEnddis;

	/**允许最大放大倍数*/
	private int mMaxScale = 8;

	private Context mContext;

	private OnGestureClickListener mListener;

	public GestureImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.mContext = context;
		mPaint = new Paint();
		mPaint.clearShadowLayer();
		mPaint.setFilterBitmap(true);


		// The starting size comes from the Android layout attributes read as integers, or 250 when
		// they cannot be read; onSizeChanged later replaces it with the measured size.
		mWidth = attrs.getAttributeIntValue(NAMESPACE, "layout_width", 250);
		mHeight = attrs.getAttributeIntValue(NAMESPACE, "layout_height", 250);
	}

	public void setOnGestureClickListener(OnGestureClickListener l){
		mListener = l;
	}

	/**
	 * 设置bitmap
	 *
	 */
	public void setBitmap(Bitmap b){
		// A first bitmap, or one of a different size, resets the fit and zoom through setRect; a
		// same-size bitmap, or null, is swapped in and keeps the current zoom and pan.
		if(mBitmap == null){
			mBitmap = b;
			setRect();
			return;
		}else{
			if(b != null 
					&& (b.getWidth() != mBitmap.getWidth() || b.getHeight() != mBitmap.getHeight())){
				mBitmap = b;
				setRect();
			}else{
				mBitmap = b;
				invalidate();
			}
		}
	}

	/**
	 * 设置bitmap
	 *
	 */
	public void setImageResource(int resId){
		if(mBitmap == null){
			mBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
			setRect();
		}
		mBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
		invalidate();
	}

	public static enum ScaleType{
		/** 保持宽高比，居中显示 **/
		center,
		/** 拉伸铺满view **/
		full;
	}

	/** 使用策略  **/
	private ScaleType mScaleType = ScaleType.center;
	/**
	 * 设置bitmap的显示策略
	 * @see ScaleType
	 */
	public void setScaleType(ScaleType st){
		this.mScaleType = st;
		setRect();
	}

	/**
	 * 设置最大放大倍数
	 * @param scale 最大放大倍数
	 */
	public void setMaxScale(int scale){
		// Values of 1 or less are ignored, so the limit always stays above 1.
		if(scale > 1){
			mMaxScale = scale;
		}
	}

	public void release(){
		this.mContext = null;
		this.mPaint = null;
		// The bitmap is recycled, so it must not be shown elsewhere afterwards; with mBitmap null,
		// onDraw and onTouchEvent do nothing.
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		setRect();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if(mBitmap != null){
			// The offset from the last down point is computed for every event before the switch,
			// so on UP it holds the total finger travel.
			desx = event.getX() - startX;
			desy = event.getY() - startY;

			switch ((event.getAction() & MotionEvent.ACTION_MASK)) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// A scale under 1 is raised to 1 at each touch start.
				if (mCurrentScale < 1) {
					mCurrentScale = 1.0F;
				}
				if (event.getPointerCount() <= 1) {
					mMode = DRAG;
				} else {
					mMode = ZOOM;
				}
				if (mMode == DRAG) {
					startX = event.getX();
					startY = event.getY();
				}
				else if (mMode == ZOOM) {
					ZoomStartdis = spacing(event);
					midPoint(event);
				}
				// The drawn rectangle is snapshotted so drag and pinch offsets apply to where the
				// image was when this pointer went down.
				mNowRectF = new RectF(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if(mMode == ZOOM){
					// ZoomScale holds the last pinch ratio that was applied; it is folded into
					// mCurrentScale and clamped to the range 1 to mMaxScale.
					mCurrentScale *= ZoomScale;
					if (mCurrentScale > mMaxScale) {
						mCurrentScale = mMaxScale;
					}
					else if (mCurrentScale < 1) {
						mCurrentScale = 1.0F;
					}
				}else if(mMode == DRAG && Math.abs(desx) < 10 && Math.abs(desy) < 10){
					if (mListener != null) {
						mListener.onClick(this);
					}
				}
				mNowRectF = new RectF(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom);
				mMode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMode == DRAG) {
					setMove(desx, desy);
				}
				else if (mMode == ZOOM) {
					ZoomEnddis = spacing(event);
					float scale = ZoomEnddis / ZoomStartdis;
					// The ratio is relative to the starting finger distance. A shrink is always
					// tried, but a growth only while it keeps the total under the limit; e.g. at
					// scale 4 with max 8, a ratio of 2 gives 8 and is rejected.
					if (mCurrentScale * scale < mMaxScale || scale < 1) {
						ZoomScale = scale;
						setZoom(scale, midX, midY);
					}
				}
				break;
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * 两点间距离
	 * @param event
	 * @return
	 */
	private float spacing(MotionEvent event) {
		// Distance between pointers 0 and 1, so at least two pointers are needed.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 两点中点
	 * @param event
	 */
	private void midPoint(MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		midX = x / 2;
		midY = y/2 ;
	}


	/**
	 * bitmap原始矩形
	 * view显示的矩形
	 * 此块仅在图像数据变化或调整view大小时做计算
	 */
	private void setRect(){
		if(mBitmap != null){
			// In center mode the image is letterboxed inside the view, and in full mode it is
			// stretched over the whole view; without a bitmap both rectangles cover the view.
			mRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			if(mScaleType == ScaleType.center){
				mRectF = getRectToFitView(mBitmap.getWidth(), mBitmap.getHeight(), mWidth, mHeight);
			}else{
				mRectF = new RectF(0, 0, mWidth, mHeight);
			}
		}else{
			mRect = new Rect(0, 0, mWidth, mHeight);
			mRectF = new RectF(0, 0, mWidth, mHeight);
		}
		mWindowRectF = new RectF(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom);
		mNowRectF = new RectF(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom);
		startX = 0.0F;
		startY = 0.0F;
		midX = 0.0f;
		midY = 0.0f;
		desx = 0.0f;
		desy = 0.0f;
		ZoomStartdis = 0.0f;
		ZoomEnddis = 0.0f;
		ZoomScale = 0.0f;
		mCurrentScale = 1.0F;
		mMode = NONE;
		invalidate();
	}


	private RectF getRectToFitView(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight){
		RectF rect = new RectF();
		// Worked case: a 1280x720 bitmap in a 1000x1000 view has aspect 0.5625 and a fitted height
		// of 562.5, which fits, so the width fills; casting before the integer division gives the
		// rectangle (0, 218, 1000, 781).
		float bmpAspect = (float)bitmapHeight / (float)bitmapWidth;
		float newFVHeight = viewWidth * bmpAspect;
		if(viewHeight < newFVHeight)
		{
			// the view's height will be filled
			float newFVWidth = viewHeight / bmpAspect;
			rect.set((int)(viewWidth - newFVWidth) / 2, 0, (int)(viewWidth + newFVWidth) / 2, viewHeight);
		}else{
			// the view's width will be filled
			rect.set(0, (int)(viewHeight - newFVHeight) / 2, viewWidth, (int)(viewHeight + newFVHeight) / 2);
		}
		return rect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mBitmap != null){
			// The rectangle is filled with the default paint before the bitmap is scaled from
			// mRect onto mRectF.
			canvas.drawRect(mRectF,mPaint);
			canvas.drawBitmap(mBitmap, mRect, mRectF, mPaint);
		}
		super.onDraw(canvas);
	}

	/**
	 * 以窗口中心缩小图片
	 */
	public void zoomIn(){
		float midx = (mWindowRectF.left + mWindowRectF.right) / 2;;
		float midy = (mWindowRectF.top + mWindowRectF.bottom)/2;;
		// Halves the size about the window center; if the result would sit inside the window on an
		// axis, setZoom refuses and the view snaps back to the fitted rectangle at scale 1.
		float scale = 0.5F;

		if (setZoom(scale, midx, midy)) {
			mCurrentScale *= scale;
			mNowRectF = new RectF(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom);
		} else {
			mCurrentScale = 1.0F;
			mRectF = new RectF(mWindowRectF.left, mWindowRectF.top, mWindowRectF.right, mWindowRectF.bottom);
			invalidate();
		}
	}

	/**
	 * 以窗口中心放大图片
	 */
	public void zoomOut(){
		if (mCurrentScale < 1) {
			mCurrentScale = 1.0F;
		}

		float midx = (mWindowRectF.left + mWindowRectF.right) / 2;
		float midy = (mWindowRectF.top + mWindowRectF.bottom)/2;
		float scale = 2.0F;

		// Doubles the size about the window center. At the limit nothing changes; if doubling
		// would pass the limit, the fitted rectangle is scaled straight to mMaxScale about the
		// center, e.g. scale 5 with max 8 jumps to 8.
		if (mCurrentScale >= mMaxScale) {
			mCurrentScale = mMaxScale;
		}
		else if (mCurrentScale * scale > mMaxScale) {
			mCurrentScale = mMaxScale;
			float left = ((1 - mCurrentScale) * midx + mWindowRectF.left * mCurrentScale);
			float top = ((1 - mCurrentScale) * midy + mWindowRectF.top * mCurrentScale);
			float right = ((1 - mCurrentScale) * midx + mWindowRectF.right * mCurrentScale);
			float bottom = ((1 - mCurrentScale) * midy + mWindowRectF.bottom
					* mCurrentScale);
			mRectF = new RectF(left, top, right, bottom);
			invalidate();
		} else if (setZoom(scale, midx, midy)) {
			mCurrentScale *= scale;
			mNowRectF = new RectF(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom);
		}
	}


	private boolean setZoom(float scale, float midx, float midy) {
		// Each edge moves to mid + (edge - mid) * scale, which scales mNowRectF about the given
		// point.
		float left = ((1 - scale) * midx + mNowRectF.left * scale);
		float top = ((1 - scale) * midy + mNowRectF.top * scale);
		float right = ((1 - scale) * midx + mNowRectF.right * scale);
		float bottom = ((1 - scale) * midy + mNowRectF.bottom * scale);
		float dx = 0.0f;
		float dy = 0.0f;
		// A result narrower than the window on this axis is refused, and returning false leaves
		// mRectF untouched.
		if ((mWindowRectF.left < left) && (mWindowRectF.right) > right) {
			return false;
		}
		else if ((mWindowRectF.left < left) && (mWindowRectF.right) < right) {
			dx = mWindowRectF.left - left;
		}
		else if ((mWindowRectF.right) > right && (mWindowRectF.left) > left) {
			dx = mWindowRectF.right - right;
		}

		if ((left + dx) > mWindowRectF.left) {
			left = mWindowRectF.left;
		}
		else {
			left += dx;
		}

		if ((right + dx) < mWindowRectF.right) {
			right = mWindowRectF.right;
		}
		else {
			right += dx;
		}

		if ((mWindowRectF.top < top) && (mWindowRectF.bottom) > bottom) {
			return false;
		}
		else if ((mWindowRectF.top < top) && (mWindowRectF.bottom) < bottom) {
			dy = mWindowRectF.top - top;
		}
		else if ((mWindowRectF.bottom) > bottom && (mWindowRectF.top) > top) {
			dy = mWindowRectF.bottom - bottom;
		}

		if ((top + dy) > mWindowRectF.top) {
			top = mWindowRectF.top;
		}
		else {
			top += dy;
		}

		if ((bottom + dy) < mWindowRectF.bottom) {
			bottom = mWindowRectF.bottom;
		}
		else {
			bottom += dy;
		}

		mRectF = new RectF(left, top, right, bottom);
		invalidate();
		return true;
	}

	private void setMove(float desx, float desy) {
		float left = mNowRectF.left + desx;
		float right = mNowRectF.right + desx;
		float top = mNowRectF.top + desy;
		float bottom = mNowRectF.bottom + desy;
		// Each axis moves only if the shifted snapshot still covers the window on that axis;
		// otherwise that axis keeps the current mRectF edges, so at scale 1 the image cannot be
		// dragged.
		if(mWindowRectF.left < left || mWindowRectF.right > right){
			left = mRectF.left;
			right = mRectF.right;
		}

		if(mWindowRectF.top < top || mWindowRectF.bottom > bottom){
			top = mRectF.top;
			bottom = mRectF.bottom;
		}

		mRectF = new RectF(left, top, right, bottom);
		invalidate();
	}

	/**
	 * Receives the taps detected in onTouchEvent, along with this view.
	 */
	public interface OnGestureClickListener{
		public void onClick(View v);
	}
}

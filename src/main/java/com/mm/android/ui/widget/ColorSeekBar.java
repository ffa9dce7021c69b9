/*
 * Draws a horizontal slider as a single thumb bitmap and reports touches to a listener. Progress
 * lives in m_curPos on a 0..max scale, while the thumb's pixel centre mThumbX and its drawing
 * rectangle mThumbRectF are derived from it and kept LESSLEN pixels away from either edge.
 * setProgress, onSizeChanged and onTouchEvent each rebuild that rectangle, and onDraw only paints
 * it. Until a size has been assigned, setProgress just stores the value, and onSizeChanged applies
 * it later.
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
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {

    /**
     * Width and height stay 0 until onSizeChanged runs.
     */
    private float mThumbTop = 0, mWidth = 0, mHeight = 0;

    private OnColorSeekBarChangeListener mListener;
    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
    /**
     * Pixel offset that shifts the thumb rectangle left.
     */
    private static final int FILLWIDTH = 3;
    /**
     * Edge margin, in pixels, that the thumb centre may not cross.
     */
    private static final int LESSLEN = 22;

    private float max = 100;
    /**
     * Starts at 50 because max is still its default of 100 here.
     */
    private float mThumbX = max / 2;
    private float m_curPos = 0;

    private Bitmap mThumb;
    private Rect mThumbRect;
    private RectF mThumbRectF;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The thumb image comes from the android:thumb attribute in the layout.
        int thumbID = attrs.getAttributeResourceValue(NAMESPACE, "thumb", 0);
        mThumb = BitmapFactory.decodeResource(this.getResources(), thumbID);
        attrs.getAttributeResourceValue(NAMESPACE, "src", 0);
    }

    public void setOnColorSeekBarChangeListener(OnColorSeekBarChangeListener l) {
        mListener = l;
    }

    public float getMax() {
        return max;
    }

    /**
     * Changing max does not move the thumb until the next setProgress.
     */
    public void setMax(float m) {
        max = m;
    }

    public void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        }
        m_curPos = progress;
        // Before layout only m_curPos is kept; onSizeChanged calls back here once the width is
        // known.
        if (mWidth <= 0) {
            return;
        }
        float realPos = 0;
        // Progress 50 with max 100 and width 400 gives 200; results below 22 become 22 and drop
        // the FILLWIDTH offset, and results above 378 become 378.
        realPos = progress / max * mWidth;
        int tempFill = FILLWIDTH;
        if (realPos < LESSLEN) {
            realPos = LESSLEN;
            tempFill = 0;
        }
        if (realPos > mWidth - LESSLEN) {
            realPos = mWidth - LESSLEN;
        }
        mThumbRectF = new RectF(realPos - mThumb.getWidth() / 2 - tempFill, mThumbTop,
                realPos + mThumb.getWidth() / 2 - tempFill, mThumbTop + mThumb.getHeight());
        mThumbX = realPos;
        invalidate();
    }

    public float getProgress() {
        return m_curPos;
    }

    public float getSeekBarWidth() {
        return mWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mThumb != null) {
            // Both rectangles are created lazily; by default the thumb sits at the left margin.
            if (mThumbRect == null) {
                mThumbRect = new Rect(0, 0, mThumb.getWidth(), mThumb.getHeight());
            }
            if (mThumbRectF == null) {
                mThumbRectF = new RectF(LESSLEN - mThumb.getWidth() / 2 - FILLWIDTH, mThumbTop,
                        LESSLEN + mThumb.getWidth() / 2 - FILLWIDTH, mThumbTop + mThumb.getHeight());
            }

            canvas.drawBitmap(mThumb, mThumbRect, mThumbRectF, new Paint());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        mWidth = w;
        if (oldw > 0) {
            // Scales the old pixel position to the new width, e.g. 200 at width 400 becomes 400 at
            // width 800; setProgress below then recomputes the position from m_curPos.
            int realPos = (int) (mThumbX / oldw * w);
            if (realPos < 22) {
                realPos = 22;
            }
            if (realPos > mWidth - 22) {
                realPos = (int) (mWidth - 22);
            }
            mThumbRectF = new RectF(realPos - mThumb.getWidth() / 2 - FILLWIDTH, mThumbTop,
                    realPos + mThumb.getWidth() / 2 - FILLWIDTH, mThumbTop + mThumb.getHeight());
            mThumbX = realPos;
        }

        // Centres the thumb vertically, raises it by a fifth of its height and floors the result
        // at 0; height 100 with a 40-pixel thumb gives 30 - 8 = 22. This must run before
        // setProgress, which reads mThumbTop.
        mThumbTop = (mHeight - mThumb.getHeight()) / 2 - mThumb.getHeight() / 5 > 0 ? (mHeight - mThumb.getHeight()) / 2 - mThumb.getHeight() / 5 : 0;
        setProgress(m_curPos);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float curX = event.getX();
        if (curX < 0) {
            curX = 0;
        }
        if (curX > mWidth) {
            curX = mWidth;
        }
        // x 100 on a 400-pixel bar with max 100 gives progress 25.
        m_curPos = curX / mWidth * max;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this, curX, mHeight);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves bypass setProgress: the listener gets x shifted left by three FILLWIDTH
                // units, unclamped, while the drawn thumb is clamped to the margins.
                curX = curX - FILLWIDTH;
                if (mListener != null) {
                    mListener.onProgressChanged(this, curX - 2 * FILLWIDTH, mHeight, (int) m_curPos);
                }
                if (curX < LESSLEN) {
                    curX = LESSLEN;
                }
                if (curX > mWidth - LESSLEN) {
                    curX = mWidth - LESSLEN;
                }
                mThumbRectF = new RectF(curX - mThumb.getWidth() / 2, mThumbTop,
                        curX + mThumb.getWidth() / 2, mThumbTop + mThumb.getHeight());
                mThumbX = curX;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is treated like release, so tracking always ends.
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                setPressed(false);
                break;
        }

        // Consuming every event keeps the MOVE and UP events coming to this view.
        return true;
    }

    public static interface OnColorSeekBarChangeListener {
        void onProgressChanged(ColorSeekBar seekBar, float curX, float mHeight, int progress);

        void onStartTrackingTouch(ColorSeekBar seekBar, float curX, float mHeight);

        void onStopTrackingTouch(ColorSeekBar seekBar);
    }
}

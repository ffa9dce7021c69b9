/*
 * Draws a horizontal track with rounded ends, green filled ranges from mClipRects, and a bitmap
 * thumb, and maps between progress units (0..max) and pixel positions. setProgress and touch input
 * both move the thumb by rebuilding mThumbRectF, which onDraw then paints on top of the track and
 * ranges. onSizeChanged stores the view size that every mapping depends on and re-places the thumb
 * from m_curPos. Touch callbacks report pixel x and view height rather than progress; callers read
 * progress through getProgress.
 */
package com.mm.android.direct.lupuscamLite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DVRSeekBar extends View {
    private Bitmap mThumb; // 图片按钮
    /**
     * Thickness of the track in pixels, also the diameter of its rounded end caps; the
     * two-argument constructor replaces this default with R.dimen.seekbar_height.
     */
    private int SEEKBARHEIGHT = 10; // 灰色高度
    private float mMargin = 0; // 显示边距,表示要计算的左右边距
    private float mThumbTop = 0; // 图片按钮的top
    private float mSeekTop = 0; // 灰色背景和填充背景的top;
    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
    private float mWidth = 0; // 指定SeekBar的属性
    private float mHeight = 0;
    /**
     * Upper end of the progress range; setMax keeps it above zero because drawFill and setProgress
     * divide by it.
     */
    private float max = 100;
    /**
     * Left edge of the thumb in pixels; it starts at 0 because mMargin is still 0 when fields are
     * initialised, and onSizeChanged rescales it to the new width.
     */
    private float mThumbX = mMargin; // 指定可划动的bitmap的位置
    private Rect mThumbRect;
    private RectF mThumbRectF;
    /**
     * Current progress in units of max, written by setProgress and by every touch event while
     * touch is enabled.
     */
    private float m_curPos = 0;
    /**
     * When false, setProgress shifts the thumb left by half its width so it is centred on the
     * position rather than starting at it.
     */
    private boolean mBDVR = true;
    private boolean mCanTouch = true;
    /**
     * Ranges to fill, with start and end in the same units as max; null or empty draws no fill.
     */
    private ArrayList<ClipRect> mClipRects;
    private OnDVRSeekBarChangeListener mSeekBarListener;

    public DVRSeekBar(Context context) {
        super(context);
    }

    public DVRSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The thumb is read as a resource id and padding as a dimension. A zero padding result leaves mMargin at 0.
        int resourceId = attrs
                .getAttributeResourceValue(NAMESPACE, "thumb", 0);
        mThumb = BitmapFactory.decodeResource(getResources(), resourceId);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.padding});
        int padding = a.getDimensionPixelOffset(0, 0);
        a.recycle();
        if (padding != 0) {
            mMargin = padding;
        }
        SEEKBARHEIGHT = context.getResources().getDimensionPixelOffset(
                R.dimen.seekbar_height);
    }

    public void setOnSeekBarChangeListener(OnDVRSeekBarChangeListener listener) {
        mSeekBarListener = listener;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float value) {
        max = value;
        // Zero or negative input becomes 1, so a later division by max never divides by zero.
        if (max <= 0) {
            max = 1;
        }
    }

    public ArrayList<ClipRect> getClipRects() {
        return mClipRects;
    }

    public void setClipRects(ArrayList<ClipRect> clipRects) {
        mClipRects = clipRects;
    }

    public float getSeekBarWidth() {
        // Usable track length, excluding the margin on both sides; drawFill and setProgress scale
        // progress against this.
        return mWidth - mMargin * 2;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Thumb and track are centred vertically, falling back to 0 when taller than the view;
        // e.g. height 40 and thumb 30 give a thumb top of 5.
        mThumbTop = (mThumb != null && (mHeight - mThumb.getHeight()) / 2 > 0) ? (mHeight - mThumb
                .getHeight()) / 2 : 0;
        mSeekTop = ((mHeight - SEEKBARHEIGHT) / 2 > 0) ? (mHeight - SEEKBARHEIGHT) / 2
                : 0;
        // Order matters: background first, filled ranges over it, then the thumb last so it stays
        // visible.
        drawBack(canvas);
        drawFill(canvas);

        if (mThumb != null) {
            // Source rectangle is the whole bitmap and is built once.
            if (mThumbRect == null) {
                mThumbRect = new Rect(0, 0, mThumb.getWidth(),
                        mThumb.getHeight());
            }
            if (mThumbRectF == null) {
                mThumbRectF = new RectF(mMargin, mThumbTop, mMargin
                        + mThumb.getWidth(), mThumbTop + mThumb.getHeight());
            } else {
                // Only the top changes here; the left edge set by setProgress or touch is kept,
                // because mThumbTop is only recomputed at draw time.
                mThumbRectF.offsetTo(mThumbRectF.left, mThumbTop);
            }
            canvas.drawBitmap(mThumb, mThumbRect, mThumbRectF, new Paint());
        }
    }

    public void clear() {
        mClipRects = null;
        // Resets progress to 0, which moves the thumb back to the start.
        setProgress(0);
        invalidate();
    }

    private void drawFill(Canvas canvas) {
        if (mClipRects != null && mClipRects.size() > 0) {
            for (int i = 0; i < mClipRects.size(); i++) {
                float nClipWidth = getSeekBarWidth();
                // Maps progress units to pixels; with max 100, width 400 and margin 10 the track
                // is 380, so start 25 lands at 25*380/100+10 = 105.
                float mStart = mClipRects.get(i).start * nClipWidth / max
                        + mMargin;
                float mStop = mClipRects.get(i).end * getSeekBarWidth() / max
                        + mMargin;
                // 画填充背景
                RectF rect = new RectF(mStart, mSeekTop + (float) 0.5, mStart
                        + SEEKBARHEIGHT, mSeekTop + (SEEKBARHEIGHT - 0.5f));
                Paint pt = new Paint();// 画笔
                pt.setAntiAlias(true);
                pt.setStyle(Paint.Style.FILL);
                // 设置颜色,前两个参数时着色的起始点
                LinearGradient lg = new LinearGradient(0, 0, 0, SEEKBARHEIGHT, 0xff66d603, 0xff66d603, android.graphics.Shader.TileMode.CLAMP);
                pt.setShader(lg);
                // With useCenter and a 90-to-270 sweep, this fills the left half of the circle in
                // rect, giving the range its rounded start.
                canvas.drawArc(rect, 90, 180, true, pt);
                // Body runs from the centre of the start cap, one pixel earlier so the shapes
                // overlap, to half a cap before the end.
                canvas.drawRect((mStart + SEEKBARHEIGHT + mStart) / 2 - 1, mSeekTop + (float) 0.5,  mStop - SEEKBARHEIGHT / 2 - mMargin, mSeekTop + (SEEKBARHEIGHT - 0.5f), pt);
                RectF rect1 = new RectF(mStop - SEEKBARHEIGHT - mMargin, mSeekTop, mStop - mMargin, mSeekTop + SEEKBARHEIGHT);
                // Right half-circle closes the range.
                canvas.drawArc(rect1, 270, 180, true, pt);
            }
        }

    }

    private void drawBack(Canvas canvas) {

        // Left cap of the background track, one pixel wider than the track is tall.
        RectF rect = new RectF(mMargin, mSeekTop, mMargin + SEEKBARHEIGHT + 1,
                mSeekTop + SEEKBARHEIGHT);

        Paint pt = new Paint();// 画笔
        pt.setAntiAlias(true);
        pt.setStyle(Paint.Style.FILL);
        // 设置颜色,前两个参数时着色的起始点
        LinearGradient lg = new LinearGradient(0, 0, 0, SEEKBARHEIGHT, 0xff818172, 0xff9a9a8f, android.graphics.Shader.TileMode.CLAMP);

        // Same vertical gradient fills all three shapes, so caps and body share one grey shading.
        pt.setShader(lg);
        canvas.drawArc(rect, 90, 180, true, pt);

        // Body spans from the centre of the left cap to the centre of the right cap, so the caps
        // round off both ends.
        canvas.drawRect(((mMargin + SEEKBARHEIGHT) + mMargin) / 2, mSeekTop, mWidth - SEEKBARHEIGHT / 2 - mMargin, mSeekTop + SEEKBARHEIGHT, pt);

        // Right cap ends exactly at the right margin.
        RectF rect1 = new RectF(mWidth - SEEKBARHEIGHT - mMargin, mSeekTop, mWidth - mMargin, mSeekTop + SEEKBARHEIGHT);
        canvas.drawArc(rect1, 270, 180, true, pt);

    }

    public void setProgress(float value) {

        // Negative progress is stored as 0.
        value = (float) ((value < 0) ? 0 : value);
        m_curPos = value;
        // E.g. max 100, track 400, value 50 gives 200; with mBDVR false and a 20-pixel thumb it
        // becomes 190.
        float nclip = (float) (value / max * getSeekBarWidth());
        if (!mBDVR) {
            if(value != 0)
            {
                nclip -= mThumb.getWidth()/2;
                if(nclip < 0)
                    nclip = 0;
            }
        }
        // Keeps the whole thumb within the track width.
        if (nclip > (getSeekBarWidth() - mThumb.getWidth())) {
            nclip = (float) (getSeekBarWidth() - mThumb.getWidth());
        }

        // Replaces the thumb rectangle; onDraw later refreshes only its top.
        mThumbRectF = new RectF(nclip, mThumbTop, nclip + (float) mThumb.getWidth(),
                mThumbTop + (float) mThumb.getHeight());
        mThumbX = nclip;

        invalidate();
    }

    public void setDVR(boolean bDVR) {
        mBDVR = bDVR;
    }

    public float getProgress() {
        return m_curPos;
    }

    public void setCanTouch(boolean fCanTouch) {
        mCanTouch = fCanTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is disabled the event is still consumed, because the method returns true
        // either way.
        if (mCanTouch) {
            float nclip = event.getX();
            nclip = (nclip < 0) ? 0 : nclip;
            nclip = (nclip > mWidth) ? mWidth : nclip;
            // Progress comes from the raw x over the full view width; e.g. width 400, x 100, max
            // 100 gives 25.
            m_curPos = (float) nclip / (float) mWidth * (float) max;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressed(true);
                    if (mSeekBarListener != null) {
                        // Listener gets x clamped only to the view width, not to the margins.
                        mSeekBarListener
                                .onStartTrackingTouch(this, nclip, mHeight);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (mSeekBarListener != null) {
                        mSeekBarListener.onStopTrackingTouch(this);
                    }
                    setPressed(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // While dragging, the thumb is held between the left margin and the right
                    // margin minus its own width.
                    if (nclip <= mMargin) {
                        nclip = mMargin;
                    } else if (nclip > mWidth - mMargin - mThumb.getWidth()){
                        nclip = mWidth - mMargin - mThumb.getWidth();
                    }

                        mThumbRectF = new RectF(nclip, mThumbTop, nclip
                                + mThumb.getWidth(), mThumbTop
                                + mThumb.getHeight());
                        mThumbX = nclip;

                        invalidate();
                        if (mSeekBarListener != null) {
                            mSeekBarListener.onProgressChanged(this, nclip,
                                    mHeight);
                        }

                    break;

            }
        }
        // Returning true keeps the rest of the gesture (move, up) coming to this view.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        mWidth = w;
        if (mThumb != null) {
            // Keeps the thumb at the same fraction of the track: old width 400, new 800 and margin
            // 0 move x 100 to 200.
            int nclip = (int) (mThumbX / (float) ((float) oldw - mMargin * 2) * ((float) w - mMargin * 2));

            mThumbRectF = new RectF(nclip, mThumbTop, nclip + mThumb.getWidth(),
                    mThumbTop + mThumb.getHeight());
            mThumbX = nclip;

            // Then places the thumb again from the stored progress.
            setProgress(m_curPos);
        }

        invalidate();
    }

    /**
     * Receives drag events; positions are pixel x and view height, so listeners convert to
     * progress themselves or call getProgress.
     */
    public interface OnDVRSeekBarChangeListener {
        void onStartTrackingTouch(DVRSeekBar seekBar, float x, float y);

        void onStopTrackingTouch(DVRSeekBar seekBar);

        void onProgressChanged(DVRSeekBar seekBar, float x, float y);

    }
}

/*
 * Draws five rows of adapter labels centred on mCurrentItem and maps vertical drags to changes of
 * the index. The row height is 1.6 times the text size and sets both the measured height and the
 * drag step, so setTextSize changes both. setCurrentItem wraps an index for a cyclic wheel and
 * drops one that is out of range, and scrollTo goes through it as well. The listener fires on
 * finger lift, and only when the index differs from the one at touch-down.
 */
package com.mm.android.ui.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical picker: the current item sits in the middle, its neighbours above and below. A drag
 * moves the selection one item per row height; the listener hears the new index when the finger
 * lifts. A cyclic wheel wraps around its ends.
 */
public class WheelView extends View {
	public interface ChangeListener {
		void onChanged(int newIndex);
	}

	/** Rows drawn on each side of the current one. */
	private static final int SIDE_ROWS = 2;

	private ArrayWheelAdapter<?> mAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private ChangeListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mStartY;
	private int mStartItem;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(24 * context.getResources().getDisplayMetrics().density);
	}

	public void setAdapter(ArrayWheelAdapter<?> adapter) {
		mAdapter = adapter;
		// Resets the selection because the old index may not exist in the new list.
		mCurrentItem = 0;
		requestLayout();
		invalidate();
	}

	public ArrayWheelAdapter<?> getAdapter() {
		return mAdapter;
	}

	public void setCurrentItem(int index) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		if (mCyclic) {
			// The double modulo keeps negatives in range: with 10 items, -1 becomes 9 and 12
			// becomes 2.
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		mCurrentItem = index;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void setTextSize(int px) {
		mPaint.setTextSize(px);
		requestLayout();
		invalidate();
	}

	public void setChangeListener(ChangeListener listener) {
		mListener = listener;
	}

	private int getCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private int getRowHeight() {
		return (int) (mPaint.getTextSize() * 1.6f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Five rows plus padding: with 20 px text a row is 32 px, so the wheel asks for 160 px
		// before padding.
		int height = getRowHeight() * (SIDE_ROWS * 2 + 1) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		int row = getRowHeight();
		float centerY = getHeight() / 2f;
		float x = getWidth() / 2f;
		for (int i = -SIDE_ROWS; i <= SIDE_ROWS; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			mPaint.setColor(i == 0 ? Color.WHITE : Color.GRAY);
			// Subtracting the mean of ascent and descent centres each label on its row's midline
			// instead of sitting it on the baseline.
			float y = centerY + i * row - (mPaint.descent() + mPaint.ascent()) / 2;
			canvas.drawText(mAdapter.getItem(index), x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = event.getY();
			mStartItem = mCurrentItem;
			// Stops a scrolling parent from taking the drag away from the wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollTo(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			scrollTo(event.getY());
			if (mCurrentItem != mStartItem && mListener != null) {
				mListener.onChanged(mCurrentItem);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel keeps whatever index the drag had reached and does not call the listener.
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/** Dragging down shows earlier items, so the index falls as the finger moves down. */
	private void scrollTo(float y) {
		// Example: with 32 px rows, a finger 70 px above its start gives round(2.19) = 2 rows, so
		// the index becomes the start plus 2; moving below the start gives negative rows.
		int rows = Math.round((mStartY - y) / getRowHeight());
		int index = mStartItem + rows;
		int count = getCount();
		if (!mCyclic) {
			// A non-cyclic wheel clamps here because setCurrentItem ignores an index out of range,
			// which would leave the wheel on its previous value past either end.
			index = Math.max(0, Math.min(count - 1, index));
		}
		setCurrentItem(index);
	}
}

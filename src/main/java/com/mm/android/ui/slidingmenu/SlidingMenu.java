/*
 * Slides a content layer over one of two menu layers: moveTo sets the target state, then jumps or
 * animates mOffset, and applyOffset turns that offset into the content's translation plus each
 * menu's visibility, lag and fade. Touch handling only decides when to call showMenu,
 * showSecondaryMenu or showContent; the content does not follow the finger. Layout re-applies the
 * resting offset of the current state whenever no animation runs, and opened and closed listeners
 * fire only when a move reaches a different state.
 */
package com.mm.android.ui.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mm.android.direct.lupuscamLite.R;

/**
 * Content view (above) that slides aside to uncover a menu behind it: the left menu, or the
 * secondary menu on the right. The menus are as wide as the view minus the behind offset (or
 * behindWidth when set). While the content slides, a menu follows at behindScrollScale of the
 * distance and, with fading on, brightens from 1 - fadeDegree to full; a shadow drawable of
 * shadowWidth lines the content edge. A touch on the uncovered content closes an open menu;
 * dragging the content opens a menu unless the touch mode above is NONE.
 */
public class SlidingMenu extends RelativeLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	/**
	 * mState holds the state being moved to, not the one on screen; it changes as soon as a move
	 * starts.
	 */
	private static final int STATE_CONTENT = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_SECONDARY = 2;
	private static final int DURATION = 250;
	/** Width of the drag margin of TOUCHMODE_MARGIN, in dp. */
	private static final int MARGIN_DP = 48;

	private FrameLayout mAbove;
	private FrameLayout mBehind;
	private FrameLayout mSecondary;
	private int mMode = LEFT;
	private int mBehindOffset;
	/**
	 * -1 means no fixed width, so the menu width comes from mBehindOffset instead.
	 */
	private int mBehindWidth = -1;
	private float mScrollScale = 0.33f;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private Drawable mShadow;
	private Drawable mSecondaryShadow;
	private int mShadowWidth;
	private boolean mFadeEnabled = true;
	private float mFadeDegree = 0.33f;
	private int mState = STATE_CONTENT;
	/**
	 * Current horizontal shift of the content in pixels: positive uncovers the left menu, negative
	 * the secondary one, 0 shows only content.
	 */
	private float mOffset;
	private ValueAnimator mAnimator;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;
	private float mDownX;
	private float mDownY;
	/**
	 * Set by onInterceptTouchEvent once a horizontal drag is recognised, read and cleared in
	 * onTouchEvent.
	 */
	private boolean mDragging;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBehind = new FrameLayout(context);
		mSecondary = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind);
		addView(mSecondary);
		// Added last, the content layer is drawn above both menu layers.
		addView(mAbove);
		// Both menus stay hidden until applyOffset moves the content to their side.
		mBehind.setVisibility(INVISIBLE);
		mSecondary.setVisibility(INVISIBLE);
		setWillNotDraw(false);
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
			setMode(ta.getInt(R.styleable.SlidingMenu_mode, LEFT));
			int above = ta.getResourceId(R.styleable.SlidingMenu_viewAbove, -1);
			if (above != -1) {
				setContent(LayoutInflater.from(context).inflate(above, null));
			}
			int behind = ta.getResourceId(R.styleable.SlidingMenu_viewBehind, -1);
			if (behind != -1) {
				setMenu(LayoutInflater.from(context).inflate(behind, null));
			}
			mBehindOffset = ta.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, 0);
			mBehindWidth = ta.getDimensionPixelSize(R.styleable.SlidingMenu_behindWidth, -1);
			mScrollScale = ta.getFloat(R.styleable.SlidingMenu_behindScrollScale, 0.33f);
			mTouchModeAbove = ta.getInt(R.styleable.SlidingMenu_touchModeAbove, TOUCHMODE_MARGIN);
			int shadow = ta.getResourceId(R.styleable.SlidingMenu_shadowDrawable, -1);
			if (shadow != -1) {
				setShadowDrawable(shadow);
			}
			mShadowWidth = ta.getDimensionPixelSize(R.styleable.SlidingMenu_shadowWidth, 0);
			mFadeEnabled = ta.getBoolean(R.styleable.SlidingMenu_fadeEnabled, true);
			mFadeDegree = ta.getFloat(R.styleable.SlidingMenu_fadeDegree, 0.33f);
			ta.recycle();
		}
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return mAbove.getChildCount() > 0 ? mAbove.getChildAt(0) : null;
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutId, null));
	}

	public void setSecondaryMenu(View view) {
		mSecondary.removeAllViews();
		mSecondary.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setSecondaryMenu(int layoutId) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutId, null));
	}

	/** LEFT, RIGHT or LEFT_RIGHT: the menus a drag may open. */
	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
		}
		mMode = mode;
	}

	public int getMode() {
		return mMode;
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		// Clearing the fixed width makes the new offset take effect, since getMenuWidth prefers
		// mBehindWidth when it is set.
		mBehindWidth = -1;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		if (degree > 1f || degree < 0f) {
			throw new IllegalStateException("The fade degree must be between 0.0f and 1.0f");
		}
		mFadeDegree = degree;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setBehindScrollScale(float scale) {
		if (scale < 0f || scale > 1f) {
			throw new IllegalStateException("ScrollScale must be between 0 and 1");
		}
		mScrollScale = scale;
	}

	public void setTouchModeAbove(int mode) {
		if (mode != TOUCHMODE_FULLSCREEN && mode != TOUCHMODE_MARGIN && mode != TOUCHMODE_NONE) {
			throw new IllegalStateException("TouchMode must be set to either"
					+ "TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
		}
		mTouchModeAbove = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		moveTo(STATE_MENU, animate);
	}

	public void showSecondaryMenu() {
		showSecondaryMenu(true);
	}

	/** Opens the right menu when one is set. */
	public void showSecondaryMenu(boolean animate) {
		if (mSecondary.getChildCount() > 0) {
			moveTo(STATE_SECONDARY, animate);
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		moveTo(STATE_CONTENT, animate);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	/** True while either menu is open (or opening). */
	public boolean isMenuShowing() {
		return mState != STATE_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return mState == STATE_SECONDARY;
	}

	private int getMenuWidth() {
		int width = getWidth();
		if (mBehindWidth >= 0) {
			// Example with a 1080 px wide view: behindWidth 600 gives 600; with no behindWidth and
			// offset 200 the menu is 880 px.
			return Math.min(mBehindWidth, width);
		}
		return Math.max(0, width - mBehindOffset);
	}

	private float targetOffset(int state) {
		if (state == STATE_MENU) {
			return getMenuWidth();
		} else if (state == STATE_SECONDARY) {
			return -getMenuWidth();
		}
		return 0;
	}

	private void moveTo(final int state, boolean animate) {
		final int oldState = mState;
		// Setting the state before animating makes isMenuShowing true while a menu is still
		// opening.
		mState = state;
		if (mAnimator != null) {
			// Cancelling marks the old animation's listener, so its end callback cannot snap to a
			// stale target or notify.
			mAnimator.cancel();
			mAnimator = null;
		}
		float target = targetOffset(state);
		// Before the first layout the width is 0, so the offset is set at once and onLayout later
		// re-applies the target.
		if (!animate || getWidth() == 0 || target == mOffset) {
			applyOffset(target);
			notifyMoved(oldState, state);
			return;
		}
		// Starting from the current offset lets an interrupted move reverse smoothly from wherever
		// the content is.
		mAnimator = ValueAnimator.ofFloat(mOffset, target);
		mAnimator.setDuration(DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCanceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// ValueAnimator also calls onAnimationEnd after a cancel, so only an uncancelled
				// run finishes the move.
				if (!mCanceled) {
					mAnimator = null;
					// The target is recomputed in case the width changed during the animation.
					applyOffset(targetOffset(state));
					notifyMoved(oldState, state);
				}
			}
		});
		mAnimator.start();
	}

	private void notifyMoved(int oldState, int newState) {
		// Moving to the same state, such as showMenu while already open, fires no listener.
		if (oldState == newState) {
			return;
		}
		if (newState == STATE_CONTENT) {
			if (mClosedListener != null) {
				mClosedListener.onClosed();
			}
		} else if (mOpenedListener != null) {
			mOpenedListener.onOpened();
		}
	}

	/** Places the content at the given offset (positive: left menu uncovered) and the menus with it. */
	private void applyOffset(float offset) {
		mOffset = offset;
		mAbove.setTranslationX(offset);
		int menuWidth = getMenuWidth();
		// Example: menu 880 px, offset 440 gives open 0.5, lag 0.5 * 880 * 0.33 = 145.2 px, and
		// alpha 1 - 0.33 * 0.5 = 0.835 with the default fade.
		float open = menuWidth == 0 ? 0 : Math.min(1f, Math.abs(offset) / menuWidth);
		mBehind.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		mSecondary.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
		// The menu sits lag pixels toward the closed side and reaches its place when fully open.
		float lag = (1 - open) * menuWidth * mScrollScale;
		mBehind.setTranslationX(-lag);
		mSecondary.setTranslationX(lag);
		float alpha = mFadeEnabled ? 1 - mFadeDegree * (1 - open) : 1f;
		mBehind.setAlpha(alpha);
		mSecondary.setAlpha(alpha);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Same rule as getMenuWidth, but using the width being measured, since getWidth may still
		// hold the old size here.
		int menuWidth = mBehindWidth >= 0 ? Math.min(mBehindWidth, width) : Math.max(0, width - mBehindOffset);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), h);
		mSecondary.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mAbove.layout(0, 0, width, height);
		mBehind.layout(0, 0, mBehind.getMeasuredWidth(), height);
		// The secondary menu is aligned to the right edge so it appears under content moved left.
		mSecondary.layout(width - mSecondary.getMeasuredWidth(), 0, width, height);
		if (mAnimator == null) {
			// While animating, the animator owns the offset; otherwise the state's offset is
			// re-applied so a size change keeps an open menu fully open.
			applyOffset(targetOffset(mState));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) mOffset;
		if (mOffset > 0 && mShadow != null) {
			// The shadow lies just left of the content's left edge, covering the last shadowWidth
			// pixels of the left menu.
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		} else if (mOffset < 0 && mSecondaryShadow != null) {
			int right = getWidth() + left;
			// Here the shadow starts at the content's right edge and extends into the secondary
			// menu.
			mSecondaryShadow.setBounds(right, 0, right + mShadowWidth, getHeight());
			mSecondaryShadow.draw(canvas);
		}
	}

	/** True when x lies on the part of the content left visible beside an open menu. */
	private boolean onUncoveredContent(float x) {
		// Example: with the left menu open at offset 880, x = 900 is on the content and x = 500 is
		// on the menu.
		return mOffset > 0 ? x >= mOffset : x <= getWidth() + mOffset;
	}

	private boolean canDragFrom(float x) {
		if (mTouchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
		// Only touches starting within 48 dp of either edge may drag; at density 2 that is 96 px.
		return x <= margin || x >= getWidth() - margin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// Taking over a press on the visible content of an open menu keeps the content's own
			// views from receiving it.
			return isMenuShowing() && onUncoveredContent(mDownX);
		case MotionEvent.ACTION_MOVE:
			if (!isMenuShowing() && canDragFrom(mDownX)) {
				float dx = ev.getX() - mDownX;
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				// A drag needs more horizontal movement than the touch slop and than its vertical
				// movement, so vertical scrolling in the content still works.
				if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
					mDragging = true;
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// When closed and not dragging the press is declined, so touches reach the views
			// below.
			return isMenuShowing() || mDragging;
		case MotionEvent.ACTION_UP:
			if (isMenuShowing() && !mDragging) {
				if (onUncoveredContent(ev.getX())) {
					showContent();
				}
			} else if (mDragging) {
				float dx = ev.getX() - mDownX;
				// Integer division of the menu width; with 880 px the release must be more than
				// 293 px from the press to open a menu.
				if (Math.abs(dx) > getMenuWidth() / 3) {
					// A rightward drag opens the left menu unless the mode is RIGHT; a leftward
					// one opens the secondary menu unless the mode is LEFT, and only when a
					// secondary view is set.
					if (dx > 0 && mMode != RIGHT) {
						showMenu(true);
					} else if (dx < 0 && mMode != LEFT) {
						showSecondaryMenu(true);
					}
				}
			}
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			return true;
		default:
			return isMenuShowing() || mDragging;
		}
	}
}

/*
 * Turns a downward drag at the top of the list into a refresh request through a four-state machine
 * kept in mState. onTouchEvent moves the header's top padding with the finger and picks PULL or
 * RELEASE from how far it has travelled. On lift, RELEASE becomes REFRESHING and the listener is
 * called, while PULL snaps back to DONE. updateHead draws the header for the settled states and
 * updateTips draws it for the dragging ones. While REFRESHING, touches go straight to the ListView
 * until the owner calls onRefreshComplete.
 */
package com.mm.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.android.direct.lupuscamLite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with a pull-down header (layout pull_to_refresh_head) as its first row, so item
 * positions start at 1. Pulling the list down from its top by more than the header height and
 * letting go calls the listener; onRefreshComplete folds the header back.
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	/** Finger travel per pixel of header padding. */
	private static final int RATIO = 2;

	private LinearLayout mHeadView;
	private ImageView mArrow;
	private ProgressBar mProgress;
	private TextView mTips;
	private TextView mLastUpdated;
	private int mHeadHeight;
	private int mState = DONE;
	private int mStartY;
	private boolean mTracking;
	private OnRefreshListener mListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeadView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, null);
		mArrow = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgress = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTips = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdated = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured unconstrained before it is attached so its natural height is known; a negative
		// top padding of that height then pushes the header fully out of view.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		// The false flag makes the header row not selectable, so tapping it does nothing as a list
		// item.
		addHeaderView(mHeadView, null, false);
		updateHead();
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mState = DONE;
		mLastUpdated.setText(getContext().getString(R.string.pull_to_refresh_update)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
		updateHead();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no listener, or during a refresh, every event goes to the ListView unchanged.
		if (mListener != null && mState != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag is tracked only if it starts with the header row at position 0; otherwise
				// the MOVE case starts tracking once scrolling reaches the top, measuring from
				// that point.
				mTracking = getFirstVisiblePosition() == 0;
				mStartY = (int) event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mTracking && getFirstVisiblePosition() == 0) {
					mTracking = true;
					mStartY = (int) event.getY();
				}
				if (mTracking) {
					// Example: with a 60 px header, a finger 150 px below its start gives pull 75,
					// so state RELEASE and top padding 15. At 80 px of travel the pull is 40, so
					// state PULL, padding -20 and the header is partly visible.
					int pull = ((int) event.getY() - mStartY) / RATIO;
					if (pull > 0) {
						mState = pull >= mHeadHeight ? RELEASE : PULL;
						mHeadView.setPadding(0, pull - mHeadHeight, 0, 0);
						updateTips();
						// Keeps the list pinned to its top while the header grows; returning true
						// stops the ListView from scrolling as well.
						setSelection(0);
						return true;
					}
					// Dragging back above the start cancels a pending refresh without redrawing
					// the header.
					mState = DONE;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				// Only a release past the full header height starts a refresh; updateHead then
				// holds the header open with zero padding until onRefreshComplete.
				if (mState == RELEASE) {
					mState = REFRESHING;
					updateHead();
					mListener.onRefresh();
					return true;
				} else if (mState == PULL) {
					mState = DONE;
					updateHead();
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void updateTips() {
		mArrow.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mArrow.setRotation(mState == RELEASE ? 180 : 0);
		mTips.setText(mState == RELEASE ? R.string.pull_to_refresh_release_label
				: R.string.pull_to_refresh_pull_label);
	}

	private void updateHead() {
		if (mState == REFRESHING) {
			mHeadView.setPadding(0, 0, 0, 0);
			mArrow.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
			mTips.setText(R.string.pull_to_refresh_refreshing_label);
		} else {
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mArrow.setVisibility(View.VISIBLE);
			mArrow.setRotation(0);
			mProgress.setVisibility(View.GONE);
			mTips.setText(R.string.pull_to_refresh_pull_label);
		}
	}
}

/*
 * Builds a PullToRefreshListView over two rows and feeds it raw touch events to check its refresh
 * cycle. A 5-pixel pull is released without a refresh; a 2000-pixel pull shows the release label,
 * and lifting the finger calls onRefresh once and shows the refreshing label. onRefreshComplete
 * then restores the pull label and fills in the last-updated text.
 */
package com.mm.android.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mm.android.direct.lupuscamLite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list of the device and cloud screens: a header row, refresh on a long enough pull. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
	private static void touch(View v, int action, float y) {
		// Down, move and up share one timestamp; x stays at 10 and only y varies.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 10, y, 0);
		// Delivered to onTouchEvent directly, so no interception or dispatch takes part.
		v.onTouchEvent(e);
		e.recycle();
	}

	@Test
	public void pullingFarEnoughRefreshesUntilComplete() {
		Application app = RuntimeEnvironment.getApplication();
		PullToRefreshListView list = new PullToRefreshListView(app);
		list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		// Three items: the header plus the two adapter rows.
		assertEquals(3, list.getCount()); // callers read rows at position - 1
		final int[] refreshed = { 0 };
		list.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshed[0]++;
			}
		});
		TextView tips = (TextView) list.findViewById(R.id.head_tipsTextView);

		// A 5-pixel pull is too short, so releasing it must not refresh.
		touch(list, MotionEvent.ACTION_DOWN, 0);
		touch(list, MotionEvent.ACTION_MOVE, 5);
		touch(list, MotionEvent.ACTION_UP, 5);
		assertEquals(0, refreshed[0]);

		touch(list, MotionEvent.ACTION_DOWN, 0);
		// A 2000-pixel pull is far past the threshold, so the header asks the user to release.
		touch(list, MotionEvent.ACTION_MOVE, 2000);
		assertEquals(app.getString(R.string.pull_to_refresh_release_label), tips.getText().toString());
		touch(list, MotionEvent.ACTION_UP, 2000);
		assertEquals(1, refreshed[0]);
		assertEquals(app.getString(R.string.pull_to_refresh_refreshing_label), tips.getText().toString());

		list.onRefreshComplete();
		assertEquals(app.getString(R.string.pull_to_refresh_pull_label), tips.getText().toString());
		assertTrue(((TextView) list.findViewById(R.id.head_lastUpdatedTextView)).getText().length() > 0);
	}
}

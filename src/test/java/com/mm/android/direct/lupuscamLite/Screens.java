package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

/** Steps a person takes on the screens, for the job tests. */
class Screens {

	/** The activity that a started (waiting for its background threads up to 5 s). */
	static Intent next(Activity a) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 100 && (next = shadowOf(a).getNextStartedActivity()) == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertNotNull(a.getClass().getSimpleName() + " started nothing", next);
		return next;
	}

	/** Comes back to a, as when the activity on top of it closes. */
	static void returnTo(Activity a) {
		new Instrumentation().callActivityOnPause(a);
		new Instrumentation().callActivityOnResume(a);
		ShadowLooper.idleMainLooper();
	}

	/** Hands the finished activity's result to the one that started it, as the framework does. */
	static void back(Activity to, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Opens the left menu with the title bar's button and taps the entry with that title. */
	static Fragment menu(MainActivity main, int titleRes) {
		View open = main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment).getView()
				.findViewById(R.id.title_left_image);
		assertTrue(open.isShown());
		open.performClick();
		ShadowLooper.idleMainLooper();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.mainmenu_leftmenu);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		String title = main.getString(titleRes);
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				TextView name = (TextView) adapter.getChildView(g, c, false, null, list).findViewById(R.id.menu_child_name);
				if (title.equals(name.getText().toString())) {
					list.performItemClick(name, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
					return main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment);
				}
			}
		}
		fail("no menu entry " + title);
		return null;
	}

	/** Runs the main looper while the app's threads work, until done (at most 15 s); fails otherwise. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), done.call());
	}

	/** Runs the main looper for ms while the app's threads work. */
	static void idle(int ms) throws Exception {
		for (int t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}
}

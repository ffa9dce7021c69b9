package com.mm.android.direct.lupuscamLite;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import android.support.v4.app.Fragment;

/** Screens steps for the job tests of other packages (local files, cloud disk). */
public class JobScreens {

	/** Opens the left menu and taps the entry with that title; gives the screen shown. */
	public static Fragment menu(MainActivity main, int titleRes) {
		return Screens.menu(main, titleRes);
	}

	/** Comes back to a, as when the activity on top of it closes. */
	public static void returnTo(android.app.Activity a) {
		Screens.returnTo(a);
	}

	/** Runs the main looper while the app's threads work, until done (at most 5 s). */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
		}
	}
}

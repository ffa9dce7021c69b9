package com.mm.android.direct.lupuscamLite;

import java.util.concurrent.Callable;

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

	/** Runs the main looper while the app's threads work, until done (at most 15 s); fails otherwise. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		Screens.waitFor(done);
	}
}

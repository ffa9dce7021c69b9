package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

/** Starts the app as a person does, for the job tests: stand-ins, launcher, splash, main screen. */
public class AppStart {

	/** Starts the stand-ins (StandIns.stopAll() ends them), then the launcher activity, to MainActivity. */
	public static MainActivity launch() throws Exception {
		StandIns.startAll();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launch);
		return (MainActivity) RunApp.startFollowing(launch, MainActivity.class);
	}
}

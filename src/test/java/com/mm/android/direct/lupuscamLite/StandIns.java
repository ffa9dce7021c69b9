package com.mm.android.direct.lupuscamLite;

/** Starts and stops the stand-ins in stubs/ that the app reaches while it runs (README, "Stand-ins"). */
public class StandIns {

	public static void startAll() {
	}

	public static void stopAll() {
	}
}

/*
 * Screen counts its onDiscont calls and keeps their arguments. disconnect() sends the
 * application's disconnect broadcast with a login id, IP and port, then idles the main looper so
 * the receiver runs. The test checks one delivery while the activity lives and none after destroy.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The application's "disconnect" broadcast reaches onDiscont while the screen exists, and not after. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
	public static class Screen extends MyActivity {
		int calls;
		long loginId;
		String ip;
		int port;

		@Override
		protected void onDiscont(long lLoginID, String pchDVRIP, int nDVRPort) {
			super.onDiscont(lLoginID, pchDVRIP, nDVRPort);
			calls++;
			loginId = lLoginID;
			ip = pchDVRIP;
			port = nDVRPort;
		}
	}

	private static void disconnect() {
		Intent i = new Intent(MyApplication.ACTION_INTENT_DISCONNECT);
		i.putExtra(MyApplication.ACTION_INTENT_LOGINID, 77L);
		i.putExtra(MyApplication.ACTION_INTENT_DEVIP, "127.0.0.1");
		i.putExtra(MyApplication.ACTION_INTENT_DEVPORT, 37777);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		// Broadcasts are delivered on the main looper, so the idle is needed before any check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void disconnectBroadcastReachesOnDiscont() {
		ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
		Screen s = c.get();
		disconnect();
		assertEquals(1, s.calls);
		assertEquals(77L, s.loginId);
		assertEquals("127.0.0.1", s.ip);
		assertEquals(37777, s.port);
		c.destroy();
		disconnect();
		// The count stays at 1, so the destroyed activity no longer reacts to the broadcast.
		assertEquals(1, s.calls);
	}
}

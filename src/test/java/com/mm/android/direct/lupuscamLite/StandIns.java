package com.mm.android.direct.lupuscamLite;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import com.mm.android.stubs.ddns.DDNSServer;
import com.mm.android.stubs.device.StandInDevice;
import com.mm.android.stubs.p2p.P2PServer;
import com.mm.android.stubs.push.PushService;
import com.mm.android.stubs.whitelist.WhiteListServer;

/**
 * Starts and stops the stand-ins in stubs/ that the app reaches while it runs (README, "Stand-ins"):
 * the device at 127.0.0.1:37777 (raw/config's demo device), the push service, the DDNS web service,
 * the P2P server and the white-list server, on the ports that the code names.
 */
public class StandIns {
	public static StandInDevice device;
	private static PushService s_push;
	private static DDNSServer s_ddns;
	private static P2PServer s_p2p;
	private static WhiteListServer s_whiteList;

	public static void startAll() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		device = StandInDevice.start(StandInDevice.DEFAULT_PORT);
		s_push = new PushService(app);
		s_push.start();
		s_ddns = new DDNSServer();
		s_ddns.start(80);
		s_p2p = new P2PServer();
		s_p2p.start(P2PServer.DEFAULT_PORT);
		s_whiteList = new WhiteListServer("");
		s_whiteList.start(8080);
	}

	public static void stopAll() {
		if (s_whiteList != null) {
			s_whiteList.stop();
		}
		if (s_p2p != null) {
			s_p2p.stop();
		}
		if (s_ddns != null) {
			s_ddns.stop();
		}
		if (s_push != null) {
			s_push.stop();
		}
		if (device != null) {
			device.stop();
		}
	}
}

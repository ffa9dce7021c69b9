package com.mm.android.direct.lupuscamLite;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.manager.LoginHandleManager;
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
	public static PushService push;
	public static DDNSServer ddns;
	public static P2PServer p2p;
	public static WhiteListServer whiteList;

	public static void startAll() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		device = StandInDevice.start(StandInDevice.DEFAULT_PORT);
		push = new PushService(app);
		push.start();
		ddns = new DDNSServer();
		ddns.start(80);
		p2p = new P2PServer();
		p2p.start(P2PServer.DEFAULT_PORT);
		whiteList = new WhiteListServer("");
		whiteList.start(8080);
	}

	/** Ends the app's sessions as its exit does, then stops each stand-in still running (each once). */
	public static void stopAll() {
		try {
			LoginHandleManager.instance().logoutAllDevice();
			AVNetSDK.AV_Cleanup();
		} finally {
			if (whiteList != null) {
				WhiteListServer w = whiteList;
				whiteList = null;
				w.stop();
			}
			if (p2p != null) {
				P2PServer s = p2p;
				p2p = null;
				s.stop();
			}
			if (ddns != null) {
				DDNSServer s = ddns;
				ddns = null;
				s.stop();
			}
			if (push != null) {
				PushService s = push;
				push = null;
				s.stop();
			}
			if (device != null) {
				StandInDevice d = device;
				device = null;
				d.stop();
			}
		}
	}
}

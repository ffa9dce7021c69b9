package com.mm.android.avnetsdk;

import static org.junit.Assert.assertNotNull;

import java.io.IOException;

import org.junit.rules.ExternalResource;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NetParam;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.stubs.device.StandInDevice;

/** The SDK started as the app starts it, with short waits, and a stand-in device on a free port. */
public class StandInSession {

	public static StandInDevice startDevice() throws IOException {
		if (!AVNetSDK.AV_SDKInit()) {
			AVNetSDK.AV_Startup("test");
		}
		AV_IN_NetParam net = new AV_IN_NetParam();
		net.nWaitTime = 1500;
		net.nConnTime = 1500;
		CManager.instance().setNetWorkParam(net);
		return StandInDevice.start(0);
	}

	/** A direct login to 127.0.0.1 at the port. */
	public static AV_IN_Login loginParam(int nPort, String user, String password) {
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = nPort;
		in.strUsername = user;
		in.strPassword = password;
		return in;
	}

	/** For each test: a new stand-in device and the admin logged in to it; logged out and stopped after. */
	public static class Login extends ExternalResource {
		public StandInDevice device;
		public AV_HANDLE handle;

		@Override
		protected void before() throws IOException {
			device = startDevice();
			handle = AVNetSDK.AV_Login(loginParam(device.getPort(), "admin", "admin"), new AV_OUT_Login());
			assertNotNull(handle);
		}

		@Override
		protected void after() {
			AVNetSDK.AV_Logout(handle);
			device.stop();
		}
	}
}

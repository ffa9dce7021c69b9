package com.mm.android.avnetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.stubs.ddns.DDNSServer;
import com.mm.android.stubs.device.StandInDevice;
import com.mm.android.stubs.p2p.P2PServer;

/**
 * A device added by serial: the DDNS service finds the serial, the P2P server (whose host names
 * stubs/hosts resolves to 127.0.0.1; the code fixes ports 80 and 8800) tunnels to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PLoginTest {
	private StandInDevice m_dev;
	private P2PServer m_p2p = new P2PServer();
	private DDNSServer m_ddns = new DDNSServer();

	@Before
	public void setUp() throws Exception {
		m_dev = StandInSession.startDevice();
		m_p2p.start(P2PServer.DEFAULT_PORT);
		m_ddns.start(80);
		DDNSServer.Device d = new DDNSServer.Device();
		d.devName = "Porch";
		d.domainName = "porch";
		d.serial = "3A02F5BPAZ00123";
		d.port = StandInDevice.DEFAULT_PORT;
		m_ddns.addDevice("ann@example.org", d);
	}

	@After
	public void tearDown() {
		m_ddns.stop();
		m_p2p.stop();
		m_dev.stop();
	}

	private static AV_IN_Login bySerial(String serial) {
		AV_IN_Login in = new AV_IN_Login();
		in.deviceType = 4;
		in.strDevIP = serial;
		in.nDevPort = StandInDevice.DEFAULT_PORT;
		in.strUsername = "admin";
		in.strPassword = "admin";
		return in;
	}

	@Test
	public void aDeviceAddedBySerialLogsInThroughTheTunnel() {
		m_p2p.register("3A02F5BPAZ00123", m_dev.getPort());
		AV_OUT_Login out = new AV_OUT_Login();
		// Given in lower case while the P2P registration uses upper case, so the login must match
		// the serial regardless of case.
		AV_HANDLE h = AVNetSDK.AV_Login(bySerial("3a02f5bpaz00123"), out);
		assertNotNull(h);
		assertEquals(4, out.nDeviceType);
		assertEquals(1, m_dev.getSessionCount());
		AVNetSDK.AV_Logout(h);
	}

	@Test
	public void aSerialUnknownToTheServicesDoesNotConnect() {
		AV_OUT_Login out = new AV_OUT_Login();
		// With no DDNS record or P2P entry for the serial, the failure is reported as a connect
		// error.
		assertNull(AVNetSDK.AV_Login(bySerial("NOSUCHSERIAL"), out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Connect, out.emErrorCode);
	}
}

// Stand-in for the second P2P tunnel library: reaches devices by serial through the P2P server stand-in.
package com.vveye;

import com.mm.android.stubs.p2p.P2PClient;

public class T2u {

	/** Server host and port: system properties t2u.server (default vv.cloud.example) and t2u.port (default 8800). */
	private static P2PClient sClient;

	private static synchronized P2PClient client() {
		if (sClient == null) {
			sClient = new P2PClient(System.getProperty("t2u.server", "vv.cloud.example"),
					Integer.getInteger("t2u.port", 8800));
		}
		return sClient;
	}

	/** 1 when connected to the server. */
	public static int Status() {
		return client().connect() ? 1 : 0;
	}

	/** 1 when the server knows the device. */
	public static int Query(String sn) {
		return client().query(sn) ? 1 : 0;
	}

	public static int AddPort(String sn, char remotePort, char localPort) {
		return client().addPort(sn, remotePort, localPort);
	}

	/** 1 ready. */
	public static int PortStatus(char port) {
		return client().portStatus(port);
	}

	public static void DelPort(char port) {
		client().delPort(port);
	}

	public static void Exit() {
		client().exit();
	}
}

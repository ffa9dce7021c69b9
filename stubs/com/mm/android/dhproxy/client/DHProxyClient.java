// Stand-in for the P2P proxy client library: reaches devices by serial through the P2P server stand-in.
package com.mm.android.dhproxy.client;

import com.mm.android.stubs.p2p.P2PClient;

public class DHProxyClient {

	private P2PClient mClient;

	/** Connects to the P2P server; the key is not checked by the stand-in server. */
	public boolean init(String serverIp, int port, String key) {
		exit();
		mClient = new P2PClient(serverIp, port);
		return mClient.connect();
	}

	/** 3 when online; a dropped connection to the server is made again. */
	public int status() {
		return mClient != null && mClient.connect() ? 3 : 0;
	}

	/** 1 when the server knows the device. */
	public int query(String sn) {
		return mClient != null && mClient.query(sn) ? 1 : 0;
	}

	public int addPort(String sn, int remotePort, int localPort) {
		return mClient == null ? -1 : mClient.addPort(sn, remotePort, localPort);
	}

	/** 1 ready, 2 failed. */
	public int portStatus(int port) {
		return mClient == null ? 2 : mClient.portStatus(port);
	}

	public void delPort(int port) {
		if (mClient != null) {
			mClient.delPort(port);
		}
	}

	public void exit() {
		if (mClient != null) {
			mClient.exit();
		}
	}
}

// Stand-in for the client side of the P2P libraries: a control connection to the P2P server and local ports tunnelled to devices.
package com.mm.android.stubs.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class P2PClient {

	private final String mHost;

	private final int mPort;

	private Socket mControl;

	private final Map<Integer, ServerSocket> mPorts = new HashMap<Integer, ServerSocket>();

	public P2PClient(String host, int port) {
		mHost = host;
		mPort = port;
	}

	/** Connects the control connection if it is not up; true when it is. */
	public synchronized boolean connect() {
		if (mControl == null) {
			try {
				mControl = new Socket(mHost, mPort);
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/** True when the server knows the serial; a dropped control connection is made again once. */
	public synchronized boolean query(String serial) {
		for (int attempt = 0; attempt < 2; attempt++) {
			if (!connect()) {
				return false;
			}
			try {
				mControl.getOutputStream().write(("QUERY " + serial + "\n").getBytes("UTF-8"));
				String answer = P2PServer.readLine(mControl.getInputStream());
				if (answer != null) {
					return "1".equals(answer);
				}
			} catch (IOException e) {
				// dropped: try a new connection
			}
			P2PServer.close(mControl);
			mControl = null;
		}
		return false;
	}

	/**
	 * Listens on 127.0.0.1:localPort (0 = any) and tunnels each connection through the server to
	 * the device's remotePort. Returns the local port, or -1.
	 */
	public synchronized int addPort(final String serial, final int remotePort, int localPort) {
		if (!query(serial)) {
			return -1;
		}
		final ServerSocket listener;
		try {
			listener = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			return -1;
		}
		mPorts.put(listener.getLocalPort(), listener);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket app = listener.accept();
						Socket tunnel = new Socket(mHost, mPort);
						tunnel.getOutputStream().write(("CONNECT " + serial + " " + remotePort + "\n").getBytes("UTF-8"));
						InputStream in = tunnel.getInputStream();
						if ("OK".equals(P2PServer.readLine(in))) {
							P2PServer.relay(app, tunnel);
						} else {
							P2PServer.close(app);
							P2PServer.close(tunnel);
						}
					}
				} catch (IOException e) {
					// port deleted
				}
			}
		}, "P2P-port-" + listener.getLocalPort());
		t.setDaemon(true);
		t.start();
		return listener.getLocalPort();
	}

	/** 1 when the port is open, 2 when it is not. */
	public synchronized int portStatus(int port) {
		ServerSocket s = mPorts.get(port);
		return s != null && !s.isClosed() ? 1 : 2;
	}

	public synchronized void delPort(int port) {
		P2PServer.close(mPorts.remove(port));
	}

	public synchronized void exit() {
		for (ServerSocket s : mPorts.values()) {
			P2PServer.close(s);
		}
		mPorts.clear();
		P2PServer.close(mControl);
		mControl = null;
	}
}

// Stand-in for the P2P cloud server: devices register their serial, clients query it and open relayed tunnels to the device.
package com.mm.android.stubs.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Line protocol on one TCP connection: "QUERY sn" answers "1" (known) or "0"; "CONNECT sn port"
 * answers "OK" and from then on relays the connection to the device, or answers "FAIL".
 */
public class P2PServer implements Runnable {

	public static final int DEFAULT_PORT = 8800;

	private final Map<String, Integer> mDevices = new HashMap<String, Integer>();

	private ServerSocket mServer;

	private final Set<Socket> mClients = Collections.synchronizedSet(new HashSet<Socket>());

	/** args: [port] then serial=devicePort pairs. */
	public static void main(String[] args) throws IOException {
		P2PServer server = new P2PServer();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=");
			server.register(pair[0], Integer.parseInt(pair[1]));
		}
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
	}

	public int start(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "P2PServer");
		t.setDaemon(true);
		t.start();
		return mServer.getLocalPort();
	}

	/** Closes the port and every connection made to it. */
	public void stop() {
		close(mServer);
		synchronized (mClients) {
			for (Socket s : mClients) {
				close(s);
			}
			mClients.clear();
		}
	}

	/** A device with this serial is reached on 127.0.0.1:devicePort. */
	public synchronized void register(String serial, int devicePort) {
		mDevices.put(serial.toUpperCase(Locale.US), devicePort);
	}

	private synchronized Integer lookup(String serial) {
		return mDevices.get(serial.toUpperCase(Locale.US));
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket s = mServer.accept();
				mClients.add(s);
				new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "P2PServer-client").start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = readLine(in)) != null) {
				String[] cmd = line.trim().split(" ");
				Integer devicePort = cmd.length > 1 ? lookup(cmd[1]) : null;
				if (cmd[0].equals("QUERY")) {
					out.write((devicePort != null ? "1\n" : "0\n").getBytes("UTF-8"));
				} else if (cmd[0].equals("CONNECT") && devicePort != null) {
					Socket device = new Socket("127.0.0.1", devicePort);
					mClients.add(device);
					out.write("OK\n".getBytes("UTF-8"));
					relay(s, device);
					return;
				} else {
					out.write("FAIL\n".getBytes("UTF-8"));
				}
			}
		} catch (IOException e) {
			// client gone
		}
		mClients.remove(s);
		close(s);
	}

	/** Reads one line byte by byte, so that nothing after it is buffered away from a relay. */
	static String readLine(InputStream in) throws IOException {
		StringBuilder buf = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return null;
			}
			buf.append((char) c);
		}
		return buf.toString();
	}

	/** Copies bytes both ways until either side closes. */
	static void relay(final Socket a, final Socket b) {
		pump(a, b);
		pump(b, a);
	}

	private static void pump(final Socket from, final Socket to) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					// one side closed
				}
				close(from);
				close(to);
			}
		}, "P2P-relay");
		t.setDaemon(true);
		t.start();
	}

	static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}

// Stands in for a network video recorder/camera reached by the app's SDK: a loopback TCP server with users, channels, live streams and talk held in memory.
package com.mm.android.stubs.device;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.avnetsdk.utilty.MD5Helper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One listening port on 127.0.0.1 serves main and sub connections (told apart by their first
 * packet). Packets use the SDK's framing and ProtocolDefine's command bytes. Answers for further
 * commands are plugged in with {@link #register}; a class com.mm.android.stubs.device.ModuleAnswers
 * with a static register(StandInDevice) method, if present, is plugged in at start.
 */
public class StandInDevice {
	public static final int DEFAULT_PORT = 37777;
	static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int MAX_FAILURES = 5;
	private static final int FPS = 10;

	/** Answers one command; returns false to let the next handler (or nobody) answer. */
	public interface CommandHandler {
		boolean handle(Connection conn, byte[] packet) throws IOException;
	}

	// ---- state ----
	private final Map<String, String> m_passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> m_failures = new ConcurrentHashMap<String, Integer>();
	private final Map<Integer, Session> m_sessions = new ConcurrentHashMap<Integer, Session>();
	private final Map<Integer, List<CommandHandler>> m_handlers = new ConcurrentHashMap<Integer, List<CommandHandler>>();
	private final List<Connection> m_connections = new CopyOnWriteArrayList<Connection>();
	private final AtomicInteger m_nextSession = new AtomicInteger(0x12345678);
	private final AtomicInteger m_nextConnectionId = new AtomicInteger(0);
	private final AtomicInteger m_heartbeats = new AtomicInteger(0);
	private final AtomicInteger m_talkBytesReceived = new AtomicInteger(0);

	public volatile int channelCount = 4;
	public volatile int protocolVersion = 6;
	public volatile int deviceType = 51;
	/** With deviceType 255 the login reply names the type: a door station's name contains "VTO". */
	public volatile String typeName = "VTO2000A";
	public volatile boolean pal = true;
	public volatile boolean preview = true;
	public volatile boolean platformAccess = false;
	public volatile boolean md5Login = false;
	public volatile boolean busy = false;
	/** false: a user already logged in is refused a second session (code 4). */
	public volatile boolean multipleLogins = true;
	/** true: the device takes connections but answers nothing, as a hung device. */
	public volatile boolean hung = false;
	/** Client addresses refused at login (code 6). */
	public final Set<String> blacklist = ConcurrentHashMap.newKeySet();
	public volatile int maxUsers = 10;
	public volatile int alarmInCount = 2;
	public volatile int alarmOutCount = 1;
	public volatile String version = "2.420.0000.0.R";
	public volatile boolean subStream = true;
	/** Channels whose remote device is a door station (reported as "VTO" by remoteDevice.getInfo). */
	public final Set<Integer> doorStations = ConcurrentHashMap.newKeySet();
	/** Talk formats offered, {encode type, bits per sample, samples per second} each. */
	public final List<int[]> talkFormats = new CopyOnWriteArrayList<int[]>();
	public final String realm = "Login to StandIn";
	public final String md5Random = "123456789";

	private ServerSocket m_server;
	private volatile boolean m_bStopped = false;

	public StandInDevice() {
		m_passwords.put("admin", "admin");
		talkFormats.add(new int[] {2, 16, 8000});
		registerCoreAnswers();
		try {
			Class.forName("com.mm.android.stubs.device.ModuleAnswers")
					.getMethod("register", StandInDevice.class).invoke(null, this);
		} catch (ClassNotFoundException e) {
			// no module answers in this build
		} catch (Exception e) {
			throw new IllegalStateException("ModuleAnswers.register failed", e);
		}
	}

	public static StandInDevice start(int nPort) throws IOException {
		StandInDevice dev = new StandInDevice();
		dev.listen(nPort);
		return dev;
	}

	/** Runs until the process is stopped; the connection threads are daemons, so main keeps it alive. */
	public static void main(String[] args) throws Exception {
		StandInDevice dev = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("stand-in device listening on 127.0.0.1:" + dev.getPort());
		Thread.currentThread().join();
	}

	public void listen(int nPort) throws IOException {
		m_server = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "StandInDevice-accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	/** Stops listening and drops every connection, as a device that goes away. */
	public void stop() {
		m_bStopped = true;
		try {
			m_server.close();
		} catch (IOException e) {
		}
		dropConnections();
	}

	/** Closes every open connection but keeps listening. */
	public void dropConnections() {
		for (Connection c : m_connections) {
			c.close();
		}
	}

	// ---- state access (tests and module answers) ----
	public void setPassword(String user, String password) {
		m_passwords.put(user, password);
		m_failures.remove(user);
	}

	public String getPassword(String user) {
		return m_passwords.get(user);
	}

	public void removeUser(String user) {
		m_passwords.remove(user);
	}

	public boolean isLocked(String user) {
		Integer n = m_failures.get(user);
		return n != null && n >= MAX_FAILURES;
	}

	public int getHeartbeatCount() {
		return m_heartbeats.get();
	}

	public int getTalkBytesReceived() {
		return m_talkBytesReceived.get();
	}

	public int getSessionCount() {
		return m_sessions.size();
	}

	/** Adds an answer for a command; handlers of one command are tried in the order added. */
	public void register(int nCommand, CommandHandler handler) {
		List<CommandHandler> list = m_handlers.get(nCommand & 0xff);
		if (list == null) {
			list = new CopyOnWriteArrayList<CommandHandler>();
			m_handlers.put(nCommand & 0xff, list);
		}
		list.add(handler);
	}

	// ---- packets ----
	/** A packet with the given command byte and body; [4..7] holds the body length. */
	public static byte[] packet(int nCommand, byte[] body) {
		int nLen = body == null ? 0 : body.length;
		byte[] data = new byte[ProtocolDefine.HEADER_LEN + nLen];
		data[0] = (byte) nCommand;
		ExtByte.DWORD(data, 4, nLen);
		if (nLen > 0) {
			System.arraycopy(body, 0, data, ProtocolDefine.HEADER_LEN, nLen);
		}
		return data;
	}

	public static String body(byte[] packet) {
		return new String(packet, ProtocolDefine.HEADER_LEN, packet.length - ProtocolDefine.HEADER_LEN, UTF8);
	}

	/** "Key:Value\r\n" lines of a text packet, in order. */
	public static Map<String, String> textFields(byte[] packet) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String line : body(packet).split("\r\n")) {
			int nPos = line.indexOf(':');
			if (nPos > 0) {
				map.put(line.substring(0, nPos).trim(), line.substring(nPos + 1).trim());
			}
		}
		return map;
	}

	/** A text reply: TransactionID of the request, FaultCode OK, then the extra lines. */
	public static byte[] textReply(String transactionId, String... extraLines) {
		StringBuilder sb = new StringBuilder("TransactionID:" + transactionId + "\r\nFaultCode:OK\r\n");
		for (String line : extraLines) {
			sb.append(line).append("\r\n");
		}
		sb.append("\r\n");
		return packet(ProtocolDefine.RSP_TEXT, sb.toString().getBytes(UTF8));
	}

	/** One synthetic frame of the stream layout that ProtocolDefine describes. */
	public static byte[] mediaFrame(int nChannel, int nStream, long lTimeMs, int nIndex) {
		boolean bKey = nIndex % FPS == 0;
		int nWidth = nStream == 0 ? 704 : 352;
		int nHeight = nStream == 0 ? 576 : 288;
		int nSize = bKey ? 2048 : 512;
		byte[] body = new byte[ProtocolDefine.FRAME_HEADER_LEN + nSize];
		ExtByte.DWORD(body, 0, ProtocolDefine.FRAME_MAGIC);
		ExtByte.SHORT(body, ProtocolDefine.FRAME_OFF_WIDTH, nWidth);
		ExtByte.SHORT(body, ProtocolDefine.FRAME_OFF_HEIGHT, nHeight);
		ExtByte.DWORD(body, ProtocolDefine.FRAME_OFF_TIME, (int) lTimeMs);
		ExtByte.DWORD(body, ProtocolDefine.FRAME_OFF_TIME + 4, (int) (lTimeMs >>> 32));
		ExtByte.DWORD(body, ProtocolDefine.FRAME_OFF_SIZE, nSize);
		body[ProtocolDefine.FRAME_OFF_TYPE] = (byte) (bKey ? 1 : 0);
		body[ProtocolDefine.FRAME_OFF_CHANNEL] = (byte) nChannel;
		body[ProtocolDefine.FRAME_OFF_STREAM] = (byte) nStream;
		body[ProtocolDefine.FRAME_OFF_FPS] = (byte) FPS;
		// The payload is only a counting byte pattern, so a decoder gets no picture from it,
		// unlike the encoded video frames a camera sends; only the header fields carry meaning.
		for (int i = 0; i < nSize; i++) {
			body[ProtocolDefine.FRAME_HEADER_LEN + i] = (byte) (nIndex + i);
		}
		byte[] data = packet(ProtocolDefine.DATA_MEDIA, body);
		data[8] = (byte) nChannel;
		data[9] = (byte) nStream;
		return data;
	}

	/** Wall-clock milliseconds on ProtocolDefine's time scale (local time, no zone offset). */
	public static long wallClockMs() {
		long now = System.currentTimeMillis();
		return now + TimeZone.getDefault().getOffset(now);
	}

	// ---- connections ----
	private void acceptLoop() {
		while (!m_bStopped) {
			try {
				Socket s = m_server.accept();
				s.setTcpNoDelay(true);
				final Connection c = new Connection(s);
				m_connections.add(c);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						c.readLoop();
					}
				}, "StandInDevice-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** A logged-in client: its main connection and the sub connections registered to it. */
	public class Session {
		public final int id;
		public final String user;
		public final Connection main;
		public final Map<Integer, Connection> subs = new ConcurrentHashMap<Integer, Connection>();

		Session(int id, String user, Connection main) {
			this.id = id;
			this.user = user;
			this.main = main;
		}

		void end() {
			m_sessions.remove(id);
			main.stopSending();
			for (Connection c : subs.values()) {
				c.close();
			}
		}
	}

	/** One TCP connection; main (logged in through it) or sub (registered to a session). */
	public class Connection {
		private final Socket m_socket;
		private final OutputStream m_out;
		private volatile Session m_session;
		private volatile boolean m_bSub = false;
		private volatile int m_nConnectionId = -1;
		private volatile boolean m_bMd5Pending = false;
		private final Map<String, Thread> m_senders = new HashMap<String, Thread>();

		Connection(Socket socket) throws IOException {
			m_socket = socket;
			m_out = socket.getOutputStream();
		}

		public StandInDevice getDevice() {
			return StandInDevice.this;
		}

		public Session getSession() {
			return m_session;
		}

		public boolean isSub() {
			return m_bSub;
		}

		public int getConnectionId() {
			return m_nConnectionId;
		}

		public synchronized void send(byte[] data) throws IOException {
			m_out.write(data);
			m_out.flush();
		}

		public void close() {
			try {
				m_socket.close();
			} catch (IOException e) {
			}
		}

		void readLoop() {
			try {
				DataInputStream in = new DataInputStream(m_socket.getInputStream());
				byte[] header = new byte[ProtocolDefine.HEADER_LEN];
				while (true) {
					in.readFully(header);
					long nLen = ExtByte.DINT(header, 4) & 0xffffffffL;
					if (nLen > ProtocolDefine.MAX_BODY_LEN) {
						break;
					}
					byte[] pkt = new byte[ProtocolDefine.HEADER_LEN + (int) nLen];
					System.arraycopy(header, 0, pkt, 0, ProtocolDefine.HEADER_LEN);
					in.readFully(pkt, ProtocolDefine.HEADER_LEN, (int) nLen);
					dispatch(pkt);
				}
			} catch (IOException e) {
				// closed
			} finally {
				close();
				m_connections.remove(this);
				stopSending();
				Session s = m_session;
				if (s != null) {
					if (m_bSub) {
						s.subs.remove(m_nConnectionId);
					} else {
						s.end();
					}
				}
			}
		}

		private void dispatch(byte[] pkt) throws IOException {
			if (hung) {
				return;
			}
			List<CommandHandler> list = m_handlers.get(pkt[0] & 0xff);
			if (list == null) {
				return;
			}
			for (CommandHandler h : list) {
				if (h.handle(this, pkt)) {
					return;
				}
			}
		}

		/** Starts a sender thread under key, replacing one already running under that key. */
		public void startSending(String key, final Runnable loop) {
			stopSending(key);
			Thread t = new Thread(loop, "StandInDevice-" + key);
			t.setDaemon(true);
			synchronized (m_senders) {
				m_senders.put(key, t);
			}
			t.start();
		}

		public void stopSending(String key) {
			Thread t;
			synchronized (m_senders) {
				t = m_senders.remove(key);
			}
			if (t != null) {
				t.interrupt();
			}
		}

		void stopSending() {
			List<String> keys;
			synchronized (m_senders) {
				keys = new ArrayList<String>(m_senders.keySet());
			}
			for (String key : keys) {
				stopSending(key);
			}
		}
	}

	// ---- core answers ----
	private void registerCoreAnswers() {
		register(ProtocolDefine.CMD_LOGIN, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) throws IOException {
				onLogin(c, p);
				return true;
			}
		});
		register(ProtocolDefine.CMD_HEARTBEAT, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) throws IOException {
				m_heartbeats.incrementAndGet();
				c.send(packet(ProtocolDefine.RSP_HEARTBEAT, null));
				return true;
			}
		});
		register(ProtocolDefine.CMD_LOGOUT, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) {
				Session s = c.m_session;
				if (s != null && s.id == ExtByte.DINT(p, 8)) {
					s.end();
					c.m_session = null;
				}
				return true;
			}
		});
		register(ProtocolDefine.CMD_SUBCONN_V5, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) throws IOException {
				Session s = m_sessions.get(ExtByte.DINT(p, 8));
				byte[] ack = packet(ProtocolDefine.RSP_SUBCONN, null);
				ack[8] = (byte) (s == null ? 1 : 0);
				if (s != null) {
					registerSub(c, s, (p[13] & 0xff) - 1);
				}
				c.send(ack);
				return true;
			}
		});
		register(ProtocolDefine.CMD_TEXT, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) throws IOException {
				return onText(c, p);
			}
		});
		register(ProtocolDefine.CMD_MEDIA, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) {
				onMediaRequest(c, p);
				return true;
			}
		});
		register(ProtocolDefine.CMD_SYSINFO, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) throws IOException {
				return onSysInfo(c, p);
			}
		});
		register(ProtocolDefine.CMD_CONFIG_GET, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) throws IOException {
				if (ExtByte.DINT(p, 8) != ProtocolDefine.CFG_MEDIA_CAPABILITY) {
					return false;
				}
				byte[] blob = new byte[4 + 64 * 4];
				ExtByte.DWORD(blob, 0, subStream ? 0x03 : 0x01);
				byte[] rsp = packet(ProtocolDefine.RSP_CONFIG_GET, blob);
				System.arraycopy(p, 8, rsp, 8, 4);
				c.send(rsp);
				return true;
			}
		});
		register(ProtocolDefine.CMD_TALK_FORMAT, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) throws IOException {
				byte[] body = new byte[talkFormats.size() * 8];
				for (int i = 0; i < talkFormats.size(); i++) {
					int[] f = talkFormats.get(i);
					ExtByte.SHORT(body, i * 8, f[0]);
					ExtByte.SHORT(body, i * 8 + 2, f[1]);
					ExtByte.DWORD(body, i * 8 + 4, f[2]);
				}
				c.send(packet(ProtocolDefine.RSP_TALK_FORMAT, body));
				return true;
			}
		});
		register(ProtocolDefine.CMD_AUDIO_TALK, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) throws IOException {
				if (p[8] == 0) {
					c.stopSending("talk");
					return true;
				}
				byte[] rsp = packet(ProtocolDefine.RSP_AUDIO_TALK, null);
				rsp[8] = (byte) (c.m_session == null ? 1 : 0);
				c.send(rsp);
				return true;
			}
		});
		register(ProtocolDefine.CMD_TALK_DATA_CTRL, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) {
				if (p[8] != 0 && c.m_session != null) {
					startTalkAudio(c, p[10] & 0xff);
				} else {
					c.stopSending("talk");
				}
				return true;
			}
		});
		register(ProtocolDefine.CMD_TALK_DATA, new CommandHandler() {
			public boolean handle(Connection c, byte[] p) {
				m_talkBytesReceived.addAndGet(p.length - ProtocolDefine.HEADER_LEN);
				return true;
			}
		});
	}

	private void registerSub(Connection c, Session s, int nConnectionId) {
		c.m_bSub = true;
		c.m_session = s;
		c.m_nConnectionId = nConnectionId;
		s.subs.put(nConnectionId, c);
	}

	private void onLogin(Connection c, byte[] p) throws IOException {
		byte[] raw = new byte[p.length - ProtocolDefine.HEADER_LEN];
		System.arraycopy(p, ProtocolDefine.HEADER_LEN, raw, 0, raw.length);
		int nZero = 0;
		while (nZero < raw.length && raw[nZero] != 0) {
			nZero++;
		}
		String credentials = new String(raw, 0, nZero, UTF8);
		int nSep = credentials.indexOf("&&");
		String user = nSep < 0 ? credentials : credentials.substring(0, nSep);
		String pass = nSep < 0 ? "" : credentials.substring(nSep + 2);
		String stored = m_passwords.get(user);

		int nCode;
		if (blacklist.contains(c.m_socket.getInetAddress().getHostAddress())) {
			nCode = ProtocolDefine.LOGIN_ERR_BLACKLIST;
		} else if (stored == null) {
			nCode = ProtocolDefine.LOGIN_ERR_USERNAME;
		} else if (isLocked(user)) {
			nCode = ProtocolDefine.LOGIN_ERR_LOCKED;
		} else if (busy) {
			nCode = ProtocolDefine.LOGIN_ERR_BUSY;
		} else if (md5Login && !c.m_bMd5Pending) {
			c.m_bMd5Pending = true;
			byte[] challenge = loginReply(ProtocolDefine.LOGIN_MD5, 0,
					("Realm:" + realm + "\r\nRandom:" + md5Random + "\r\n").getBytes(UTF8));
			challenge[8] = 1;
			c.send(challenge);
			return;
		} else {
			String expected = stored;
			if (c.m_bMd5Pending) {
				c.m_bMd5Pending = false;
				expected = MD5Helper.encode(user + ":" + md5Random + ":" + MD5Helper.encode(user + ":" + realm + ":" + stored));
			}
			if (!expected.equalsIgnoreCase(pass)) {
				Integer n = m_failures.get(user);
				m_failures.put(user, n == null ? 1 : n + 1);
				nCode = ProtocolDefine.LOGIN_ERR_PASSWORD;
			} else if (m_sessions.size() >= maxUsers) {
				nCode = ProtocolDefine.LOGIN_ERR_MAXUSER;
			} else if (!multipleLogins && hasSession(user)) {
				nCode = ProtocolDefine.LOGIN_ERR_RELOGIN;
			} else {
				m_failures.remove(user);
				Session s = new Session(m_nextSession.getAndIncrement(), user, c);
				m_sessions.put(s.id, s);
				c.m_session = s;
				c.send(loginReply(platformAccess ? ProtocolDefine.LOGIN_PLATFORM_ACCESS : ProtocolDefine.LOGIN_OK, s.id,
						deviceType == 255 ? typeName.getBytes(UTF8) : null));
				return;
			}
		}
		byte[] refusal = loginReply(nCode, 0, null);
		refusal[8] = 1;
		c.send(refusal);
	}

	private boolean hasSession(String user) {
		for (Session s : m_sessions.values()) {
			if (s.user.equals(user)) {
				return true;
			}
		}
		return false;
	}

	private byte[] loginReply(int nCode, int nSession, byte[] body) {
		byte[] r = packet(ProtocolDefine.RSP_LOGIN, body);
		r[1] = (byte) (preview ? 1 : 0);
		r[2] = (byte) (channelCount >> 8);
		r[3] = (byte) (protocolVersion << 4);
		r[9] = (byte) nCode;
		r[10] = (byte) channelCount;
		r[12] = (byte) deviceType;
		ExtByte.DWORD(r, 16, nSession);
		r[28] = (byte) (pal ? 0 : 1);
		r[29] = (byte) channelCount;
		return r;
	}

	private boolean onSysInfo(Connection c, byte[] p) throws IOException {
		int nType = p[8] & 0xff;
		byte[] body;
		if (nType == 1) {
			body = new byte[8];
			ExtByte.DWORD(body, 0, alarmInCount);
			ExtByte.DWORD(body, 4, alarmOutCount);
		} else if (nType == 8) {
			body = version.getBytes(UTF8);
		} else {
			return false;
		}
		byte[] rsp = packet(ProtocolDefine.RSP_SYSINFO, body);
		rsp[8] = (byte) nType;
		c.send(rsp);
		return true;
	}

	/** Text requests on main and sub connections; unknown ones go on to the module answers. */
	private boolean onText(Connection c, byte[] p) throws IOException {
		Map<String, String> f = textFields(p);
		String name = f.get("ParameterName");
		String tid = f.get("TransactionID");
		if (name == null) {
			return false;
		}
		if (name.endsWith(".ControlConnection.AckSubChannel")) {
			Session s = m_sessions.get(parseInt(f.get("SessionID"), -1));
			byte[] ack = packet(ProtocolDefine.RSP_SUBCONN, null);
			ack[8] = (byte) (s == null ? 1 : 0);
			if (s != null) {
				registerSub(c, s, parseInt(f.get("ConnectionID"), -1));
			}
			c.send(ack);
			return true;
		}
		Session s = c.m_session;
		if (s == null) {
			return false;
		}
		if (name.endsWith(".ControlConnection.Passive")) {
			c.send(textReply(tid, "Port:" + getPort(), "ConnectionID:" + m_nextConnectionId.getAndIncrement()));
			return true;
		}
		if (name.endsWith(".Network.Monitor.General")) {
			Connection sub = s.subs.get(parseInt(f.get("ConnectionID"), -1));
			if (sub != null) {
				if ("1".equals(f.get("state"))) {
					startStream(sub, parseInt(f.get("channel"), 0), parseInt(f.get("stream"), 0));
				} else {
					sub.stopSending();
				}
			}
			return true;
		}
		if (name.endsWith(".Network.Preview.General")) {
			Connection sub = s.subs.get(parseInt(f.get("ConnectionID"), -1));
			if (sub != null) {
				if (parseInt(f.get("SplitType"), 0) == 0) {
					sub.stopSending();
				} else {
					startStream(sub, 0, parseInt(f.get("SubMode"), 0));
				}
			}
			return true;
		}
		if (name.endsWith(".Network.Talk.General")) {
			Connection sub = s.subs.get(parseInt(f.get("ConnectionID"), -1));
			if (sub == null) {
				return false;
			}
			if ("1".equals(f.get("state"))) {
				startTalkAudio(sub, parseInt(f.get("encode"), 0));
			} else {
				sub.stopSending("talk");
			}
			c.send(textReply(tid));
			return true;
		}
		return false;
	}

	/** Real-time start/stop below protocol 6: one flag per channel, or the text form. */
	private void onMediaRequest(Connection c, byte[] p) {
		Session s = c.m_session;
		if (s == null) {
			return;
		}
		if (p[26] == 8) {
			Map<String, String> f = textFields(p);
			setChannelStream(s, parseInt(f.get("ChannelName"), 0), "1".equals(f.get("Operate")), parseInt(f.get("Stream"), 0));
			return;
		}
		int nCount = p.length - ProtocolDefine.HEADER_LEN;
		for (int i = 0; i < nCount && i < 16; i++) {
			if (p[8 + i] == 1) {
				setChannelStream(s, i, true, p[ProtocolDefine.HEADER_LEN + i]);
			} else if (p[8 + i] == 0) {
				setChannelStream(s, i, false, 0);
			}
		}
	}

	private void setChannelStream(Session s, int nChannel, boolean bStart, int nStream) {
		Connection target = s.subs.get(nChannel);
		if (target == null) {
			target = s.main;
		}
		if (bStart) {
			startStream(target, nChannel, nStream);
		} else {
			target.stopSending("media" + nChannel);
		}
	}

	private void startStream(final Connection c, final int nChannel, final int nStream) {
		final String key = "media" + nChannel;
		c.startSending(key, new Runnable() {
			public void run() {
				try {
					for (int i = 0; !Thread.currentThread().isInterrupted(); i++) {
						c.send(mediaFrame(nChannel, nStream, wallClockMs(), i));
						Thread.sleep(1000 / FPS);
					}
				} catch (Exception e) {
					// stopped or connection closed
				}
			}
		});
	}

	/** Device microphone audio: 40 ms chunks (320 bytes at 8 kHz) of a synthetic tone. */
	private void startTalkAudio(final Connection c, final int nEncode) {
		c.startSending("talk", new Runnable() {
			public void run() {
				try {
					for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
						// The audio is a fixed repeating byte pattern, not sound captured from a
						// microphone.
						byte[] audio = new byte[320];
						for (int i = 0; i < audio.length; i++) {
							audio[i] = (byte) (0xD5 ^ ((n * audio.length + i) % 16));
						}
						byte[] pkt = packet(ProtocolDefine.DATA_TALK, audio);
						pkt[9] = (byte) nEncode;
						c.send(pkt);
						Thread.sleep(40);
					}
				} catch (Exception e) {
					// stopped or connection closed
				}
			}
		});
	}

	static int parseInt(String s, int nDefault) {
		try {
			return s == null ? nDefault : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return nDefault;
		}
	}
}

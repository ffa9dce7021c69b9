package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.Event;
import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.tplayer.ITPListener;
import com.mm.android.tplayer.TPObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection to a device. A reader thread frames packets (32-byte header, body length at
 * [4..7]) and hands each one to the operate data; registration acks also wake m_registerEvent.
 * A connection lost without close() being called is reported to the listener.
 */
public class CTcpSocket extends TPObject {
	/** No packet for this long on a socket that detects disconnects counts as a lost connection. */
	private static final long SILENCE_TIMEOUT = 3 * 2000;

	public int m_channel = 0;

	public final Event m_registerEvent = new Event(false);

	public byte[] m_registerAck = new byte[ProtocolDefine.HEADER_LEN];

	private volatile CDevice m_device = null;

	private volatile COperateData m_operateData = null;

	private volatile ITPListener m_tpListener = null;

	private Socket m_socket = null;

	private OutputStream m_output = null;

	private volatile boolean m_bClosed = true;

	private volatile boolean m_bLocalClose = false;

	private volatile byte[] m_keepLiveBuf = null;

	private volatile boolean m_bDetectDisconnect = false;

	private volatile boolean m_bReconnect = false;

	private volatile long m_lLastRecvTime = 0;

	public void setDevice(CDevice device) {
		m_device = device;
	}

	public CDevice getDevice() {
		return m_device;
	}

	public void setOperateData(COperateData operateData) {
		m_operateData = operateData;
	}

	public void setTpListener(ITPListener listener) {
		m_tpListener = listener;
	}

	public ITPListener getTpListener() {
		return m_tpListener;
	}

	public void setKeepLiveBuf(byte[] buf) {
		m_keepLiveBuf = buf;
	}

	public void setDetectDisconnect(boolean bDetect) {
		m_lLastRecvTime = System.currentTimeMillis();
		m_bDetectDisconnect = bDetect;
	}

	public void setReconnectEnable(boolean bEnable) {
		m_bReconnect = bEnable;
	}

	public boolean isClosed() {
		return m_bClosed;
	}

	/**
	 * Connects and starts the reader thread. Returns 0 on success, -1 on failure.
	 */
	public int connect(String strIp, int nPort, int nTimeout) {
		Socket socket = new Socket();
		try {
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(strIp, nPort), nTimeout);
			synchronized (this) {
				m_socket = socket;
				m_output = socket.getOutputStream();
				m_bClosed = false;
				m_bLocalClose = false;
			}
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e1) {
			}
			return -1;
		} catch (RuntimeException e) {
			return -1;
		}
		opened();
		m_lLastRecvTime = System.currentTimeMillis();
		final DataInputStream input;
		try {
			input = new DataInputStream(socket.getInputStream());
		} catch (IOException e) {
			close();
			return -1;
		}
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(input);
			}
		}, "CTcpSocket-" + m_nConnId);
		reader.setDaemon(true);
		reader.start();
		return 0;
	}

	/**
	 * Up to nTryCount attempts, each with the configured connect timeout, nSpanTime ms apart.
	 * Returns null when every attempt fails.
	 */
	public static CTcpSocket connectWithRetry(String strIp, int nPort, int nTryCount, int nSpanTime) {
		int nTimeout = CManager.instance().getNetWorkParam().nConnTime;
		for (int i = 0; i < Math.max(1, nTryCount); i++) {
			if (i > 0) {
				try {
					Thread.sleep(nSpanTime);
				} catch (InterruptedException e) {
					return null;
				}
			}
			CTcpSocket socket = new CTcpSocket();
			if (socket.connect(strIp, nPort, nTimeout) == 0) {
				return socket;
			}
		}
		return null;
	}

	/**
	 * Writes one whole packet; writers never interleave. Returns 0, or -1 when closed or on error.
	 */
	public synchronized int write(int nFlags, byte[] data) {
		if (m_bClosed || data == null || m_output == null) {
			return -1;
		}
		try {
			m_output.write(data);
			m_output.flush();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Closes without reporting a disconnect; safe to call more than once and from the reader.
	 */
	public void close() {
		Socket socket;
		synchronized (this) {
			m_bLocalClose = true;
			m_bClosed = true;
			socket = m_socket;
		}
		closeSocket(socket);
		closed();
	}

	/**
	 * Writes the keep-alive packet. On a socket that detects disconnects, a silent peer is cut off
	 * here, and the reader then reports the loss.
	 */
	public void heartbeat() {
		if (m_bClosed) {
			return;
		}
		if (m_bDetectDisconnect && System.currentTimeMillis() - m_lLastRecvTime > SILENCE_TIMEOUT) {
			LogHelper.d("CTcpSocket", "no data for " + SILENCE_TIMEOUT + " ms, dropping connection",
					new Throwable().getStackTrace()[0]);
			Socket socket;
			synchronized (this) {
				socket = m_socket;
			}
			closeSocket(socket);
			return;
		}
		byte[] buf = m_keepLiveBuf;
		if (buf != null) {
			write(0, buf);
		}
	}

	private static void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void readLoop(DataInputStream input) {
		try {
			byte[] header = new byte[ProtocolDefine.HEADER_LEN];
			while (true) {
				input.readFully(header);
				long nBodyLen = ExtByte.DINT(header, 4) & 0xffffffffL;
				if (nBodyLen > ProtocolDefine.MAX_BODY_LEN) {
					throw new IOException("packet too long: " + nBodyLen);
				}
				byte[] packet = new byte[ProtocolDefine.HEADER_LEN + (int) nBodyLen];
				System.arraycopy(header, 0, packet, 0, ProtocolDefine.HEADER_LEN);
				input.readFully(packet, ProtocolDefine.HEADER_LEN, (int) nBodyLen);
				m_lLastRecvTime = System.currentTimeMillis();
				try {
					dispatch(packet);
				} catch (RuntimeException e) {
					LogHelper.d("CTcpSocket", "packet handling failed: " + e, new Throwable().getStackTrace()[0]);
				}
			}
		} catch (IOException e) {
			// end of stream or a broken connection
		}
		boolean bNotify;
		Socket socket;
		synchronized (this) {
			bNotify = !m_bLocalClose;
			m_bClosed = true;
			socket = m_socket;
		}
		closeSocket(socket);
		closed();
		ITPListener listener = m_tpListener;
		if (bNotify && listener != null) {
			listener.onDisconnect(m_nConnId);
		}
	}

	private void dispatch(byte[] packet) {
		int nCommand = packet[0] & 0xff;
		if (nCommand == ProtocolDefine.RSP_SUBCONN || nCommand == ProtocolDefine.RSP_LOGIN) {
			System.arraycopy(packet, 0, m_registerAck, 0, ProtocolDefine.HEADER_LEN);
			synchronized (m_registerEvent) {
				m_registerEvent.setEvent();
				m_registerEvent.notifyAll();
			}
		}
		ITPListener listener = m_tpListener;
		if (listener != null) {
			listener.onData(m_nConnId, packet, packet.length);
		}
		COperateData operateData = m_operateData;
		if (operateData != null) {
			operateData.onPacket(this, packet);
		}
	}
}

package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.realplay.CRealPlay;
import com.mm.android.avnetsdk.module.talk.CTalk;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.CSequenceOperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.Event;
import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.tplayer.ITPListener;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared by a device's main and sub sockets: pending operates waiting for replies, and the live
 * views, playbacks and talk that stream data goes to. Callbacks run outside the internal locks.
 */
public class COperateData {
	private final LinkedList<COperate> m_operates = new LinkedList<COperate>();

	private final List<CRealPlay> m_realplays = new CopyOnWriteArrayList<CRealPlay>();

	private final List<ITPListener> m_playbacks = new CopyOnWriteArrayList<ITPListener>();

	private volatile CTalk m_talk = null;

	private volatile CDevice m_device = null;

	private volatile CDevice m_notifyDevice = null;

	private volatile IAV_NotifyProcess m_notifyListener = null;

	public void setDevice(CDevice device) {
		m_device = device;
	}

	public void setNotifyListener(CDevice device, IAV_NotifyProcess listener) {
		m_notifyDevice = device;
		m_notifyListener = listener;
	}

	/**
	 * Queues an operate that expects a reply; operates without a receive PDU are only sent.
	 */
	public void addOperate(COperate op) {
		if (op == null || op.getRecvPDU() == null) {
			return;
		}
		synchronized (m_operates) {
			purge();
			m_operates.remove(op);
			op.touch();
			op.getWaitEvent().resetEvent();
			m_operates.add(op);
		}
	}

	/** Drops operates whose waiter has long given up, so a late reply cannot answer a newer one. */
	private void purge() {
		long lMaxAge = Math.max(2L * CManager.instance().getNetWorkParam().nWaitTime, 5000L);
		long lNow = System.currentTimeMillis();
		Iterator<COperate> it = m_operates.iterator();
		while (it.hasNext()) {
			if (lNow - it.next().getCreateTime() > lMaxAge) {
				it.remove();
			}
		}
	}

	public void addRealplay(CRealPlay realplay) {
		m_realplays.add(realplay);
	}

	public void removeRealplay(CRealPlay realplay) {
		m_realplays.remove(realplay);
	}

	/**
	 * Playback sessions get the module data packets (commands with no operate kind) through
	 * ITPListener.onData(channel byte [8], packet, length): only their own when they listen on the
	 * socket the packet came in on, otherwise every playback, which then checks the channel.
	 */
	public void addPlayback(ITPListener playback) {
		m_playbacks.add(playback);
	}

	public void removePlayback(ITPListener playback) {
		m_playbacks.remove(playback);
	}

	public void setTalk(CTalk talk) {
		m_talk = talk;
	}

	public void removeTalk() {
		m_talk = null;
	}

	/**
	 * Routes one framed packet (header at index 0) that arrived on src.
	 */
	public void onPacket(CTcpSocket src, byte[] packet) {
		int nCommand = packet[0] & 0xff;
		switch (nCommand) {
			case ProtocolDefine.RSP_HEARTBEAT:
				return;
			case ProtocolDefine.DATA_MEDIA:
				routeMedia(src, packet);
				return;
			case ProtocolDefine.DATA_TALK: {
				CTalk talk = m_talk;
				if (talk != null) {
					talk.onData(packet, ProtocolDefine.HEADER_LEN, packet.length - ProtocolDefine.HEADER_LEN);
				}
				return;
			}
			case ProtocolDefine.RSP_TEXT: {
				int nId = parseTransactionID(packet);
				if (nId >= 0) {
					completeSequence(nId, packet);
				}
				return;
			}
			case ProtocolDefine.RSP_JSON:
				onJsonPacket(packet);
				return;
			default:
				break;
		}
		OpType type = ProtocolDefine.getOpType(nCommand);
		if (type != null) {
			COperate op = null;
			synchronized (m_operates) {
				purge();
				for (COperate o : m_operates) {
					if (o.getType() == type && !(o instanceof CSequenceOperate)) {
						op = o;
						break;
					}
				}
				if (op != null) {
					m_operates.remove(op);
				}
			}
			if (op != null) {
				complete(op, packet);
			}
			return;
		}
		routeToPlayback(src, packet);
	}

	private void routeMedia(CTcpSocket src, byte[] packet) {
		ITPListener owner = src.getTpListener();
		if (owner instanceof CRealPlay) {
			if (m_realplays.contains(owner)) {
				((CRealPlay) owner).onData(packet, packet.length);
			}
			return;
		}
		int nChannel = packet[8] & 0xff;
		boolean bFirst = true;
		for (CRealPlay realplay : m_realplays) {
			if (realplay.getChannelID() == nChannel) {
				byte[] buf = bFirst ? packet : packet.clone();
				bFirst = false;
				realplay.onData(buf, buf.length);
			}
		}
	}

	private void routeToPlayback(CTcpSocket src, byte[] packet) {
		ITPListener owner = src.getTpListener();
		if (owner != null && m_playbacks.contains(owner)) {
			owner.onData(packet[8] & 0xff, packet, packet.length);
			return;
		}
		for (ITPListener playback : m_playbacks) {
			playback.onData(packet[8] & 0xff, packet.clone(), packet.length);
		}
	}

	private void onJsonPacket(byte[] packet) {
		if (completeSequence(ExtByte.DINT(packet, 8), packet)) {
			return;
		}
		String strBody = new String(packet, ProtocolDefine.HEADER_LEN, packet.length - ProtocolDefine.HEADER_LEN,
				Charset.forName("UTF-8"));
		try {
			JSONObject json = new JSONObject(strBody);
			int nId = json.optInt("id", 0);
			if (nId != 0 && completeSequence(nId, packet)) {
				return;
			}
			// Not a reply: a notice such as {"method":"...Notify","params":{"state":s}}.
			IAV_NotifyProcess listener = m_notifyListener;
			JSONObject params = json.optJSONObject("params");
			if (listener != null && params != null && params.has("state")) {
				CDevice device = m_notifyDevice;
				listener.onNotify(device, params.optString("state"), device);
			}
		} catch (Exception e) {
			LogHelper.d("COperateData", "unreadable JSON packet: " + e, new Throwable().getStackTrace()[0]);
		}
	}

	private boolean completeSequence(int nId, byte[] packet) {
		COperate op = null;
		synchronized (m_operates) {
			for (COperate o : m_operates) {
				if (o instanceof CSequenceOperate && ((CSequenceOperate) o).getSequenceID() == nId) {
					op = o;
					break;
				}
			}
			if (op != null) {
				m_operates.remove(op);
			}
		}
		if (op == null) {
			return false;
		}
		complete(op, packet);
		return true;
	}

	/**
	 * Parses the reply, then wakes the waiter even when parsing fails (a refused login parses as
	 * false but is still an answer).
	 */
	private void complete(COperate op, byte[] packet) {
		try {
			op.getRecvPDU().Deserialize(packet);
		} catch (RuntimeException e) {
			LogHelper.d("COperateData", "reply parse failed: " + e, new Throwable().getStackTrace()[0]);
		}
		Event ev = op.getWaitEvent();
		synchronized (ev) {
			ev.setEvent();
			ev.notifyAll();
		}
	}

	private static int parseTransactionID(byte[] packet) {
		String strBody = new String(packet, ProtocolDefine.HEADER_LEN, packet.length - ProtocolDefine.HEADER_LEN,
				Charset.forName("UTF-8"));
		String key = "TransactionID:";
		int nStart = strBody.indexOf(key);
		if (nStart < 0) {
			return -1;
		}
		nStart += key.length();
		int nEnd = nStart;
		while (nEnd < strBody.length() && Character.isDigit(strBody.charAt(nEnd))) {
			nEnd++;
		}
		try {
			return Integer.parseInt(strBody.substring(nStart, nEnd));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The main connection is gone: every waiter returns at once without a reply, and the talk and
	 * live views are told.
	 */
	public void onDisConnect() {
		List<COperate> pending;
		synchronized (m_operates) {
			pending = new ArrayList<COperate>(m_operates);
			m_operates.clear();
		}
		for (COperate op : pending) {
			Event ev = op.getWaitEvent();
			synchronized (ev) {
				ev.notifyAll();
			}
		}
		CTalk talk = m_talk;
		if (talk != null) {
			talk.onDisConnect();
		}
		for (CRealPlay realplay : m_realplays) {
			realplay.onDisconnect(-1);
		}
	}
}

// Stand-in for the state a real device keeps for the SDK function modules (configs, rights, alarm outputs, disks, records, push registrations).
package com.mm.android.stubs.device;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.param.AV_Time;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module state of one stand-in device. Config documents are kept per name as one entry per channel
 * (or per alarm input / DDNS service); a set is what the next get returns.
 */
public class ModuleState {
	private static final Map<StandInDevice, ModuleState> STATES = new WeakHashMap<StandInDevice, ModuleState>();
	/** Video record files last this long; pictures are taken this often. */
	static final int VIDEO_FILE_SECONDS = 30 * 60;
	static final int PICTURE_SECONDS = 10;

	private final StandInDevice m_device;
	private final Map<String, JSONArray> m_configs = new ConcurrentHashMap<String, JSONArray>();
	/** Rights by name ("Replay", "AlarmConf", "EncodeConf", "RecordConf"); absent = granted. */
	public final Map<String, Boolean> rights = new ConcurrentHashMap<String, Boolean>();
	/** IO types (1, 2, 7) answered as not supported. */
	public final Set<Integer> unsupportedIOTypes = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
	/** PTZ commands as received: channel, type, param1, param2, param3, stop. */
	public final List<int[]> ptzCommands = new CopyOnWriteArrayList<int[]>();
	/** Disks: number, status, volume MB, free MB. */
	public final List<int[]> disks = new CopyOnWriteArrayList<int[]>();
	/** SMS receiver config lines (Enable, Type, Title, Receivers comma-separated). */
	public final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	/** The door station's call: "Idle", or "Calling" from a call alarm until someone hangs up. */
	public volatile String callState = "Idle";
	/** Connections attached to the call state; they get its notices. */
	final Set<StandInDevice.Connection> callWatchers = Collections.newSetFromMap(new ConcurrentHashMap<StandInDevice.Connection, Boolean>());
	private final Map<String, JSONObject> m_pushRegistrations = new ConcurrentHashMap<String, JSONObject>();
	private volatile boolean[] m_alarmOut;
	private volatile byte[] m_colour;
	private static byte[] s_jpeg;

	ModuleState(StandInDevice device) {
		m_device = device;
		disks.add(new int[] { 0, 0, 1024 * 1024, 512 * 1024 });
		disks.add(new int[] { 1, 1, 2048 * 1024, 0 });
		sms.put("Enable", "0");
		sms.put("Type", "1");
		sms.put("Title", "");
		sms.put("Receivers", "");
	}

	public static synchronized ModuleState of(StandInDevice device) {
		ModuleState state = STATES.get(device);
		if (state == null) {
			state = new ModuleState(device);
			STATES.put(device, state);
		}
		return state;
	}

	/** Registrations kept from push.start, by register id (the push stand-in reads them). */
	public Map<String, JSONObject> getPushRegistrations() {
		return m_pushRegistrations;
	}

	public synchronized boolean isAlarmOutOn(int nChannel) {
		return alarmOut()[nChannel];
	}

	synchronized boolean[] alarmOut() {
		if (m_alarmOut == null || m_alarmOut.length != m_device.alarmOutCount) {
			m_alarmOut = new boolean[m_device.alarmOutCount];
		}
		return m_alarmOut;
	}

	synchronized byte[] colour() {
		if (m_colour == null || m_colour.length != m_device.channelCount * 4) {
			m_colour = new byte[m_device.channelCount * 4];
			java.util.Arrays.fill(m_colour, (byte) 50);
		}
		return m_colour;
	}

	synchronized void setColour(byte[] blob) {
		m_colour = blob.clone();
	}

	/** The entries of a config, built with the defaults on first use; null for an unknown name. */
	public synchronized JSONArray config(String name) throws JSONException {
		JSONArray entries = m_configs.get(name);
		if (entries == null) {
			entries = defaults(name);
			if (entries != null) {
				m_configs.put(name, entries);
			}
		}
		return entries;
	}

	private JSONArray defaults(String name) throws JSONException {
		int nChannels = m_device.channelCount;
		JSONArray entries = new JSONArray();
		if ("ChannelTitle".equals(name)) {
			for (int i = 0; i < nChannels; i++) {
				entries.put(new JSONObject().put("Name", "Channel " + (i + 1)));
			}
		} else if ("Encode".equals(name)) {
			for (int i = 0; i < nChannels; i++) {
				entries.put(new JSONObject().put("MainFormat", new JSONArray().put(format(704, 576, 1024)))
						.put("ExtraFormat", new JSONArray().put(format(352, 288, 256)))
						.put("SnapFormat", new JSONArray().put(format(704, 576, 512))));
			}
		} else if ("MotionDetect".equals(name) || "BlindDetect".equals(name)) {
			for (int i = 0; i < nChannels; i++) {
				JSONObject entry = new JSONObject().put("Enable", false).put("Level", 3).put("EventHandler", eventHandler(false));
				if ("MotionDetect".equals(name)) {
					JSONArray region = new JSONArray();
					for (int r = 0; r < 18; r++) {
						region.put(0x3fffff);
					}
					entry.put("Region", region);
				}
				entries.put(entry);
			}
		} else if ("Alarm".equals(name)) {
			for (int i = 0; i < m_device.alarmInCount; i++) {
				entries.put(new JSONObject().put("Enable", false).put("SensorType", "NO")
						.put("SenseMethod", i == 0 ? "PassiveInfrared" : "DoorMagnetism").put("EventHandler", eventHandler(true)));
			}
		} else if ("Record".equals(name)) {
			for (int i = 0; i < nChannels; i++) {
				entries.put(new JSONObject().put("PreRecord", 4).put("Redundancy", false).put("SnapShot", false)
						.put("Stream", 0).put("TimeSection", timeSections("1 00:00:00-24:00:00")));
			}
		} else if ("DDNS".equals(name)) {
			entries.put(new JSONObject().put("Protocol", "Quick DDNS").put("Enable", false).put("HostName", "")
					.put("UserName", ""));
			entries.put(new JSONObject().put("Protocol", "Private DDNS").put("Enable", false).put("Address", "127.0.0.1")
					.put("Port", 80).put("UserName", ""));
		} else if ("FlashLight".equals(name)) {
			entries.put(new JSONObject().put("Enable", false).put("Brightness", 50)
					.put("TimeSection", timeSections("1 18:00:00-06:00:00")));
		} else if (name.startsWith("Storage")) {
			entries.put(new JSONObject().put("Enable", true).put("EventHandler", eventHandler(false)));
		} else {
			return null;
		}
		return entries;
	}

	private static JSONObject format(int nWidth, int nHeight, int nBitRate) throws JSONException {
		return new JSONObject().put("AudioEnable", false).put("VideoEnable", true)
				.put("Audio", new JSONObject().put("Compression", "G.711A").put("Frequency", 8000).put("Depth", 16))
				.put("Video", new JSONObject().put("Compression", "H.264").put("Width", nWidth).put("Height", nHeight)
						.put("BitRateControl", "CBR").put("BitRate", nBitRate).put("FPS", 25).put("GOP", 50)
						.put("Quality", 4).put("Pack", "DHAV").put("Profile", "Main"));
	}

	private static JSONObject eventHandler(boolean bFlash) throws JSONException {
		JSONObject handler = new JSONObject().put("AlarmOutChannels", new JSONArray()).put("AlarmOutEnable", false)
				.put("AlarmOutLatch", 10).put("Dejitter", 5).put("RecordChannels", new JSONArray().put(0))
				.put("RecordEnable", true).put("RecordLatch", 10).put("SnapshotChannels", new JSONArray())
				.put("SnapshotEnable", false).put("PtzLink", new JSONArray()).put("TimeSection", timeSections("1 00:00:00-24:00:00"));
		if (bFlash) {
			handler.put("FlashEnable", false).put("FlashLatch", 10);
		}
		return handler;
	}

	/** 7 days of 6 sections: the first is the given one, the rest empty. */
	private static JSONArray timeSections(String first) {
		JSONArray days = new JSONArray();
		for (int d = 0; d < 7; d++) {
			JSONArray day = new JSONArray().put(first);
			for (int s = 1; s < 6; s++) {
				day.put("0 00:00:00-24:00:00");
			}
			days.put(day);
		}
		return days;
	}

	/**
	 * The records overlapping [start, end] (getSeconds scale): the device records all the time, as
	 * video files of 30 minutes (record type 0) or a picture every 10 s (type 9); the file being
	 * recorded lasts until now.
	 */
	List<long[]> records(int nRecordType, long lStart, long lEnd) {
		List<long[]> list = new ArrayList<long[]>();
		int nStep = nRecordType == 9 ? PICTURE_SECONDS : VIDEO_FILE_SECONDS;
		long lNow = StandInDevice.wallClockMs() / 1000;
		for (long t = lStart - lStart % nStep; t < lEnd && t < lNow; t += nStep) {
			if (t + nStep > lStart) {
				list.add(new long[] { t, Math.min(t + nStep, lNow) });
			}
		}
		return list;
	}

	static AV_Time time(long lSeconds) {
		return ProtocolDefine.getAV_Time(lSeconds);
	}

	/** A small valid JPEG, the same for every picture. */
	static synchronized byte[] jpeg() throws IOException {
		if (s_jpeg == null) {
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 16; x++) {
				for (int y = 0; y < 16; y++) {
					image.setRGB(x, y, (x * 16) << 16 | (y * 16) << 8 | 0x80);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			s_jpeg = out.toByteArray();
		}
		return s_jpeg;
	}
}

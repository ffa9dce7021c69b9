// Stand-in device's alarm source: raises an alarm on a channel and pushes it, as a device does, to each push registration that asks for it; a call alarm rings the door station until it hangs up.
package com.mm.android.stubs.device;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alarm types are the push types: VideoMotion, VideoBlind, AlarmLocal (PIR is the alarm input
 * past the last video channel), StorageNotExist, StorageLowSpace, StorageFailure (no channel list),
 * NoAnswerCall and CallNoAnswered (their extra fields follow the time; they start a door-station call).
 */
public class DeviceAlarms {

	/** Where the device sends its pushes: the push server. */
	public interface PushSink {
		boolean send(String registerId, String msg);
	}

	private static volatile PushSink sSink;

	public static void setPushSink(PushSink sink) {
		sSink = sink;
	}

	/**
	 * Sends "devName::devId::channel::type::yyyy-MM-dd HH:mm:ss[::extra...]" to every registration
	 * whose push list holds the type with this channel (or with no list). Returns how many were
	 * delivered.
	 */
	public static int raise(StandInDevice device, String type, int channel, String... extra) {
		PushSink sink = sSink;
		if (sink == null) {
			return 0;
		}
		if (type.contains("Call")) {
			ModuleState.of(device).callState = "Calling";
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		StringBuilder tail = new StringBuilder();
		for (String field : extra) {
			tail.append("::").append(field);
		}
		int sent = 0;
		for (JSONObject reg : ModuleState.of(device).getPushRegistrations().values()) {
			JSONObject pushList = reg.optJSONObject("pushList");
			if (pushList == null || !pushList.has(type) || !holds(pushList.optJSONArray(type), channel)) {
				continue;
			}
			String msg = reg.optString("devName") + "::" + reg.optString("devId") + "::" + channel + "::" + type
					+ "::" + time + tail;
			if (sink.send(reg.optString("registerId"), msg)) {
				sent++;
			}
		}
		return sent;
	}

	/** The door station hangs up: the call is idle, and each attached connection is told so. */
	public static void hangUp(StandInDevice device) throws IOException {
		ModuleState state = ModuleState.of(device);
		state.callState = "Idle";
		String notice = "{\"method\":\"accessControl.callStateNotify\",\"params\":{\"state\":\"Idle\"}}";
		for (StandInDevice.Connection c : state.callWatchers) {
			c.send(StandInDevice.packet(ProtocolDefine.RSP_JSON, notice.getBytes(StandInDevice.UTF8)));
		}
	}

	private static boolean holds(JSONArray channels, int channel) {
		if (channels == null) {
			return true;
		}
		for (int i = 0; i < channels.length(); i++) {
			if (channels.optInt(i, -1) == channel) {
				return true;
			}
		}
		return false;
	}
}

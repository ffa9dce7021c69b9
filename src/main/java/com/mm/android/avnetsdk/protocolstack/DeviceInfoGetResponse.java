/*
 * Parses a JSON reply body into a list of remote device types, one for each entry of
 * params.devices.
 */
package com.mm.android.avnetsdk.protocolstack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON reply listing the devices behind the channels: params.devices[] of {DeviceType}.
 */
public class DeviceInfoGetResponse implements IPDU {
	public static class RemoteDevice {
		public String m_deviceType;
	}

	public List<RemoteDevice> m_remoteDevices = new ArrayList<RemoteDevice>();

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		// The list is cleared first so a reused instance holds no entries from an earlier packet;
		// if parsing fails partway, the entries read so far stay.
		m_remoteDevices.clear();
		try {
			String body = new String(serialize, ProtocolDefine.HEADER_LEN, serialize.length - ProtocolDefine.HEADER_LEN,
					Charset.forName("UTF-8"));
			JSONObject params = new JSONObject(body).optJSONObject("params");
			// A missing params object or devices array counts as failure rather than an empty
			// list; an empty array returns true with no devices.
			JSONArray devices = params == null ? null : params.optJSONArray("devices");
			if (devices == null) {
				return false;
			}
			for (int i = 0; i < devices.length(); i++) {
				RemoteDevice device = new RemoteDevice();
				// optString gives an empty string when DeviceType is absent.
				device.m_deviceType = devices.getJSONObject(i).optString("DeviceType");
				m_remoteDevices.add(device);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

package com.mm.android.avnetsdk.param;

import com.mm.android.avnetsdk.protocolstack.DeviceInfoGetResponse;

import java.util.List;

/** Output of the remote device query: one entry per channel. */
public class AV_OUT_GetDeviceInfo {
	public List<DeviceInfoGetResponse.RemoteDevice> remoteDevices;
}

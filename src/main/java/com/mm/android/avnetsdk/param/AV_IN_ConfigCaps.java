package com.mm.android.avnetsdk.param;

import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;

import java.util.List;

/** Input of the encode caps query: channel and the current encode config. */
public class AV_IN_ConfigCaps {
	public int channelId;
	public List<Encode> encodeArray;
}

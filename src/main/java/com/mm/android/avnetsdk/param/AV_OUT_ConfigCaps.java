package com.mm.android.avnetsdk.param;

import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapabilities;

import java.util.List;

/** Output of the encode caps query. */
public class AV_OUT_ConfigCaps {
	public List<EncodeCapabilities> Capabilities;
}

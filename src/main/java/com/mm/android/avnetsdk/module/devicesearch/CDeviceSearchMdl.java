package com.mm.android.avnetsdk.module.devicesearch;

import com.mm.android.avnetsdk.module.CFuncMdl;

/** Module for device search; no facade method reaches it. */
public class CDeviceSearchMdl extends CFuncMdl {
	public CDeviceSearchMdl() {
	}
}

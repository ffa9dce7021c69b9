package com.mm.android.avnetsdk.module.capturePicture;

import com.mm.android.avnetsdk.module.CFuncMdl;

/** Module for remote capture; snapshots are taken locally by the player. */
public class CCaptureFuncMdl extends CFuncMdl {
	public CCaptureFuncMdl() {
	}
}

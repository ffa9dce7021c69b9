package com.mm.android.avnetsdk.module.alarmSubscibe;

import com.mm.android.avnetsdk.module.CFuncMdl;

/** Module for alarm subscription; no facade method reaches it. */
public class CAlarmSubscibeFuncMdl extends CFuncMdl {
	public CAlarmSubscibeFuncMdl() {
	}
}

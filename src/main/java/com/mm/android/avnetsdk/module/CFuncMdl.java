package com.mm.android.avnetsdk.module;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;

/**
 * Base of the function modules.
 */
public class CFuncMdl {
	public CFuncMdl() {
	}

	/**
	 * Resets the operate's event first, so an operate that is sent again (the MD5 login round)
	 * waits for its new reply.
	 */
	protected int pushOperate(CDevice dev, COperate op, int nWaitTime) {
		op.getWaitEvent().resetEvent();
		return dev.pushOperate(op, nWaitTime);
	}
}

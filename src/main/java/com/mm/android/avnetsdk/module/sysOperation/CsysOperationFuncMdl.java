package com.mm.android.avnetsdk.module.sysOperation;

import com.mm.android.avnetsdk.module.CFuncMdl;

/** Module for system operations; no facade method reaches it. */
public class CsysOperationFuncMdl extends CFuncMdl {
	public CsysOperationFuncMdl() {
	}
}

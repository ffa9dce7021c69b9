package com.mm.android.avnetsdk.param;

/** Output of an account operation. */
public class AV_OUT_OperateAccount {
	public AV_ModifyPW_ErrorCode errorCode;
}

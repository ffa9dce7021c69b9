package com.mm.android.avnetsdk.param;

/** Input of an account operation; value is an AV_IN_ModifyPW for MODIFY_PASSWORD. */
public class AV_IN_OperateAccount {
	public E_AccountType accountTpe;
	public Object value;
}

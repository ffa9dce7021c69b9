package com.mm.android.avnetsdk.param;

/** Old, new and repeated new password of the logged-in user. */
public class AV_IN_ModifyPW {
	public String oldPassword;
	public String newPassword;
	public String checkPassword;
}

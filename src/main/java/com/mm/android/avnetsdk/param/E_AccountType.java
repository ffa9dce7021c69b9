/*
 * Password change is the only value, and the only one operateAccount accepts.
 */
package com.mm.android.avnetsdk.param;

/** Account operations. */
public enum E_AccountType {
	MODIFY_PASSWORD
}

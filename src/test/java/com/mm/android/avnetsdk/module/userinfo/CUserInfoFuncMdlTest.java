/*
 * Logs in as admin before each test and out after it, then changes the password through
 * AV_OperateAccount or queries rights through AV_QuerryUserInfo. login returns null on failure,
 * but first asserts that the failure is a password error, so any other login failure fails the
 * test. modify asserts that the call itself went through and returns the code in out.errorCode.
 * That keeps a failed call apart from a refused change.
 */
package com.mm.android.avnetsdk.module.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_ModifyPW;
import com.mm.android.avnetsdk.param.AV_IN_OperateAccount;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_ModifyPW_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_OperateAccount;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.E_AccountType;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.stubs.device.ModuleState;
import com.mm.android.avnetsdk.StandInSession;
import com.mm.android.stubs.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User rights and password change against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class CUserInfoFuncMdlTest {
	private StandInDevice m_dev;
	private AV_HANDLE m_h;

	@Before
	public void setUp() throws Exception {
		m_dev = StandInSession.startDevice();
		m_h = login("admin");
		assertNotNull(m_h);
	}

	@After
	public void tearDown() {
		// Only m_h from setUp is logged out here, and a handle made inside a test is logged out by
		// that test.
		AVNetSDK.AV_Logout(m_h);
		m_dev.stop();
	}

	private AV_HANDLE login(String password) {
		AV_OUT_Login out = new AV_OUT_Login();
		AV_HANDLE h = AVNetSDK.AV_Login(StandInSession.loginParam(m_dev.getPort(), "admin", password), out);
		if (h == null) {
			assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, out.emErrorCode);
		}
		return h;
	}

	private AV_ModifyPW_ErrorCode modify(String oldPw, String newPw, String check) {
		AV_IN_ModifyPW pw = new AV_IN_ModifyPW();
		pw.oldPassword = oldPw;
		pw.newPassword = newPw;
		pw.checkPassword = check;
		AV_IN_OperateAccount in = new AV_IN_OperateAccount();
		in.accountTpe = E_AccountType.MODIFY_PASSWORD;
		in.value = pw;
		AV_OUT_OperateAccount out = new AV_OUT_OperateAccount();
		assertTrue(AVNetSDK.AV_OperateAccount(m_h, in, out));
		return out.errorCode;
	}

	@Test
	public void aChangedPasswordIsTheOneTheNextLoginNeeds() {
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_OK, modify("admin", "s3cret", "s3cret"));
		// The old password is now refused, and login's own check makes sure the reason is a
		// password error.
		assertNull(login("admin"));
		AV_HANDLE h = login("s3cret");
		assertNotNull(h);
		AVNetSDK.AV_Logout(h);
	}

	@Test
	public void aWrongOldPasswordOrMismatchedCheckChangesNothing() {
		// A wrong old password and a check that differs from the new password each give their own
		// code.
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Password, modify("nope", "x", "x"));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Password_NotMatched, modify("admin", "x", "y"));
		// After both refusals the device still holds "admin".
		assertEquals("admin", m_dev.getPassword("admin"));
	}

	@Test
	public void rightsAreAnsweredPerRight() {
		// Only Replay is set to false, and ALARMCONF, which is not set here, is answered as
		// allowed.
		ModuleState.of(m_dev).rights.put("Replay", false);
		AV_IN_QueryUserInfo in = new AV_IN_QueryUserInfo();
		AV_OUT_QueryUserInfo out = new AV_OUT_QueryUserInfo();
		in.authTpe = AuthType.REPLAY;
		assertTrue(AVNetSDK.AV_QuerryUserInfo(m_h, in, out));
		assertFalse(out.bHasPermission);
		in.authTpe = AuthType.ALARMCONF;
		// out is reused, and the second query overwrites bHasPermission.
		assertTrue(AVNetSDK.AV_QuerryUserInfo(m_h, in, out));
		assertTrue(out.bHasPermission);
	}
}

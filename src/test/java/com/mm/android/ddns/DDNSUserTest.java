/*
 * Checks that DDNSUser.toString yields JSON keyed by the field names: a password containing a
 * double quote must be escaped for the JSON to parse, and the phone field, never set, is left out.
 */
package com.mm.android.ddns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

/** The registration form as DDNSRegisterActivity fills it goes out as a JSON object (gsonStr). */
public class DDNSUserTest {

	@Test
	public void registrationIsSentAsJsonWithTheFieldNames() throws Exception {
		DDNSUser user = new DDNSUser();
		user.userName = "alice";
		user.password = "p\"w";
		user.country = 3;
		user.enableStat = 1;
		user.isSendEmail = 1;
		user.realName = "Alice";

		JSONObject json = new JSONObject(user.toString());
		assertEquals("alice", json.getString("userName"));
		assertEquals("p\"w", json.getString("password"));
		assertEquals(3, json.getInt("country"));
		assertEquals(1, json.getInt("isSendEmail"));
		assertFalse(json.has("phone"));
	}
}

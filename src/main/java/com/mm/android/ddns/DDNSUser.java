package com.mm.android.ddns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DDNS account being registered. toString gives the JSON object that userRegister sends as
 * gsonStr, with the field names as keys.
 */
public class DDNSUser {
	public String companyAddress;
	public String companyName;
	public int country;
	public int enableStat;
	public int isSendEmail;
	public String password;
	public String phone;
	public String realName;
	public String userName;

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			// Null strings are left out, as Gson does by default.
			json.putOpt("companyAddress", companyAddress);
			json.putOpt("companyName", companyName);
			json.put("country", country);
			json.put("enableStat", enableStat);
			json.put("isSendEmail", isSendEmail);
			json.putOpt("password", password);
			json.putOpt("phone", phone);
			json.putOpt("realName", realName);
			json.putOpt("userName", userName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}

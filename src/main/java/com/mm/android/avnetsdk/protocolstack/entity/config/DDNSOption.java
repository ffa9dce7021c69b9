package com.mm.android.avnetsdk.protocolstack.entity.config;

import org.json.JSONObject;

/**
 * One DDNS entry. Only protocol and user name are edited; the other keys of the device's entry are
 * kept in source and written back unchanged.
 */
public class DDNSOption {
	public String protocol = "";
	public String userName;
	public JSONObject source;
}

package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.protocolstack.entity.config.DDNS;
import com.mm.android.avnetsdk.protocolstack.entity.config.DDNSOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "DDNS": one entry per DDNS service. Only "Protocol" and "UserName" are read; the other keys of
 * each entry are written back as the device sent them.
 */
class CDDNSConfig extends CF6TableConfig {

	@Override
	protected String name() {
		return "DDNS";
	}

	@Override
	protected Object fromTables(JSONObject[] tables) {
		DDNS ddns = new DDNS();
		ddns.tables = new DDNSOption[tables.length];
		for (int i = 0; i < tables.length; i++) {
			DDNSOption option = new DDNSOption();
			option.protocol = tables[i].optString("Protocol", "");
			option.userName = tables[i].optString("UserName", "");
			option.source = tables[i];
			ddns.tables[i] = option;
		}
		return ddns;
	}

	@Override
	protected JSONObject[] toTables(Object entity) throws JSONException {
		DDNSOption[] options = ((DDNS) entity).tables;
		JSONObject[] tables = new JSONObject[options.length];
		for (int i = 0; i < options.length; i++) {
			tables[i] = options[i].source != null ? new JSONObject(options[i].source.toString()) : new JSONObject();
			tables[i].put("Protocol", options[i].protocol);
			tables[i].put("UserName", options[i].userName);
		}
		return tables;
	}
}

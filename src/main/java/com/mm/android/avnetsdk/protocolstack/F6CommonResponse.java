package com.mm.android.avnetsdk.protocolstack;

import org.json.JSONObject;

/**
 * Reply to an F6 JSON request: header byte 12 is the return code (0 = OK), the body
 * {"id","result","params"}. value holds params (a JSONObject, or null when absent).
 */
public class F6CommonResponse implements IPDU {
	public int nRetCode;
	public boolean bOK;
	public boolean bRetResult;
	public Object value;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		nRetCode = serialize[12];
		bOK = (serialize[12] == 0x00);
		if (!bOK) {
			return false;
		}
		try {
			JSONObject root = new JSONObject(new String(serialize, 32, serialize.length - 32, "utf-8"));
			bRetResult = root.optBoolean("result", false);
			value = root.optJSONObject("params");
			return true;
		} catch (Exception e) {
			// bOK stays true and bRetResult false: the caller reports a generic failure.
			e.printStackTrace();
			return false;
		}
	}
}

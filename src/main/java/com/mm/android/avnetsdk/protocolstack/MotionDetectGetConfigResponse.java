/*
 * Parses the reply to a motion-detection configuration query into a MotionDetect object, exposed
 * through the inherited value field. Deserialize checks the status byte at offset 12 and decodes
 * the JSON body after the 32-byte header. When the body's result is true, it turns params.table
 * into an array of MotionDetectOption, one per entry, each built by getTable with its event
 * handler filled in by JSONHelper.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.entity.config.EventHandler;
import com.mm.android.avnetsdk.protocolstack.entity.config.JSONHelper;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetectOption;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：运动侦测参数类
 */
public class MotionDetectGetConfigResponse extends F6CommonResponse{
	private MotionDetect motionDetect;
	private JSONHelper jsonHelper;
	
	
	public MotionDetectGetConfigResponse()
	{
		super();
		motionDetect = new MotionDetect();
		jsonHelper = new JSONHelper();
	}
	
	@Override
	public byte[] Serialize() {

		return super.Serialize();
	}

	@Override
	public boolean Deserialize(byte[] serialize) {

		// Byte 12 is the status: only zero leads to parsing the body, and nRetCode keeps the raw
		// value.
		this.nRetCode = serialize[12];
		bOK = (serialize[12] == 0x00 ? true : false);
		if (bOK)
		{
			int nLen = serialize.length;
			byte[] tmpBuf = new byte[nLen - 32];
			System.arraycopy(serialize, 32, tmpBuf, 0, nLen - 32);
			try {
				String ff = new String(tmpBuf, "utf-8");
				JSONObject root = new JSONObject(ff);
				this.bRetResult = root.getBoolean("result");
				if (this.bRetResult)
				{
					JSONObject params = root.getJSONObject("params");
					// The table may be a single object or an array, and both become an array, so a
					// single object gives length 1.
					Object obj = params.get("table");
					MotionDetectOption[] objArray = null;
					if (obj instanceof JSONObject) {
						objArray = new MotionDetectOption[1];
						JSONObject motiondetect = (JSONObject) obj;
						objArray[0] = getTable(motiondetect);
					}
					else if (obj instanceof JSONArray) {
						JSONArray jsonArray = (JSONArray) obj;
						int length = jsonArray.length();
						objArray = new MotionDetectOption[length];
						for (int i = 0; i < length; i++) {
							JSONObject motiondetect = jsonArray
									.getJSONObject(i);
							objArray[i] = getTable(motiondetect);
						}
					}
					// If the table is neither an object nor an array, tables is set to null.
					this.motionDetect.tables = objArray;
					
					this.value = motionDetect;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Reads the Enable, EventHandler, Level and Region keys. A missing key throws JSONException up
	 * to Deserialize, which drops the whole table.
	 */
	private MotionDetectOption getTable(JSONObject jsonObject)
			throws JSONException {
		MotionDetectOption ret = new MotionDetectOption();

		ret.enable = jsonObject.getBoolean("Enable");
		JSONObject eventHandler = jsonObject.getJSONObject("EventHandler");
		EventHandler enventHandlerTmp = new EventHandler();
		jsonHelper.deserializeEventHandler(eventHandler, enventHandlerTmp);
		ret.eventHandler = enventHandlerTmp;
		ret.level = jsonObject.getInt("Level");

		JSONArray region;
		region  = new JSONArray();
		region = jsonObject.getJSONArray("Region");

		// Region entries are read as longs, one per array element.
		int rLen = region.length();
		ret.region = new long[rLen];
		for(int i = 0; i< rLen; ++i)
		{
			ret.region[i] = region.getLong(i);
		}


		return ret;
	}
	
	
	

}

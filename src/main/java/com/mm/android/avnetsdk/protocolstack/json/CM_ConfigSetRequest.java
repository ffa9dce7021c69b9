/*
 * Builds the binary frame for a "configManager.setConfig" call: a JSON body with the table, the
 * config name and an optional channel, placed after a 32-byte header. Serialize reads the public
 * fields as they stand at call time, so the constructor or direct assignment must fill them first.
 * Deserialize parses nothing and returns false for any input.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class CM_ConfigSetRequest implements IPDU {

    public int m_nSequenceID;
    public byte[] m_session;

    /**
     * -1 means no channel, and Serialize then leaves out the "channel" key.
     */
    public int mChannelID = -1;
    public String mMethodName;
    public Object mTable;

    public CM_ConfigSetRequest() {

    }

    public CM_ConfigSetRequest(int nChannelID, String methodName, Object table, int nSequenceID, byte[] session) {
        mChannelID = nChannelID;
        mMethodName = methodName;
        mTable = table;
        m_nSequenceID = nSequenceID;
        m_session = session;
    }

    @Override
    public byte[] Serialize() {
        byte[] bData = null;
        JSONObject _jsonObject = null;
        int nSession;
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("table", mTable);
            jsonParams.put("name", mMethodName);
            if (mChannelID != -1) {
                jsonParams.put("channel", mChannelID);
            }
            //byte[]数组转int
            ByteBuffer byteBuffer = ByteBuffer.wrap(m_session);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The first four session bytes are read little-endian for the JSON "session" field,
            // e.g. bytes 01 00 00 00 give 1. m_session needs at least four bytes or getInt throws,
            // and only JSONException is caught here.
            nSession = byteBuffer.getInt(0);

            _jsonObject = new JSONObject();
            _jsonObject.put("params", jsonParams);
            _jsonObject.put("method", "configManager.setConfig");
            _jsonObject.put("id", m_nSequenceID);
            _jsonObject.put("session", nSession);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error returns null and builds no frame.
            return bData;
        }
        try {
            byte[]bJSON = _jsonObject.toString().getBytes("utf-8");
            int nLen = bJSON.length;
            // The frame is a 32-byte header followed by the UTF-8 JSON. The JSON length goes at
            // offsets 4 and 16, the sequence id at 8, and the raw session bytes at 24 to 27, so a
            // 100-byte body gives a 132-byte frame.
            bData = new byte[32 + nLen];
            bData[0] = (byte) 0xF6;
            ExtByte.DWORD(bData, 4, nLen);
            ExtByte.DWORD(bData, 8, m_nSequenceID);
            ExtByte.DWORD(bData, 16, nLen);
            System.arraycopy(m_session, 0, bData, 24, 4);
            System.arraycopy(bJSON, 0, bData, 32, nLen);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bData;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }

}

/*
 * Builds a binary request frame for the "System.listMethod" call: a 32-byte header followed by a
 * UTF-8 JSON body holding the method name, a null params value, the sequence id and the session.
 * The session is the first four bytes of the constructor's array. They are read little-endian for
 * the JSON and copied raw into the header, so both carry the same value.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class ListMethodRequest implements IPDU {
    public int m_nSequenceID;
    public byte[] m_session;
    public String mMethodName = "System.listMethod";

    public ListMethodRequest(int nSequenceID, byte[] session) {
        super();
        m_nSequenceID = nSequenceID;
        m_session = session;
    }

    @Override
    public boolean Deserialize(byte[] serialize) {
        // Ignores its input and returns false.
        return false;
    }

    @Override
    public byte[] Serialize() {
        byte[] pHead = null;
        JSONObject jsonReq;
        try {
            // m_session must hold at least four bytes, or reading the int at offset 0 throws.
            ByteBuffer byteBuffer = ByteBuffer.wrap(m_session);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int session = byteBuffer.getInt(0);
            jsonReq = new JSONObject();
            jsonReq.put("method", mMethodName);
            jsonReq.put("params", JSONObject.NULL);
            jsonReq.put("id", m_nSequenceID);
            jsonReq.put("session", session);
        } catch (JSONException e) {
            e.printStackTrace();
            return pHead;
        }
        try {
            byte[] pData = jsonReq.toString().getBytes("utf-8");
            // Example: an 80-byte body gives a 112-byte frame; header bytes not set below stay
            // zero.
            pHead = new byte[32 + pData.length];
            pHead[0] = (byte) 0xF6;
            // Body length goes little-endian into offsets 4 and 16, so 80 becomes 50 00 00 00.
            ExtByte.DWORD(pHead, 4, pData.length);
            ExtByte.DWORD(pHead, 8, m_nSequenceID);
            ExtByte.DWORD(pHead, 16, pData.length);
            System.arraycopy(m_session, 0, pHead, 24, 4);
            System.arraycopy(pData, 0, pHead, 32, pData.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return pHead;

    }

}

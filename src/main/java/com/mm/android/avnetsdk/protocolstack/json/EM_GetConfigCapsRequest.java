/*
 * Builds the binary frame for an "encode.getConfigCaps" call that carries an encode configuration.
 * EncodeManagerParser.encodeToJSONArray turns the config list into JSON, which is wrapped with
 * method, id and session and placed after a 32-byte header laid out as in the setConfig request.
 * Deserialize parses nothing and returns false.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONObject;

public class EM_GetConfigCapsRequest implements IPDU {

    public int mChannelID = -1;
    public String mStreamType = "Main";
    public List<Encode> mConfig = null;
    /**
     * encodeToJSONArray uses this count: with exactly one Encode and more than one channel, the
     * config is sent as a single object instead of an array.
     */
    public int mChannelCount = 0;
    public int m_nSequenceID;
    public byte[] m_session;

    public EM_GetConfigCapsRequest() {

    }

    public EM_GetConfigCapsRequest(int nSequenceID, byte[] session, int nChannelID, String strStreamType, List<Encode> config, int nChannelCount) {
        m_nSequenceID = nSequenceID;
        m_session = session;
        mChannelID = nChannelID;
        mStreamType = strStreamType;
        mConfig = config;
        mChannelCount = nChannelCount;
    }

    @Override
    public byte[] Serialize() {
        byte[]dataRet = null;
        try {
            Object encodes = EncodeManagerParser.encodeToJSONArray(mConfig, mChannelCount);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("config", encodes);
            // "channel" and "stream" are sent together only when a channel is set; with -1 neither
            // is sent.
            if (mChannelID != -1) {
                jsonParams.put("channel", mChannelID);
                jsonParams.put("stream", mStreamType);
            }

            //byte[]数组转int
            ByteBuffer byteBuffer = ByteBuffer.wrap(m_session);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // This is a little-endian read of the first four session bytes, e.g. 01 00 00 00 gives
            // 1.
            int nSession = byteBuffer.getInt(0);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "encode.getConfigCaps");
            jsonObject.put("params", jsonParams);
            jsonObject.put("id", m_nSequenceID);
            jsonObject.put("session", nSession);

            byte[]bjSON = jsonObject.toString().getBytes("utf-8");
            int nLen = bjSON.length;

            dataRet = new byte[32 + nLen];
            dataRet[0] = (byte) 0xF6;
            ExtByte.DWORD(dataRet, 4, nLen);
            ExtByte.DWORD(dataRet, 8, m_nSequenceID);
            ExtByte.DWORD(dataRet, 16, nLen);
            System.arraycopy(m_session, 0, dataRet, 24, 4);
            System.arraycopy(bjSON, 0, dataRet, 32, nLen);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataRet;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}

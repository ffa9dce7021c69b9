/*
 * Parses a reply carrying encode configuration into a list of Encode objects. Deserialize takes
 * the return code from byte 12 and, only when it is zero, reads the UTF-8 JSON after the 32-byte
 * header, whose params.table may be one object or an array of them. Each table object goes through
 * JSONObjectToEncode, which fills up to three main, extra and snap stream slots, each through
 * parseEncodeOption. Serialize builds nothing and returns null.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnetsdk.protocolstack.entity.config.EncodeOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CM_GetConfigEncodeResponse implements IPDU {

    public int mRetCode = 0;
    /**
     * Each Deserialize call appends to this list and nothing here clears it, so parsing twice
     * accumulates entries. A parse that fails partway keeps the entries added before the failure.
     */
    public List<Encode> mEncodeList = new ArrayList<>();

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        boolean bRet = true;
        // A nonzero code skips parsing and still returns true, so callers must check mRetCode and
        // not just the result. The code is a signed byte, so bytes from 0x80 up read as negative.
        mRetCode = bData[12];
        if (mRetCode == 0) {
            int nOffset = 32;
            int nLen = bData.length - nOffset;
            try {
                String strJSON=new String(bData, nOffset, nLen, "utf-8");
                JSONObject jsonObject=new JSONObject(strJSON);

                JSONObject jsonParams = jsonObject.getJSONObject("params");

                // table is either a single JSONObject or a JSONArray
                Object jsonTable = jsonParams.get("table");

                // A table that is neither an object nor an array leaves the list unchanged and
                // still returns true.
                if (jsonTable instanceof JSONObject) {
                    JSONObject jsonEncode = (JSONObject) jsonTable;
                    Encode encode = JSONObjectToEncode(jsonEncode);
                    mEncodeList.add(encode);
                } else if (jsonTable instanceof JSONArray) {
                    JSONArray tableList = (JSONArray) jsonTable;

                    int nLen1 = tableList.length();
                    for (int i = 0; i < nLen1; i++) {
                        JSONObject jsonEncode = tableList.getJSONObject(i);
                        Encode encode = JSONObjectToEncode(jsonEncode);
                        mEncodeList.add(encode);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRetCode = 1;
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Each of the three format arrays must exist, or getJSONArray throws and the whole parse
     * fails. Entries past the third are ignored, and slots past an array's length stay as Encode
     * built them; for example, a two-entry MainFormat fills slots 0 and 1 and breaks at 2.
     */
    private Encode JSONObjectToEncode(JSONObject jsonEncode) throws JSONException {
        Encode encode = new Encode();

        for(int i = 0; i<3; i++) {
            int nLen = jsonEncode.getJSONArray("MainFormat").length();
            if(i>nLen-1){
                break;
            }
            encode.mainFormat[i] = new EncodeOption();
            JSONObject jsonMain = jsonEncode.getJSONArray("MainFormat").getJSONObject(i);
            parseEncodeOption(encode.mainFormat[i], jsonMain);
        }

        for(int i = 0; i<3; i++) {
            int nLen = jsonEncode.getJSONArray("ExtraFormat").length();
            if(i>nLen-1){
                break;
            }
            encode.extraFormat[i] = new EncodeOption();
            JSONObject jsonExtra1 = jsonEncode.getJSONArray("ExtraFormat").getJSONObject(i);
            parseEncodeOption(encode.extraFormat[i], jsonExtra1);
        }

        for(int i = 0; i<3; i++) {
            JSONObject jsonSnap1;
            int nLen = jsonEncode.getJSONArray("SnapFormat").length();
            if(i>nLen-1){
                break;
            }
            // A snap entry that is not an object is skipped and its slot left unset, whereas a bad
            // main or extra entry aborts the parse.
            try {
                jsonSnap1 = jsonEncode.getJSONArray("SnapFormat").getJSONObject(i);
                encode.snapFormat[i] = new EncodeOption();
            }catch (JSONException e){
                continue;
            }
            parseEncodeOption(encode.snapFormat[i], jsonSnap1);

        }

        return encode;
    }

    /**
     * Missing keys fall back to the opt defaults of false, 0 or an empty string, except
     * CustomResolutionName and Profile, which become null. A missing Audio or Video object leaves
     * those fields untouched.
     */
    private void parseEncodeOption(EncodeOption encodeOption, JSONObject jsonEncode) throws JSONException{
        encodeOption.AudioEnable = jsonEncode.optBoolean("AudioEnable");
        encodeOption.VideoEnable = jsonEncode.optBoolean("VideoEnable");

        JSONObject jsonAudio = jsonEncode.optJSONObject("Audio");
        if (jsonAudio != null) {
            encodeOption.AudioBitRate = jsonAudio.optInt("Bitrate");
            encodeOption.AudioCompression = jsonAudio.optString("Compression");
            encodeOption.AudioFrequency = jsonAudio.optInt("Frequency");
            encodeOption.AudioDepth = jsonAudio.optInt("Depth");
            encodeOption.AudioPacketPeriod = jsonAudio.optInt("PacketPeriod", 0);
            encodeOption.AudioMode = jsonAudio.optInt("Mode", 0);
            encodeOption.AudioPack = jsonAudio.optString("Pack");
        }

        JSONObject jsonVideo = jsonEncode.optJSONObject("Video");
        if (jsonVideo != null) {
            encodeOption.VideoCompression = jsonVideo.optString("Compression");
            encodeOption.VideoWidth = jsonVideo.optInt("Width");
            encodeOption.VideoHeight = jsonVideo.optInt("Height");
            encodeOption.VideoCustomResolutionName = jsonVideo.optString("CustomResolutionName", null);
            encodeOption.VideoBitRateControl = jsonVideo.optString("BitRateControl");
            encodeOption.VideoBitRate = jsonVideo.optInt("BitRate");
            encodeOption.VideoSize = jsonVideo.optInt("Size", 0);
            encodeOption.VideoFPS = jsonVideo.optInt("FPS");
            encodeOption.VideoGOP = jsonVideo.optInt("GOP");
            encodeOption.VideoQualityRange = jsonVideo.optInt("QualityRange", 0);
            encodeOption.VideoQuality = jsonVideo.optInt("Quality");
            encodeOption.VideoPack = jsonVideo.optString("Pack");
            encodeOption.VideoProfile = jsonVideo.optString("Profile", null);
        }
    }
}

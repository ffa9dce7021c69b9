// Stands in for the vendor's native network SDK entry point: it hands each call on to the app's own com.mm.android.avnetsdk.
package com.company.NetSDK;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.config.CNewConfig;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnewnetsdk.entity.encodeconfig.ResolutionTransform;
import com.mm.android.avnewnetsdk.entity.encodeconfig.VideoStandar;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Login IDs are this class's own numbers for the avnetsdk handles. Configs travel as the device's
 * JSON tables: GetNewDevConfig writes a table's text into the caller's buffer, ParseData turns it
 * into a struct, PacketData turns a struct back into text and SetNewDevConfig sends it. The DSP
 * encode caps (CFG_CMD_HDVR_DSP) are the device's encode caps (encode.getConfigCaps).
 */
public class INetSDK {
    /** Index of an encode mode name is its emCompression and its bit in dwEncodeModeMask. */
    private static final String[] VIDEO_COMPRESSION = {"MPEG4", "MS-MPEG4", "MPEG2", "MPEG1", "H.263", "MJPG", "FCC-MPEG4", "H.264"};
    private static final String[] AUDIO_COMPRESSION = {"G.711A", "PCM", "G.711Mu", "AMR", "AAC"};
    private static final String[] BIT_RATE_CONTROL = {"CBR", "VBR"};
    private static final String[] PROFILE = {"", "Baseline", "Main", "Extended", "High"};

    private static CB_fDisConnect mDisConnect;
    private static CB_fHaveReConnect mReConnect;
    private static CB_fSubDisConnect mSubDisConnect;
    private static final Map<Long, Login> mLogins = new HashMap<Long, Login>();
    private static long mLastLoginID = 0;
    private static final ThreadLocal<AV_Login_ErrorCode> mLoginError = new ThreadLocal<AV_Login_ErrorCode>();

    private static class Login {
        AV_HANDLE handle;
        AV_OUT_Login info;
    }

    /**
     * cbDisConnect hears of every dropped login. The app's SDK is left for the app to start (its
     * start-up reads the OEM config only while the SDK is not yet started).
     */
    public static boolean Init(CB_fDisConnect cbDisConnect) {
        mDisConnect = cbDisConnect;
        return true;
    }

    /**
     * Kept for the caller's sake: the app's SDK never reconnects, so it is not called.
     */
    public static void SetAutoReconnect(CB_fHaveReConnect cbReConnect) {
        mReConnect = cbReConnect;
    }

    /**
     * Kept for the caller's sake: no sub-connection is opened through this class, so it is not
     * called.
     */
    public static void SetSubconnCallBack(CB_fSubDisConnect cbSubDisConnect) {
        mSubDisConnect = cbSubDisConnect;
    }

    /**
     * Logs in directly to the address (DDNS and P2P are resolved by the caller). Returns 0 on
     * failure; GetLoginError then tells why. nSpecCap and pCapParam are not used.
     */
    public static long LoginEx(String pchDVRIP, int wDVRPort, String pchUserName, String pchPassword, int nSpecCap, Object pCapParam, NET_DEVICEINFO lpDeviceInfo, Integer error) {
        if (!AVNetSDK.AV_SDKInit()) {
            AVNetSDK.AV_Startup(INetSDK.class.getPackage().getName());
        }
        AV_IN_Login in = new AV_IN_Login();
        in.deviceType = 3;
        in.strDevIP = pchDVRIP;
        in.nDevPort = wDVRPort;
        in.strUsername = pchUserName;
        in.strPassword = pchPassword;
        in.connStatusListener = new ConnectStatusListener() {
            @Override
            public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int devPort, Object refUserParam) {
                long lLoginID = findLoginID(hLoginID);
                if (!bOnline && lLoginID != 0 && mDisConnect != null) {
                    mDisConnect.invoke(lLoginID, strDevIp, devPort);
                }
                return 0;
            }
        };
        AV_OUT_Login out = new AV_OUT_Login();
        AV_HANDLE handle = AVNetSDK.AV_Login(in, out);
        if (handle == null) {
            mLoginError.set(out.emErrorCode != null ? out.emErrorCode : AV_Login_ErrorCode.AV_Login_Error);
            return 0;
        }
        Login login = new Login();
        login.handle = handle;
        login.info = out;
        synchronized (mLogins) {
            mLogins.put(++mLastLoginID, login);
            return mLastLoginID;
        }
    }

    /**
     * Why the last failed LoginEx on this thread failed.
     */
    public static AV_Login_ErrorCode GetLoginError() {
        return mLoginError.get();
    }

    public static boolean Logout(long lLoginID) {
        Login login;
        synchronized (mLogins) {
            login = mLogins.remove(lLoginID);
        }
        if (login == null) {
            return false;
        }
        AVNetSDK.AV_Logout(login.handle);
        return true;
    }

    /**
     * Only command 1, the system attributes, into an SDKDEV_SYSTEM_ATTR_CFG: the device type and
     * video standard the device reported at login.
     */
    public static boolean GetDevConfig(long lLoginID, int dwCommand, int lChannel, Object lpOutBuffer, Integer error, int waittime) {
        Login login = findLogin(lLoginID);
        if (login == null || dwCommand != 1 || !(lpOutBuffer instanceof SDKDEV_SYSTEM_ATTR_CFG)) {
            return false;
        }
        SDKDEV_SYSTEM_ATTR_CFG attr = (SDKDEV_SYSTEM_ATTR_CFG) lpOutBuffer;
        attr.szDevType = toFixedBytes(login.info.strDeviceType, attr.szDevType.length);
        attr.byVideoStandard = login.info.nVideoStandard;
        return true;
    }

    /**
     * Fetches the device's table for strCommand on channel lChannel (for CFG_CMD_HDVR_DSP its
     * encode caps) and writes its JSON text, NUL-terminated, into szOutBuffer. False if the device
     * refuses or the text does not fit.
     */
    public static boolean GetNewDevConfig(long lLoginID, String strCommand, int lChannel, char[] szOutBuffer, int dwOutBufferSize, Integer error, int waittime) {
        Object table = FinalVar.CFG_CMD_HDVR_DSP.equals(strCommand) ? getEncodeCaps(lLoginID, lChannel) : getTable(lLoginID, strCommand, lChannel);
        return table != null && toBuffer(table.toString(), szOutBuffer, dwOutBufferSize);
    }

    /**
     * Sends the JSON text in szInBuffer (up to its NUL) as the device's table for strCommand.
     */
    public static boolean SetNewDevConfig(long lLoginID, String strCommand, int lChannel, char[] szInBuffer, long dwInBufferSize, Integer error, Integer restart, int waittime) {
        Login login = findLogin(lLoginID);
        Object table = parseText(szInBuffer);
        if (login == null || table == null) {
            return false;
        }
        AV_IN_NewConfig in = new AV_IN_NewConfig();
        in.strCfgName = strCommand;
        in.nChannelID = lChannel;
        in.setBuffer = table;
        return CManager.instance().getConfigMdl().AV_SetNewDeviceConfig(login.handle, in, new AV_OUT_NewConfig());
    }

    /**
     * Fills lpOutBuffer from the JSON text in szInBuffer: an Encode table into CFG_ENCODE_INFO, a
     * ChannelTitle table into AV_CFG_ChannelName, the encode caps into CFG_DSPENCODECAP_INFO (the
     * main stream's modes and sizes; every main size allows the extra stream's sizes). An array is
     * read as its first table.
     */
    public static boolean ParseData(String szCommand, char[] szInBuffer, Object lpOutBuffer, Object reserved) {
        Object table = parseText(szInBuffer);
        if (table instanceof JSONArray) {
            table = ((JSONArray) table).optJSONObject(0);
        }
        if (!(table instanceof JSONObject)) {
            return false;
        }
        JSONObject json = (JSONObject) table;
        try {
            if (FinalVar.CFG_CMD_ENCODE.equals(szCommand) && lpOutBuffer instanceof CFG_ENCODE_INFO) {
                CFG_ENCODE_INFO encode = (CFG_ENCODE_INFO) lpOutBuffer;
                parseStreams(json.getJSONArray("MainFormat"), encode.stuMainStream);
                parseStreams(json.getJSONArray("ExtraFormat"), encode.stuExtraStream);
                parseStreams(json.getJSONArray("SnapFormat"), encode.stuSnapFormat);
                return true;
            } else if (FinalVar.CFG_CMD_CHANNELTITLE.equals(szCommand) && lpOutBuffer instanceof AV_CFG_ChannelName) {
                ((AV_CFG_ChannelName) lpOutBuffer).szName = toFixedBytes(json.getString("Name"), 64);
                return true;
            } else if (FinalVar.CFG_CMD_HDVR_DSP.equals(szCommand) && lpOutBuffer instanceof CFG_DSPENCODECAP_INFO) {
                CFG_DSPENCODECAP_INFO caps = (CFG_DSPENCODECAP_INFO) lpOutBuffer;
                JSONObject main = json.getJSONArray("MainFormat").getJSONObject(0);
                JSONObject extra = json.getJSONArray("ExtraFormat").getJSONObject(0);
                JSONArray modes = main.getJSONArray("VideoCompressionTypes");
                for (int i = 0; i < modes.length(); i++) {
                    int mode = indexOf(VIDEO_COMPRESSION, modes.getString(i));
                    caps.dwEncodeModeMask |= mode < 0 ? 0 : 1 << mode;
                }
                caps.dwImageSizeMask = sizeMask(main.getJSONArray("VideoResolutionTypes"));
                int extraMask = sizeMask(extra.getJSONArray("VideoResolutionTypes"));
                for (int i = 0; i < 32; i++) {
                    if ((caps.dwImageSizeMask & (1 << i)) != 0) {
                        caps.dwImageSizeMask_Assi[i] = extraMask;
                    }
                }
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes lpInBuffer as the JSON text of its device table into szOutBuffer: CFG_ENCODE_INFO as
     * an Encode table (only the streams and values whose ab* flag is set), AV_CFG_ChannelName as
     * a ChannelTitle table.
     */
    public static boolean PacketData(String szCommand, Object lpInBuffer, char[] szOutBuffer, int dwOutBufferSize) {
        JSONObject json = new JSONObject();
        try {
            if (FinalVar.CFG_CMD_ENCODE.equals(szCommand) && lpInBuffer instanceof CFG_ENCODE_INFO) {
                CFG_ENCODE_INFO encode = (CFG_ENCODE_INFO) lpInBuffer;
                json.put("MainFormat", packetStreams(encode.stuMainStream));
                json.put("ExtraFormat", packetStreams(encode.stuExtraStream));
                json.put("SnapFormat", packetStreams(encode.stuSnapFormat));
            } else if (FinalVar.CFG_CMD_CHANNELTITLE.equals(szCommand) && lpInBuffer instanceof AV_CFG_ChannelName) {
                json.put("Name", fromFixedBytes(((AV_CFG_ChannelName) lpInBuffer).szName));
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return toBuffer(json.toString(), szOutBuffer, dwOutBufferSize);
    }

    /**
     * Type 26, the function-enable list: slot 30 (DSP caps read as a config) is set for devices
     * that speak the JSON config protocol (version 6 and later).
     */
    public static boolean QuerySystemInfo(long lLoginID, int nSystemType, Object pSysInfoBuffer, int waittime) {
        Login login = findLogin(lLoginID);
        if (login == null || nSystemType != 26 || !(pSysInfoBuffer instanceof SDK_DEV_ENABLE_INFO)) {
            return false;
        }
        ((SDK_DEV_ENABLE_INFO) pSysInfoBuffer).IsFucEnable[30] = login.info.nProtocolVersion >= 6 ? 1 : 0;
        return true;
    }

    /**
     * Type 17, the DSP encode caps of channel 0, into an SDKDEV_DSP_ENCODECAP.
     */
    public static boolean QueryDevState(long lLoginID, int nType, Object pBuf, int waittime) {
        if (nType != 17 || !(pBuf instanceof SDKDEV_DSP_ENCODECAP)) {
            return false;
        }
        Object table = getEncodeCaps(lLoginID, 0);
        CFG_DSPENCODECAP_INFO caps = new CFG_DSPENCODECAP_INFO();
        char[] text = table == null ? null : (table.toString() + '\0').toCharArray();
        if (text == null || !ParseData(FinalVar.CFG_CMD_HDVR_DSP, text, caps, null)) {
            return false;
        }
        SDKDEV_DSP_ENCODECAP state = (SDKDEV_DSP_ENCODECAP) pBuf;
        state.dwEncodeModeMask = caps.dwEncodeModeMask;
        state.dwImageSizeMask = caps.dwImageSizeMask;
        state.dwImageSizeMask_Assi = caps.dwImageSizeMask_Assi;
        return true;
    }

    private static Login findLogin(long lLoginID) {
        synchronized (mLogins) {
            return mLogins.get(lLoginID);
        }
    }

    private static long findLoginID(AV_HANDLE handle) {
        synchronized (mLogins) {
            for (Map.Entry<Long, Login> entry : mLogins.entrySet()) {
                if (entry.getValue().handle == handle) {
                    return entry.getKey();
                }
            }
        }
        return 0;
    }

    /**
     * The device's table (JSONObject or JSONArray) for name and channel, or null.
     */
    private static Object getTable(long lLoginID, String name, int channel) {
        Login login = findLogin(lLoginID);
        if (login == null) {
            return null;
        }
        AV_IN_NewConfig in = new AV_IN_NewConfig();
        in.strMethod = "configManager.getConfig";
        in.strCfgName = name;
        in.nChannelID = channel;
        AV_OUT_NewConfig out = new AV_OUT_NewConfig();
        if (!CManager.instance().getConfigMdl().AV_GetNewDeviceConfig(login.handle, in, out)) {
            return null;
        }
        return out.value;
    }

    /**
     * The device's encode caps of a channel's main stream, or null.
     */
    private static Object getEncodeCaps(long lLoginID, int channel) {
        Login login = findLogin(lLoginID);
        if (login == null) {
            return null;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("channel", channel);
            params.put("stream", "Main");
        } catch (JSONException e) {
            return null;
        }
        JSONObject reply = CNewConfig.request((CDevice) login.handle, "encode.getConfigCaps", params);
        return reply == null ? null : reply.opt("caps");
    }

    private static void parseStreams(JSONArray formats, CFG_VIDEOENC_OPT[] streams) throws JSONException {
        for (int i = 0; i < streams.length && i < formats.length(); i++) {
            JSONObject format = formats.getJSONObject(i);
            CFG_VIDEOENC_OPT stream = streams[i];
            stream.abVideoEnable = format.has("VideoEnable");
            stream.bVideoEnable = format.optBoolean("VideoEnable");
            stream.abAudioEnable = format.has("AudioEnable");
            stream.bAudioEnable = format.optBoolean("AudioEnable");
            JSONObject video = format.optJSONObject("Video");
            if (video != null) {
                CFG_VIDEO_FORMAT v = stream.stuVideoFormat;
                v.abCompression = video.has("Compression");
                v.emCompression = Math.max(0, indexOf(VIDEO_COMPRESSION, video.optString("Compression")));
                v.abWidth = video.has("Width");
                v.nWidth = video.optInt("Width");
                v.abHeight = video.has("Height");
                v.nHeight = video.optInt("Height");
                v.abBitRateControl = video.has("BitRateControl");
                v.emBitRateControl = Math.max(0, indexOf(BIT_RATE_CONTROL, video.optString("BitRateControl")));
                v.abBitRate = video.has("BitRate");
                v.nBitRate = video.optInt("BitRate");
                v.abFrameRate = video.has("FPS");
                v.nFrameRate = (float) video.optDouble("FPS", 0);
                v.abIFrameInterval = video.has("GOP");
                v.nIFrameInterval = video.optInt("GOP");
                v.abImageQuality = video.has("Quality");
                v.emImageQuality = video.optInt("Quality");
                v.abProfile = video.has("Profile");
                v.emProfile = Math.max(0, indexOf(PROFILE, video.optString("Profile")));
            }
            JSONObject audio = format.optJSONObject("Audio");
            stream.abAudioFormat = audio != null;
            if (audio != null) {
                CFG_AUDIO_ENCODE_FORMAT a = stream.stuAudioFormat;
                a.abCompression = audio.has("Compression");
                a.emCompression = Math.max(0, indexOf(AUDIO_COMPRESSION, audio.optString("Compression")));
                a.abDepth = audio.has("Depth");
                a.nDepth = audio.optInt("Depth");
                a.abFrequency = audio.has("Frequency");
                a.nFrequency = audio.optInt("Frequency");
                a.abMode = audio.has("Mode");
                a.nMode = audio.optInt("Mode");
                a.abPacketPeriod = audio.has("PacketPeriod");
                a.nPacketPeriod = audio.optInt("PacketPeriod");
            }
        }
    }

    private static JSONArray packetStreams(CFG_VIDEOENC_OPT[] streams) throws JSONException {
        JSONArray formats = new JSONArray();
        for (CFG_VIDEOENC_OPT stream : streams) {
            CFG_VIDEO_FORMAT v = stream.stuVideoFormat;
            if (!stream.abVideoEnable && !v.abCompression) {
                continue;
            }
            JSONObject format = new JSONObject();
            if (stream.abVideoEnable) {
                format.put("VideoEnable", stream.bVideoEnable);
            }
            if (stream.abAudioEnable) {
                format.put("AudioEnable", stream.bAudioEnable);
            }
            JSONObject video = new JSONObject();
            if (v.abCompression) {
                video.put("Compression", VIDEO_COMPRESSION[v.emCompression]);
            }
            if (v.abWidth) {
                video.put("Width", v.nWidth);
            }
            if (v.abHeight) {
                video.put("Height", v.nHeight);
            }
            if (v.abBitRateControl) {
                video.put("BitRateControl", BIT_RATE_CONTROL[v.emBitRateControl]);
            }
            if (v.abBitRate) {
                video.put("BitRate", v.nBitRate);
            }
            if (v.abFrameRate) {
                video.put("FPS", (int) v.nFrameRate);
            }
            if (v.abIFrameInterval) {
                video.put("GOP", v.nIFrameInterval);
            }
            if (v.abImageQuality) {
                video.put("Quality", v.emImageQuality);
            }
            if (v.abProfile) {
                video.put("Profile", PROFILE[v.emProfile]);
            }
            format.put("Video", video);
            if (stream.abAudioFormat) {
                CFG_AUDIO_ENCODE_FORMAT a = stream.stuAudioFormat;
                JSONObject audio = new JSONObject();
                if (a.abCompression) {
                    audio.put("Compression", AUDIO_COMPRESSION[a.emCompression]);
                }
                if (a.abDepth) {
                    audio.put("Depth", a.nDepth);
                }
                if (a.abFrequency) {
                    audio.put("Frequency", a.nFrequency);
                }
                if (a.abMode) {
                    audio.put("Mode", a.nMode);
                }
                if (a.abPacketPeriod) {
                    audio.put("PacketPeriod", a.nPacketPeriod);
                }
                format.put("Audio", audio);
            }
            formats.put(format);
        }
        return formats;
    }

    /**
     * Bit i set for each resolution name whose image-size id is i; unknown names are skipped.
     */
    private static int sizeMask(JSONArray names) throws JSONException {
        int mask = 0;
        for (int i = 0; i < names.length(); i++) {
            int[] wh = ResolutionTransform.GetWidthHeight(names.getString(i), VideoStandar.PAL);
            if (wh[0] != 0) {
                mask |= 1 << ResolutionTransform.getImageSize(wh[0], wh[1]);
            }
        }
        return mask;
    }

    /**
     * -1 for an unknown name.
     */
    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The JSON value in buffer up to its first NUL, or null if it is not JSON.
     */
    private static Object parseText(char[] buffer) {
        if (buffer == null) {
            return null;
        }
        int len = 0;
        while (len < buffer.length && buffer[len] != 0) {
            len++;
        }
        try {
            return new JSONTokener(new String(buffer, 0, len)).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean toBuffer(String text, char[] buffer, int size) {
        if (buffer == null || text.length() + 1 > Math.min(size, buffer.length)) {
            return false;
        }
        text.getChars(0, text.length(), buffer, 0);
        buffer[text.length()] = 0;
        return true;
    }

    /**
     * text as UTF-8, cut to size bytes and NUL-padded.
     */
    private static byte[] toFixedBytes(String text, int size) {
        byte[] fixed = new byte[size];
        if (text != null) {
            try {
                byte[] bytes = text.getBytes("UTF-8");
                System.arraycopy(bytes, 0, fixed, 0, Math.min(bytes.length, size));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return fixed;
    }

    private static String fromFixedBytes(byte[] bytes) {
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        try {
            return new String(bytes, 0, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}

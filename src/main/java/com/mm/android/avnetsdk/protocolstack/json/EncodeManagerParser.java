/*
 * Converts encode settings between the byte-coded ClassEncodeOption struct, the Encode model with
 * main, extra and snap stream slots, and JSON. binaryToEncode and encodeToBinary map numeric codes
 * to and from names through the three string tables and touch only slot 0 of the main and extra
 * streams. encodeToJSONArray and encodeToJSONObject build fresh JSON through insertEncodeOption,
 * whose keys match those CM_GetConfigEncodeResponse reads back. encodeToF5Json instead writes into
 * an existing table through parseEncodeF5. All methods are static, and the tables are only read.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnetsdk.protocolstack.entity.config.EncodeOption;
import com.mm.android.avnewnetsdk.entity.encodeconfig.ResolutionTransform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncodeManagerParser {

	/**
	 * A code is an index into this table: binaryToEncode reads the entry at that index, and
	 * encodeToBinary finds the index of a name.
	 */
	private static String[] AudioCompression = {
			"G.711A", "PCM",
			"G.711Mu", "AMR",
			"AAC"
	};

	/**
	 * Video codes are indexed the same way. Index 7, "H.264", is also what a negative code maps
	 * to.
	 */
	private static String[] VideoCompression = {
			"MPEG4", "MS-MPEG4",
			"MPEG2", "MPEG1",
			"H.263", "MJPG",
			"FCC-MPEG4", "H.264"
	};

	/**
	 * Profile codes are 1-based, so 1 gives "Baseline" and 4 gives "High", while 0 means no
	 * profile.
	 */
	private static String[] H264Profile = {
			"Baseline", "Main",
			"Extended", "High",
	};

	/**
	 * Produces one Encode per struct, in input order; an empty array gives an empty list.
	 */
	public static List<Encode> binaryToEncodeList(ClassEncodeOption[] classEncodeList, int nVideoStandard) {
		List<Encode> encodeList = new ArrayList<>();
		int nLen = classEncodeList.length;
		for(int i=0; i<nLen; i++) {
			Encode encode = binaryToEncode(classEncodeList[i], nVideoStandard);
			encodeList.add(encode);
		}
		return encodeList;
	}

	public static Encode binaryToEncode(ClassEncodeOption classEncodeOption, int nVideoStandard) {
		Encode encode = new Encode();

		//主码流
		encode.mainFormat[0] = new EncodeOption();
		encode.mainFormat[0].AudioEnable = classEncodeOption.mainAudioEnable == 1 ? true : false;
		encode.mainFormat[0].VideoEnable = classEncodeOption.mainVideoEnable == 1 ? true : false;

		// Codes past the table clamp to its last entry, e.g. audio code 9 gives "AAC", and a
		// negative code gives "G.711A".
		if (classEncodeOption.mainAudioCompression >= 0) {
			encode.mainFormat[0].AudioCompression = AudioCompression[classEncodeOption.mainAudioCompression
					>= AudioCompression.length ? AudioCompression.length - 1 : classEncodeOption.mainAudioCompression];
		} else {
			encode.mainFormat[0].AudioCompression = AudioCompression[0];
		}

		if (classEncodeOption.mainEncodeMode >= 0) {
			encode.mainFormat[0].VideoCompression = VideoCompression[classEncodeOption.mainEncodeMode
					>= VideoCompression.length ? VideoCompression.length - 1 : classEncodeOption.mainEncodeMode];
		} else {
			encode.mainFormat[0].VideoCompression = VideoCompression[7];
		}

		// The size code and the video standard go to ResolutionTransform, which returns width then
		// height.
		int[] s = ResolutionTransform.GetWidthHeight(classEncodeOption.mainImageSize, nVideoStandard);
		encode.mainFormat[0].VideoWidth = s[0];
		encode.mainFormat[0].VideoHeight = s[1];
		// 0 means "CBR" and any other value means "VBR".
		encode.mainFormat[0].VideoBitRateControl = classEncodeOption.mainBitRateControl == 0
				? "CBR" : "VBR";
		encode.mainFormat[0].VideoBitRate = classEncodeOption.mainusBitRate;
		encode.mainFormat[0].VideoFPS = classEncodeOption.mainFrames;
		//暂不支持IFrameInterval
		if (classEncodeOption.mainIFrameInterval != 0xFF) {
			// Any interval other than 0xFF yields a GOP of twice the frame rate, e.g. 25 fps gives
			// 50; an interval of 0xFF is kept as the GOP itself.
			encode.mainFormat[0].VideoGOP = classEncodeOption.mainFrames * 2;
		} else {
			encode.mainFormat[0].VideoGOP = classEncodeOption.mainIFrameInterval;
		}
		encode.mainFormat[0].VideoQuality = classEncodeOption.mainImgQlty;
		// Profile codes 1 to 4 pick a name; any other code leaves VideoProfile as Encode built it.
		if (classEncodeOption.mainProfile >= 1 && classEncodeOption.mainProfile < H264Profile.length+1) {
			encode.mainFormat[0].VideoProfile = H264Profile[classEncodeOption.mainProfile - 1];
		}

		//辅码流
		encode.extraFormat[0] = new EncodeOption();
		encode.extraFormat[0].AudioEnable = classEncodeOption.AudioEnable == 1 ? true : false;
		encode.extraFormat[0].VideoEnable = classEncodeOption.VideoEnable == 1 ? true : false;

		// Only a positive code is looked up here, but code 0 and negative codes both give
		// "G.711A", the same result as on the main stream.
		if (classEncodeOption.AudioCompression > 0) {
			encode.extraFormat[0].AudioCompression = AudioCompression[classEncodeOption.AudioCompression
					>= AudioCompression.length ? AudioCompression.length - 1 : classEncodeOption.AudioCompression];
		} else {
			encode.extraFormat[0].AudioCompression = AudioCompression[0];
		}

		// As on the main stream, code 0 gives "MPEG4" and a negative code gives "H.264".
		if (classEncodeOption.EncodeMode >= 0) {
			encode.extraFormat[0].VideoCompression = VideoCompression[classEncodeOption.EncodeMode
					>= VideoCompression.length ? VideoCompression.length - 1 : classEncodeOption.EncodeMode];
		} else {
			encode.extraFormat[0].VideoCompression = VideoCompression[7];
		}

		int[] arS = ResolutionTransform.GetWidthHeight(classEncodeOption.ImageSize, nVideoStandard);
		encode.extraFormat[0].VideoWidth = arS[0];
		encode.extraFormat[0].VideoHeight = arS[1];
		encode.extraFormat[0].VideoBitRateControl = classEncodeOption.BitRateControl == 0
				? "CBR" : "VBR";
		encode.extraFormat[0].VideoBitRate = classEncodeOption.usBitRate;
		encode.extraFormat[0].VideoFPS = classEncodeOption.Frames;
		//暂不支持IFrameInterval
		if (classEncodeOption.IFrameInterval != 0xFF) {
			// The GOP rule is the same as on the main stream.
			encode.extraFormat[0].VideoGOP = classEncodeOption.Frames * 2;
		} else {
			encode.extraFormat[0].VideoGOP = classEncodeOption.IFrameInterval;
		}
		encode.extraFormat[0].VideoQuality = classEncodeOption.ImgQlty;
		if (classEncodeOption.Profile >= 1 && classEncodeOption.Profile < H264Profile.length+1) {
			encode.extraFormat[0].VideoProfile = H264Profile[classEncodeOption.Profile - 1];
		}

		return encode;
	}

	/**
	 * Only slot 0 of the extra and main streams is read, so both must be set. A name missing from
	 * a table leaves that code at the struct's default. Numeric values cast to byte keep only
	 * their low eight bits, e.g. 200 fps becomes -56.
	 */
	public static ClassEncodeOption encodeToBinary(Encode encode){
		ClassEncodeOption classEncodeOption = new ClassEncodeOption();

		//Audio
		for (int i = 0, len = AudioCompression.length; i < len; ++i) {
			if (AudioCompression[i].equals(encode.extraFormat[0].AudioCompression)) {
				classEncodeOption.AudioCompression = (byte) i;
				break;
			}
		}
		classEncodeOption.AudioEnable = (byte) (encode.extraFormat[0].AudioEnable?1:0);
		// Only the exact string "CBR" gives 0; null or any other string gives 1.
		classEncodeOption.BitRateControl = "CBR".equals(encode.extraFormat[0].VideoBitRateControl)?(byte)0:(byte)1;

		for (int i = 0, len = VideoCompression.length; i < len; ++i) {
			if (VideoCompression[i].equals(encode.extraFormat[0].VideoCompression)) {
				classEncodeOption.EncodeMode = (byte) i;
				break;
			}
		}

		classEncodeOption.Frames = (byte) encode.extraFormat[0].VideoFPS;
		// The GOP goes into IFrameInterval unchanged.
		classEncodeOption.IFrameInterval = encode.extraFormat[0].VideoGOP;
		classEncodeOption.ImageSize = (byte) ResolutionTransform.getImageSize(encode.extraFormat[0].VideoWidth, encode.extraFormat[0].VideoHeight);
		classEncodeOption.ImgQlty = (byte) encode.extraFormat[0].VideoQuality;
		// A null profile writes 0; a name not in the table leaves Profile at the struct's default.
		if (encode.extraFormat[0].VideoProfile != null) {
			for (int i = 0, len = H264Profile.length; i < len; ++i) {
				if (H264Profile[i].equals(encode.extraFormat[0].VideoProfile)) {
					classEncodeOption.Profile = (byte) (i + 1);
					break;
				}
			}

		} else {
			classEncodeOption.Profile = 0;
		}

		classEncodeOption.usBitRate = encode.extraFormat[0].VideoBitRate;
		classEncodeOption.VideoEnable = (byte) (encode.extraFormat[0].VideoEnable?1:0);
		// The audio flag goes in bit 1 and the video flag in bit 0, so both on gives 3, audio only
		// gives 2 and video only gives 1.
		classEncodeOption.AVEnable = (byte) (classEncodeOption.AudioEnable << 1 | classEncodeOption.VideoEnable);

		//Audio
		for (int i = 0, len = AudioCompression.length; i < len; ++i) {
			if (AudioCompression[i].equals(encode.mainFormat[0].AudioCompression)) {
				classEncodeOption.mainAudioCompression = (byte) i;
				break;
			}
		}
		classEncodeOption.mainAudioEnable = (byte) (encode.mainFormat[0].AudioEnable?1:0);
		classEncodeOption.mainBitRateControl = "CBR".equals(encode.mainFormat[0].VideoBitRateControl)?(byte)0:(byte)1;

		for (int i = 0, len = VideoCompression.length; i < len; ++i) {
			if (VideoCompression[i].equals(encode.mainFormat[0].VideoCompression)) {
				classEncodeOption.mainEncodeMode = (byte) i;
				break;
			}
		}

		classEncodeOption.mainFrames = (byte) encode.mainFormat[0].VideoFPS;
		classEncodeOption.mainIFrameInterval = encode.mainFormat[0].VideoGOP;
		classEncodeOption.mainImageSize = (byte) ResolutionTransform.getImageSize(encode.mainFormat[0].VideoWidth, encode.mainFormat[0].VideoHeight);
		classEncodeOption.mainImgQlty = (byte) encode.mainFormat[0].VideoQuality;
		if (encode.mainFormat[0].VideoProfile != null) {
			for (int i = 0, len = H264Profile.length; i < len; ++i) {
				if (H264Profile[i].equals(encode.mainFormat[0].VideoProfile)) {
					classEncodeOption.mainProfile = (byte) (i + 1);
					break;
				}
			}

		} else {
			classEncodeOption.mainProfile = 0;
		}

		classEncodeOption.mainusBitRate = encode.mainFormat[0].VideoBitRate;
		classEncodeOption.mainVideoEnable = (byte) (encode.mainFormat[0].VideoEnable?1:0);
		classEncodeOption.mainAVEnable = (byte) (classEncodeOption.mainAudioEnable << 1 | classEncodeOption.mainVideoEnable);
		return classEncodeOption;
	}

	/**
	 * Writes only index 0 of MainFormat, ExtraFormat and SnapFormat into table.Encode. Each of
	 * those arrays must already exist with a Video object holding an integer GOP, or a
	 * JSONException is thrown. The loop runs once because nLen is 1.
	 */
	public static void encodeToF5Json(Encode encode, JSONObject table) throws  JSONException {
		JSONObject jsonEncode = table.getJSONObject("Encode");

		int nLen = 1;
		for (int i = 0; i < nLen; i++) {

			EncodeOption encodeOption = encode.mainFormat[i];
			JSONObject jsonObject = jsonEncode.getJSONArray("MainFormat").getJSONObject(i);
			parseEncodeF5(encodeOption, jsonObject);

			EncodeOption encodeOption1 = encode.extraFormat[i];
			JSONObject jsonObject1 = jsonEncode.getJSONArray("ExtraFormat").getJSONObject(i);
			parseEncodeF5(encodeOption1, jsonObject1);


			if(i<3) {
				EncodeOption encodeOption2 = encode.snapFormat[i];
				JSONObject jsonObject2 = jsonEncode.getJSONArray("SnapFormat").getJSONObject(i);
				parseEncodeF5(encodeOption2, jsonObject2);
			}
		}
    }

	/**
	 * Flags are written as 1 or 0, not as booleans, and no audio fields are written. GOP becomes
	 * twice the FPS unless the table's existing GOP is 0xFF; the option's own GOP is not read.
	 */
	private static void parseEncodeF5(EncodeOption encodeOption, JSONObject jsonEncode) throws  JSONException {
		jsonEncode.put("AudioEn", encodeOption.AudioEnable ? 1 : 0);
		jsonEncode.put("VideoEn", encodeOption.VideoEnable ? 1 : 0);
		JSONObject jsonVideo = jsonEncode.getJSONObject("Video");
		jsonVideo.put("Compression", encodeOption.VideoCompression);
		jsonVideo.put("Width", encodeOption.VideoWidth);
		jsonVideo.put("Height", encodeOption.VideoHeight);
		jsonVideo.put("FPS", encodeOption.VideoFPS);
		jsonVideo.put("BitRateControl", encodeOption.VideoBitRateControl);
		jsonVideo.put("Quality", encodeOption.VideoQuality);
		jsonVideo.put("BitRate", encodeOption.VideoBitRate);
		if(jsonVideo.getInt("GOP") != 0xFF) {
			jsonVideo.put("GOP", encodeOption.VideoFPS * 2);
		}
	}

	/**
	 * With exactly one Encode and more than one channel, the result is a single object. Otherwise
	 * it is an array, even for one Encode when nChannelCount is 1 or less, and an empty list gives
	 * an empty array.
	 */
	public static Object encodeToJSONArray(List<Encode> encodeList, int nChannelCount) throws JSONException {
		Object encodes = null;
		if(encodeList.size() == 1 && nChannelCount > 1) {
			return encodeToJSONObject(encodeList.get(0));
		} else {
			JSONArray encodeArray = new JSONArray();
			for (Encode encode : encodeList) {
				JSONObject encodeJSONObject = encodeToJSONObject(encode);
				encodeArray.put(encodeJSONObject);
			}
			encodes = encodeArray;
		}
		return encodes;
	}

	/**
	 * The main and extra arrays always have three entries, with an empty object for each null
	 * slot. Snap entries are put only for non-null slots, at their own index, so trailing null
	 * slots shorten the array; for example, only slot 0 set gives a one-entry SnapFormat.
	 */
	public static JSONObject encodeToJSONObject(Encode encode) throws JSONException {
		JSONObject encodeObject = new JSONObject();
		JSONArray mainArray = new JSONArray();
		JSONArray extraArray = new JSONArray();
		JSONArray snapArray = new JSONArray();

		for(int i = 0; i<3; i++) {
			JSONObject main = new JSONObject();
			EncodeOption mainlOption = encode.mainFormat[i];
			if (mainlOption != null) {
				insertEncodeOption(main, mainlOption);
			}
			mainArray.put(i, main);
		}

		for(int i = 0; i<3; i++) {
			JSONObject extra = new JSONObject();
			EncodeOption extraOption = encode.extraFormat[i];
			if (extraOption != null) {
				insertEncodeOption(extra, extraOption);
			}
			extraArray.put(i, extra);
		}
		for(int i = 0; i<3; i++) {
			JSONObject snap = new JSONObject();
			EncodeOption snapOption = encode.snapFormat[i];
			if (snapOption != null) {
				insertEncodeOption(snap, snapOption);
				snapArray.put(i, snap);
			}
		}
		encodeObject.put("MainFormat", mainArray);
		encodeObject.put("ExtraFormat", extraArray);
		encodeObject.put("SnapFormat", snapArray);
		return encodeObject;
	}

	/**
	 * Uses the same key names that parseEncodeOption in CM_GetConfigEncodeResponse reads. org.json
	 * drops a key whose value is null, so a null string such as CustomResolutionName or Profile is
	 * left out.
	 */
	private static void insertEncodeOption(JSONObject jsonObject, EncodeOption option) throws JSONException {
		jsonObject.put("AudioEnable", option.AudioEnable);
		jsonObject.put("VideoEnable", option.VideoEnable);

		JSONObject audioInfo = new JSONObject();
		audioInfo.put("Bitrate", option.AudioBitRate);
		audioInfo.put("Compression", option.AudioCompression);
		audioInfo.put("Frequency", option.AudioFrequency);
		audioInfo.put("Depth", option.AudioDepth);
		audioInfo.put("PacketPeriod", option.AudioPacketPeriod);
		audioInfo.put("Mode", option.AudioMode);
		audioInfo.put("Pack", option.AudioPack);
		jsonObject.put("Audio", audioInfo);

		JSONObject videoInfo = new JSONObject();
		videoInfo.put("Compression", option.VideoCompression);
		videoInfo.put("Width", option.VideoWidth);
		videoInfo.put("Height", option.VideoHeight);
		videoInfo.put("CustomResolutionName", option.VideoCustomResolutionName);
		videoInfo.put("BitRateControl", option.VideoBitRateControl);
		videoInfo.put("BitRate", option.VideoBitRate);
		videoInfo.put("Size", option.VideoSize);
		videoInfo.put("FPS", option.VideoFPS);
		// GOP is written as twice the FPS, e.g. 30 fps gives 60, and is left out when the stored
		// GOP is 0xFF.
		if(option.VideoGOP != 0xFF) {
			videoInfo.put("GOP", option.VideoFPS * 2);
		}
		videoInfo.put("QualityRange", option.VideoQualityRange);
		videoInfo.put("Quality", option.VideoQuality);
		videoInfo.put("Pack", option.VideoPack);
		videoInfo.put("Profile", option.VideoProfile);
		jsonObject.put("Video", videoInfo);
	}

}

package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.COLOR_PARAM;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_COLOR;
import com.mm.android.avnetsdk.utilty.ExtByte;

/**
 * Protocol helpers that were native code, in plain Java.
 */
public class NativeProtocolHelper {
	/**
	 * DES is only needed for one OEM's login string, which is not supported here: false keeps the
	 * plain text.
	 */
	public static boolean desEncrypt(byte[] out, byte[] in, int nInOffset, int nLen, byte[] key, int nKeyLen) {
		return false;
	}

	/**
	 * Reads the media capability blob (LE32 stream mask, then up to 64 LE32 capture size masks)
	 * into captureSizeMask and returns the stream mask; bit 0x02 means a sub stream.
	 */
	public static int getExtStream(byte[] mediaCaps, int[] captureSizeMask) {
		if (mediaCaps == null || mediaCaps.length < 4) {
			return 0;
		}
		for (int i = 0; i < captureSizeMask.length && 4 + i * 4 + 4 <= mediaCaps.length; i++) {
			captureSizeMask[i] = ExtByte.DINT(mediaCaps, 4 + i * 4);
		}
		return ExtByte.DINT(mediaCaps, 0);
	}

	/** Bytes per channel in the colour blob: brightness, contrast, saturation, hue (0..100 each). */
	private static final int COLOR_LEN = 4;

	/**
	 * Reads chnCount channel colours from the colour blob at nOffset; null when the blob is too
	 * short.
	 */
	public static CONFIG_COLOR[] getConfigColor(byte[] data, int nOffset, int nChnCount) {
		if (data == null || nChnCount < 0 || data.length < nOffset + nChnCount * COLOR_LEN) {
			return null;
		}
		CONFIG_COLOR[] colors = new CONFIG_COLOR[nChnCount];
		for (int i = 0; i < nChnCount; i++) {
			int nPos = nOffset + i * COLOR_LEN;
			colors[i] = new CONFIG_COLOR();
			COLOR_PARAM param = colors[i].Color[0];
			param.Brightness = data[nPos];
			param.Contrast = data[nPos + 1];
			param.Saturation = data[nPos + 2];
			param.Hue = data[nPos + 3];
		}
		return colors;
	}

	/** Writes channel nChannel's colour back into the blob. */
	public static void setConfigColor(byte[] data, CONFIG_COLOR[] colors, int nChannel) {
		int nPos = nChannel * COLOR_LEN;
		if (data == null || colors == null || nChannel < 0 || nChannel >= colors.length || data.length < nPos + COLOR_LEN) {
			return;
		}
		COLOR_PARAM param = colors[nChannel].Color[0];
		data[nPos] = param.Brightness;
		data[nPos + 1] = param.Contrast;
		data[nPos + 2] = param.Saturation;
		data[nPos + 3] = param.Hue;
	}
}
